/*
 * Handles sign-in and sign-out on one screen. processIntent is reached from both onCreate and
 * onNewIntent. It chooses one of three paths: sign out, go straight to the main screen, or build
 * the login window. The window is built once and then reused. User actions in the window come back
 * through the OnLoginEventListener methods, which save the entered settings and call the
 * connection manager. The manager reports back through the LoginEventsListener methods, which move
 * to the UI thread before touching views. The isCancelling flag ties a user's cancel to a
 * confirmation request that may arrive after it.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.listener.LoginEventsListener;
import com.belrito.android.common.listener.OnLoginEventListener;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.widget.ILoginWindowAdapter;
import com.welmelin.android.common.widget.LoginWindow;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The sign-in screen (singleTop). ACTION_LOGIN shows the login window, signing in at once from
 * stored credentials when the user asked for it; ACTION_LOGOUT signs out and then shows the login
 * window again. A successful login opens MainActivity.
 */
public class LoginActivity extends Activity implements OnLoginEventListener, LoginEventsListener {

	private static final String TAG = Log.getTagClient(LoginActivity.class);

	public static final String ACTION_LOGIN = "com.belrito.android.common.activity.LoginActivity.ACTION_LOGIN";
	public static final String ACTION_LOGOUT = "com.belrito.android.common.activity.LoginActivity.ACTION_LOGOUT";

	/**
	 * Handed to LoginWindow as its third argument when a logout arrives before any window exists;
	 * a normal login window gets true there instead.
	 */
	private static final int TAB_SIGNING_OUT = 5;

	private final ClientCommonApplication app = ClientCommonApplication.getInstance();

	/**
	 * Null until processIntent builds a window; stays null when a logged-in user is forwarded at
	 * once, which is why onBackPressed checks it.
	 */
	private ILoginWindowAdapter loginWindow;

	// set from the user's cancel until the login's outcome arrives
	private boolean isCancelling;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		processIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so a later getIntent returns this one rather than the intent
		// that first started this singleTop instance.
		setIntent(intent);
		processIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		app.notifyActivityStateChanged();
	}

	@Override
	protected void onStop() {
		app.notifyActivityStateChanged();
		super.onStop();
	}

	private void processIntent(Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "processIntent " + action);
		// Logout is tested before isLoggedIn, so it runs even while the user is still logged in.
		if (ACTION_LOGOUT.equals(action)) {
			if (loginWindow == null) {
				setLoginWindow(new LoginWindow(this, this, TAB_SIGNING_OUT));
			}
			signOut();
		} else if (app.isLoggedIn()) {
			startMainActivity();
		} else if (loginWindow == null) {
			// A password that is not remembered lasts only for one session.
			if (!UCSharedPreference.shouldRememberPassword()) {
				UCSharedPreference.setLastLoggedInPassword("");
			}
			setLoginWindow(new LoginWindow(this, this, true));
		}
	}

	private void setLoginWindow(LoginWindow window) {
		loginWindow = window;
		setContentView(window.getView());
	}

	private void signOut() {
		// The sign-out page is shown before logout starts, so it is visible while logout runs;
		// onLogoutSuccess later switches back to the login page.
		loginWindow.showSignOutPage();
		app.logout(this);
	}

	private void startMainActivity() {
		startActivity(IntentUtils.createSingleTopActivityIntent(this, MainActivity.class));
		// Finishing removes the login screen from the back stack, so Back from the main screen
		// does not return here.
		finish();
	}

	@Override
	public void onBackPressed() {
		// The window decides first; only when it returns true does the default back handling run.
		if (loginWindow == null || loginWindow.onBeforeGoBack()) {
			super.onBackPressed();
		}
	}

	// OnLoginEventListener: LoginWindow passes (user, password, remember password, sign in automatically).

	@Override
	public void onStartLogin(String username, String password, boolean rememberPassword, boolean signInAutomatically) {
		// Cleared so that a cancel from an earlier attempt does not silently refuse this attempt's
		// confirmation request.
		isCancelling = false;
		UCSharedPreference.setLastLoggedInUser(username);
		UCSharedPreference.setLastLoggedInPassword(password);
		UCSharedPreference.setRememberPassword(rememberPassword);
		// Automatic sign-in is stored only together with a remembered password; for example
		// remember=false with auto=true stores false.
		UCSharedPreference.setSignInAutomatically(rememberPassword && signInAutomatically);
		app.getConnectionManager().login(this);
	}

	@Override
	public void onCancelLogin() {
		isCancelling = true;
		// The flag is set before the cancel call, so a confirmation request that is already under
		// way is refused instead of shown.
		app.getConnectionManager().cancelLogin(this);
	}

	@Override
	public void onStartSignout() {
		signOut();
	}

	// LoginEventsListener: called from ConnectionManager's threads.

	@Override
	public void onLoginSuccess() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startMainActivity();
			}
		});
	}

	@Override
	public void onLoginFailed(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The attempt has ended, so any pending cancel no longer applies.
				isCancelling = false;
				Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
				loginWindow.showLoginPage();
			}
		});
	}

	@Override
	public void onLoginRequiresConfirmation() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The user already cancelled, so the request is answered with a cancel and no
				// dialog is shown.
				if (isCancelling) {
					cancelConfirmation();
					return;
				}
				ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(LoginActivity.this);
				builder.setTitle(R.string.emergency_warning_title)
						.setMessage(R.string.emergency_warning_text_short)
						.setCancelable(false);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Resumes the paused login; its outcome arrives later through
						// onLoginSuccess or onLoginFailed.
						app.getConnectionManager().continueLogin();
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cancelConfirmation();
					}
				});
				builder.build().show();
			}
		});
	}

	/** Login waits with all channels pending; resetting them ends it. */
	private void cancelConfirmation() {
		isCancelling = false;
		app.getConnectionManager().cancelLogin();
		Toast.makeText(this, R.string.login_canceled, Toast.LENGTH_LONG).show();
		loginWindow.showLoginPage();
	}

	@Override
	public void onLogoutSuccess() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Applies the same one-session password rule as processIntent once the logout has
				// finished.
				if (!UCSharedPreference.shouldRememberPassword()) {
					UCSharedPreference.setLastLoggedInPassword("");
				}
				loginWindow.showLoginPage();
			}
		});
	}

	@Override
	public void onXMPPConnectionUnauthorised() {
		// Unlike the other callbacks, this one does not switch to the UI thread; it only shows a
		// message through BackgroundToast.
		BackgroundToast.show(this, getString(R.string.xmpp_failed_to_connect));
	}
}
