/*
 * An auto-complete text field that can be switched into a forced-filter mode. In that mode
 * filtering runs whatever length the text has, and the suggestion drop-down opens each time the
 * field gains focus.
 */
package com.calralia.mlist.custom;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class MedAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    private boolean forceFilter;

    public MedAutoCompleteTextView(Context context) {
        super(context);
    }

    public MedAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MedAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void refreshFiltering() {
        // Filters again on the current text; the 0 key code means no key event caused this
        // filtering.
        performFiltering(getText(), 0);
    }

    public void setForceFilter() {
        forceFilter = true;
    }

    @Override
    public boolean enoughToFilter() {
        // After setForceFilter has run, even empty text counts as enough, so the threshold stops
        // applying; nothing shown here clears the flag.
        return forceFilter || super.enoughToFilter();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // The window-visibility check keeps the drop-down from opening for a field whose window is
        // gone.
        if (forceFilter && focused && getWindowVisibility() != GONE) showDropDown();
    }
}
