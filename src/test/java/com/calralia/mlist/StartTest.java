/*
 * Checks the first launch with no saved lists: the status text, a two-entry spinner whose first
 * drop-down row is the create row, and a rate-app count of 1.
 */
package com.calralia.mlist;

import android.view.View;
import android.widget.Spinner;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppTest {

    @Test
    public void startWithoutListsShowsNoListSelectedAndTheCreateRow() {
        MainActivity activity = start();

        assertEquals("No list selected", text(activity.findViewById(R.id.status_text)));
        Spinner spinner = activity.findViewById(R.id.spinner);
        assertEquals(2, spinner.getAdapter().getCount());
        View createRow = spinner.getAdapter().getDropDownView(0, null, spinner);
        assertEquals("Create new list", text(createRow.findViewById(R.id.text)));
        assertEquals(1, MedApplication.getSettingsStore().getRateAppCount());
    }
}
