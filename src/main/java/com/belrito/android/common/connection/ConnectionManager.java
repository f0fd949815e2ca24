/*
 * Coordinates login, logout and automatic reconnection for three server links: XSI requests, SIP
 * through a native JNI layer, and XMPP. Each link has its own state field, which holds one of the
 * STATE_ constants. Login runs on background threads. It fetches call-settings data and a
 * configuration XML, then starts SIP, XMPP and XSI initialisation; SIP and XMPP callbacks move
 * their states out of the waiting value. verifyLoginCompleted reports one success or failure once
 * no link is still waiting, and logout mirrors this through verifyLogoutCompleted. After login, a
 * connectivity broadcast receiver and a ReconnectThread with a growing sleep interval re-run the
 * login of any enabled service that is not connected.
 */
package com.belrito.android.common.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCConfigurationParser;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.jni.SipConnectionJniCallbacks;
import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.common.listener.ConnectionEventListener;
import com.belrito.android.common.listener.LoginEventsListener;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.sipsimple.SipSimpleManager;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.android.xsilibrary.Constants;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.xbill.DNS.ResolverConfig;

/**
 * The connection manager handles the connections to both XMPP and SIP servers.
 */
public class ConnectionManager implements XMPPConnectionListener, SipConnectionJniCallbacks {

	private static final String TAG = Log.getTagClient(ConnectionManager.class);

	// xsi also used for login / reconnect cases
	private volatile int xsiState = STATE_DISCONNECTED;
	/**
	 * The two states are written both by SIP and XMPP callbacks and by worker threads, which is
	 * why all three state fields are volatile.
	 */
	private volatile int sipState = STATE_DISCONNECTED;
	private volatile int xmppState = STATE_DISCONNECTED;

	// the application instance
	private ClientCommonApplication app = ClientCommonApplication.getInstance();

	// network handling
	private static final int BUFFER_SIZE = 16 * 1024;

	/**
	 * XMPP login timeout in milliseconds, passed to loginXmpp. Each failure doubles it up to the
	 * maximum, for example 10000, 20000, 40000, then 60000 where 80000 would exceed the cap. A
	 * successful connect or a disconnect resets it to the default.
	 */
	private static final int DEFAULT_XMPP_TIMEOUT = 10000;
	private static final int MAX_XMPP_TIMEOUT = 60000;

	private int xmppTimeout = DEFAULT_XMPP_TIMEOUT;

	/**
	 * Looked up once, when the class loads, from the application instance; every network query
	 * method below reads the active network through it.
	 */
	private static ConnectivityManager cm = (ConnectivityManager) ClientCommonApplication.getInstance()
			.getSystemService(Context.CONNECTIVITY_SERVICE);
	/**
	 * A new receiver is created at each login. verifyLoginCompleted registers it only when the
	 * login succeeds, and onDisconnected unregisters it when a SIP logout finishes.
	 */
	private NetworkReciever networkReciever;

	// currently connected
	private static final int STATE_CONNECTED = 1;
	// connecting to the server
	private static final int STATE_WAITING_LOGIN_RESULT = 0;
	// disconnected from the server
	private static final int STATE_DISCONNECTED = 3;
	// attempting to reconnect to the server
	private static final int STATE_RECONNECTING = 5;
	// login without reconnect logic
	private static final int STATE_SINGLE_CONNECT = 9;
	// waiting for the signalling to disconnect from the server
	private static final int STATE_WAITING_LOGOUT_RESULT = 7;
	// used for disconnect without reconnect logic
	private static final int STATE_SINGLE_DISCONNECT = 11;

	// defines whether login failure was due to wrong credentials
	private boolean hasValidCredentials;

	// login / logout result callback
	private LoginEventsListener loginListener;

	// connection status callback
	private ConnectionEventListener listener;

	// thread which tries to reconnect to the server
	private ReconnectThread reconnectThread;

	// state of the connection, notified to the UI
	private boolean isConnectionLostNotified;

	/**
	 * Raw downloaded configuration. It is kept from a successful download until initSIP hands it
	 * to the native layer, and it is cleared at login start and on cancel.
	 */
	private String configurationXml;

	/**
	 * Set during login, cleared by logout, and fetched again on demand by getCallSettingsData.
	 */
	private CallSettingsData callSettingsData;

	/**
	 * Set by cancelLogin(listener). When verifyLoginCompleted sees it, it logs out instead of
	 * reporting success, or reports a canceled login instead of a plain failure.
	 * verifyLogoutCompleted turns it into a canceled-login failure and clears it.
	 */
	private boolean isCancel;

	// set once the current login attempt has been decided
	private boolean loginDecided;

	// set once the current logout result has been reported
	private boolean logoutReported;

	/**
	 * Registers the connection event listener of this manager.
	 * 
	 * @param newListener
	 *            the connection event listener
	 */
	public void setConnectionEventListener(ConnectionEventListener newListener) {
		this.listener = newListener;
	}

	/**
	 * Attempts to remove the listener of this manager.
	 * 
	 * @param oldListener
	 *            the listener to be removed
	 */
	public void removeConnectionEventListener(ConnectionEventListener oldListener) {
		// Compares references, so the field is cleared only when the caller passes the instance
		// that is currently registered; a listener set later by someone else stays.
		if (oldListener == listener) {
			this.listener = null;
		}
	}

	/**
	 * Cancels the ongoing login process by resetting all connection states.
	 */
	public void cancelLogin() {
		// Only fields are reset here. With every state set to disconnected, a later
		// verifyLoginCompleted no longer waits on any service.
		xsiState = STATE_DISCONNECTED;
		sipState = STATE_DISCONNECTED;
		xmppState = STATE_DISCONNECTED;
		configurationXml = null;
	}

	/**
	 * Continues the login process after confirmation
	 */
	public void continueLogin() {
		// Stores acceptance of the one-time confirmation in preferences before the services start.
		UCSharedPreference.acceptOneTimeEmergencyDialog();

		// Resumes the login that stopped at onLoginRequiresConfirmation, using the same SIP, XMPP,
		// XSI order. getCallSettingsData fetches the data again if logout has cleared it.
		new Thread() {
			@Override
			public void run() {
				initSIP();
				initXMPP();
				initXSI(getCallSettingsData());
			}
		}.start();
	}

