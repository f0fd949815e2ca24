/*
 * Application subclass that loads the native call and media libraries when the class is loaded,
 * then acts as a process-wide registry for the managers the UI shares. Most managers are built
 * lazily by getters and cached in fields. setLoggedIn(false) drops the per-session ones through
 * clearResources, and the next getter call rebuilds them. onCreate wires logging, language, the
 * mobile-call listener and starting feature codes, but only when the native libraries loaded.
 * Activities call notifyActivityStateChanged so that a short timer can decide whether the app is
 * idle in the background or still in use.
 */
package org.belrito.common.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belrito.android.common.activity.LoginActivity;
import com.belrito.android.common.calls.MyRoomDataManager;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.connection.PaniHeaderInfoProvider;
import com.belrito.android.common.contacts.CallInfoLoader;
import com.belrito.android.common.contacts.avatars.ContactAvatarManager;
import com.belrito.android.common.contacts.avatars.OwnAvatarManager;
import com.belrito.android.common.contacts.avatars.XmppAvatarManager;
import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.common.listener.LoginEventsListener;
import com.belrito.android.common.listener.ScreenStateListener;
import com.belrito.android.common.module.BackgroundEventManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.module.SecurityClassificationManager;
import com.belrito.android.common.notification.ApplicationNotificationManager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.task.WakeLockManager;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.common.utils.VideoWhiteList;
import com.belrito.android.receiver.ScreenReceiver;
import com.belrito.android.service.KeepAliveService;
import com.belrito.android.sipsimple.SipSimpleManager;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.FullJIDInfo;
import com.belrito.android.xmpp.IdleStateManager;
import com.belrito.android.xmpp.OwnPresenceManager;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.XsiListener;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.welmelin.android.common.GSMCallStateHandler;
import com.spiritdsp.tsm.TSM;
import com.spiritdsp.tsm.TSM_factory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * application class used in android apps
 */
