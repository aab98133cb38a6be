package com.calralia.mlist;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does: Robolectric creates MedApplication from the manifest, then each
 * test launches MainActivity. The activity is finished after each test, so the app's shared
 * state is released as when the user leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> main;

    /** Launches MainActivity and waits until the spinner is filled from the database. */
    protected MainActivity start() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        View spinner = main.get().findViewById(R.id.spinner);
        waitFor(() -> spinner.getVisibility() == View.VISIBLE);
        return main.get();
    }

    /** Runs the main looper until done holds; background work goes on in its own threads. */
    protected static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @After
    public void leave() {
        if (main == null) return;
        main.get().finish();
        main.pause().stop().destroy();
    }
}