	/**
	 * Logs in the application.
	 * 
	 * @param newLoginListener
	 *            the login result callback
	 */
	public void login(final LoginEventsListener newLoginListener) {

		configurationXml = null;
		// A cancel left from an earlier attempt must not end this one.
		isCancel = false;
		// Reset so that verifyLoginCompleted decides this attempt exactly once.
		loginDecided = false;

		this.loginListener = newLoginListener;
		// The constructor records the network as it is now; later broadcasts are compared with
		// this snapshot.
		networkReciever = new NetworkReciever();
		// All three states are set to waiting before any worker starts, so verifyLoginCompleted
		// cannot decide until every service has reported.
		xsiState = STATE_WAITING_LOGIN_RESULT;
		sipState = STATE_WAITING_LOGIN_RESULT;
		xmppState = STATE_WAITING_LOGIN_RESULT;

		// All network work runs off the caller's thread, so listener results arrive on background
		// threads.
		new Thread("loginThread") {
			@Override
			public void run() {
				xsiLogin(newLoginListener);
			}

			// First path: fetch the supported call settings. Missing or unauthorized credentials
			// fail the attempt, and any other XsiException falls back to dmLogin. On success it
			// requires a license, then an access device marked mobile, and downloads that device's
			// configuration.
			private void xsiLogin(final LoginEventsListener newLoginListener) {
				// Determine if xsi access device login should be tried
				app.setIsOldLoginType(false);

				final XsiRequestManager xsiRequestManager = app.createXsiRequestManager();

				callSettingsData = null;
				try {
					callSettingsData = xsiRequestManager.getCallSettingsSupportedServicesRequest();
				} catch (MissingCredentialsException e) {
					// onLoginFailed resets all three states and reports the wrong-credentials
					// message.
					onLoginFailed(newLoginListener, R.string.login_failed_wrong_username_and_or_password);
					return;
				} catch (UnauthorizedXsiException e) {
					onLoginFailed(newLoginListener, R.string.login_failed_wrong_username_and_or_password);
					return;
				} catch (XsiException e) {
					// Access devices not supported. Use old login type.
					dmLogin(newLoginListener);
					return;
				}

				if (callSettingsData == null) {
					return;
				}

				// The license comes from the call settings and must be present; it is stored
				// before the devices are queried.
				final String mobileLicenseString = callSettingsData.getBroadTouchMobileLicense();
				if (mobileLicenseString == null) {
					onLoginFailed(newLoginListener, R.string.login_failed_missing_license);
					return;
				}
				LicenseManager.getInstance().setLicense(mobileLicenseString);

				// Access devices supported. Try access device login.
				ArrayList<AccessDevice> devices = null;
				// A failed device request leaves devices null, so it ends with the same
				// no-mobile-device message as an empty list.
				try {
					devices = xsiRequestManager.getAccessDevices();
				} catch (XsiException e) {
					// Never mind. Handled below.
				}

				if (devices == null || devices.isEmpty()) {
					onLoginFailed(newLoginListener,
							R.string.login_failed_no_mobile_device_assigned_to_user);
					return;
				}

				// Look for a mobile access device
				AccessDevice mobileDevice = null;
				// Only the first device flagged as mobile is used.
				for (AccessDevice inspectedDevice : devices) {
					if (inspectedDevice.isDeviceMobile()) {
						mobileDevice = inspectedDevice;
						break;
					}
				}
				if (mobileDevice == null) {
					onLoginFailed(newLoginListener,
							R.string.login_failed_no_mobile_device_assigned_to_user);
					return;
				}

				// The file name is appended with no separator added. A type URL that ends in a
				// slash therefore yields that path followed by mobile-config.xml.
				String url = mobileDevice.getDeviceTypeUrl() + "mobile-config.xml";
				if (downloadConfiguration(url, mobileDevice.getUserName(), mobileDevice.getPassword())) {
					// When a confirmation is needed, the thread stops here and continueLogin
					// starts the services later. initSIP has to run after the download because it
					// consumes configurationXml.
					if (shouldShowEmergencyDialog()) {
						onLoginRequiresConfirmation(newLoginListener);
					} else {
						initSIP();
						initXMPP();
						initXSI(callSettingsData);
					}
				} else {
					onLoginFailed(newLoginListener, R.string.login_failed);
				}

			}

			// Fallback path using the stored server URL and the last logged-in user and password.
			// It downloads the configuration first, sets a fixed license string, and only then
			// fetches call settings. Any XsiException from that fetch fails the login.
			private void dmLogin(final LoginEventsListener newLoginListener) {

				app.setIsOldLoginType(true);

				// Download the configuration from the stored server URL
				if (!downloadConfiguration(UCSharedPreference.getServerUrl(),
						UCSharedPreference.getLastLoggedInUser(),
						UCSharedPreference.getLastLoggedInPassword())) {
					onLoginFailed(newLoginListener, R.string.login_failed);
					return;
				}

				// Force a fixed license
				LicenseManager.getInstance().setLicense(
						"broadtouch business communicator mobile - video");

				try {
					callSettingsData = app.createXsiRequestManager()
							.getCallSettingsSupportedServicesRequest();
				} catch (XsiException e1) {
					onLoginFailed(newLoginListener, R.string.login_failed);
					return;
				}

				if (shouldShowEmergencyDialog()) {
					onLoginRequiresConfirmation(newLoginListener);
				} else {
					initSIP();
					initXMPP();
					initXSI(callSettingsData);
				}
			}

			// Sets every state to disconnected before notifying the listener with the given string
			// resource.
			private void onLoginFailed(final LoginEventsListener newLoginListener,
					final int message) {
				xsiState = STATE_DISCONNECTED;
				sipState = STATE_DISCONNECTED;
				xmppState = STATE_DISCONNECTED;
				newLoginListener.onLoginFailed(app.getString(message));
			}

			// The states stay waiting, so nothing is decided until continueLogin starts the
			// services or cancelLogin resets them.
			private void onLoginRequiresConfirmation(final LoginEventsListener newLoginListener) {
				newLoginListener.onLoginRequiresConfirmation();
			}
		}.start();
	}