@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class ClientCommonApplication extends Application {
    private static final String TAG = Log.getTagClient(ClientCommonApplication.class);

    /**
     * Cap on stored XMPP full JIDs per user; addResource drops the oldest entry once a list
     * reaches this size.
     */
    private static final int MAX_XMPP_RESOURCE_LIST_SIZE = 5;

    /**
     * Starts true and is only set false if a native load throws; onCreate skips all setup when it
     * is false.
     */
    private static boolean areLibsLoaded = true;

    // Libraries to load
    private static final String LIBRARY_GNUSTL_SHARED = "gnustl_shared";
    private static final String LIBRARY_SPIRIT_DSP = "media_manager_gcc.armv7";
    private static final String LIBRARY_SPIRIT_DSP_NEON = "media_manager_gcc.armv7n";
    private static final String LIBRARY_TP2 = "tp2";
    private static final String LIBRARY_TP2_JNI = "tp2_integration";
    private static final String LIBRARY_TP2_JNI_NEON = "tp2_integration_neon";
    private static final String LIBRARY_UC_COMMON_CORE = "uc-common-core";

    static {
        // Loads run in a fixed order, and any Throwable (such as a link error) aborts the
        // remaining loads and clears areLibsLoaded.
        try {
            Log.d("JniManager", "Load gnustl_shared");
            System.loadLibrary(LIBRARY_GNUSTL_SHARED);

            Log.d("JniManager", "Load TP2");
            System.loadLibrary(LIBRARY_TP2);

            String neon = "not supported";
            if (hasNeon()) {
                neon = "supported";
            }
            Log.d("JniManager", "NEON is " + neon);

            Log.d("JniManager", "Load SPIRIT ME");
            System.loadLibrary(LIBRARY_SPIRIT_DSP);

            Log.d("JniManager", "Load uc-common-core");
            System.loadLibrary(LIBRARY_UC_COMMON_CORE);

            Log.d("JniManager", "Load TP2-JNI");
            System.loadLibrary(LIBRARY_TP2_JNI);

        } catch (final Throwable e) {
            areLibsLoaded = false;
        }
        Log.d("JniManager", "Load Lib successfully");
    }

    public static boolean areLibsLoaded() {
        return areLibsLoaded;
    }

    /**
     * Scans /proc/cpuinfo for a line starting with "Features" that contains "neon" after its first
     * character. Returns false if the file is missing, no such line exists, or reading fails, and
     * the reader is closed in every case.
     */
    private static boolean hasNeon() {
        File procFile = new File("/proc/cpuinfo");
        if (procFile.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));

                String aLine;
                while ((aLine = br.readLine()) != null) {
                    if (aLine.startsWith("Features") && aLine.indexOf("neon") > 0) {
                        return true;
                    }
                }
                if (br != null) {
                    br.close();
                }
            } catch (final IOException e) {
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return false;

    }

    private boolean isLoggedIn;

    private VideoWhiteList videoWhiteList = new VideoWhiteList();
    private static ClientCommonApplication instance;
    private GSMCallStateHandler gsmCallStateHandler;
    private VideoCallGSMCallListener gsmCallListener;
    private MockMSRPChatManager mockMSRPChatManager = MockMSRPChatManager.getInstance();

    protected TSM mTSM = null;

    public TSM getTSM() {
        return mTSM;
    }

    /**
     * Only the first call creates the instance, using the activity passed at that time; later
     * calls keep it.
     */
    public void initTSM(final Activity activity) {
        if (mTSM == null) {
            mTSM = TSM_factory.createTSM(activity);
        }
    }

    // Shared components between UI activities
    private PaniHeaderInfoProvider paniHeaderInfoProvider;

    /**
     * Incremented by notifyNewMissedCall and reset to zero by notifyNewMissedCallsResolved;
     * nothing else changes it.
     */
    private int newMissedCallsCount = 0;

    public int getVMCount() {
        return vmCount;
    }

    public int getNewMissedCallsCount() {
        return newMissedCallsCount;
    }

    private int vmCount;

    private UCConfiguration config;

    private CallInfoLoader callInfoLoader;

    private FeatureAccessCodes featureAccessCodes;

    private SipCallManager sipCallManager;

    private OwnAvatarManager ownAvatarManager;

    private OwnPresenceManager ownPresenceManager;

    private ContactAvatarManager contactAvatarManager;

    private BackgroundEventManager backgroundEventManager;

    private XmppAvatarManager xmppAvatarManager;

    private ApplicationNotificationManager appNotificationManager;

    private ScreenReceiver screenReceiver = ScreenReceiver.getInstance();

    /**
     * When set through setIsOldLoginType, createXsiRequestManager takes the server root from
     * UCConfiguration instead of shared preferences.
     */
    private boolean isOldLoginProcedure = false;

    private TPJniManager tpJniManager;
    private SipSimpleManager sipSimpleManager;
    private XmppManager xmppManager;
    private XMPPContactManager xmppContactManager;
    private ConnectionManager connectionManager;
    private MyRoomDataManager myRoomManager;
    private SecurityClassificationManager securityClassificationManager;
    private WakeLockManager wakeLockManager;
    private IdleStateManager idleStateManager;
    private TimerTask timerTask;
    /**
     * A single timer thread is reused for every NotificationTimerTask scheduled by
     * notifyActivityStateChanged.
     */
    private Timer timer = new Timer();
    private LicenseManager licenseManager;

    /**
     * Like the other lazy getters, this returns the cached instance and creates it only when the
     * field is null.
     */
    public CallInfoLoader getCallInfoLoader() {
        if (callInfoLoader == null) {
            callInfoLoader = new CallInfoLoader();
        }
        return callInfoLoader;
    }

    public FeatureAccessCodes getFeatureAccessCodes() {
        return featureAccessCodes;
    }

    public void setFeatureAccessCodes(final FeatureAccessCodes featureAccessCodes) {
        this.featureAccessCodes = featureAccessCodes;
    }

    public SipCallManager getSipCallManager() {
        if (sipCallManager == null) {
            sipCallManager = new SipCallManager();
        }
        return sipCallManager;
    }

    public OwnAvatarManager getOwnAvatarManager() {
        if (ownAvatarManager == null) {
            ownAvatarManager = new OwnAvatarManager();
        }
        return ownAvatarManager;
    }

    public OwnPresenceManager getOwnPresenceManager() {
        if (ownPresenceManager == null) {
            ownPresenceManager = new OwnPresenceManager();
        }
        return ownPresenceManager;
    }

    public ContactAvatarManager getContactAvatarManager() {
        if (contactAvatarManager == null) {
            contactAvatarManager = new ContactAvatarManager(this);
        }
        return contactAvatarManager;
    }

    public BackgroundEventManager getBackgroundEventManager() {
        if (backgroundEventManager == null) {
            backgroundEventManager = new BackgroundEventManager();
        }
        return backgroundEventManager;
    }

    public XmppAvatarManager getXmppAvatarManager() {
        if (xmppAvatarManager == null) {
            xmppAvatarManager = new XmppAvatarManager();
        }
        return xmppAvatarManager;
    }

    public ApplicationNotificationManager getAppNotificationManager() {
        if (appNotificationManager == null) {
            appNotificationManager = new ApplicationNotificationManager();
        }
        return appNotificationManager;
    }

    /**
     * The server URL and actions path come from shared preferences. With the old login procedure
     * and a configuration present, only the URL is replaced by the configuration's XSI root, and
     * the actions path stays from preferences. A fresh manager is returned on each call.
     */
    public XsiRequestManager createXsiRequestManager() {
        String xsiServerURL = UCSharedPreference.getServerUrl();
        String xsiActionsPath = UCSharedPreference.getXsiActionsPath();
        if (isOldLoginProcedure) {
            UCConfiguration ucConfiguration = this.getUCConfiguration();
            if (ucConfiguration != null) {
                xsiServerURL = ucConfiguration.getXsiRoot();
            }
        }

        return new XsiRequestManager(this, getXsiCredentials(xsiServerURL, xsiActionsPath),
                getXsiListener());
    }

    public WakeLockManager getWakeLockManager() {
        if (wakeLockManager == null) {
            wakeLockManager = new WakeLockManager(this);
        }
        return wakeLockManager;
    }

    public void setIsOldLoginType(boolean isOldLoginProcedure) {
        this.isOldLoginProcedure = isOldLoginProcedure;
    }

    /**
     * Uses the last logged-in user and password from preferences. The build-time flag decides
     * whether all HTTP certificates are accepted.
     */
    private XsiCredentials getXsiCredentials(String xsiServerURL, String xsiActionsPath) {
        return new XsiCredentials(UCSharedPreference.getLastLoggedInUser(),
                UCSharedPreference.getLastLoggedInPassword(), xsiServerURL, xsiActionsPath,
                UCBuildTimeProperties.ARE_ALL_HTTP_CERTIFICATES_ALLOWED);
    }

    private XsiListener getXsiListener() {
        return new XsiListener() {
            @Override
            public void onAuthenticationFailed() {
                // The logout intent is sent only while logged in, so an authentication failure
                // after logout does not reopen the login screen.
                if (isLoggedIn()) {
                    Intent logoutIntent = IntentUtils
                            .createSingleTopActivityIntent(ClientCommonApplication.this,
                                    LoginActivity.class);
                    logoutIntent.setAction(
                            "com.belrito.android.common.activity.LoginActivity.ACTION_LOGOUT");
                    startActivity(logoutIntent);
                }
            }
        };
    }

    public TPJniManager getTPJniManager() {
        if (tpJniManager == null) {
            tpJniManager = new TPJniManager();
        }
        return tpJniManager;
    }

    /**
     * The screen-state listener is registered only when the cached instance is first obtained.
     * This field is not cleared on logout, so registration happens once.
     */
    public SipSimpleManager getSipSimpleManager() {
        if (sipSimpleManager == null) {
            sipSimpleManager = SipSimpleManager.getInstance();
            registerScreenstateListener(sipSimpleManager);
        }
        return sipSimpleManager;
    }

    public XmppManager getXmppManager() {
        if (xmppManager == null) {
            xmppManager = new XmppManager();
        }
        return xmppManager;
    }

    public XMPPContactManager getXmppContactManager() {
        if (xmppContactManager == null) {
            xmppContactManager = new XMPPContactManager();
        }
        return xmppContactManager;
    }

    public ConnectionManager getConnectionManager() {
        if (connectionManager == null) {
            connectionManager = new ConnectionManager();
        }
        return connectionManager;
    }

    public MyRoomDataManager getMyRoomDataManager() {
        if (myRoomManager == null) {
            myRoomManager = new MyRoomDataManager();
        }
        return myRoomManager;
    }

    public SecurityClassificationManager getSecurityClassificationManager() {
        if (securityClassificationManager == null) {
            securityClassificationManager = new SecurityClassificationManager();
        }
        return securityClassificationManager;
    }

    /**
     * As with the SIP SIMPLE manager, the new instance is added as a screen-state listener once,
     * on creation.
     */
    public IdleStateManager getIdleStateManager() {
        if (idleStateManager == null) {
            idleStateManager = new IdleStateManager();
            registerScreenstateListener(idleStateManager);
        }
        return idleStateManager;
    }

    public void setUCConfiguration(UCConfiguration config) {
        this.config = config;
    }

    public UCConfiguration getUCConfiguration() {
        return config;
    }

    /**
     * Reads the top activity of the most recent task. If its class name cannot be loaded by this
     * app's class loader, the top activity belongs to another app and the result is true. If no
     * task info is returned, the result is also true.
     */
    public boolean isAppRunAtBackground() {
        boolean isAlive = false;
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> infos = am.getRunningTasks(1);
        if (infos != null && infos.size() > 0) {
            ActivityManager.RunningTaskInfo info = infos.get(0);
            ComponentName cn = info.topActivity;
            String curActName = cn.getClassName();
            try {
                Class.forName(curActName);
                isAlive = false;
            } catch (ClassNotFoundException e) {
                isAlive = true;
            }

        } else {
            isAlive = true;
        }
        return isAlive;
    }

    @Override
    public void onCreate() {
        // ACRA is initialised before super.onCreate so that crash reporting covers the rest of
        // startup.
        ACRA.init(this);
        super.onCreate();

        if (areLibsLoaded) {
            // instance is set only in this branch, so getInstance returns null when the native
            // libraries failed to load.
            instance = this;
            licenseManager = LicenseManager.getInstance();
            handleLogging();
            updateLanguage();

            gsmCallStateHandler = GSMCallStateHandler.getInstance();
            gsmCallListener = new VideoCallGSMCallListener();

            // Every mobile call-state change reaches VideoCallGSMCallListener through this
            // registration.
            gsmCallStateHandler.addListener(gsmCallListener);

            paniHeaderInfoProvider = new PaniHeaderInfoProvider(this);

            // Start with FeatureAccessCodes built from null
            this.setFeatureAccessCodes(new FeatureAccessCodes(null));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Apply stored language Locale.
        updateLanguage();
    }

    private void handleLogging() {
        boolean isLoggingEnabled = UCSharedPreference.isLoggingEnabled();

        try {
            Log.setApplicationName(getString(getApplicationInfo().labelRes),
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Native logging starts switched off and is switched on below only when the stored
        // preference enables it.
        getTPJniManager().setLoggingInfo(false, false);

        if (isLoggingEnabled) {
            Log.enableLogging();
            boolean isLogWritingEnabled = UCSharedPreference.isLogWritingEnabled();
            if (isLogWritingEnabled) {
                // local writing
                Log.enableWriteToFile();
            } else {
                // local writing
                Log.disableWriteToFile();
            }
            // Passes the same file-writing choice to the native side that was just applied to the
            // Java log.
            getTPJniManager().setLoggingInfo(true, isLogWritingEnabled);
        } else {
            Log.disableLogging();
            Log.disableWriteToFile();
        }

        getTPJniManager().setSpiritLog(isLoggingEnabled);

        // Enable local crash reporting only if it is configured at build time
        if (UCBuildTimeProperties.SAVE_CRASHES_LOCALLY) {
            ACRA.enableLocalReporting();
        }
    }

    public PaniHeaderInfoProvider getPaniHeaderInfoProvider() {
        return paniHeaderInfoProvider;
    }

    public static ClientCommonApplication getInstance() {
        return instance;
    }

    public boolean isDeviceInVideoWhiteList() {
        return videoWhiteList.isDeviceInList();
    }

    /**
     * If an entry with the same full JID exists, it is removed and the new one is appended, so it
     * moves to the end. Otherwise the oldest entry at index 0 is dropped when the list is full.
     * For example, a user with five JIDs who gets a sixth distinct one loses the first and keeps
     * five. A new user gets a fresh list. Removing inside the loop is followed at once by a
     * return, so iteration does not continue.
     */
    public void addResource(String user, FullJIDInfo resource) {
        synchronized (xmppResourceMap) {
            List<FullJIDInfo> resources = xmppResourceMap.get(user);
            if (resources != null) {
                for (FullJIDInfo fullJID : resources) {
                    if (fullJID.getFullJID().equals(resource.getFullJID())) {
                        resources.remove(fullJID);
                        resources.add(resource);
                        xmppResourceMap.put(user, resources);
                        return;
                    }

                }
                if (resources.size() == MAX_XMPP_RESOURCE_LIST_SIZE) {
                    resources.remove(0);
                }
                resources.add(resource);
                xmppResourceMap.put(user, resources);
            } else {
                resources = new ArrayList<FullJIDInfo>();
                resources.add(resource);
                xmppResourceMap.put(user, resources);
            }
        }
    }

    /**
     * Removes only the first entry whose full JID equals the given string. An unknown user or JID
     * leaves the map unchanged.
     */
    public void removeResource(String user, String resource) {
        synchronized (xmppResourceMap) {
            List<FullJIDInfo> resources = xmppResourceMap.get(user);
            if (resources != null) {
                for (FullJIDInfo fullJID : resources) {
                    if (fullJID.getFullJID().equals(resource)) {
                        resources.remove(fullJID);
                        xmppResourceMap.put(user, resources);
                        return;
                    }

                }
            }
        }
    }

    /**
     * Returns the stored list itself, not a copy, or null when the user has no entries.
     */
    public List<FullJIDInfo> getResources(String user) {
        synchronized (xmppResourceMap) {
            return xmppResourceMap.get(user);
        }
    }

    public void subscriptionNotify(int vmCount) {
        // config must already be set, because it is dereferenced here. For example, a count of 3
        // with a voicemail number configured stores 3 and shows a notification for 3. A count of
        // 0, or a missing number, stores 0 and cancels the notification.
        if (vmCount <= 0 || TextUtils.isEmpty(config.getVoicemailCenterNumber())) {
            this.vmCount = 0;
            getAppNotificationManager().cancelVoicemailNotification();
        } else {
            this.vmCount = vmCount;
            getAppNotificationManager().showVoicemailNotification(vmCount);
        }
    }

    /**
     * The count is reset and notifications are cleared before the connection manager logs out. The
     * logged-in flag is left for setLoggedIn.
     */
    public void logout(LoginEventsListener loginListener) {
        vmCount = 0;
        getAppNotificationManager().cancelAll();
        getConnectionManager().logout(loginListener);
    }

    public void notifyNewMissedCall() {
        newMissedCallsCount++;
    }

    public void notifyNewMissedCallsResolved() {
        newMissedCallsCount = 0;
    }

    public boolean isSipEnabled() {
        // Requires both the audio license and SIP credentials in a configuration that must not be
        // null.
        return LicenseManager.getInstance().isAudioLicensed() && config.hasSipCredentials();
    }

    public boolean isXmppEnabled() {
        return LicenseManager.getInstance().isChatLicensed()
                && LicenseManager.getInstance().isXMPPEnabled();
    }

    public boolean isSipSimpleEnabled() {
        return LicenseManager.getInstance().isChatLicensed()
                && LicenseManager.getInstance().isSipSimpleEnabled();
    }

    public boolean isPaniEnabled() {
        return isSipEnabled() && config.isPaniEnabled();
    }

    public boolean isSipConnected() {
        // The SIP and SIP SIMPLE checks both ask the same native connection state, each gated by
        // its own license check.
        return isSipEnabled() ? getTPJniManager().isSipConnected() : false;
    }

    public boolean isSipSimpleConnected() {
        return isSipSimpleEnabled() ? getTPJniManager().isSipConnected() : false;
    }

    public boolean isXmppConnected() {
        return isXmppEnabled() ? getXmppManager().isConnected() : false;
    }

    public boolean hasLiveConnection() {
        // Returns true when any of the three transports is enabled by license or configuration; it
        // does not query whether they are connected.
        return isSipEnabled() || isSipSimpleEnabled() || isXmppEnabled();
    }

    /**
     * Starts at 1 if the device reports the camera feature. The camera count is then read by
     * reflection, and a positive value replaces the starting figure. For example, a report of 2
     * gives 2, while a report of 0 keeps the starting 1 or 0.
     */
    public int getNumberOfCameras() {
        int numCameras = 0;
        boolean hasBackCamera = getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);

        if (hasBackCamera) {
            numCameras = 1;
        }

        Method method = null;
        try {
            method = Camera.class.getMethod("getNumberOfCameras" , (Class[])null);
        } catch (NoSuchMethodException e) {
            // Method doesn't exist, which is normal on some devices.
        }

        if (method != null) {
            try {
                Integer report = (Integer)method.invoke(null);
                if (report > 0) {
                    numCameras = report;
                }
            } catch (IllegalArgumentException e) {
                // Very odd problem
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                // Very odd problem
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                // Very odd problem
                e.printStackTrace();
            }
        }
        return numCameras;
    }

    /**
     * Keyed by user, holding up to MAX_XMPP_RESOURCE_LIST_SIZE full JIDs each. Every access
     * synchronizes on this map.
     */
    private HashMap<String, List<FullJIDInfo>> xmppResourceMap = new HashMap<String, List<FullJIDInfo>>();

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    /**
     * Logging in starts the keep-alive service and registers the screen receiver. Logging out
     * stops and unregisters both, then drops the per-session managers and JIDs.
     */
    public void setLoggedIn(boolean loggedIn) {
        this.isLoggedIn = loggedIn;
        Intent keepAliveServiceIntent = new Intent(this, KeepAliveService.class);

        if (loggedIn) {
            startService(keepAliveServiceIntent);
            screenReceiver.register(this);
        } else {
            stopService(keepAliveServiceIntent);
            screenReceiver.unregister(this);
            clearResources();
        }
    }

    /**
     * Cleared managers are rebuilt by their lazy getters on next use. SIP, connection, XMPP and
     * JNI managers are kept across logins. The resource map is emptied in place.
     */
    private void clearResources() {
        xmppContactManager = null;
        ownAvatarManager = null;
        ownPresenceManager = null;
        myRoomManager = null;
        securityClassificationManager = null;
        contactAvatarManager = null;
        xmppAvatarManager = null;
        synchronized (xmppResourceMap) {
            xmppResourceMap.clear();
        }
    }

    public void updateLanguage() {
        String language = UCSharedPreference.getLanguage();
        Locale loc;
        // The stored value "zh-rTW" maps to Locale.TRADITIONAL_CHINESE; any other value is used
        // directly as a language code.
        if ("zh-rTW".equals(language)) {
            loc = Locale.TRADITIONAL_CHINESE;
        } else {
            loc = new Locale(language);
        }

        Locale.setDefault(loc);
        Configuration configuration = new Configuration();
        configuration.locale = loc;
        // Both the JVM default locale and the app resources are updated, so formatted text and
        // loaded strings follow the same language.
        getResources().updateConfiguration(configuration, null);
    }

    /**
     * Indicates that an activity is started or resumed. Resets the last activity state timeout
     * timer.
     */
    public void notifyActivityStateChanged() {
        // Cancelling and purging the pending task makes rapid activity changes collapse into one
        // check. For example, changes at 0 ms and 50 ms produce a single run at about 150 ms.
        if (timerTask != null) {
            timerTask.cancel();
            timer.purge();
        }

        timerTask = new NotificationTimerTask();
        timer.schedule(timerTask, 100);
    }

    public void registerScreenstateListener(ScreenStateListener screenStateListener) {
        screenReceiver.addScreenStateListener(screenStateListener);
    }

    public boolean isScreenOff() {
        return screenReceiver.isScreenOff();
    }

    private class VideoCallGSMCallListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(final int state, final String incomingNumber) {
            Log.d(TAG, "VideoCallGSMCallListener state: " + state);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
                // Only the off-hook state is acted on; it tells the SIP call manager that a mobile
                // call was answered.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    getSipCallManager().onMobileCallAnswered();
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs on the timer thread. When idle in the background and logged in, it reports background
     * state; otherwise it reports usage.
     */
    private class NotificationTimerTask extends TimerTask {
        @Override
        public void run() {
            if (!getSipCallManager().isCurrentlyCalling()
                    && isAppRunAtBackground()
                    && isLoggedIn()) {
                getIdleStateManager().notifyBackground();
            } else {
                // The wake lock is requested only if a WakeLockManager has already been created,
                // because the field is read directly instead of through its getter. The request is
                // made only during an active call while the app is in the background.
                if (isAppRunAtBackground() && null != wakeLockManager) {
                    // Acquire wake lock video call active
                    if (getSipCallManager().isCurrentlyCalling()) {
                        wakeLockManager.requestPartialWakeLock();
                        Log.d(TAG, "[videocall] releaseWakeLocks");
                    }
                }
                getIdleStateManager().notifyUsage();
            }
        }
    }
}
