/*
 * Hosts the signed-in main screen: ActionBar tabs bound to a ViewPager of contact, dialpad, chat
 * and call-history fragments, plus a connectivity banner and an options menu for presence,
 * settings, about and sign-out. Notification, connection, presence and chat-management callbacks
 * arrive through listeners registered in the constructor and onCreate. They are moved onto the UI
 * thread with handlers or runOnUiThread, and end as tab badge updates, banner changes, progress
 * dialogs or chat screens being opened. Intents delivered to onNewIntent route into chats, calls
 * or the call-history tab. onCreate, onNewIntent and onResume each send a logged-out user to the
 * launcher screen and finish.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.adapter.TabsAdapter;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.chat.SipSimpleChatBean;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.fragments.DialpadOverflowFragment;
import com.belrito.android.common.listener.ConnectionEventListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.module.BackgroundEventListener;
import com.belrito.android.common.module.BackgroundEventManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.notification.ApplicationNotificationManager;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.sipsimple.SipSimpleContact;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.OwnPresenceChangedListener;
import com.belrito.android.xmpp.XMPPChatManagerUIListener;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.contact.DirectoryContactsManager;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.tab.CallLogTabFragment;
import com.welmelin.android.common.tab.ChatManagementListener;
import com.welmelin.android.common.tab.ChatTabFragment;
import com.welmelin.android.common.tab.ContactTabFragment;
import com.welmelin.android.common.tab.DialpadTabFragment;
import com.welmelin.android.common.tab.TabAdapter;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.ui.setting.Settings;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.util.SmileyHelper;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Listener registrations come in pairs: the background event listener is set in onResume and
 * cleared in onPause. Tab fragments are reached through tabsAdapter by the TABNAME tags and are
 * cast to TabAdapter, so every tab fragment class has to implement it.
 */