	/**
	 * Clears chat state first. When XMPP is disabled, the failure callback moves xmppState from
	 * waiting to disconnected so the login can still be decided; that callback also doubles
	 * xmppTimeout.
	 */
	private void initXMPP() {
		MockMSRPChatManager.getInstance().clear();
		if (app.isXmppEnabled()) {
			loginXMPP();
		} else {
			onXMPPConnectionFailed();
		}
	}

	/**
	 * Media settings are pushed before native init. hasValidCredentials is reset so that only a
	 * later SIP callback can enable the reconnect thread. With SIP disabled, the state becomes
	 * disconnected and completion is checked right away.
	 */
	private void initSIP() {
		if (app.isSipEnabled() || app.isSipSimpleEnabled()) {
			sendConfigSettings();
			hasValidCredentials = false;
			// The native layer receives the configuration XML and the log directory path; the copy
			// held here is then dropped.
			app.getTPJniManager().init(configurationXml,
					Log.getLogsDirectory().getAbsolutePath());

			// We have used this data and don't need to store it anymore
			configurationXml = null;
			// Contacts are cleared before the SIP login thread starts.
			app.getSipSimpleManager().clearContacts();
			loginSIP();
		} else {
			sipState = STATE_DISCONNECTED;
			verifyLoginCompleted();
		}
	}

	/**
	 * Runs on its own thread. It fetches the enabled services from the given call settings and
	 * then the optional features. Only XsiExceptions from the optional requests are caught; once
	 * the requests return, XSI is marked connected.
	 */
	private void initXSI(final CallSettingsData newCallSettingsData) {
		new Thread("initXSIThread") {
			@Override
			public void run() {
				Log.v(TAG, "[reconnect] initXSI");
				final XsiRequestManager requestManager = app.createXsiRequestManager();

				// services
				CallSettings.getInstance().setServiceInfo(
						requestManager.getBroadWorksEnabledServicesRequest(newCallSettingsData));

				// call recording service
				if (newCallSettingsData.isFeatureSupported(Constants.CALLCONFIG_CALL_RECORDING)) {
					// The recording mode is requested only when the call settings list the
					// feature; a failure leaves the mode unchanged.
					try {
						CallRecordingManager.getInstance().setMode(
								requestManager.getCallRecordingModeServiceRequest());
					} catch (XsiException e) {
						// Never mind. Feature is not available.
					}
				}

				final UCConfiguration config = ClientCommonApplication.getInstance()
						.getUCConfiguration();

				// Feature access codes are fetched only when call park or call pull is enabled in
				// the configuration.
				if (config.isCallParkEnabled() || config.isCallPullEnabled()) {
					try {
						ClientCommonApplication.getInstance().setFeatureAccessCodes(
								requestManager.getFACServiceRequest());
					} catch (XsiException e) {
						// The feature is not available
					}
				}

				// XSI counts as connected even if the optional requests failed. This alone is
				// enough for verifyLoginCompleted to report success.
				xsiState = STATE_CONNECTED;
				Log.v(TAG, "[reconnect] initXSI - connected");
				verifyLoginCompleted();
			}
		}.start();
	}

	private boolean shouldShowEmergencyDialog() {
		// The && operators bind tighter than ||. The result is true when the configuration enables
		// the dialog and the preference still asks for it, or when the device lacks phone
		// capabilities and the configuration wants the emergency warning. For example, a device
		// without phone capabilities and the warning set gives true even if the dialog is
		// disabled.
		return ClientCommonApplication.getInstance().getUCConfiguration().isConfirmationDialogEnabled() && UCSharedPreference.shouldShowConfirmationDialog() ||
				!ContextUtils.hasPhoneCapabilities(app) && ClientCommonApplication.getInstance().
						getUCConfiguration().shouldShowWarningDialogForEmergencyDialing();
	}

	/**
	 * Only flags the cancel and records the listener; verifyLoginCompleted or
	 * verifyLogoutCompleted reports the outcome to it.
	 */
	public void cancelLogin(LoginEventsListener l) {
		isCancel = true;
		loginListener = l;
	}

	/**
	 * Logs out the application, together with the XMPP and SIP servers.
	 * 
	 * @param newLogoutListener
	 *            the logout result callback
	 */
	public void logout(final LoginEventsListener newLogoutListener) {
		// The reconnect thread is stopped first so it cannot start a new login during logout, and
		// the connection listener is detached.
		Log.d(TAG, "[reconnect] logout");
		stopReconnectThread();
		this.listener = null;
		this.isConnectionLostNotified = false;

		this.callSettingsData = null;

		// reconnectSIP, reconnectXMPP and the network receiver all skip their work while a state
		// is waiting for logout. XSI is not waited on; it is set disconnected directly.
		sipState = STATE_WAITING_LOGOUT_RESULT;
		xmppState = STATE_WAITING_LOGOUT_RESULT;
		// Reset so that verifyLogoutCompleted reports this logout only once.
		logoutReported = false;
		this.loginListener = newLogoutListener;

		// logoutSIP and logoutXMPP each start their own thread, so the two logouts run at the same
		// time.
		new Thread("logoutThread") {
			@Override
			public void run() {
				logoutSIP();
				logoutXMPP();
				xsiState = STATE_DISCONNECTED;
			}
		}.start();
	}

	/**
	 * Used when wanting to disconnect XMPP only.
	 */
	public void logoutXMPPOnly() {
		// With this state, onXMPPDisconnected reports onXMPPOnlyDisconnect and skips the full
		// logout check.
		xmppState = STATE_SINGLE_DISCONNECT;
		if (listener != null) {
			listener.onLogoutXmppOnlyStarted();
		}

		logoutXMPP();
	}

	/**
	 * Used when wanting to connect XMPP only.
	 */
	public void loginXMPPOnly() {
		// With this state, onXMPPConnected reports onXmppOnlyConnect, and reconnectXMPP keeps the
		// state unchanged.
		xmppState = STATE_SINGLE_CONNECT;
		if (listener != null) {
			listener.onLoginXmppOnlyStarted();
		}
		loginXMPP();
	}

