/*
 * Robolectric tests for the Settings screen opened from the main menu and for the rating prompt
 * shown at start. Preferences are reached through the fragment tagged "PG" and clicked by calling
 * their click listeners directly, and started intents are read from the activity's shadow. Some
 * state lives outside the activities, namely the static Settings.donationTier and the settings
 * store's rate count, so tests set it explicitly and the After method resets the tier. The
 * rate-prompt tests trace how that count moves across repeated leave and start calls.
 */
package com.calralia.mlist;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    @After
    public void lockTheDonation() {
        // donationTier is static, so it outlives a test within the same JVM; resetting it keeps
        // the donation entry hidden for the other tests.
        Settings.donationTier = 0;
    }

    private Settings openSettings() {
        menu(main.get(), R.id.action_settings);
        Settings settings = open(Settings.class);
        // The settings request uses code 2.
        assertEquals(2, request.requestCode);
        return settings;
    }

    private static Settings.SettingsFragment preferences(Settings settings) {
        return (Settings.SettingsFragment) settings.getFragmentManager().findFragmentByTag("PG");
    }

    private static void click(Settings settings, String key) {
        Preference preference = preferences(settings).findPreference(key);
        // Calling the listener directly does not need the preference's view to be on screen.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idle();
    }

    private static Intent started(Settings settings) {
        return shadowOf(settings).getNextStartedActivity();
    }

    private android.app.Dialog rateDialog() {
        android.app.DialogFragment rate = (android.app.DialogFragment) main.get().getFragmentManager().findFragmentByTag("DR");
        // Null when no "DR" fragment exists, so a test can assert that no prompt was shown.
        return rate == null ? null : rate.getDialog();
    }

    private void startWithMilk() {
        int listId = addList("Market", 0, 0);
        addItem(listId, "Milk", "Dairy", 0, 1, 2);
        start();
        // Waits for Milk to load so that the footer shows its total.
        waitFor(() -> MedApplication.getItemTotals().itemCount == 1);
    }

    @Test
    public void anotherCurrencyReformatsThePricesOfTheOpenList() {
        startWithMilk();
        assertEquals("Items: 1 - $ 2.00", text(main.get().findViewById(R.id.footer_total)));
        Settings settings = openSettings();
        ListPreference currency = (ListPreference) preferences(settings).findPreference("pk_currency");

        // Setting the value fires the change listener, as a user pick would.
        currency.setValue("5");
        idle();
        assertEquals("Pound sterling (£)", currency.getSummary().toString());
        // The result intent carries a pk_currency flag, after which the main screen reloads with
        // the new symbol.
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("pk_currency", false));
        settings.finish();
        finishInto(settings);
        waitFor(() -> MedApplication.getItemTotals().itemCount == 1);

        assertEquals("Items: 1 - £ 2.00", text(main.get().findViewById(R.id.footer_total)));
        // The text of each row is reformatted as well as the footer.
        assertEquals("£ 2.00", MedApplication.getItemTotals().pendingItems.get(1).totalText);
    }

    @Test
    public void theTapModeDialogSwapsTheLabelsAndTheListsUseTheMode() {
        startWithMilk();
        Settings settings = openSettings();
        click(settings, "pk_tap_mode");
        android.app.DialogFragment tap = (android.app.DialogFragment) settings.getFragmentManager().findFragmentByTag("DTA");
        // Starts from the root view to reach both labels of the dialog.
        View content = tap.getDialog().findViewById(R.id.checkbox).getRootView();
        // Before the switch, a long press selects.
        assertEquals("Select the item", text(content.findViewById(R.id.long_press)));

        content.findViewById(R.id.checkbox).performClick();
        assertTrue(((CheckedTextView) content.findViewById(R.id.checkbox)).isChecked());
        // Checking the box swaps the two labels and saves tap mode at once, and the preference
        // summary follows.
        assertEquals("Select the item", text(content.findViewById(R.id.short_press)));
        assertEquals("Check the item", text(content.findViewById(R.id.long_press)));
        assertTrue(MedApplication.getSettingsStore().isTapMode());
        assertEquals("Long press checks, tap selects",
                preferences(settings).findPreference("pk_tap_mode").getSummary().toString());
        settings.finish();
        finishInto(settings);

        // With the mode on, a tap on row 1 selects the item instead of checking it.
        tap((ListView) main.get().findViewById(R.id.list_view_a), 1);
        assertNotNull(fragment().actionMode);
        assertEquals(0, MedApplication.getItemTotals().checkedCount);
    }

    @Test
    public void theSupportEntriesStartTheirIntents() {
        start();
        Settings settings = openSettings();
        // At tier 0 the donation entry is absent.
        assertNull(preferences(settings).findPreference("pk_donation"));

        click(settings, "pk_rate");
        assertEquals(Uri.parse("market://details?id=com.calralia.mlist"), started(settings).getData());
        click(settings, "pk_recommend");
        // Recommend and report wrap their intents in a chooser, so the inner intent is read from
        // EXTRA_INTENT.
        Intent recommend = started(settings).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Try Shopping List", recommend.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(recommend.getStringExtra(Intent.EXTRA_TEXT).contains("lists: https://"));
        click(settings, "pk_report");
        Intent report = started(settings).getParcelableExtra(Intent.EXTRA_INTENT);
        // Report builds a mailto link with a subject.
        assertEquals("mailto", report.getData().getScheme());
        assertTrue(report.getData().toString().startsWith("mailto:support@example.com?subject="));
        click(settings, "pk_privacy_policy");
        assertEquals(Uri.parse("https://example.com/privacy"), started(settings).getData());
        click(settings, "pk_about");
        assertEquals(AboutActivity.class.getName(), started(settings).getComponent().getClassName());
    }

    @Test
    public void rateFallsBackToTheWebPageAndWithoutAStoreTells() {
        start();
        Settings settings = openSettings();
        // With checkActivities on, the shadow starts an activity only when one resolves the
        // intent, so with no store and no browser nothing starts.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(settings, "pk_rate");
        assertNull(started(settings));
        assertEquals("The store could not be opened", ShadowToast.getTextOfLatestToast());

        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        // Registers an activity for https views so that the web fallback resolves.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
        click(settings, "pk_rate");
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.calralia.mlist"),
                started(settings).getData());
    }

    @Test
    public void theDonationEntryShowsOnceUnlocked() {
        // Set before start, so the settings screen sees the tier when it is built.
        Settings.donationTier = 7;
        start();
        Settings settings = openSettings();
        Preference donation = preferences(settings).findPreference("pk_donation");

        assertTrue(donation.isEnabled());
    }

    @Test
    public void theFifthStartAsksForARatingAndRateOpensTheStore() {
        MedApplication.getSettingsStore().setRateAppCount(4);
        start();
        idle();
        assertNull(rateDialog());
        // Each start adds one: 4 becomes 5, and no prompt is shown yet.
        assertEquals(5, MedApplication.getSettingsStore().getRateAppCount());
        leave();

        start();
        idle();
        // A start that finds 5 shows the prompt and sets the count to 3.
        assertEquals(3, MedApplication.getSettingsStore().getRateAppCount());
        ((androidx.appcompat.app.AlertDialog) rateDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Rate sets -1 and opens the store.
        assertEquals(-1, MedApplication.getSettingsStore().getRateAppCount());
        assertEquals(Uri.parse("market://details?id=com.calralia.mlist"),
                shadowOf(main.get()).getNextStartedActivity().getData());
    }

    @Test
    public void laterAsksAgainOnTheThirdStartAfterAndNoThanksStopsTheCount() {
        MedApplication.getSettingsStore().setRateAppCount(5);
        start();
        idle();
        ((androidx.appcompat.app.AlertDialog) rateDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Later leaves the count at 3.
        assertEquals(3, MedApplication.getSettingsStore().getRateAppCount());
        main.recreate();
        idle();
        // Recreating the activity does not count as a start.
        assertEquals(3, MedApplication.getSettingsStore().getRateAppCount());
        leave();
        start();
        leave();
        start();
        leave();
        // Three starts move the count from 3 to 4 to 5, and the third finds 5 and prompts.
        start();
        idle();
        ((androidx.appcompat.app.AlertDialog) rateDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // No thanks sets -2.
        assertEquals(-2, MedApplication.getSettingsStore().getRateAppCount());
        leave();

        start();
        idle();
        assertNull(rateDialog());
        // At -2 a start shows no prompt and leaves the count unchanged.
        assertEquals(-2, MedApplication.getSettingsStore().getRateAppCount());
    }
}