public class MainActivity extends ActionBarActivity implements
        DialpadOverflowFragment.OnDialpadOverflowEventListener, OnLanguageChangedListener,
        BackgroundEventListener, OwnPresenceChangedListener, ChatManagementListener,
        ChatTabFragment.OnChatEventListener, ContactTabFragment.OnStartChatEventListener {

    private static final String TAG = Log.getTagClient(MainActivity.class);

    /**
     * Handled in onNewIntent: selects the call-history tab and cancels the missed-calls
     * notification.
     */
    public static final String ACTION_MISSED_CALLS = "action_missed_calls";

    /**
     * Handled in onNewIntent by dialing voicemail through CallHelper.
     */
    public static final String ACTION_VOICEMAIL = "action_voicemail";

    /**
     * Same string as the platform's privileged call action; onNewIntent reads the number from
     * EXTRA_REMOTE_CONTACT_URI and places a video call only when the boolean extra "videocall" is
     * set and video is licensed.
     */
    public static final String ACTION_NATIVE_CALL_PRIVILEGED = "android.intent.action.CALL_PRIVILEGED";

    /**
     * Opens either the chat list or one chat, depending on how many unread chat notifications are
     * pending.
     */
    public static final String ACTION_XMPP_MESSAGE = "action_xmpp_message";

    public static final String ACTION_BG_EVENT = "action_bg_event";

    /**
     * Chat session URI read by onNewIntent for ACTION_XMPP_MESSAGE and handed to handler as the
     * message object.
     */
    public static final String EXTRA_CONTACT_URI =
            "com.belrito.android.common.activity.MainActivity.EXTRA_CONTACT_URI";

    /**
     * Number or URI to dial for ACTION_NATIVE_CALL_PRIVILEGED.
     */
    public static final String EXTRA_REMOTE_CONTACT_URI =
            "com.belrito.android.common.activity.MainActivity.EXTRA_REMOTE_CONTACT_URI";

    /**
     * VOICEMAIL_ARRIVED through MISSED_CALL_READ, together with MESSAGE_ARRIVED and MESSAGE_READ,
     * are the what codes understood by notificationHandler; each arrived/read pair leads to the
     * same badge refresh.
     */
    public static final int VOICEMAIL_ARRIVED = 2;

    public static final int VOICEMAIL_READ = 3;

    public static final int MISSED_CALL = 4;

    public static final int MISSED_CALL_READ = 5;

    /**
     * Request code for the Settings screen; onActivityResult only acts on results carrying it. It
     * shares the value 2 with VOICEMAIL_ARRIVED, but the two are never compared with each other.
     */
    public static final int ACTIVITY_REQUESTCODE_SETTINGS = 2;

    public static final int MESSAGE_ARRIVED = 0;

    public static final int MESSAGE_READ = 1;

    /**
     * Tags identify a tab both in tabsAdapter and as the ActionBar tab tag, which lets refresh map
     * the selected tab back to its fragment.
     */
    public static final String TABNAME_DIALPAD = "dialpad";

    public static final String TABNAME_CALLLOG = "calllog";

    public static final String TABNAME_CHAT = "chat";

    public static final String TABNAME_CONTACT = "contact";

    /**
     * Both fields are read from the application singleton when the activity object is constructed,
     * before onCreate runs.
     */
    private ClientCommonApplication app = ClientCommonApplication.getInstance();

    private ConnectionManager connectionManager = ClientCommonApplication.getInstance().getConnectionManager();

    /**
     * Set in onCreate and owned by this instance.
     */
    private TabsAdapter tabsAdapter;

    /**
     * Also serves as the queue for deferred menu invalidation; until it is set,
     * supportInvalidateOptionsMenu does nothing.
     */
    private ViewPager viewPager;

    /**
     * Source of queued background events; this activity is its listener only between onResume and
     * onPause.
     */
    private BackgroundEventManager backgroundEventManager;

    /**
     * Approximate toast height used by showTabTitleToast to decide whether the title fits above
     * the tab; converted to pixels with the display density.
     */
    private static final int ESTIMATED_TOAST_HEIGHT_DIPS = 48;

    /**
     * What codes for handler. They live on a different Handler from the notification codes, so the
     * value 5 here does not collide with MISSED_CALL_READ.
     */
    private static final int MESSAGE_TYPE_STARTCHAT = 5;

    private static final int MESSAGE_TYPE_SHOWCHATS = 8;

    /**
     * Banner shown by switchConnectivityBar when calls or chat are configured but not connected.
     */
    private RelativeLayout connectivity_bar;
    private TextView connectivity_label;
    /**
     * Progress dialogs for chat-only login and logout; created on the UI thread and released by
     * dismissDialogs.
     */
    private ProgressDialog m_xmppConnectDialog;
    private ProgressDialog m_xmppDisconnectDialog;

    /**
     * Runs deferred chat navigation scheduled by onNewIntent. A start-chat request is dropped when
     * neither chat transport is connected at the moment it runs.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_TYPE_STARTCHAT) {
                String sipUri = (String) msg.obj;
                if (app.isXmppConnected()
                        || app.isSipSimpleConnected()) {
                    initiateChat(sipUri);
                }
            } else if (msg.what == MESSAGE_TYPE_SHOWCHATS) {
                showChatList();
            }
        };
    };

    /**
     * Turns notification callbacks into badge updates on the main thread, where the activity is
     * constructed. It ignores the message's obj and rereads each count from its source, so arrived
     * and read events produce the same refresh. Messages are dropped while tabsAdapter is null,
     * which includes the case where onCreate found the user logged out.
     */
    private Handler notificationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (tabsAdapter == null) {
                return;
            }
            int count = 0;
            if ((msg.what == MESSAGE_ARRIVED) || (msg.what == MESSAGE_READ)) {
                count = MockMSRPChatManager.getInstance().getNotificationUrisSize();
                updateNewMessageCount(count);
            } else if ((msg.what == VOICEMAIL_ARRIVED) || (msg.what == VOICEMAIL_READ)) {
                count = ClientCommonApplication.getInstance().getVMCount();
                updateVMCount(count);
            } else if ((msg.what == MISSED_CALL) || (msg.what == MISSED_CALL_READ)) {
                count = ClientCommonApplication.getInstance().getNewMissedCallsCount();
                updateMissedCallsCount(count);
            }
        };
    };

    /**
     * Connection state callbacks from the connection manager. Each state change goes through
     * handleConnectivityChange, which updates the banner and closes an open progress dialog; the
     * chat-only login and logout start events instead open a progress dialog that the next state
     * change closes. The chat-only connect results also show a toast.
     */
    private final ConnectionEventListener connectionEventListener = new ConnectionEventListener() {

        @Override
        public void onConnectionLost() {
            handleConnectivityChange();
        }

        @Override
        public void onReconnected() {
            handleConnectivityChange();
        }

        @Override
        public void onXmppConnectionLost() {
            handleConnectivityChange();
        }

        @Override
        public void onXmppReconnected() {
            handleConnectivityChange();
        }

        @Override
        public void onXMPPOnlyDisconnect() {
            handleConnectivityChange();
        }

        @Override
        public void onLogoutXmppOnlyStarted() {
            showXmppDisconnectDialog();
        }

        @Override
        public void onLoginXmppOnlyStarted() {
            showXmppConnectDialog();
        }

        @Override
        public void onXmppOnlyConnectFailed() {
            handleConnectivityChange();
            BackgroundToast.show(MainActivity.this, getString(R.string.xmpp_failed_to_connect));
        }

        @Override
        public void onXmppOnlyConnect() {
            handleConnectivityChange();
            BackgroundToast.show(MainActivity.this, getString(R.string.xmpp_connected));
        }
    };

    /**
     * Both steps post their UI work through runOnUiThread, so callers need not be on the UI
     * thread.
     */
    private void handleConnectivityChange() {
        switchConnectivityBar();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissDialogs();
            }
        });
    }

    /**
     * Created in the constructor and registered with the application's notification manager there;
     * onDestroy unregisters this same instance.
     */
    private ApplicationNotificationManager.MessageNotifiable messageNotifiable;

    /**
     * Queues one notification message for each count that is already nonzero, so the badges start
     * out correct once the tabs exist; zero counts queue nothing.
     */
    public MainActivity() {
        int vmCount = ClientCommonApplication.getInstance().getVMCount();
        if (vmCount > 0) {
            Message m = new Message();
            m.what = VOICEMAIL_ARRIVED;
            m.obj = vmCount;
            notificationHandler.sendMessage(m);
        }

        int missedCallsConut = ClientCommonApplication.getInstance().getNewMissedCallsCount();
        if (missedCallsConut > 0) {
            notificationHandler.sendEmptyMessage(MISSED_CALL);
        }

        int newChatCount = MockMSRPChatManager.getInstance().getNotificationUrisSize();
        if (newChatCount > 0) {
            notificationHandler.sendEmptyMessage(MESSAGE_ARRIVED);
        }
        // Each callback only posts a what code, so the notification manager can call it from any
        // thread; the badge work itself happens in notificationHandler.
        messageNotifiable = new ApplicationNotificationManager.MessageNotifiable() {

            @Override
            public void onMessageArrived() {
                Log.started(TAG, "onMessageArrived()#started");

                notificationHandler.sendEmptyMessage(MESSAGE_ARRIVED);

                Log.finished(TAG, "onMessageArrived()#finished");
            }

            @Override
            public void onMessageRead() {
                Log.started(TAG, "onMessageRead()#started");

                notificationHandler.sendEmptyMessage(MESSAGE_READ);

                Log.finished(TAG, "onMessageRead()#finished");
            }

            @Override
            public void onVoicemailArrived(int voicemailCount) {
                Log.started(TAG, "onVoicemailArrived()#started");

                Message m = new Message();
                m.what = VOICEMAIL_ARRIVED;
                m.obj = voicemailCount;
                notificationHandler.sendMessage(m);

                Log.finished(TAG, "onVoicemailArrived()#finished");
            }

            @Override
            public void onVoicemailRead() {
                Log.started(TAG, "onVoicemailRead()#started");

                notificationHandler.sendEmptyMessage(VOICEMAIL_READ);

                Log.finished(TAG, "onVoicemailRead()#finished");
            }

            @Override
            public void onMissedCall() {
                Log.started(TAG, "onMissedCall()#started");

                notificationHandler.sendEmptyMessage(MISSED_CALL);

                Log.finished(TAG, "onMissedCall()#finished");
            }

            @Override
            public void onMissedCallRead() {
                Log.started(TAG, "onMissedCallRead()#started");

                notificationHandler.sendEmptyMessage(MISSED_CALL_READ);

                Log.finished(TAG, "onMissedCallRead()#finished");
            }
        };

        // Registered for the object's whole life rather than per visible period; removed again in
        // onDestroy.
        ClientCommonApplication.getInstance().getAppNotificationManager()
                .addMessageNotifiable(messageNotifiable);
    }

    /**
     * When the user is not logged in, it redirects to the launcher and finishes before
     * setContentView, so no views, tabs or listeners are set up. Otherwise it registers listeners,
     * starts smiley loading in the background, launches DialogActivity if dialogs are queued, and
     * then builds the tabs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate()#started this=" + toString());

        super.onCreate(savedInstanceState);

        if (!app.isLoggedIn()) {
            Intent launcherIntent = IntentUtils.createSingleTopActivityIntent(this,
                    LauncherActivity.class);
            startActivity(launcherIntent);
            finish();
        } else {
            connectionManager.setConnectionEventListener(connectionEventListener);

            ClientCommonApplication.getInstance().getXmppManager().setChatManagementListener(this);

            backgroundEventManager = ClientCommonApplication.getInstance()
                    .getBackgroundEventManager();

            // Smiley loading runs off the UI thread; InitThread logs and swallows any failure.
            new InitThread().start();
            
            // Queued dialogs are shown by DialogActivity, started with SINGLE_TOP and NEW_TASK
            // before this activity's own layout is set.
            if (DialogActivity.hasDialogs()) {
                Log.d(TAG, "MainActivity:start dialog activity");
                Intent dailogIntent = new Intent(this, DialogActivity.class);
                dailogIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(dailogIntent);
            }
            setContentView(R.layout.main);

            connectivity_bar = (RelativeLayout) findViewById(R.id.connectivity_bar);
            connectivity_label = (TextView) findViewById(R.id.connectivity_label);

            final ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setLogo(R.drawable.logo_top);
            actionBar.setIcon(R.drawable.logo_top);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            viewPager = (ViewPager) findViewById(R.id.pager);
            viewPager.setBackgroundResource(android.R.color.white);

            // With at most four tabs, keeping three pages on each side of the current one means
            // every tab fragment stays retained rather than being destroyed when off screen.
            viewPager.setOffscreenPageLimit(3);
            tabsAdapter = new TabsAdapter(this, actionBar, viewPager);

            // Initial tab rule: the contact tab, unless neither chat transport is enabled, in
            // which case the dialpad. For example, with both chat transports off and call logs
            // licensed, the tabs are contact, dialpad and call history, and the dialpad opens
            // first.
            String firstTagName = null;

            createTab(TABNAME_CONTACT, R.string.tabname_contact,
                    getResources().getDrawable(R.drawable.tab_contacts), ContactTabFragment.class);
            // firstTagName is still null at this point, so this always picks the contact tag.
            firstTagName = firstTagName == null ? TABNAME_CONTACT : firstTagName;

            createTab(TABNAME_DIALPAD, R.string.tabname_call,
                    getResources().getDrawable(R.drawable.tab_dialpad), DialpadTabFragment.class);
            if (!ClientCommonApplication.getInstance().isXmppEnabled()
                    && !ClientCommonApplication.getInstance().isSipSimpleEnabled()) {
                firstTagName = TABNAME_DIALPAD;
            }

            // Tab order is contact, dialpad, optional chat, optional call history; index 0 is
            // therefore always the contact tab, which canGoToBackground and onBackPressed rely on.
            if (ClientCommonApplication.getInstance().isXmppEnabled()
                    || ClientCommonApplication.getInstance().isSipSimpleEnabled()) {
                createTab(TABNAME_CHAT, R.string.tabname_chat,
                        getResources().getDrawable(R.drawable.tab_chat), ChatTabFragment.class);
            }

            if (LicenseManager.getInstance().isCallogsLicensed()) {
                createTab(TABNAME_CALLLOG, R.string.tabname_history,
                        getResources().getDrawable(R.drawable.tab_calllog),
                        CallLogTabFragment.class);
            }

            tabsAdapter.setInitialTab(firstTagName);
            tabsAdapter.setListeners();

            // Presence changes reach onPresenceChanged, which rebuilds the options menu; the
            // listener is removed in onDestroy.
            ClientCommonApplication.getInstance().getOwnPresenceManager()
                    .addOwnPresenceChangedListener(this);
        }
    }

    /**
     * Adds the fragment to tabsAdapter before adding the ActionBar tab, keeping both lists in the
     * same order, since TabSwitchListener uses the tab's position as the adapter index. The custom
     * view is given only the icon here; a long press shows the tab title as a toast.
     */
    private void createTab(String tag, final int tabNameResId, Drawable drawable, Class fragment) {
        tabsAdapter.addTab(tag, drawable, fragment);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so its layout params are set explicitly below.
        RelativeLayout tabLayout = (RelativeLayout)inflater.inflate(R.layout.tabcontent, null);
        final ImageView icon = ((ImageView) tabLayout.findViewById(R.id.tab_icon));
        icon.setImageDrawable(drawable);
        tabLayout.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
        final ActionBar.Tab tab = getSupportActionBar().newTab()
                .setTag(tag).setCustomView(tabLayout)
                .setTabListener(new TabSwitchListener<Fragment>());

        tab.getCustomView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                showTabTitleToast(v, getString(tabNameResId));
                return true;
            }
        });

        // Click and long-click listeners on the custom view make it consume touches, so selection
        // is done here explicitly.
        tab.getCustomView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getSupportActionBar().selectTab(tab);
            }
        });

        getSupportActionBar().addTab(tab);
    }

    /**
     * Places a short toast centered on the view horizontally, below it when the view lies within
     * one toast height of the screen top and above it otherwise. Returns false without showing
     * anything for empty text. Example: view at x 200, y 30, width 100, height 56, screen 1080
     * pixels wide, density 2, visible frame top 24: toast height is 96, 30 < 96 so it goes below,
     * x offset 200 + 50 - 540 = -290, y offset 30 - 24 + 56 = 62.
     */
    private static boolean showTabTitleToast(View view, CharSequence text) {
        if (TextUtils.isEmpty(text))
            return false;

        final int[] screenPos = new int[2];
        final Rect displayFrame = new Rect();
        view.getLocationOnScreen(screenPos);
        view.getWindowVisibleDisplayFrame(displayFrame);

        final Context context = view.getContext();
        final int width = view.getWidth();
        final int height = view.getHeight();
        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        // The cast truncates: 48 dips at density 1.5 gives 72 pixels.
        final int estimatedToastHeight = (int) (ESTIMATED_TOAST_HEIGHT_DIPS
                * context.getResources().getDisplayMetrics().density);

        Toast tabTitleToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        boolean showBelow = screenPos[1] < estimatedToastHeight;
        if (showBelow) {
            // Show below
            // Offsets are after decorations (e.g. status bar) are factored in
            tabTitleToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, screenPos[0] + width
                    / 2 - screenWidth / 2, screenPos[1] - displayFrame.top + height);
        } else {
            // Show above
            // Offsets are after decorations (e.g. status bar) are factored in
            tabTitleToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, screenPos[0] + width
                    / 2 - screenWidth / 2, screenPos[1] - displayFrame.top - estimatedToastHeight);
        }
        tabTitleToast.show();
        return true;
    }

    /**
     * Intents with no action are ignored entirely and do not replace getIntent(). For
     * ACTION_XMPP_MESSAGE the chat work is posted to handler with a 100 ms delay rather than run
     * at once.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!app.isLoggedIn()) {
            Intent launcherIntent = IntentUtils.createSingleTopActivityIntent(this,
                    LauncherActivity.class);
            startActivity(launcherIntent);
            finish();
        } else {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {

                setIntent(intent);
                Log.v(TAG, "MainActivity onNewIntent this=" + toString() + ";action=" + action);
                if (ACTION_XMPP_MESSAGE.equals(action)) {
                    Log.d(TAG, "onNewIntent#ACTION_MESSAGE");
                    app.getAppNotificationManager().cancelXMPPMessage();
                    // More than one pending chat notification opens the chat tab; one or none
                    // opens the chat named by EXTRA_CONTACT_URI, provided the intent has extras.
                    if (MockMSRPChatManager.getInstance().getNotificationUrisSize() > 1) {
                        Message msg = handler.obtainMessage(MESSAGE_TYPE_SHOWCHATS);
                        handler.sendMessageDelayed(msg, 100);
                    } else {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            Message msg = handler.obtainMessage(MESSAGE_TYPE_STARTCHAT);
                            msg.obj = bundle.getString(EXTRA_CONTACT_URI);
                            handler.sendMessageDelayed(msg, 100);
                        }
                    }
                } else if (ACTION_NATIVE_CALL_PRIVILEGED.equals(action)) {
                    String number = intent.getStringExtra(EXTRA_REMOTE_CONTACT_URI);
                    CallHelper helper = new CallHelper(this);
                    int callOption = CallSettings.getInstance().getOutgoingCallOption();
                    // A missing "videocall" extra defaults to false, so a plain call intent
                    // becomes a voice call using the configured outgoing option.
                    if (intent.getBooleanExtra("videocall", false)
                            && LicenseManager.getInstance().isVideoLicensed()) {
                        helper.makeVideoCall(number);
                    } else {
                        helper.makeVoiceCall(number, callOption);
                    }
                } else if (ACTION_VOICEMAIL.equals(action)) {
                    new CallHelper(this).makeVoicemailCall();
                } else if (ACTION_MISSED_CALLS.equals(action)) {
                    switchToCallLogTab();
                    app.getAppNotificationManager().cancelMissedCallsNotification();
                }
            }
        }
    }

    /**
     * Asks for confirmation; only OK clears the directory contacts and signs out, while Cancel
     * just closes the dialog.
     */
    public void signOut() {
        new ThemedAlertDialog.Builder(this)
                .setMessage(R.string.exitconfirm)
                .setTitle(R.string.signout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        DirectoryContactsManager.getInstance().clear();
                        disconnectFromServer();
                    }
                })
                .setNegativeButton(R.string.cancel, null).build().show();
    }

    /**
     * Lets each tab clear its state before starting LoginActivity with the logout action, then
     * finishes this activity.
     */
    private void disconnectFromServer() {
        Log.d(TAG, "[reconnect] disconnectFromServer");
        clear();

        Intent logoutIntent = IntentUtils.createSingleTopActivityIntent(this, LoginActivity.class);
        logoutIntent
                .setAction("com.belrito.android.common.activity.LoginActivity.ACTION_LOGOUT");
        startActivity(logoutIntent);
        finish();
        Log.d(TAG, "[reconnect] disconnectFromServer finish");
    }

    /**
     * Returns false for items it does not handle, without passing them to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.presence) {
            Intent intent = new Intent(this, PresenceEditActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.btn_settings) {
            Intent intent = new Intent(this, Settings.class);
            startActivityForResult(intent, ACTIVITY_REQUESTCODE_SETTINGS);
            return true;
        } else if (item.getItemId() == R.id.pre_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.signout) {
            signOut();
            return true;
        }

        return false;
    }

    /**
     * Back never finishes this activity here; it either switches to the first tab or sends the
     * whole task to the background. On the first tab the contact fragment may refuse through
     * canGoBackground; when that fragment is not added, the task goes back at once.
     */
    @Override
    public void onBackPressed() {
        if (canGoToBackground()) {
            final Fragment contactTab = tabsAdapter.getItemByTag(TABNAME_CONTACT);
            if (contactTab != null && contactTab.isAdded()) {
                if (((ContactTabFragment) contactTab).canGoBackground()) {
                    moveTaskToBack(true);
                }
            } else {
                moveTaskToBack(true);
            }
        }
    }

    /**
     * in case of main page, move to the app background
     * Note, must all tabs at position 1 to return
     *
     * @return true: at position 1; false: not at position 1
     */
    public boolean canGoToBackground() {
        boolean canDo = false;
        // Side effect: when another tab is selected, this call selects index 0 and returns false,
        // so the first Back press only changes tab.
        int position = getSupportActionBar().getSelectedNavigationIndex();

        if (position > 0) {
            // not at position 1, just switch to position 1
            getSupportActionBar().setSelectedNavigationItem(0);
        } else {
            // go to background if at position 1
            canDo = true;
        }

        return canDo;
    }

    /**
     * Only an OK result from Settings that carries data is consumed here, and it reapplies the
     * language only when the language-changed extra is present; every other result goes to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "MainActivity onActivityResult requestCode=" + requestCode + ";resultCode="
                + resultCode);
        if (resultCode == Activity.RESULT_OK && requestCode == ACTIVITY_REQUESTCODE_SETTINGS
                && data != null) {
            if (data.hasExtra(Settings.LANGUAGE_CHANGED_RESULT)) {
                Log.v(TAG, "MainActivity onActivityResult data.hasExtra");
                onLanguageChanged();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Pairs with the addMessageNotifiable call made in the constructor and the own presence
     * listener added in onCreate.
     */
    @Override
    protected void onDestroy() {
        // The progress dialogs belong to this activity's window, so they are dismissed before
        // teardown; the chat UI listener is also unregistered here.
        Log.d(TAG, "[reconnect] onDestroy");
        dismissDialogs();

        ClientCommonApplication.getInstance().getXmppManager()
                .unregisterChatListener(XMPPChatManagerUIListener.getInstance(this));
        ClientCommonApplication.getInstance().getAppNotificationManager()
                .removeMessageNotifiable(messageNotifiable);
        ClientCommonApplication.getInstance().getOwnPresenceManager()
                .removeOwnPresenceChangedListener(this);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Cleared before super so no background event reaches this activity while it is not in the
        // foreground.
        backgroundEventManager.setListener(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Events that arrived while paused are checked first, then the activity becomes the
        // listener for new ones. The selected tab is refreshed on each resume and the soft
        // keyboard is kept hidden.
        super.onResume();
        if (!app.isLoggedIn()) {
            Intent launcherIntent = IntentUtils.createSingleTopActivityIntent(this,
                    LauncherActivity.class);
            startActivity(launcherIntent);
            finish();
        } else {
            backgroundEventManager.checkForEvents(this);
            backgroundEventManager.setListener(this);
            refresh();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    @Override
    protected void onStart() {
        // Each one-time dialog's preference flag is cleared before the dialog is launched, so it
        // appears once even if onStart runs again.
        super.onStart();
        if (UCSharedPreference.shouldShowAnywhereReminder() &&
                ClientCommonApplication.getInstance().getUCConfiguration()
                .isBroadworksAnywhereMandatory()) {
            UCSharedPreference.setShowAnywhereReminder(false);
            createAnywhereRemindDialog();
        }

        if (UCSharedPreference.shouldShowWelcomeDialog() &&
                ClientCommonApplication.getInstance().getUCConfiguration()
                .isWelcomeDialogEnabled()) {
            UCSharedPreference.setShowWelcomeDialog(false);
            createWelcomeDialog();
        }
    }

    /**
     * Only landscape and portrait are forwarded to the tabs; any other orientation value is
     * ignored.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.v(TAG, "onConfigurationChanged" + newConfig.orientation);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            changeViewOrientation(Configuration.ORIENTATION_LANDSCAPE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            changeViewOrientation(Configuration.ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Reports whether the top activity of the most recent running task has a class name containing
     * "Launcher"; returns false when the task list is null or empty.
     */
    public boolean checkLauncher() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> infos = activityManager.getRunningTasks(1);
        if (infos != null && infos.size() > 0) {
            ActivityManager.RunningTaskInfo info = infos.get(0);
            ComponentName cn = info.topActivity;
            if (cn.getClassName().indexOf("Launcher") >= 0) {
                return true;
            }
        }
        return false;
    }

    private void showChatList() {
        Log.d(TAG, "#############showChats###############");
        switchToChatTab();
    }

    /**
     * Both reminder dialogs are shown by DialogActivity, chosen by the dialog type extra; they are
     * started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is added.
     */
    private void createAnywhereRemindDialog() {
        Intent dialogIntent = new Intent(app, DialogActivity.class);
        dialogIntent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "ANYWHERE DIALOG");
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
        app.startActivity(dialogIntent);
    }

    private void createWelcomeDialog() {
        Intent dialogIntent = new Intent(app, DialogActivity.class);
        dialogIntent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "WELCOME_DIALOG");
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
        app.startActivity(dialogIntent);
    }

    /**
     * A new dialog is created on each call and replaces the field; dismissDialogs closes only the
     * one currently referenced.
     */
    private void showXmppConnectDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_xmppConnectDialog = new ProgressDialog(MainActivity.this);
                m_xmppConnectDialog.setCancelable(false);
                m_xmppConnectDialog.setMessage(getString(R.string.connecting));
                m_xmppConnectDialog.show();
            }
        });
    }

    private void showXmppDisconnectDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_xmppDisconnectDialog = new ProgressDialog(MainActivity.this);
                m_xmppDisconnectDialog.setCancelable(false);
                m_xmppDisconnectDialog.setMessage(getString(R.string.disconnecting));
                m_xmppDisconnectDialog.show();
            }
        });
    }

    /**
     * Must run on the UI thread, as it does when called from handleConnectivityChange and
     * onDestroy.
     */
    private void dismissDialogs() {
        if (m_xmppConnectDialog != null && m_xmppConnectDialog.isShowing()) {
            m_xmppConnectDialog.dismiss();
            m_xmppConnectDialog = null;
        }
        if (m_xmppDisconnectDialog != null && m_xmppDisconnectDialog.isShowing()) {
            m_xmppDisconnectDialog.dismiss();
            m_xmppDisconnectDialog = null;
        }
    }

    /**
     * The connection flags are read on the calling thread and captured before posting, so the
     * banner reflects the state at call time. The calls warning applies when SIP is enabled but
     * down, the chat warning when either chat transport is enabled but down. Both give the
     * combined message, one gives its own message, none hides the bar.
     */
    private void switchConnectivityBar() {
        final boolean toShowCallsWarning = (app.isSipEnabled() && !app.isSipConnected());
        final boolean toShowChatWarning = (app.isSipSimpleEnabled() && !app.isSipSimpleConnected())
                || (app.isXmppEnabled() && !app.isXmppConnected());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int messageResId = 0;
                if (toShowCallsWarning && toShowChatWarning) {
                    messageResId = R.string.chat_calls_unavailable;
                } else if (toShowCallsWarning && !toShowChatWarning) {
                    messageResId = R.string.calls_unavailable;
                } else if (!toShowCallsWarning && toShowChatWarning) {
                    messageResId = R.string.chat_unavailable;
                }

                // A messageResId of 0 means neither warning applies.
                if (messageResId == 0) {
                    hideConnectivityBar();
                } else {
                    showConnectivityBar(messageResId);
                }
            }

            private void showConnectivityBar(int messageResId) {
                connectivity_bar.setVisibility(View.VISIBLE);
                connectivity_label.setText(messageResId);
            }

            private void hideConnectivityBar() {
                connectivity_bar.setVisibility(View.GONE);
                connectivity_label.setText("");
            }
        });
    }

    /**
     * Each tab's onClear runs in its own try block, so a failure in one tab neither stops the
     * others nor aborts sign-out.
     */
    private void clear() {
        for (String tag : tabsAdapter.getTabs().keySet()) {
            TabAdapter adapter = (TabAdapter) tabsAdapter.getItemByTag(tag);
            if (adapter != null) {
                try {
                    adapter.onClear();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Tabs that implement the language listener reload their text; the options menu is rebuilt
     * afterwards through the deferred supportInvalidateOptionsMenu.
     */
    @Override
    public void onLanguageChanged() {
        for (String tag : tabsAdapter.getTabs().keySet()) {
            TabAdapter adapter = (TabAdapter) tabsAdapter.getItemByTag(tag);
            if (adapter != null && adapter instanceof OnLanguageChangedListener) {
                OnLanguageChangedListener ts = (OnLanguageChangedListener) adapter;
                ts.onLanguageChanged();
            }
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * Refreshes only the fragment of the selected tab; it returns early when tabsAdapter does not
     * know the selected tag, and skips the refresh when the fragment does not exist yet.
     */
    public void refresh() {
        String tag = (String) getSupportActionBar().getSelectedTab().getTag();
        ActionBar.Tab tab = tabsAdapter.getTabByTag(tag);
        if (tab == null) {
            return;
        }
        Fragment f = (Fragment) tabsAdapter.getItemByTag(tag);
        if (f != null) {
            TabAdapter ta = (TabAdapter) f;
            ta.onRefresh();
        }
    }

    /**
     * Exceptions from a tab are swallowed so the loop continues to the remaining tabs.
     */
    public void changeViewOrientation(int orientation) {
        for (String tag : tabsAdapter.getTabs().keySet()) {
            TabAdapter adapter = (TabAdapter) tabsAdapter.getItemByTag(tag);
            if (adapter != null && adapter instanceof OnLanguageChangedListener) {
                try {
                    adapter.onChangeViewOrientation(orientation);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Defers the real invalidation by posting it to the pager's queue, so it runs after the
     * current UI work and can be requested from any thread; before viewPager exists the request is
     * dropped.
     */
    @Override
    public void supportInvalidateOptionsMenu() {
        if (viewPager != null) {
            viewPager.post(new Runnable() {

                @Override
                public void run() {
                    MainActivity.super.supportInvalidateOptionsMenu();
                }
            });
        }
    }

    /**
     * The presence item is removed when neither chat transport is enabled; onPrepareOptionsMenu
     * then finds no item and skips the status update.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        if (!ClientCommonApplication.getInstance().isXmppEnabled()
                && !ClientCommonApplication.getInstance().isSipSimpleEnabled()) {
            MenuItem statusMenu = menu.findItem(R.id.presence);
            if (statusMenu != null) {
                menu.removeItem(R.id.presence);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Updates the presence item's icon and title from the current own-presence status each time
     * the menu is prepared, which happens after onPresenceChanged invalidates it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem statusMenu = menu.findItem(R.id.presence);
        if (statusMenu != null) {
            int status = ClientCommonApplication.getInstance().getOwnPresenceManager().getStatus();
            String statusText = ResUtils.getXMPPStatusText(this, status);
            int statusIcon = ResUtils.getStatusActionResId(status);
            statusMenu.setIcon(statusIcon);
            statusMenu.setTitle(statusText);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * propagate the dialpad overflow menu event to dialpad tab fragment
     */
    @Override
    public void onDialpadOverflowEvent(int command) {
        // The overflow menu fragment is removed from the dialpad before acting, so an unknown
        // command only closes it.
        DialpadTabFragment dialpadFragment = (DialpadTabFragment) tabsAdapter.getItemByTag(TABNAME_DIALPAD);
        if (dialpadFragment != null) {
            dialpadFragment.removeMenuOverflowFragment(false);
        }
        switch (command) {
        case DialpadOverflowFragment.ACTIVITY_REQUESTCODE_CALL_PULL:
            handleCallPull();
            break;
        case DialpadOverflowFragment.ACTIVITY_REQUESTCODE_CALL_PARK_RETRIEVE:
            handleCallParkRetrieve();
            break;
        default:
            break;
        }
    }

    /**
     * A null contact or an unrecognized contact type does nothing. For an extended contact only
     * the first JID is used: an existing contact from the contact manager is preferred, otherwise
     * a temporary one is built; with no JIDs no chat starts.
     */
    @Override
    public void onStartChatEvent(AbstractContact contact) {
        if (contact != null) {
            if (contact instanceof XMPPContact) {
                onCreateChat((XMPPContact) contact);
            } else if (contact instanceof SipSimpleContact) {
                onCreateSipSimpleChat((SipSimpleContact) contact);
            } else if (contact instanceof ExtendedContact) {
                XMPPContact xmppContact = null;
                ArrayList<String> jidList = ((ExtendedContact) contact).getJidList();
                if (!jidList.isEmpty()) {
                    xmppContact = app.getXmppContactManager().findContactByXmppUri(
                            jidList.get(0));
                    if (xmppContact == null) {
                        xmppContact = app.getXmppContactManager()
                                .createTempXmppContact((ExtendedContact) contact);
                    }
                }

                if (xmppContact != null) {
                    onCreateChat(xmppContact);
                }
            }
        }
    }

    @Override
    public void onChatEvent() {
        switchToChatTab();
    }

    /**
     * Presence callbacks may come off the UI thread, so the menu refresh is posted there.
     */
    @Override
    public void onPresenceChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                supportInvalidateOptionsMenu();
            }
        });
    }

    /**
     * handle the call pull FAC
     */
    public void handleCallPull() {
        int callOption = CallSettings.getInstance().getOutgoingCallOption();
        // An outgoing call option of 2 is replaced by 4 for this call; other options are used as
        // configured.
        if (callOption == 2) {
            callOption = 4;
        }
        FeatureAccessCodes facList = ClientCommonApplication.getInstance()
                .getFeatureAccessCodes();
        // Nothing is dialed when no call pull code is configured.
        if (facList.hasCallPullFAC()) {
            String number = facList.getCallPullFAC().getCode();
            CallHelper helper = new CallHelper(this);
            helper.makeVoiceCall(number, callOption);
        }
    }

    /**
     * handle the call park FAC
     */
    public void handleCallParkRetrieve() {
        int callOption = CallSettings.getInstance().getOutgoingCallOption();
        // Same option mapping as in handleCallPull: 2 becomes 4, other values stay.
        if (callOption == 2) {
            callOption = 4;
        }
        FeatureAccessCodes facList = ClientCommonApplication.getInstance()
                .getFeatureAccessCodes();
        if (facList.hasCallParkFACs()) {
            String number = facList.getCallParkRetrieveFAC().getCode();
            CallHelper helper = new CallHelper(this);
            helper.makeVoiceCall(number, callOption);
        }
    }

    /**
     * A zero count hides the badge with INVISIBLE, keeping its space, and still sets its text to
     * "0". Nothing happens when there is no chat tab or no badge view.
     */
    public void updateNewMessageCount(int count) {
        ActionBar.Tab chatTab = tabsAdapter.getTabByTag(MainActivity.TABNAME_CHAT);
        if (chatTab != null) {
            TextView badge = (TextView) chatTab.getCustomView().findViewById(R.id.tab_badge);
            if (badge != null) {
                if (count > 0) {
                    badge.setVisibility(View.VISIBLE);
                } else {
                    badge.setVisibility(View.INVISIBLE);
                }
                badge.setText(String.valueOf(count));
            }
        }
    }

    /**
     * Besides the dialpad badge, the dialpad fragment is asked to refresh its own voicemail
     * indicator; both steps are skipped when there is no dialpad tab.
     */
    public void updateVMCount(int count) {
        ActionBar.Tab dialpadTab = tabsAdapter.getTabByTag(MainActivity.TABNAME_DIALPAD);
        if (dialpadTab != null) {
            TextView badge = (TextView) dialpadTab.getCustomView().findViewById(R.id.tab_badge);
            if (badge != null) {
                if (count > 0) {
                    badge.setVisibility(View.VISIBLE);
                } else {
                    badge.setVisibility(View.INVISIBLE);
                }
                badge.setText(String.valueOf(count));
            }
            DialpadTabFragment dialpadFragment = (DialpadTabFragment) tabsAdapter.getItemByTag(TABNAME_DIALPAD);
            if (dialpadFragment != null) {
                dialpadFragment.updateVMNotification();
            }
        }
    }

    /**
     * Same badge rules as updateNewMessageCount, applied to the call-history tab, which exists
     * only when call logs are licensed.
     */
    public void updateMissedCallsCount(int count) {
        ActionBar.Tab calllogsTab = tabsAdapter.getTabByTag(MainActivity.TABNAME_CALLLOG);
        if (calllogsTab != null) {
            TextView badge = (TextView) calllogsTab.getCustomView().findViewById(R.id.tab_badge);
            if (badge != null) {
                if (count > 0) {
                    badge.setVisibility(View.VISIBLE);
                } else {
                    badge.setVisibility(View.INVISIBLE);
                }
                badge.setText(String.valueOf(count));
            }
        }
    }

    public void switchToChatTab() {
        tabsAdapter.setCurrentTab(MainActivity.TABNAME_CHAT);
    }

    public void switchToCallLogTab() {
        tabsAdapter.setCurrentTab(MainActivity.TABNAME_CALLLOG);
    }

    /**
     * Called by the background event manager while this activity is its listener; events are
     * pulled with checkForEvents rather than passed in.
     */
    @Override
    public void onNewEvent() {
        backgroundEventManager.checkForEvents(this);
    }

    /**
     * Resolves a chat URI to a chat. Single and SIP SIMPLE chats open directly, a group chat goes
     * through onGroupChatCreated with its room, and an unknown URI does nothing.
     */
    private void initiateChat(String uri) {
        ChatBean chatbean = MockMSRPChatManager.getInstance()
                .findChatByUri(uri);
        if (chatbean != null) {
            if (chatbean instanceof SingleChatBean || chatbean instanceof SipSimpleChatBean) {
                initiateChat(chatbean);
            } else if (chatbean instanceof GroupChatBean) {
                // for group chat, just to create/join the chatRoom
                onGroupChatCreated(((GroupChatBean) chatbean).getXmppRoom());
            }
        }
    }

    /**
     * The progress dialog is hidden and the chat tab selected, the chat's unread count and
     * notification entry are cleared, and it becomes the current chat before its screen starts.
     * The notification entry is keyed by session id, which is also passed to the chat screen as
     * EXTRA_FROM. An unrecognized chat type still clears this state but opens no screen.
     */
    @Override
    public void initiateChat(ChatBean chatBean) {
        ProgressActivity.hideProgressDialog(ClientCommonApplication
                .getInstance());
        onChatEvent();
        chatBean.clearNewMessageCount();
        ClientCommonApplication.getInstance().getAppNotificationManager()
                .notifyMessageRead();
        String uri = chatBean.getSessionId();
        MockMSRPChatManager.getInstance().removeNotificationUri(uri);
        MockMSRPChatManager.getInstance().setCurrentChat(chatBean);
        Intent chatIntent = null;
        // chat types: 1 = single, 2 = group, 3 = SIP SIMPLE
        if (chatBean.getChatType() == 1) {
            chatIntent = new Intent(this, SingleChatActivity.class);
        } else if (chatBean.getChatType() == 2) {
            chatIntent = new Intent(this, GroupChatActivity.class);
        } else if (chatBean.getChatType() == 3) {
            chatIntent = new Intent(this, SipSimpleChatActivity.class);
        }

        if (chatIntent != null) {
            chatIntent.putExtra("com.belrito.android.common.activity.EXTRA_FROM",
                    chatBean.getSessionId());

            chatIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(chatIntent);
        }
    }

    /**
     * Opens the contact's chat as returned by the chat manager; a null result opens nothing.
     */
    @Override
    public void onCreateChat(XMPPContact contact) {
        ChatBean chatBean = MockMSRPChatManager.getInstance()
                .retrieveContactChat(contact, null);
        if (chatBean != null) {
            initiateChat(chatBean);
        }
    }

    /**
     * Builds a SIP SIMPLE chat for the contact and opens it; a null bean opens nothing.
     */
    @Override
    public void onCreateSipSimpleChat(SipSimpleContact contact) {
        SipSimpleChatBean chatBean = MockMSRPChatManager
                .getInstance().createSipSimpleChatBean(contact);
        if (chatBean != null) {
            initiateChat(chatBean);
        }
    }

    /**
     * Runs on the UI thread and selects the chat tab first. A room whose chat bean is in the
     * pending list is resumed in place and removed from that list, with only the progress dialog
     * hidden; any other room is opened as a new chat screen through initiateChat.
     */
    @Override
    public void onGroupChatCreated(final XmppRoom room) {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                onChatEvent();
                GroupChatBean groupChatBean = MockMSRPChatManager.getInstance().createGroupChatBean(
                        room);
                // if chat is for resume, just resume
                if (groupChatBean != null) {
                    ArrayList<GroupChatBean> pendingChats = MockMSRPChatManager
                            .getInstance().getPendingChatBeans();
                    if (pendingChats.contains(groupChatBean)) {
                        MockMSRPChatManager.getInstance().removePendingChatBean(groupChatBean);
                        groupChatBean.resumeSession();
                        ProgressActivity.hideProgressDialog(ClientCommonApplication.getInstance());
                    } else {
                        initiateChat(groupChatBean);
                    }
                }
            }
        });
    }

    /**
     * Hides the progress dialog and shows a long toast: restricted rooms get the private-room
     * message, other failures the general one.
     */
    @Override
    public void onGroupChatJoinFailed(final boolean isRestricted) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressActivity.hideProgressDialog(ClientCommonApplication.getInstance());
                if (isRestricted) {
                    Toast.makeText(MainActivity.this, R.string.group_chat_join_private_error,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MainActivity.this, R.string.group_chat_join_general_error,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Refreshes the chat tab on the UI thread, only when its fragment is attached.
     */
    @Override
    public void onLeaveAllGroupChatRooms() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Fragment chatTab = tabsAdapter.getItemByTag(MainActivity.TABNAME_CHAT);
                if (chatTab != null && chatTab.isAdded()) {
                    ((ChatTabFragment) chatTab).onRefresh();
                }
            }
        });
    }

    /**
     * Keeps the pager and the tab fragments in step with ActionBar tab selection. Tab positions
     * double as adapter indices, which relies on createTab adding both in the same order.
     */
    public final class TabSwitchListener<T extends Fragment> implements ActionBar.TabListener {

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // The pager is moved before the fragment is told it was selected.
            tabsAdapter.setCurrentItem(tab.getPosition());
            TabAdapter ts = (TabAdapter) tabsAdapter.getItem(tab.getPosition());
            if (ts != null) {
                ts.onTabSelected();
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            TabAdapter ts = (TabAdapter) tabsAdapter.getItem(tab.getPosition());
            if (ts != null) {
                ts.onTabUnselected();
            }
        }

        /**
         * Reselecting the current tab does nothing.
         */
        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }

    /**
     * Loads the smiley map on a background thread; an exception is logged and otherwise ignored,
     * so the activity carries on regardless.
     */
    class InitThread extends Thread {
        @Override
        public void run() {
            try {
                SmileyHelper.initSmileysMap(MainActivity.this);
            } catch (Exception e) {
                Log.e(Log.getTagClient(getClass()), "", e);
            }
        }
    }
}