	/**
	 * Logs out the XMPP server.
	 */
	private void logoutXMPP() {
		new Thread("logoutXMPPThread") {
			@Override
			public void run() {
				Log.d(TAG, "[reconnect] logoutXMPP");
				final XmppManager xmppManager = app.getXmppManager();
				// When not connected, closeXmpp is skipped and onXMPPDisconnected is called
				// directly so the logout can finish.
				if (app.isXmppConnected()) {
					MockMSRPChatManager.getInstance().clear();
					xmppManager.closeXmpp();
				} else {
					onXMPPDisconnected();
				}
			}
		}.start();
	}

	/**
	 * Logs out the SIP server.
	 */
	private void logoutSIP() {
		new Thread("logoutSIPThread") {
			@Override
			public void run() {
				Log.d(TAG, "[reconnect] logoutSIP");
				// When SIP is not connected, onDisconnected is called directly. Otherwise the
				// logout finishes when onDisconnected runs while sipState is waiting for logout.
				if (app.isSipConnected()) {
					app.getTPJniManager().disconnectSip();
					app.getSipCallManager().onSipConnectionLost();
				} else {
					onDisconnected();
				}
			}
		}.start();
	}

	/**
	 * Returns true only for a non-empty URL whose content downloads and parses into a
	 * configuration. Any Throwable is logged and gives false. On success the configuration is
	 * installed in the app and the raw XML is kept for initSIP.
	 */
	private boolean downloadConfiguration(final String url, String username, String password) {
		boolean result = false;
		if (!TextUtils.isEmpty(url)) {
			try {
				Log.v(TAG, "[reconnect] downloadConfiguration in with URL=" + url);
				final XsiRequestManager requestManager = app.createXsiRequestManager();

				final byte[] bytes = getBytes(requestManager.downloadConfiguration(url,
						username, password));

				if (bytes != null) {
					// Decodes with the platform default charset.
					final String configFileData = new String(bytes);
					final UCConfiguration config = loadConfigurationFromString(configFileData);
					if (config != null) {
						app.setUCConfiguration(config);

						// We might need this data once more in init sip so we
						// need to store it
						configurationXml = configFileData;
						result = true;
					}
				}

			} catch (Throwable t) {
				Log.e(TAG, "[reconnect] downloadConfiguration exception", t);
			}
		}
		return result;
	}

