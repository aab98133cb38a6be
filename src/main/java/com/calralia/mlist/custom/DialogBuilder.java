/*
 * An AlertDialog builder subclass that only passes its context on to the platform builder.
 */
package com.calralia.mlist.custom;

import android.app.AlertDialog;
import android.content.Context;

public class DialogBuilder extends AlertDialog.Builder {

    public DialogBuilder(Context context) {
        super(context);
    }
}
