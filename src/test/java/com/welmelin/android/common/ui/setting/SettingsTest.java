/*
 * Robolectric tests drive the settings screens by tapping their list rows, then check the static
 * UCSharedPreference flags and the intents or toasts each tap produces. The first test signs in
 * through the base class and opens Settings from the main menu. The other two tests build
 * Troubleshooting and About directly, with no sign-in. The flags are static, so a value one tap
 * sets is what the next assertion reads.
 */
package com.welmelin.android.common.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.AboutActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.Log;

import java.io.File;

import org.belrito.android.R;
import org.belrito.common.application.AppTestBase;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Settings (remember / auto sign-in, video, language, help), Troubleshooting and About, opened from the main menu. */
public class SettingsTest extends AppTestBase {

	/** Taps the preference's row in the activity's list, as a person does. */
	private static void tap(PreferenceActivity activity, String key) {
		// A key the screen lacks gives null here, which matches no row, so the loop falls through
		// to the AssertionError below.
		Preference preference = activity.findPreference(key);
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are matched by identity, so the adapter must hold the very Preference object
			// the screen returned.
			if (adapter.getItem(i) == preference) {
				// A PreferenceActivity list routes an item click to that preference's click
				// handling, so checkboxes toggle and their listeners run just as on a real tap.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	private static boolean checked(PreferenceActivity activity, String key) {
		// A key that is absent, or that is not a checkbox, fails here with an exception instead of
		// returning false.
		return ((CheckBoxPreference) activity.findPreference(key)).isChecked();
	}

	@Test
	public void settingsChangeSignInOptionsAndOpenHelpAndTroubleshooting() throws Exception {
		// Both flags are set before sign-in so that Settings opens with both boxes checked, as
		// asserted below.
		UCSharedPreference.setRememberPassword(true);
		UCSharedPreference.setSignInAutomatically(true);
		MainActivity main = loginBehindLicence("carol", "carol-pw");
		shadowOf(main).clickMenuItem(R.id.btn_settings);
		Settings settings = nextStartedActivity(Settings.class);

		// The single configured language offers no choice; the video box needs the white-list build.
		assertNull(settings.findPreference("language"));
		assertNull(settings.findPreference("video_call_enabled_checkbox"));
		assertNotNull(settings.findPreference("call_settings"));
		assertTrue(checked(settings, "remember_password_checkbox"));
		assertTrue(checked(settings, "signin_automatically_checkbox"));

		// Forgetting the password also stops signing in automatically.
		tap(settings, "remember_password_checkbox");
		assertFalse(UCSharedPreference.shouldRememberPassword());
		assertFalse(UCSharedPreference.shouldSignInAutomatically());
		assertFalse(checked(settings, "signin_automatically_checkbox"));
		tap(settings, "remember_password_checkbox");
		// The assertion that follows holds only if re-checking remember password left auto sign-in
		// off, so this tap turns it back on.
		tap(settings, "signin_automatically_checkbox");
		assertTrue(UCSharedPreference.shouldSignInAutomatically());

		// Help opens the configured help URL.
		tap(settings, "help");
		// getNextStartedActivity removes the intent from the queue, so each later call sees the
		// next start.
		Intent help = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals(Uri.parse(serverUrl() + "/help"), help.getData());

		tap(settings, "call_settings");
		assertEquals(CallSettingsActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		tap(settings, "troubleshooting");
		assertEquals(TroubleshootingActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void troubleshootingWritesSendsAndDeletesTheLogs() throws Exception {
		// setup runs create, start and resume, so the preference list exists before the first tap.
		TroubleshootingActivity troubleshooting = org.robolectric.Robolectric
				.buildActivity(TroubleshootingActivity.class).setup().get();
		// Nothing has been logged yet, so sending logs only shows a toast and starts no activity.
		tap(troubleshooting, "email_logs");
		assertEquals(troubleshooting.getString(R.string.no_log_file), ShadowToast.getTextOfLatestToast());

		tap(troubleshooting, "logs_enabled_checkbox");
		assertTrue(UCSharedPreference.isLoggingEnabled());
		tap(troubleshooting, "logs_writing_enabled_checkbox");
		assertTrue(UCSharedPreference.isLogWritingEnabled());
		// This line is written while both logging flags are on, which is what gives the archive a
		// non-zero length.
		Log.i("SettingsTest", "a line for the log file");

		tap(troubleshooting, "email_logs");
		Intent chooser = shadowOf(troubleshooting).getNextStartedActivity();
		// The mail intent is wrapped as EXTRA_INTENT inside the chooser that was actually started.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("application/zip", mail.getType());
		File archive = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(archive.length() > 0);

		tap(troubleshooting, "delete_logs");
		assertEquals(troubleshooting.getString(R.string.logs_deleted), ShadowToast.getTextOfLatestToast());
		// After deletion the logs directory must still exist but hold no file.
		assertEquals(0, Log.getLogsDirectory().listFiles().length);

		// Switching logging off also stops writing to the file.
		tap(troubleshooting, "logs_enabled_checkbox");
		assertFalse(UCSharedPreference.isLoggingEnabled());
		assertFalse(UCSharedPreference.isLogWritingEnabled());
		assertFalse(checked(troubleshooting, "logs_writing_enabled_checkbox"));
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		AboutActivity about = org.robolectric.Robolectric.buildActivity(AboutActivity.class).setup().get();
		String version = ((TextView) about.findViewById(R.id.client_version)).getText().toString();
		// Formatting the version string with an empty argument and trimming it gives the label's
		// fixed prefix. The shown text is passed as the message, so a failure prints what the
		// screen displayed.
		assertTrue(version, version.startsWith(about.getString(R.string.pre_about_mgs_version, "").trim()));
		assertTrue(((TextView) about.findViewById(R.id.client_eula_text_view)).getText().length() > 0);
	}
}
