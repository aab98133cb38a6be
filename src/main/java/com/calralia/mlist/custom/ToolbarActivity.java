/*
 * A base activity that sets a layout and uses its toolbar as the action bar, can show the
 * home-as-up button, logs analytics events and runs one deferred task after resume. initLayout
 * expects the layout to contain a view with id toolbar. logEvent does nothing until onCreate has
 * created the analytics instance.
 */
package com.calralia.mlist.custom;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.calralia.mlist.R;

@SuppressLint("Registered")
public class ToolbarActivity extends AppCompatActivity {

    private Runnable pendingResume;
    private boolean homeEnabled;
    private FirebaseAnalytics analytics;

    public void initLayout(int layoutResId, boolean showHome) {
        homeEnabled = showHome;
        setContentView(layoutResId);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(showHome) getActionBarCompat().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Only one runnable is held, so a second call before the next resume replaces the first.
     */
    public void runOnResume(Runnable runnable) {
        pendingResume = runnable;
    }

    public void logEvent(String event) {
        if(analytics != null) analytics.logEvent(event, null);
    }

    public void logEvent(String event, Bundle params) {
        if(analytics != null) analytics.logEvent(event, params);
    }

    public ActionBar getActionBarCompat() {
        return super.getSupportActionBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Before Jelly Bean the home button is turned into a back press here, but only when
        // initLayout enabled it.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && homeEnabled &&
                item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if(pendingResume != null) {
            pendingResume.run();
            // Cleared after running, so the runnable runs once and not on every later resume.
            pendingResume = null;
        }
    }
}
