package com.calralia.mlist.model;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Model class that represents a shopping list.
 * Used to hold the values of a row in the list table.
 */
public class ShoppingList {

  /**
   * The shopping list quantity format.
   */
  public static DecimalFormat quantityFormat;
  /**
   * The shopping list price format.
   */
  public static DecimalFormat priceFormat;
  /**
   * The shopping list currency format.
   */
  public static NumberFormat currencyFormat;

  /**
   * Initializes static formatters to format strings using the locale of the given currency.
   * @param currency the currency type
   */
  public static void setCurrency(int currency) {
    Locale locale;
    // Codes 0, 1 and any unlisted value use the device locale. Code 0 also blanks the symbol.
    switch (currency) {
      case 2:
        locale = new Locale("pt", "BR");
        break;
      case 3:
        locale = Locale.US;
        break;
      case 4:
        locale = Locale.FRANCE;
        break;
      case 5:
        locale = Locale.UK;
        break;
      case 6:
        locale = Locale.JAPAN;
        break;
      case 7:
        locale = Locale.KOREA;
        break;
      default:
        locale = Locale.getDefault();
    }
    // All three formatters are null until this runs. ListItem and ListFooter format through them,
    // so this must come first.
    currencyFormat = NumberFormat.getCurrencyInstance(locale);
    // The cast relies on getCurrencyInstance returning a DecimalFormat.
    DecimalFormat decimalFormat = (DecimalFormat) currencyFormat;
    DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
    // A trailing space separates the symbol from the amount. The euro symbol is left as is.
    if (currency == 0)
      symbols.setCurrencySymbol("");
    else if (!symbols.getCurrencySymbol().equals("€"))
      symbols.setCurrencySymbol(symbols.getCurrencySymbol() + " ");
    // getDecimalFormatSymbols returns a copy, so the edited symbols must be set back.
    decimalFormat.setDecimalFormatSymbols(symbols);

    priceFormat = (DecimalFormat) DecimalFormat.getNumberInstance(locale);
    // Prices always show two decimals. Quantities show up to three, so 1.5 stays "1.5" and 2.0
    // becomes "2".
    priceFormat.applyPattern("#,##0.00");
    quantityFormat = (DecimalFormat) DecimalFormat.getNumberInstance(locale);
    quantityFormat.applyPattern("#,##0.###");
  }

  public int id;
  public String name;
  public int viewMode;
  public int position;
  public String description;

  /**
   * Copies the given values to this shopping list.
   * @param other the given shopping list
   */
  public void copyFrom(ShoppingList other) {
    this.id = other.id;
    this.name = other.name;
    this.viewMode = other.viewMode;
    this.position = other.position;
    this.description = other.description;
  }

  public boolean isSingleListMode() {
    return viewMode == 0;
  }

}
