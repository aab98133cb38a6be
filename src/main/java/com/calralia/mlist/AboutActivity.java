/*
 * Shows the about screen with the app version and three hidden gestures on the icon and a text
 * view, each of which ORs its own bit into Settings.donationTier. The unlock state lives in a
 * retained fragment with no views, which also owns a BillingHelper and passes its own pause,
 * resume and destroy on to it. The activity looks that fragment up by tag on every creation. After
 * a rotation it therefore reuses the same fragment and reapplies the tinted background if the egg
 * was already unlocked.
 */
package com.calralia.mlist;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calralia.mlist.custom.ToolbarActivity;
import com.calralia.mlist.dialog.ChangePositionDialog;
import com.calralia.mlist.presenter.BillingHelper;

import androidx.core.content.ContextCompat;

/**
 * Activity for the about dialog
 */

public class AboutActivity extends ToolbarActivity {
    /**
     * Reassigned on every onCreate to whichever fragment the manager holds under "AA", so the
     * listeners always reach the current instance.
     */
    EasterEggFragment eeFragment;
    private int backgroundColor; // easter egg tint

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logging only when there is no saved state keeps a rotation from counting as a second
        // visit.
        if (null == savedInstanceState) {
            logEvent("about");
        }
        initLayout(R.layout.activity_about, true);

        // retrieve or create non-UI fragment
        FragmentManager fm = getFragmentManager();
        // After recreation the tag lookup returns the retained instance. A new fragment is added
        // only on first creation, which keeps one helper and one unlock flag per screen.
        eeFragment = (EasterEggFragment) fm.findFragmentByTag("AA");
        if (eeFragment == null) {
            eeFragment = new EasterEggFragment();
            fm.beginTransaction().add(eeFragment, "AA").commit();
        }

        final ImageView iconImageView = (ImageView) findViewById(R.id.about_icon);
        final TextView innerVersionView = (TextView) findViewById(R.id.about_version);
        final TextView eggTextView = (TextView) findViewById(R.id.ee_nevol);

        // Version info
        innerVersionView.setText(getString(R.string.text_version) + " 2.9 (2923)");

        // Easter Egg: icon click
        iconImageView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                eeFragment.getHelper().onIconClick();
                // Each gesture sets a different bit, so they combine: a tap gives 1, a long press
                // adds 2, unlocking adds 4, and doing all three leaves 7.
                Settings.donationTier |= 1;
            }
        });

        // Easter Egg: icon long click shows a toast
        iconImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                logEvent("ee_show");
                Toast.makeText(AboutActivity.this,
                        ChangePositionDialog.buildTitle(!isChild()),
                        Toast.LENGTH_SHORT).show();
                Settings.donationTier |= 2;
                // Returning true consumes the long press, so the plain click listener does not
                // also fire.
                return true;
            }
        });

        // Easter Egg: unlock on eggTextView click
        eggTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first tap while still locked logs, unlocks and tints; later taps do
                // nothing.
                if (!eeFragment.isUnlocked()) {
                    logEvent("ee_discovered");
                    eeFragment.unlock();
                    updateBackground();
                    Settings.donationTier |= 4;
                }
            }
        });

        // adjust text and ee background color for LG phones
        int colorId = R.color.ee_nevol_background;
        // Build.MANUFACTURER is compared ignoring case, and on a match both the background and the
        // text colour switch to their LG variants.
        if ("LGE".equalsIgnoreCase(Build.MANUFACTURER)) {
            colorId = R.color.ee_nevol_background_lg;
            eggTextView.setTextColor(ContextCompat.getColor(this,
                    R.color.ee_nevol_text_lg));
        }
        backgroundColor = ContextCompat.getColor(this, colorId);
        // The colour is resolved before this call, so a recreated screen whose fragment is still
        // unlocked gets the tint at once.
        if (eeFragment.isUnlocked()) updateBackground();
    }

    void updateBackground() {
        findViewById(R.id.container_about).setBackgroundColor(backgroundColor);
    }

    /**
     * Keeps the unlock flag and the BillingHelper across configuration changes. The flag is also
     * written to the saved-state bundle under "EE" for when the fragment itself is rebuilt.
     */
    public static class EasterEggFragment extends Fragment {
        private BillingHelper helper;
        private boolean eeUnlocked;

        protected BillingHelper getHelper() {
            return helper;
        }

        protected boolean isUnlocked() {
            return eeUnlocked;
        }

        protected void unlock() {
            eeUnlocked = true;
            // Sets the local flag and forwards the unlock to the helper, keeping the two in step.
            helper.unlock();
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // retain this fragment
            setRetainInstance(true);

            // Saved state is present only when the fragment is rebuilt rather than retained;
            // otherwise the flag keeps its default of false.
            if (savedInstanceState != null) {
                // restore easter egg unlocked flag after recreation
                eeUnlocked = savedInstanceState.getBoolean("EE");
            }

            // The helper gets the application context, so it does not hold on to an activity that
            // the retained fragment outlives, and it starts from the restored flag.
            helper = new BillingHelper(getActivity().getApplicationContext());
            helper.setUnlocked(eeUnlocked);
        }

        @Override
        public void onDestroy() {
            helper.destroy();
            super.onDestroy();
        }

        @Override
        public void onPause() {
            helper.pause();
            super.onPause();
        }

        @Override
        public void onResume() {
            helper.resume();
            super.onResume();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            outState.putBoolean("EE", eeUnlocked);
            super.onSaveInstanceState(outState);
        }

    } // class EasterEggFragment
}
