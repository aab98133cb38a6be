/*
 * Preference screen that reports back whether the currency changed: a change to pk_currency calls
 * markCurrencyChanged, which sets RESULT_OK with a pk_currency extra that MainActivity reads for
 * request code 2, and the flag is kept across recreation in the saved state. SettingsFragment
 * loads the preference screen, sends clicks by preference key to dialogs, sharing, feedback mail,
 * donation and other activities, and listens for shared-preference changes only while resumed. The
 * static updateScreenWidth and recommendApp helpers are also called from MainActivity.
 */
package com.calralia.mlist;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.calralia.mlist.custom.ToolbarActivity;
import com.calralia.mlist.dialog.RateDialog;
import com.calralia.mlist.dialog.TapActionDialog;
import com.calralia.mlist.support.AppPreferences;
import com.calralia.mlist.support.BillingHelper;

@SuppressWarnings("WeakerAccess")
public class Settings extends ToolbarActivity {
	public static int screenWidth;
	public static byte donationTier;
	private boolean currencyChanged;

	public static void updateScreenWidth(final Configuration configuration) {
		screenWidth = configuration.screenWidthDp;
	}
	
	public static void recommendApp(ToolbarActivity activity) {
		activity.logEvent("recommend_app");
		final Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		final String appName = activity.getString(R.string.app_name);

		// The app name is substituted into both format strings; the store link is appended to the
		// text before formatting.
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(activity.getString(R.string.title_recommend), appName));
		sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(activity.getString(R.string.text_recommend) + activity.getString(R.string.app_url_google_play), appName));
		activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.text_choose_app)));
	}
	
	/**
	 * Without this call no result is set and MainActivity sees RESULT_CANCELED.
	 */
	private void setCurrencyResult() {
		final Intent intent = new Intent();
		intent.putExtra("pk_currency", currencyChanged);
		setResult(RESULT_OK, intent);
	}
	
	void markCurrencyChanged() {
		currencyChanged = true;
		setCurrencyResult();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState == null)
			logEvent("settings");
		
		initLayout(R.layout.settings, true);
		// The fragment is added only on first creation; after recreation the framework restores
		// it.
		if(savedInstanceState == null) {
			getFragmentManager().beginTransaction()
				.replace(R.id.content, new SettingsFragment(), "PG")
				.commit();
			
		} else {
			// A recreated activity starts without a result, so a currency change saved before
			// recreation is reported again.
			currencyChanged = savedInstanceState.getBoolean("currency_change");
			if(currencyChanged) setCurrencyResult();
		}
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("currency_change", currencyChanged);
	}
	
	public static class SettingsFragment extends PreferenceFragment
			implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
		
		private final AppPreferences settingsStore = MedApplication.getSettingsStore();
		private ListPreference currencyPref;
		private SharedPreferences prefs;
		private Preference tapModePref;
		
		private void sendFeedbackEmail() {
			final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
			final Configuration config = getResources().getConfiguration();
			
			final String subject = "[" + getText(R.string.app_name) + " v2923] Feedback";
			
			// The config part reads width.height-sizeClass, e.g. 360.640-2 for a normal-size
			// screen of 360 by 640 dp.
			final String body = "#Phone model: " + Build.MODEL
				+ "\n#System version: " + Build.VERSION.RELEASE
				+ "\n#Config: " + config.screenWidthDp + "." + config.screenHeightDp
				+ "-" + (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				+ "\n\n";
			
			// Building on the bare scheme "mailto" yields "mailto?subject=...&body=..." with both
			// values encoded; since "mailto" has six characters, substring(6) keeps only the query
			// starting at "?", which is appended after the address.
			final String uri = Uri.parse("mailto").buildUpon()
				.appendQueryParameter("subject", subject)
				.appendQueryParameter("body", body)
				.build().toString();
			
			// Se descarta el prefijo "mailto" de la URI construida y se conserva la consulta
			emailIntent.setData(Uri.parse("mailto:" + getText(R.string.company_email) + uri.substring(6)));
			startActivity(Intent.createChooser(emailIntent, getString(R.string.text_choose_app)));
		}
		
		
		//-----------------------------------------------------------------------
		// LIFECYCLE
		//-----------------------------------------------------------------------
		
		public void updateTapModeSummary() {
			tapModePref.setSummary(getString(settingsStore.isTapMode() ? R.string.pref_inverted : R.string.pref_normal));
		}
		
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_general);
			
			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			
			currencyPref = (ListPreference) findPreference("pk_currency");
			// The summary shows the label of the chosen currency, not its stored value.
			currencyPref.setSummary(currencyPref.getEntry());
			
			tapModePref = findPreference("pk_tap_mode");
			updateTapModeSummary();
			
			tapModePref.setOnPreferenceClickListener(this);
			findPreference("pk_rate").setOnPreferenceClickListener(this);
			findPreference("pk_recommend").setOnPreferenceClickListener(this);
			findPreference("pk_report").setOnPreferenceClickListener(this);
			findPreference("pk_privacy_policy").setOnPreferenceClickListener(this);
			findPreference("pk_about").setOnPreferenceClickListener(this);
			
			final Preference donationPref = findPreference("pk_donation");
			// Below tier 7 the donation entry is removed from its category; otherwise it is
			// enabled and handles clicks.
			if(donationTier < 7) {
				final PreferenceCategory category = (PreferenceCategory) findPreference("pk_category_support");
				category.removePreference(donationPref);
			} else {
				donationPref.setOnPreferenceClickListener(this);
				donationPref.setEnabled(true);
			}
		}
		
		@Override
		public void onPause() {
			super.onPause();
			// The change listener is registered in onResume and removed here, so changes are
			// handled only while the screen is visible.
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
		
		@Override
		public boolean onPreferenceClick(final Preference preference) {
			final String key = preference.getKey();
			// Returning true marks the click handled; keys not listed fall through to false.
			if(key.equals("pk_tap_mode")) {
				new TapActionDialog().show(getFragmentManager(), "DTA");
				return true;
			}
			
			if(key.equals("pk_rate")) {
				RateDialog.openRatePage(getActivity());
				return true;
			}
			
			if(key.equals("pk_recommend")) {
				Settings.recommendApp((ToolbarActivity) getActivity());
				return true;
			}
			
			if(key.equals("pk_report")) {
				sendFeedbackEmail();
				return true;
			}
			
			if(key.equals("pk_donation")) {
				// The purchase callbacks are left empty, so this screen does not react to the
				// outcome.
				MedApplication.getAdsManager().launchDonation(getActivity(),
					new BillingHelper.PurchaseListener() {
						@Override
						public void onSetupFinished(int result) {}
						@Override
						public void onBuyError(Activity activity, int result) {}
						@Override
						public void onQueryFinished(int result, BillingHelper.PurchaseInfo purchase) {}
					});
				return true;
			}
			
			if(key.equals("pk_privacy_policy")) {
				final Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_url_privacy_policy)));
				startActivity(myIntent);
				return true;
			}
			
			if(key.equals("pk_about")) {
				final Intent myIntent = new Intent(getActivity(), AboutActivity.class);
				startActivity(myIntent);
				return true;
			}
			
			return false;
		}
		
		
		//-----------------------------------------------------------------------
		// MANEJO DE SHARED PREFERENCES
		//-----------------------------------------------------------------------
		
		@Override
		public void onResume() {
			super.onResume();
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
		
		@Override
		public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
			// Only currency changes are handled: the summary is refreshed, the value is parsed as
			// an int into the app's preferences store, and the activity marks the change so the
			// result reaches MainActivity.
			if (key.equals("pk_currency")) {
				currencyPref.setSummary(currencyPref.getEntry());
				settingsStore.setCurrency(Integer.parseInt(currencyPref.getValue()));
				((Settings)getActivity()).markCurrencyChanged();
			}
		}
	}
}
