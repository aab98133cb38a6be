/*
 * Writes the item count and total price, and the checked count and checked price, into two
 * TextViews under the list, reading the numbers from a shared ItemTotals. refresh first renders
 * with " - " as the separator, then checks the layout once it is done. If the two views together
 * wrap to more than two lines, the total is rewritten with a line break as the separator. Prices
 * are held in thousandths and divided by 1000 for display, so 12500 is formatted as 12.5 in the
 * configured currency.
 */
package com.calralia.mlist.model;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calralia.mlist.R;

public class ListFooter {
	protected final TextView checkedView;
	protected final int checkedColor;
	protected final TextView totalView;
  private final ItemTotals totals;
	private final ForegroundColorSpan priceSpan;
	protected String separator;
  private String totalLabel;
  private String checkedLabel;
  private final int clearColor;

  /**
   * Runs after layout, when the line counts are known; it then restores the checked view's colour
   * and writes its real text.
   */
  private final Runnable updater = new Runnable() {
		public void run() {
			if (totalView.getLineCount() + checkedView.getLineCount() > 2) {
				separator = "\n";
				updateTotal();
			}
			checkedView.setTextColor(checkedColor);
			updateChecked();
		}
	};

	public ListFooter(Resources res, View footer, ItemTotals totalsModel) {
		totals = totalsModel;
    totalLabel = res.getString(R.string.text_total_items);
    checkedLabel = res.getString(R.string.text_checked);
    // Labels are uppercased on screens whose smallest width is at least 480dp.
    if (res.getConfiguration().smallestScreenWidthDp >= 480) {
      totalLabel = totalLabel.toUpperCase();
      checkedLabel = checkedLabel.toUpperCase();
    }
		priceSpan = new ForegroundColorSpan(ContextCompat.getColor(footer.getContext(), R.color.footer_price));
    clearColor = ContextCompat.getColor(footer.getContext(), android.R.color.transparent);
		totalView = (TextView) footer.findViewById(R.id.footer_total);
		checkedView = (TextView) footer.findViewById(R.id.footer_checked);
		// Kept so the checked text can get its colour back after refresh draws it transparent.
		checkedColor = checkedView.getCurrentTextColor();
	}

  /**
	 * Adds totals below the shopping list.
	 */
  @SuppressLint("SetTextI18n")
	public void refresh() {
		separator = " - ";
		String text = updateTotal();
		if (totals.total != 0) {
			checkedView.setTextColor(clearColor);
			// Writes the checked label with the overall count and amount in transparent colour, so
			// that the posted updater can see how the line wraps before the real checked text
			// replaces it.
			checkedView.setText(checkedLabel + totals.itemCount + separator + text);
			checkedView.post(updater);
		} else
			updateChecked();
	}

	public void updateChecked() {
		// With nothing checked, the checked line is blank.
		if (totals.checkedCount == 0)
			checkedView.setText(null);
		else {
			SpannableStringBuilder builder = new SpannableStringBuilder(checkedLabel);
			builder.append(String.valueOf(totals.checkedCount));
			// The price part depends on the overall total, so when other items have prices, a zero
			// checked total still shows as a formatted zero.
			if (totals.total != 0) {
				builder.append(separator);

				int spanStart = builder.length();
				String amount = ShoppingList.currencyFormat.format(
            (double) totals.checkedTotal / 1000);
				builder.append(amount);
				builder.setSpan(priceSpan, spanStart, builder.length(), 0);
			}
			checkedView.setText(builder);
		}
	}

	/**
	 * Returns the formatted amount, or null when the total is 0, so that refresh can reuse it.
	 */
	String updateTotal() {
    String amount;
		SpannableStringBuilder builder = new SpannableStringBuilder(totalLabel);
		builder.append(String.valueOf(totals.itemCount));
		if (totals.total != 0) {
			builder.append(separator);

			int spanStart = builder.length();
			amount = ShoppingList.currencyFormat.format((double) totals.total / 1000);
			builder.append(amount);
			builder.setSpan(priceSpan, spanStart, builder.length(), 0);
    }
    else
      amount = null;
		totalView.setText(builder);
		return amount;
	}
}
