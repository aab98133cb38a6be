package com.calralia.mlist.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The add/delete button of the list screen. It holds the fab_background and fab_icon views
 * declared inside it in list_fragment.xml.
 */
public class FloatingActionButton extends FrameLayout {

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
