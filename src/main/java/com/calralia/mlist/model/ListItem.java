/*
 * Holds one row read from a cursor, or a header or marker row built from a type alone, and derives
 * its total in thousandths along with its display texts. When a row is read, recalculate and then
 * updateQuantityText run, and totals use the conversion factors in Units.
 */
package com.calralia.mlist.model;

import android.database.Cursor;

public class ListItem {
	public long id;
	public int type;
	public String name;
	public String category;
	public double quantity;
	public double price;
	public int quantityUnit;
	public int priceUnit;
	// Transient properties after loading.
	public long total;
	public String totalText;
	public String quantityText;
	public boolean checked;

  public ListItem() {}

  public ListItem(int itemType) {
    type = itemType;
  }

  // Category header row.
  public ListItem(String aCategory, int itemType) {
    type = 2;
    category = aCategory;
    // The header is marked checked when it heads unchecked items (type 0).
    checked = (itemType == 0);
  }

	// Builds a ListItem using a SQLite cursor
	public ListItem(Cursor result) {
		// The column order must match the query: id, type, name, category, quantity, price,
		// quantity unit, price unit.
		id = result.getLong(0);
		type = result.getInt(1);
		name = result.getString(2);
		category = result.getString(3);
		quantity = result.getDouble(4);
		price = result.getDouble(5);
		quantityUnit = result.getInt(6);
		priceUnit = result.getInt(7);
		recalculate();
		updateQuantityText();
	}

	private void formatTotal() {
		totalText = ShoppingList.currencyFormat.format((double) total / 1000);
	}

	public void recalculate() {
		if (quantity == 0 || price == 0) {
			totalText = null;
			total = 0;
		} else {
			if (quantityUnit == priceUnit) {
				// With matching units, 2 at a price of 1.5 gives round(3 * 1000) = 3000.
				total = Math.round((quantity * price) * 1000d);
			} else {
				// Converts through the Units factors: 500 g at 4 per kg gives 500 * 1 * 4 / 1000 =
				// 2, stored as 2000.
				double product = quantity * Units.unitFactors[quantityUnit];
				product *= price / Units.unitFactors[priceUnit];
				total = Math.round(product * 1000d);
			}
			formatTotal();
		}
	}

	public void setPriceUnit(String unitName) {
		for (int i = 0, count = Units.unitNames.length; i < count; ++i) {
			// A name that matches no unit leaves priceUnit unchanged.
			if (unitName.equals(Units.unitNames[i])) {
				priceUnit = i;
				return;
			}
		}
	}

	public void updateQuantityText() {
		// A price with no quantity counts once, so a price of 2.5 gives a total of 2500, and
		// quantityText keeps its previous value.
		if (quantity == 0) {
			if (price == 0)
				total = 0;
			else {
				total = Math.round(price * 1000d);
				formatTotal();
			}
		} else
			quantityText = ShoppingList.quantityFormat.format(quantity) + " " + Units.unitNames[quantityUnit];
	}

}
