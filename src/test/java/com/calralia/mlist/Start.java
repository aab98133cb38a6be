/*
 * Runs itself as a JUnit class from main so Robolectric can boot the app. It then waits for the
 * spinner to show and prints the visible view tree, one line per view, indented two spaces per
 * level, with each view's id entry name and any text.
 */
package com.calralia.mlist;

import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, no test: Robolectric starts the app as Android does (MedApplication, then the
 * launcher activity MainActivity) and this prints what the main screen shows.
 * Run: mvn -B -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Going through JUnitCore lets RobolectricTestRunner set up the Android environment; each
        // failure's trace goes to stderr and the exit code is 1 if any test failed.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View spinner = activity.findViewById(R.id.spinner);
        // Runs queued main-looper tasks until the spinner is visible or 20 seconds of wall time
        // pass; on timeout it still prints whatever is visible then.
        long end = System.currentTimeMillis() + 20000;
        while (spinner.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are skipped along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        String name = view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            try {
                // An id without a resource entry throws NotFoundException, which is ignored so the
                // line keeps just the class name.
                name += " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException ignored) {
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            name += " \"" + ((TextView) view).getText() + "\"";
        System.out.println(indent + name);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
