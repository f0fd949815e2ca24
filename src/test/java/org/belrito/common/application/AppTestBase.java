package org.belrito.common.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.LoginActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.listener.LoginEventsListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.xsilibrary.core.AccessDevice;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.belrito.android.R;
import org.belrito.stubs.XsiStubServer;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the app's tests: the app (ClientCommonApplication, from the manifest) runs against the XSI
 * and config stand-in started in-process, the native SIP stand-in and prosody (startProsody()).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** The licence tier a test sets itself at the licence check (audio, video, chat). */
	protected static final String VIDEO_LICENCE = "broadtouch business communicator mobile - video";

	protected static XsiStubServer server;

	/** The services runServices() has created, by class name. */
	private static final Map<String, ServiceController<?>> services = new HashMap<>();
	private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
	private static int startId;
	private static boolean prosodyStarted;

	/** Starts the XSI/config stand-in on a free port, its XMPP host being prosody's 127.0.0.1:5222. */
	@BeforeClass
	public static void startServer() throws Exception {
		server = new XsiStubServer(0, 5222, new File("stubs/xsi-users.xml"));
		server.start();
	}

	/** Each test starts with no service running and no licence (static singletons outlive a test); -Dapp.log=true prints the app's log. */
	@Before
	public void resetStatics() {
		services.clear();
		controllers.clear();
		LicenseManager.getInstance().setLicense(null);
		// A device id of its own gives this JVM its own XMPP resource (the config parser derives it),
		// so test runs side by side on one prosody don't take each other's sessions.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				"android.permission.READ_PRIVILEGED_PHONE_STATE");
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId("test-" + ProcessHandle.current().pid() + "-" + System.nanoTime());
		if (Boolean.getBoolean("app.log")) {
			ShadowLog.stream = System.out;
			com.belrito.android.utils.Log.enableLogging();
		}
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Signs out after each test so that no SIP/XMPP session reaches the next one (same JVM). */
	@After
	public void endSession() throws Exception {
		ClientCommonApplication app = app();
		if (app != null && app.isLoggedIn()) {
			app.logout(new LoginEventsListener() {
				public void onLoginSuccess() {}
				public void onLoginFailed(String message) {}
				public void onLoginRequiresConfirmation() {}
				public void onLogoutSuccess() {}
				public void onXMPPConnectionUnauthorised() {}
			});
			waitFor(() -> !app.isLoggedIn(), 20000);
		}
		// A reconnect round racing the logout can leave an XMPP session open.
		if (app != null && app.getXmppManager().isConnected()) {
			app.getXmppManager().closeXmpp();
			waitFor(() -> !app.getXmppManager().isConnected(), 10000);
		}
	}

	/** Starts prosody (stubs/prosody/start.sh) unless it runs already; once per test class. */
	protected static void startProsody() throws Exception {
		if (prosodyStarted) {
			return;
		}
		prosodyStarted = true;
		Process p = new ProcessBuilder("bash", "stubs/prosody/start.sh").inheritIO().start();
		assertEquals("prosody start", 0, p.waitFor());
	}

	/** The stand-in's URL as a person enters it in the server URL dialog. */
	protected static String serverUrl() {
		return "http://127.0.0.1:" + server.getPort();
	}

	/** The running application. */
	protected static ClientCommonApplication app() {
		return ClientCommonApplication.getInstance();
	}

	/** Starts LauncherActivity as the system does and follows it to LoginActivity; enters the server URL if asked. */
	protected LoginActivity startAtLogin() {
		Robolectric.buildActivity(LauncherActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		LoginActivity login = nextStartedActivity(LoginActivity.class);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			((EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText(serverUrl());
			clickDialogButton(dialog, Dialog.BUTTON_POSITIVE);
		}
		return login;
	}

	/** Types user and password into the login tab and presses sign in. */
	protected void signIn(LoginActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.login_stub_username)).setText(user);
		((EditText) login.findViewById(R.id.login_stub_password)).setText(password);
		login.findViewById(R.id.login_stub_sign_in).performClick();
	}

	/** Signs in from the start (prosody started); at the licence check the test sets the licence and the configuration and continues to MainActivity. */
	protected MainActivity loginBehindLicence(String user, String password) throws Exception {
		return loginBehindLicence(user, password, VIDEO_LICENCE);
	}

	/** As above with the given licence tier. */
	protected MainActivity loginBehindLicence(String user, String password, String licence) throws Exception {
		startProsody();
		LoginActivity login = startAtLogin();
		signIn(login, user, password);
		waitForToast(login.getString(R.string.login_failed_missing_license), 20000);

		// Here the app would have read the licence and downloaded the device's configuration.
		LicenseManager.getInstance().setLicense(licence);
		ConnectionManager cm = app().getConnectionManager();
		AccessDevice device = null;
		for (AccessDevice d : app().createXsiRequestManager().getAccessDevices()) {
			if (d.isDeviceMobile()) {
				device = d;
				break;
			}
		}
		assertNotNull("mobile device", device);
		Method download = ConnectionManager.class.getDeclaredMethod("downloadConfiguration",
				String.class, String.class, String.class);
		download.setAccessible(true);
		assertTrue("config download", (Boolean) download.invoke(cm,
				device.getDeviceTypeUrl() + "mobile-config.xml", device.getUserName(), device.getPassword()));
		configure(app().getUCConfiguration());
		// The failed check set the channels to disconnected; the login past it has them waiting for their result.
		for (String state : new String[] {"xsiState", "sipState", "xmppState"}) {
			Field f = ConnectionManager.class.getDeclaredField(state);
			f.setAccessible(true);
			f.setInt(cm, 0);
		}
		cm.continueLogin();
		waitFor(() -> login.isFinishing(), 30000);
		return nextStartedActivity(MainActivity.class);
	}

	/** Waits until the address book is read from the server, as the app checks before it changes it. */
	protected static void waitForAddressBook() throws Exception {
		waitFor(() -> app().isXmppConnected() && app().getXmppContactManager().getAddressbook().canUploadAddressBook(), 20000);
	}

	/** A test's own change of the downloaded configuration, as a server serving such a one would make (none here). */
	protected void configure(com.belrito.android.common.configuration.UCConfiguration config) {
	}

	/** Idles the main looper and runs started services while background threads work, until the condition holds; fails after timeoutMs. */
	protected static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			runServices();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met in " + timeoutMs + " ms");
			}
			Thread.sleep(20);
		}
	}

	/** Does what Android does with the services the app started or stopped: creates them and hands them each start intent. */
	@SuppressWarnings("unchecked")
	protected static void runServices() throws Exception {
		ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		while ((intent = shadowApp.getNextStoppedService()) != null) {
			ServiceController<?> stopped = services.remove(intent.getComponent().getClassName());
			if (stopped != null) {
				stopped.destroy();
			}
		}
		while ((intent = shadowApp.getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<?> service = services.get(name);
			// a service that stopped itself later (from a thread of its own) is gone: a new one starts
			if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
				services.remove(name).destroy();
				service = null;
			}
			if (service == null) {
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, service);
			}
			service.get().onStartCommand(intent, 0, ++startId);
			if (shadowOf(service.get()).isStoppedBySelf()) {
				services.remove(name).destroy();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the latest toast shows the text. */
	protected static void waitForToast(String text, long timeoutMs) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), timeoutMs);
	}

	/** Builds (create, start, resume) the activity of the class given that the app last asked to start; earlier starts of other classes are skipped. */
	protected static <T extends Activity> T nextStartedActivity(Class<T> type) {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
				ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
				controllers.put(controller.get(), controller);
				return controller.get();
			}
		}
		fail("no start of " + type.getSimpleName());
		return null;
	}

	/** A plain Smack client of the user on the shared prosody, logged in with the given resource. */
	protected static XMPPConnection smackClient(String user, String password, String resource) throws Exception {
		ConnectionConfiguration cc = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
		cc.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection con = new XMPPConnection(cc);
		con.connect();
		con.login(user, password, resource);
		return con;
	}

	/** The controller of an activity built by nextStartedActivity/loginBehindLicence (to pause, stop, resume it). */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> ActivityController<T> controllerOf(T activity) {
		return (ActivityController<T>) controllers.get(activity);
	}

	/** Presses a ThemedAlertDialog's button (Dialog.BUTTON_POSITIVE/NEGATIVE/NEUTRAL, which are its ids). */
	protected static void clickDialogButton(Dialog dialog, int which) {
		View button = find(dialog.getWindow().getDecorView(),
				v -> v instanceof Button && !(v instanceof CompoundButton) && v.getId() == which);
		assertNotNull("dialog button " + which, button);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first view of the type under root with the id (any id if 0). */
	protected static View find(View root, Class<? extends View> type, int id) {
		return find(root, v -> type.isInstance(v) && (id == 0 || v.getId() == id));
	}

	/** The first view under root (depth first) that matches. */
	protected static View find(View root, Predicate<View> match) {
		if (match.test(root)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