	/**
	 * Copies the entity content into memory in 16 KiB chunks. Both streams are closed afterwards,
	 * and errors on close are ignored.
	 */
	private static byte[] getBytes(HttpEntity entity) throws IOException {

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		InputStream in = null;

		try {
			in = entity.getContent();
			byte buf[] = new byte[BUFFER_SIZE];
			int l = 0;

			// The loop stops when read returns 0 or -1. For 40000 bytes the reads might return
			// 16384, 16384, 7232 and then -1.
			do {
				l = in.read(buf);
				if (l > 0) {
					os.write(buf, 0, l);
				}
			} while (l > 0);
			byte[] data = os.toByteArray();
			return data;
		} finally {
			try {
				os.close();
			} catch (Exception e) {
			}
			// in is still null if getContent threw; the exception from closing it is caught here.
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Loads the configuration parameters from the provided configuration file
	 * 
	 * @param configurationXml
	 *            The configuration data received from server
	 * 
	 * @return Loaded config or null if failure
	 */
	private UCConfiguration loadConfigurationFromString(String configurationXml) {
		// Parser exceptions become null, which downloadConfiguration treats as a failed download.
		UCConfiguration config;
		try {
			config = UCConfigurationParser.loadConfigFromString(configurationXml);
		} catch (Exception e) {
			Log.e(TAG, "[reconnect]", e);
			config = null;
		}
		return config;
	}

	/**
	 * Logs in into the XMPP server.
	 */
	private void loginXMPP() {
		new Thread("loginXMPPThread") {
			@Override
			public void run() {
				Log.v(TAG, "[reconnect] loginXMPP");
				// This manager is passed as the XMPPConnectionListener, so results come back
				// through the onXMPP callbacks. The current, possibly doubled, timeout is used.
				app.getXmppManager().loginXmpp(ConnectionManager.this, xmppTimeout);
			}
		}.start();
	}

	/**
	 * Logs in into the SIP server.
	 */
	private void loginSIP() {
		new Thread("loginSIPThread") {
			@Override
			public void run() {
				Log.v(TAG, "[reconnect] loginSIP");
				// Location updates are registered before connecting; the SIP failure, loss and
				// disconnect callbacks unregister them.
				app.getPaniHeaderInfoProvider().registerForGPSEvents();
				app.getPaniHeaderInfoProvider().updatePaniHeaderInfo();

				SipSimpleManager.getInstance().initSettings();
				// The connectSip result is only logged; runTP is called in either case.
				if (app.getTPJniManager().connectSip()) {
					Log.d(TAG, "[reconnect] RunTP executed!");
				}
				app.getTPJniManager().runTP(null);
			}
		}.start();
	}

	/**
	 * Checks whether the XSI, XMPP and SIP logins have completed.
	 */
	private synchronized void verifyLoginCompleted() {
		// Synchronized because SIP, XMPP and XSI threads all call it. It returns while any state
		// is still waiting. loginDecided lets only the first call after all states settle act.
		Log.v(TAG, "[reconnect] verifyLoginCompleted");
		if (xsiState == STATE_WAITING_LOGIN_RESULT
				|| sipState == STATE_WAITING_LOGIN_RESULT
				|| xmppState == STATE_WAITING_LOGIN_RESULT) {
			return;
		}
		if (loginDecided) {
			return;
		}
		loginDecided = true;
		// Success needs any single connected service. For example, SIP failed and XMPP disabled,
		// with XSI connected, is still a success.
		if (xsiState == STATE_CONNECTED || sipState == STATE_CONNECTED || xmppState == STATE_CONNECTED) {
			app.registerReceiver(networkReciever, new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION));

			// A cancel that arrives after a service connected tears everything down. isCancel is
			// still set, so verifyLogoutCompleted then reports login_canceled.
			if (isCancel) {
				logout(this.loginListener);
			} else {
				// setLoggedIn must come before startReconnectThread, which does nothing while the
				// app is not logged in.
				app.setLoggedIn(true);
				app.notifyActivityStateChanged();

				this.loginListener.onLoginSuccess();
				// true only after a SIP connect, a loss or a disconnect during login;
				// onConnectionFailed and initSIP clear it.
				if (hasValidCredentials) {
					startReconnectThread();
				}
			}

		} else {
			if (isCancel) {
				isCancel = false;
				loginListener.onLoginFailed(app.getString(R.string.login_canceled));
			} else {
				loginListener.onLoginFailed(app.getString(R.string.login_failed));
			}
			// No receiver was registered on this path. The native layer is unloaded when SIP is
			// enabled.
			stopReconnectThread();
			if (app.isSipEnabled()) {
				app.getTPJniManager().unload();
			}
		}
	}

	/**
	 * Checks whether both the XMPP and SIP logout went ok.
	 */
	private synchronized void verifyLogoutCompleted() {
		// Requires both SIP and XMPP to be disconnected; XSI is not checked. logoutReported keeps
		// the report to one per logout.
		Log.v(TAG, "[reconnect] verifyLogoutCompleted");
		if (!logoutReported && sipState == STATE_DISCONNECTED
				&& xmppState == STATE_DISCONNECTED) {
			logoutReported = true;
			ClientCommonApplication.getInstance().setLoggedIn(false);
			if (isCancel) {
				isCancel = false;
				this.loginListener.onLoginFailed(app.getString(R.string.login_canceled));
			} else {
				this.loginListener.onLogoutSuccess();
			}
		}
	}

	/**
	 * Checks the network and reconnects the servers that are disconnected.
	 */
	private void checkConnectivityState() {
		// Called from the ReconnectThread loop. With a network, it re-logs any enabled service
		// that is not connected, or stops the thread when none needs it. Without a network, it
		// notifies the UI and stops the thread; a later connectivity broadcast starts it again.
		Log.d(TAG, "[reconnect] checkConnectivityState");
		if (hasNetworkConnectivity()) {
			Log.d(TAG, "[reconnect] hasNetwork");
			boolean isXMPPDisconnected = !app.isXmppConnected() && app.isXmppEnabled();

			boolean isSipDisconnected = !app.isSipConnected() && app.isSipEnabled();
			Log.d(TAG, "[reconnect] checkConnectivityState isXMPPDisconnected " + isXMPPDisconnected
					+ " isSipDisconnected " + isSipDisconnected);
			if (isXMPPDisconnected || isSipDisconnected) {
				if (isXMPPDisconnected) {
					reconnectXMPP();
				}

				if (isSipDisconnected) {
					reconnectSIP();
				}
			} else {
				// This runs on the reconnect thread itself; stopping sets its flag, so its loop
				// returns right after this call.
				stopReconnectThread();
			}
		} else {
			notifyUI();
			stopReconnectThread();
		}
	}

	/**
	 * Notifies the UI that the SIP server has lost connection.
	 */
	private void notifyUI() {
		// Notifies at most once per loss, and only with SIP enabled; onConnected clears the flag.
		if (!isConnectionLostNotified && app.isSipEnabled()) {
			if (listener != null) {
				listener.onConnectionLost();
			}
			app.getSipCallManager().onSipConnectionLost();
			isConnectionLostNotified = true;
		}

	}

	/**
	 * Starts the reconnect thread.
	 */
	private synchronized void startReconnectThread() {
		Log.v(TAG, "[reconnect] startReconnectThread");
		// Keeps at most one thread and starts none while the app is not logged in, so calls made
		// during login are ignored.
		if (reconnectThread == null && app.isLoggedIn()) {
			reconnectThread = new ReconnectThread();
			reconnectThread.start();
		}
	}

	/**
	 * Stops the reconnect thread.
	 */
	private synchronized void stopReconnectThread() {
		Log.v(TAG, "[reconnect] stopReconnectThread");
		if (reconnectThread != null) {
			// The field is cleared so that the next start creates a new thread.
			reconnectThread.stopReconnectThread();
			reconnectThread = null;
		}
	}

	/**
	 * Handles the SIP server reconnect logic.
	 */
	private void reconnectSIP() {
		// Skipped during logout. The state is set to reconnecting before loginSIP so that the
		// callbacks take their reconnect branches.
		if (app.isSipEnabled() && sipState != STATE_WAITING_LOGOUT_RESULT) {
			Log.d(TAG, "[reconnect] reconnectSIP: oldSipState = " + sipState);
			sipState = STATE_RECONNECTING;
			loginSIP();
			notifyUI();
		}
	}

	private void reconnectXMPP() {
		if (app.isXmppEnabled() && xmppState != STATE_WAITING_LOGOUT_RESULT) {
			Log.d(TAG, "[reconnect] reconnectXMPP");
			// A single-connect state is kept so that success still reports onXmppOnlyConnect.
			if (xmppState != STATE_SINGLE_CONNECT) {
				xmppState = STATE_RECONNECTING;
			}
			loginXMPP();
		}
	}

	/**
	 * Called when the SIP server has lost connection.
	 */
	@Override
	public void onConnectionLost() {
		// Acts by sipState. When connected, it starts reconnecting and tells the UI. During login,
		// the loss still counts as valid credentials and the login is decided. When reconnecting,
		// it retries. When logging out, it finishes the logout.
		Log.v(TAG, "[reconnect] onConnectionLost: oldSipState = " + sipState);
		app.getPaniHeaderInfoProvider().unregisterForGPSEvents();

		if (sipState == STATE_CONNECTED) {
			sipState = STATE_DISCONNECTED;
			startReconnectThread();
			notifyUI();
		} else if (sipState == STATE_WAITING_LOGIN_RESULT) {
			sipState = STATE_DISCONNECTED;
			// A loss, unlike a failure, is not treated as rejected credentials, so reconnecting
			// stays allowed after login.
			hasValidCredentials = true;
			verifyLoginCompleted();
		} else if (sipState == STATE_RECONNECTING) {
			sipState = STATE_DISCONNECTED;
			startReconnectThread();
		} else if (sipState == STATE_WAITING_LOGOUT_RESULT) {
			onDisconnected();
		}

	}

	/**
	 * Called when connection towards the SIP server failed.
	 */
	@Override
	public void onConnectionFailed() {
		Log.v(TAG, "[reconnect] onConnectionFailed: oldSipState = " + sipState);
		app.getPaniHeaderInfoProvider().unregisterForGPSEvents();
		// Treated as rejected credentials. No branch restarts the reconnect thread, and the flag
		// keeps verifyLoginCompleted from starting it.
		hasValidCredentials = false;

		if (sipState == STATE_WAITING_LOGIN_RESULT) {
			sipState = STATE_DISCONNECTED;
			verifyLoginCompleted();
			// The toast is shown only for a failure during login, after the login has been
			// decided.
			BackgroundToast.show(app, app.getString(R.string.wrong_sip_credentials_message));
		} else if (sipState == STATE_RECONNECTING) {
			Log.d(TAG, "[reconnect] sip reconnected failed due to wrong credentials");
			sipState = STATE_DISCONNECTED;
		}
	}

	/**
	 * Called when the SIP server has been successfully connected to.
	 */
	@Override
	public void onConnected() {
		// During login it marks SIP connected and checks completion. After a loss it marks SIP
		// connected, tells the listener, and stops the reconnect thread only if XMPP is disabled
		// or connected. Other states change only the two flags at the end.
		if (app.isSipSimpleEnabled()) {
			app.getSipSimpleManager().onConnected();
		}
		Log.v(TAG, "[reconnect] onConnected: oldSipState = " + sipState);
		if (sipState == STATE_WAITING_LOGIN_RESULT) {
			sipState = STATE_CONNECTED;
			Log.v(TAG, "[reconnect] onConnected - SIP connected");
			verifyLoginCompleted();
		} else if (sipState == STATE_RECONNECTING || sipState == STATE_DISCONNECTED) {
			Log.d(TAG, "[reconnect] sip reconnected");
			sipState = STATE_CONNECTED;

			if (listener != null) {
				listener.onReconnected();
			}

			if (!app.isXmppEnabled() || app.isXmppConnected()) {
				stopReconnectThread();
			}
		}

		// Set after any connect, which lets the reconnect thread run. Clearing the notified flag
		// lets the next loss reach the UI again.
		hasValidCredentials = true;
		isConnectionLostNotified = false;
	}

	/**
	 * Sends config settings changes to the SIP core
	 */
	private void sendConfigSettings() {
		// Copies eight media settings from preferences into the native layer; initSIP calls this
		// before native init.
		TPJniManager jniManager = app.getTPJniManager();

		jniManager.setAudioCodecs(UCSharedPreference.getConfigEnabledAudioCodecs(app));
		jniManager.setVideoCodecs(UCSharedPreference.getConfigEnabledVideoCodecs(app));
		jniManager.setResolution(UCSharedPreference.getConfigResolution(app));
		jniManager.setBitrate(UCSharedPreference.getConfigBitrate(app));
		jniManager.setFramerate(UCSharedPreference.getConfigFramesPerSecond(app));
		jniManager.setRotation(UCSharedPreference.getConfigRotation(app));
		jniManager.setArs(UCSharedPreference.getConfigArs(app));
		jniManager.setSync(UCSharedPreference.getConfigSync(app));
	}

	/**
	 * Called when the SIP server has disconnected the user.
	 */
	@Override
	public void onDisconnected() {
		// During login it decides the attempt. When reconnecting, it retries. During logout it
		// unregisters the receiver, marks SIP disconnected, reports the logout and unloads the
		// native layer. When connected, it is handled as a connection loss.
		Log.v(TAG, "[reconnect] onDisconnected: oldSipState = " + sipState);
		if (app.isSipSimpleEnabled()) {
			app.getSipSimpleManager().onDisconnected();
		}
		app.getPaniHeaderInfoProvider().unregisterForGPSEvents();

		if (sipState == STATE_WAITING_LOGIN_RESULT) {
			sipState = STATE_DISCONNECTED;
			hasValidCredentials = true;
			verifyLoginCompleted();
		} else if (sipState == STATE_RECONNECTING) {
			Log.d(TAG, "[reconnect] sip reconnected failed");
			sipState = STATE_DISCONNECTED;
			startReconnectThread();
		} else if (sipState == STATE_WAITING_LOGOUT_RESULT) {
			try {
				// The receiver is registered only after a successful login, so this can throw; the
				// exception is ignored.
				app.unregisterReceiver(networkReciever);
			} catch (Exception e) {
				// ignored if the receiver is not registered
			}
			sipState = STATE_DISCONNECTED;
			verifyLogoutCompleted();
			// Unloads only after verifyLogoutCompleted has had its chance to report.
			app.getTPJniManager().unload();
		} else if (sipState == STATE_CONNECTED) {
			onConnectionLost();
		}
	}

	/**
	 * Called when the connection towards the XMPP server has been lost.
	 */
	@Override
	public void onXMPPConnectionLost() {
		// Only the connected state starts a reconnect. During login, the loss counts as a failed
		// connection; during logout, it counts as the disconnect.
		Log.v(TAG, "[reconnect] onXMPPConnectionLost");

		if (xmppState == STATE_CONNECTED) {
			xmppState = STATE_DISCONNECTED;
			// Pending chats are stored before notifyXmppConnectionLost clears the chats, so a
			// later reconnect can restore them.
			MockMSRPChatManager.getInstance().storePendingChatBeans();
			notifyXmppConnectionLost();

			if (ClientCommonApplication.getInstance().isXmppEnabled()) {
				ClientCommonApplication.getInstance().getXmppContactManager().clearPresenceInformation();	
			}			
			
			startReconnectThread();
		} else if (xmppState == STATE_WAITING_LOGIN_RESULT) {
			onXMPPConnectionFailed();
		} else if (xmppState == STATE_WAITING_LOGOUT_RESULT) {
			onXMPPDisconnected();
		}
	}

	/**
	 * Called when connection towards the XMPP server has succeeded.
	 */
	@Override
	public void onXMPPReconnected() {
		// Sets XMPP connected whatever the previous state, and restores presence, idle state and
		// pending chats. It neither checks login completion nor stops the reconnect thread.
		Log.v(TAG, "[reconnect] onXMPPReconnected");
		xmppState = STATE_CONNECTED;
		app.getOwnPresenceManager().onConnectionRestored();
		app.getIdleStateManager().onConnectionRestored();
		MockMSRPChatManager.getInstance().restorePendingChatBeans();
	}

	/**
	 * Called when the connection towards the XMPP server has been established.
	 */
	@Override
	public void onXMPPConnected() {
		Log.v(TAG, "[reconnect] onXMPPConnected");

		// Any successful connect resets the timeout to 10 s.
		xmppTimeout = DEFAULT_XMPP_TIMEOUT;

		if (xmppState == STATE_WAITING_LOGIN_RESULT) {
			xmppState = STATE_CONNECTED;
			Log.v(TAG, "[reconnect] onXMPPConnected - connected");
			verifyLoginCompleted();
		} else if (xmppState == STATE_RECONNECTING) {
			Log.d(TAG, "[reconnect] xmpp reconnected");
			xmppState = STATE_CONNECTED;

			if (listener != null) {
				listener.onXmppReconnected();
			}

			MockMSRPChatManager.getInstance().restorePendingChatBeans();
			// The thread is stopped only when SIP needs no more attempts: its credentials are
			// invalid, SIP is disabled, or SIP is already connected.
			if (!hasValidCredentials || !app.isSipEnabled() || app.isSipConnected()) {
				stopReconnectThread();
			}
		} else if (xmppState == STATE_SINGLE_CONNECT) {
			xmppState = STATE_CONNECTED;
			if (!hasValidCredentials || !app.isSipEnabled() || app.isSipConnected()) {
				stopReconnectThread();
			}
			if (listener != null) {
				listener.onXmppOnlyConnect();
			}
		}
		app.getOwnPresenceManager().onConnectionRestored();
		app.getIdleStateManager().onConnectionRestored();
	}

	/**
	 * Called when the connection towards the XMPP server has failed.
	 */
	@Override
	public void onXMPPConnectionFailed() {
		// The timeout doubles before the state is examined, so a failure in any state lengthens
		// the next login; the cap keeps it at 60 s.
		xmppTimeout = xmppTimeout * 2;
		if (xmppTimeout > MAX_XMPP_TIMEOUT) {
			xmppTimeout = MAX_XMPP_TIMEOUT;
		}
		Log.v(TAG, "[reconnect] onXMPPConnectionFailed");

		if (xmppState == STATE_WAITING_LOGIN_RESULT) {
			xmppState = STATE_DISCONNECTED;
			verifyLoginCompleted();
		} else if (xmppState == STATE_RECONNECTING) {
			Log.d(TAG, "[reconnect] xmpp reconnect failed");
			xmppState = STATE_DISCONNECTED;
			startReconnectThread();
		} else if (xmppState == STATE_SINGLE_CONNECT) {
			xmppState = STATE_DISCONNECTED;

			if (listener != null) {
				listener.onXmppOnlyConnectFailed();
			}

			startReconnectThread();
		}
		// Every branch, including ones that match no state, ends with the shared loss cleanup.
		notifyXmppConnectionLost();
	}

	/**
	 * Called when the XMPP server rejected the connection as unauthorised.
	 */
	@Override
	public void onXMPPConnectionUnauthorised() {
		Log.v(TAG, "[reconnect] onConnectionUnauthorised");

		// No branch starts a reconnect. During login the listener hears of the rejection after the
		// login has been decided.
		if (xmppState == STATE_WAITING_LOGIN_RESULT) {
			xmppState = STATE_DISCONNECTED;
			verifyLoginCompleted();
			loginListener.onXMPPConnectionUnauthorised();
		} else if (xmppState == STATE_RECONNECTING) {
			Log.d(TAG, "[reconnect] xmpp reconnect failed");
			xmppState = STATE_DISCONNECTED;
		}
		// Because the earlier branches set the state to disconnected, this check only matches a
		// state that was single-connect on entry.
		if (xmppState == STATE_SINGLE_CONNECT) {
			xmppState = STATE_DISCONNECTED;

			if (listener != null) {
				listener.onXmppOnlyConnectFailed();
			}
		}
		notifyXmppConnectionLost();
	}

	/**
	 * Called when the application has disconnected from the XMPP server.
	 */
	@Override
	public void onXMPPDisconnected() {
		// Resets the timeout and clears the stored XMPP credentials. A single disconnect only
		// notifies the listener. Every other state takes the logout path: contacts are cleared and
		// logout completion is checked. Pending chats are discarded either way.
		Log.v(TAG, "[reconnect] onXMPPDisconnected");
		xmppTimeout = DEFAULT_XMPP_TIMEOUT;
		
		app.getXmppManager().clearCredentials();

		if (xmppState == STATE_SINGLE_DISCONNECT) {
			xmppState = STATE_DISCONNECTED;
			if (listener != null) {
				listener.onXMPPOnlyDisconnect();
			}
		} else {
			xmppState = STATE_DISCONNECTED;
			app.getXmppContactManager().clearAll(true);
			verifyLogoutCompleted();
		}

		MockMSRPChatManager.getInstance().clearPendingChatBeans();
		notifyXmppConnectionLost();
	}

	/**
	 * Does the neccessary cleanup when receiving a disconnect from the XMPP
	 * server.
	 */
	private void notifyXmppConnectionLost() {
		// Cleanup shared by every XMPP loss or failure: presence and idle managers are told of the
		// loss, chats are cleared, and the listener is notified.
		app.getOwnPresenceManager().onConnectionLost();
		app.getIdleStateManager().onConnectionLost();
		MockMSRPChatManager.getInstance().clearChats();
		if (listener != null) {
			listener.onXmppConnectionLost();
		}
	}

	/**
	 * Checks whether there is any active network interface connections.
	 * 
	 * @return <code>true</code> if at least one active network interface
	 *         connection, otherwise <code>false</code>
	 */
	public boolean hasNetworkConnectivity() {
		// A null active network means there is no connectivity.
		NetworkInfo info = cm.getActiveNetworkInfo();
		boolean hasNetwork = info != null && info.isConnected();
		Log.v(TAG, "[reconnect] hasNetwork " + hasNetwork);
		return hasNetwork;
	}

	/**
	 * Returns the name of the active network interface type.
	 * 
	 * @return the name of the active network interface type
	 */
	public String getNetworkType() {
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Returns an empty string when there is no active network. The receiver compares names
		// ignoring case, so a change between none and a named type counts as a type change.
		return info == null ? "" : info.getTypeName();
	}

	/**
	 * Returns the type ID of the active network interface type.
	 * 
	 * @return the ID of the active network interface type
	 */
	public int getNetworkTypeId() {
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Returns -1 when there is no active network.
		return info == null ? -1 : info.getType();
	}

	/**
	 * Fetches the data lazily when it is missing. An XsiException leaves the field null, and null
	 * is returned.
	 */
	public CallSettingsData getCallSettingsData() {
		if (callSettingsData == null) {
			try {
				callSettingsData = app.createXsiRequestManager()
						.getCallSettingsSupportedServicesRequest();
			} catch (XsiException e) {
			}
		}
		return callSettingsData;
	}

	/**
	 * The network receiver for listening for network changes.
	 */
	private class NetworkReciever extends BroadcastReceiver {

		/**
		 * The last seen connectivity and network type name. Access is synchronized because each
		 * broadcast is handled on a new thread.
		 */
		private boolean isPreviouslyConnected;
		private String previousNetworkType;

		public synchronized boolean isPreviouslyConnected() {
			return isPreviouslyConnected;
		}

		public synchronized String getPreviousNetworkType() {
			return previousNetworkType;
		}

		public synchronized void changePreviousNetworkInfo(boolean hasNetwork,
				String netType) {
			this.previousNetworkType = netType;
			this.isPreviouslyConnected = hasNetwork;
		}

		/**
		 * Takes a snapshot of the current network so the first broadcast has something to compare
		 * with, and refreshes the org.xbill.DNS resolver configuration off the calling thread.
		 */
		public NetworkReciever() {
			super();
			changePreviousNetworkInfo(hasNetworkConnectivity(), getNetworkType());
			new Thread() {
				@Override
				public void run() {
					ResolverConfig.refresh();
				}
			}.start();
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Android calls onReceive on the main thread, so the work is moved to a new thread.
			new Thread() {
				@Override
				public void run() {
					Log.v(TAG, "[reconnect] onNetwork State change Receive");
					final String action = intent.getAction();

					// Connectivity comes from the broadcast's no-connectivity extra, defaulting to
					// connected. The type name is read from the current active network.
					final boolean hasConnectivity = !intent.getBooleanExtra(
							ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

					final boolean isPreviouslyConnected = isPreviouslyConnected();

					final String connectionType = getNetworkType();
					final String previousConnectionType = getPreviousNetworkType();

					Log.v(TAG,
							"[reconnect] onNetwork State change Receive hasConnectivity "
									+ hasConnectivity + " isPreviouslyConnected "
									+ isPreviouslyConnected);
					Log.v(TAG,
							"[reconnect] onNetwork State change Receive new network type "
									+ connectionType + " old net type " + previousConnectionType);

					// Nothing is done unless connectivity or the network type differs from the
					// snapshot.
					final boolean isConnectivityChanged = isPreviouslyConnected != hasConnectivity;
					final boolean isNetworkTypeChanged = !connectionType
							.equalsIgnoreCase(previousConnectionType);

					if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
							&& (isConnectivityChanged || isNetworkTypeChanged)) {

						// A type change, for example from WIFI to MOBILE, or a lost connection
						// tells the native layer that the internet is unavailable. With SIP simple
						// enabled, its manager is also told of the disconnect.
						if (isNetworkTypeChanged || !hasConnectivity) {
							if (app.isSipEnabled()) {
								Log.v(TAG,
										"[reconnect] onNetwork State change Receive: send net unavailable");
								app.getTPJniManager().internetUnavailable();// mark
								// that
								// media
								// has
								// lost
								if (app.isSipSimpleEnabled()) {
									app.getSipSimpleManager().onDisconnected();
								}
							}
						}

						// No reconnect is attempted while a logout is pending.
						if (sipState != STATE_WAITING_LOGOUT_RESULT
								&& xmppState != STATE_WAITING_LOGOUT_RESULT) {
							if (hasConnectivity) {
								new Thread() {
									@Override
									public void run() {
										ResolverConfig.refresh();
									}
								}.start();
							}
							// Does nothing if a reconnect thread is already running or the app is
							// not logged in.
							ConnectionManager.this.startReconnectThread();
						}
					}
					// The snapshot is updated after every broadcast, including broadcasts that
					// caused no action.
					changePreviousNetworkInfo(hasConnectivity, connectionType);
				}

			}.start();
		}
	}

	/**
	 * The thread which tries to reconnect to both the SIP and XMPP servers.
	 */
	private class ReconnectThread extends Thread {
		/**
		 * The thread sleeps before each check: 5, 10, 20, 40, then 60 seconds from then on.
		 */
		private static final int START_RECONNECT_INTERVAL = 5 * 1000; // 5 sec
		private static final int MAX_RECONNECT_INTERVAL = 60 * 1000; // 60 sec

		private int reconnectInterval = START_RECONNECT_INTERVAL;
		private boolean shouldStop = false;

		/**
		 * Stops the loop of the reconnect thread.
		 */
		public void stopReconnectThread() {
			Log.v(TAG, "[reconnect] stopReconnectThread");
			// The interrupt cuts the sleep short, and the flag makes run return before or after
			// the next check.
			shouldStop = true;
			this.interrupt();
		}

		@Override
		public void run() {
			while (!shouldStop) {
				Log.v(TAG, "[reconnect] runReconnectThread loop");
				try {
					Thread.sleep(reconnectInterval);
				} catch (InterruptedException ex) {
				}
				// An interrupt from stopReconnectThread lands here after the sleep, so no
				// reconnect work runs once the flag is set.
				if (shouldStop)
					return;

				checkConnectivityState();
				if (shouldStop)
					return;

				// Doubles after each check, capped at the maximum: 40 s becomes 80 s, which is
				// lowered to 60 s.
				if (reconnectInterval < MAX_RECONNECT_INTERVAL) {
					Log.d(TAG, "[reconnect] ReconnectThread - increment timeout");
					reconnectInterval = reconnectInterval * 2;
					if (reconnectInterval > MAX_RECONNECT_INTERVAL)
						reconnectInterval = MAX_RECONNECT_INTERVAL;
				}

			}
		}
	}
}
