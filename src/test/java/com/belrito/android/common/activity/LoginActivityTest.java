/*
 * Drives the login screen under Robolectric with helpers inherited from AppTestBase, which reach
 * the login tab, type credentials and wait for toasts. The tests cover the first start with its
 * server URL step, field checks, a wrong password and an unreachable server, the missing-licence
 * failure, and the remembered password and automatic sign-in across restarts. They also cover a
 * configuration parse and sign-out. Each wait for a sign-in outcome is bounded at 20 seconds.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCConfigurationParser;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.xsilibrary.Constants;
import com.welmelin.android.common.ui.setting.CallSettings;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.belrito.android.R;
import org.belrito.common.application.AppTestBase;
import org.belrito.common.application.ClientCommonApplication;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, sign in, remember password / sign in automatically and sign out, as a person does them. */
public class LoginActivityTest extends AppTestBase {

	/**
	 * Gives false for a missing view as well as a hidden one, so a tab that was never inflated
	 * reads as not shown instead of throwing. isShown also needs every ancestor to be visible.
	 */
	private static boolean shown(Activity activity, int id) {
		View view = activity.findViewById(id);
		return view != null && view.isShown();
	}

	/**
	 * Casts, so the id must name a TextView or a subclass such as EditText.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void launcherOpensLoginAskingForTheServerFirst() throws Exception {
		// The five native libraries loaded from java.library.path, so the launcher goes on.
		assertTrue(ClientCommonApplication.areLibsLoaded());
		LoginActivity login = startAtLogin();
		// startAtLogin entered the URL in the dialog the server URL tab opened; the user tab follows.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The stored URL must equal the entered one, which MainLoginStubTab's sibling tab trims
		// before storing.
		assertEquals(serverUrl(), UCSharedPreference.getServerUrl());
		assertTrue(shown(login, R.id.login_stub_username));
		// The change-server button stays visible only when no server URL is built in, so this also
		// checks that build setting.
		assertTrue(shown(login, R.id.login_stub_change_server));
		assertFalse(app().isLoggedIn());
	}

	@Test
	public void loginFromTheStartEndsAtTheMissingLicence() throws Exception {
		LoginActivity login = startAtLogin();
		// a server URL typed with a trailing slash reaches the same server
		UCSharedPreference.setServerUrl(serverUrl() + "/");
		signIn(login, "alice", "alice-pw");
		// Checked straight after signIn, while the request is still running and before any outcome
		// toast.
		assertTrue(shown(login, R.id.login_stub_spinner_text));
		waitForToast(login.getString(R.string.login_failed_missing_license), 20000);
		assertTrue(shown(login, R.id.login_stub_username));
		assertFalse(app().isLoggedIn());
	}

	@Test
	public void wrongOrMissingCredentialsAndServerDownGiveTheirMessages() throws Exception {
		LoginActivity login = startAtLogin();
		// An empty user name or password hits startLogin's early returns, so no request is sent
		// and the user tab stays up.
		signIn(login, "", "alice-pw");
		assertEquals(login.getString(R.string.login_stub_empty_username), ShadowToast.getTextOfLatestToast());
		signIn(login, "alice", "");
		assertEquals(login.getString(R.string.login_stub_empty_password), ShadowToast.getTextOfLatestToast());
		assertTrue(shown(login, R.id.login_stub_username));

		signIn(login, "alice", "bob-pw");
		waitForToast(login.getString(R.string.login_failed_wrong_username_and_or_password), 20000);

		// A server nobody answers at: XSI fails, so does the old config login behind it.
		login.findViewById(R.id.login_stub_change_server).performClick();
		// The server URL tab opens a dialog on construction; this click opens another, and
		// getLatestDialog returns that second one.
		login.findViewById(R.id.login_stub_server_url_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) find(dialog.getWindow().getDecorView(), EditText.class, 0)).setText("http://127.0.0.1:1");
		// The positive button reaches onInputOK, which stores the URL and moves back to the user
		// tab.
		clickDialogButton(dialog, Dialog.BUTTON_POSITIVE);
		signIn(login, "alice", "alice-pw");
		waitForToast(login.getString(R.string.login_failed), 20000);
		assertFalse(app().isLoggedIn());
	}

	@Test
	public void loginBehindTheLicenceStartsSipXmppAndXsi() throws Exception {
		MainActivity main = loginBehindLicence("carol", "carol-pw");
		assertNotNull(main.findViewById(R.id.pager));
		assertTrue(app().isLoggedIn());
		assertTrue(app().isSipConnected());
		assertTrue(app().isXmppConnected());
		// XSI: the service list read at login; the login completes only once initXSI has run.
		assertTrue(app().getConnectionManager().getCallSettingsData()
				.isFeatureSupported(Constants.CALLCONFIG_MSG_DONOTDISTURB));
		assertFalse(CallSettings.getInstance().hasMobility());
	}

	@Test
	public void aConfigWhoseRegistrarHasNoUriIsRead() throws Exception {
		// Every ${...} placeholder becomes "1", which is why the XMPP user name read back is "1".
		// The exact registrar element is then swapped for one without a uri attribute.
		String config = new String(Files.readAllBytes(Paths.get("stubs/mobile-config-template.xml")), "UTF-8")
				.replaceAll("\\$\\{[^}]+\\}", "1").replace("<registrar uri=\"127.0.0.1\"/>", "<registrar/>");
		UCConfiguration uc = UCConfigurationParser.loadConfigFromString(config);
		assertEquals("1", uc.getXmppUserName());
	}

	@Test
	public void rememberedPasswordSignsInAutomaticallyNextTime() throws Exception {
		LoginActivity login = startAtLogin();
		((CheckBox) login.findViewById(R.id.login_stub_remember_password)).performClick();
		((CheckBox) login.findViewById(R.id.login_stub_sign_in_automatically)).performClick();
		// Both boxes were ticked, remember first, in line with the rule that automatic sign-in
		// needs a remembered password.
		signIn(login, "alice", "alice-pw");
		waitForToast(login.getString(R.string.login_failed_missing_license), 20000);

		// Next start: no typing, the stored account signs in at once and meets the licence check again.
		ShadowToast.reset();
		LoginActivity next = startAtLogin();
		waitForToast(next.getString(R.string.login_failed_missing_license), 20000);
		// initData restores the password only because it was remembered, and leaves automatic
		// sign-in ticked.
		assertEquals("alice-pw", text(next, R.id.login_stub_password));
		assertTrue(((CheckBox) next.findViewById(R.id.login_stub_sign_in_automatically)).isChecked());
	}

	@Test
	public void passwordNotRememberedIsForgottenAndAutoSignInNeedsIt() throws Exception {
		LoginActivity login = startAtLogin();
		CheckBox auto = (CheckBox) login.findViewById(R.id.login_stub_sign_in_automatically);
		// On a fresh start nothing is remembered, so initData leaves the automatic box disabled.
		assertFalse(auto.isEnabled());
		signIn(login, "alice", "alice-pw");
		waitForToast(login.getString(R.string.login_failed_missing_license), 20000);

		LoginActivity next = startAtLogin();
		assertTrue(shown(next, R.id.login_stub_username));
		assertEquals("alice", text(next, R.id.login_stub_username));
		// The user name is still stored, but the password was not remembered, so initData sets it
		// to "".
		assertEquals("", text(next, R.id.login_stub_password));
	}

	@Test
	public void signOutFromTheMenuClosesSipAndXmpp() throws Exception {
		MainActivity main = loginBehindLicence("carol", "carol-pw");
		// Sign-out from the menu asks for confirmation first; the positive button confirms.
		shadowOf(main).clickMenuItem(R.id.signout);
		clickDialogButton(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		LoginActivity login = nextStartedActivity(LoginActivity.class);
		// The main screen finishes and restarts login with the logout action.
		assertEquals(LoginActivity.ACTION_LOGOUT, login.getIntent().getAction());
		// Sign-out completes asynchronously, so this polls for both the logged-out state and the
		// user tab.
		waitFor(() -> !app().isLoggedIn() && shown(login, R.id.login_stub_username), 20000);
		assertFalse(app().getTPJniManager().isSipConnected());
		assertFalse(app().getXmppManager().isConnected());
		// The last signed-in user name survives sign-out and fills the field again.
		assertEquals("carol", text(login, R.id.login_stub_username));
	}
}
