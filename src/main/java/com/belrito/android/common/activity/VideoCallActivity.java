/*
 * Runs the full-screen in-call screen for one foreground SIP call, plus rows for any held or
 * waiting calls, and keeps its buttons, status text, clock and video fragments in step with the
 * call manager. Call events arrive as SipEventsListener callbacks, often off the UI thread; each
 * is posted with runOnUiThread into switchCallState, which records callState and sets the controls
 * for that state. Video is drawn by three fragments found only by tag (video view, overlay
 * controls, overflow menu), which posted Runnables add, show, detach or remove. Background calls
 * live in backgroundCallsHashMap, keyed by call id. Transfer, conference and swap requests start
 * short-lived threads, and manager callbacks later close the progress spinner and refresh the
 * screen. The activity needs a live call and an EXTRA_CALL_ID that resolves to one, or it finishes
 * straight away.
 */
package com.belrito.android.common.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.bluetooth.BluetoothEventsListener;
import com.belrito.android.common.bluetooth.BluetoothHandler;
import com.belrito.android.common.bluetooth.BluetoothReceiver;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.fragments.CallOverflowFragment;
import com.belrito.android.common.fragments.IncallSecurityFragment;
import com.belrito.android.common.fragments.VideoCallFragment;
import com.belrito.android.common.fragments.VideoCallOverlayFragment;
import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.sip.SipEventsListener;
import com.belrito.android.common.sip.VideoUpgradeListener;
import com.belrito.android.common.task.CallTimerListener;
import com.belrito.android.common.task.CallTimerTask;
import com.belrito.android.common.task.CallTonePlayer;
import com.belrito.android.common.task.WakeLockManager;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.common.view.BackgroundCall;
import com.belrito.android.common.window.DialpadPopupWindow;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.FeatureAccessCode;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.Vector;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

import static com.belrito.android.common.utils.SipSimpleUtils.partialStripSipUri;

public class VideoCallActivity extends ActivityBase implements View.OnClickListener,CallOverflowFragment.OnCallOverflowEventListener,VideoCallFragment.OnVideoCallEventListener,VideoCallOverlayFragment.OnVideoCallOverlayEventListener,SipEventsListener,DialpadPopupWindow.OnDialpadNumberEventListener
{

	/**
	 * Carries one request from a non-UI thread to the UI thread in nativeProxyUI: the caller fills
	 * the type and the three arguments before posting, and handleNativeProxyUI writes the result
	 * and then sets isReady. isReady and result go through synchronized accessors on the same
	 * object, so a thread that polls isReady and sees true also sees the result written before it.
	 */
	private class Wait
	{
		private boolean isReady = false;
		private int result = -1;
		private int type = -1;
		private int firstArg = -1;
		
		/**
		 * The argument and type accessors are not synchronized; they are only written before the
		 * message is posted and only read by the handler after that.
		 */
		public int getFirstArg() {
			return firstArg;
		}
		public void setFirstArg(int firstArg) {
			this.firstArg = firstArg;
		}
		private int secondArg = -1;
		
		public int getSecondArg() {
			return secondArg;
		}
		public void setSecondArg(int secondArg) {
			this.secondArg = secondArg;
		}
		public int getThirdArg() {
			return thirdArg;
		}
		public void setThirdArg(int thirdArg) {
			this.thirdArg = thirdArg;
		}

		private int thirdArg = -1;
		
		public synchronized boolean isReady() {
			return isReady;
		}
		public synchronized void setIsReady(boolean isReady) {
			this.isReady = isReady;
		}
		public synchronized int getResult() {
			return result;
		}
		/**
		 * handleNativeProxyUI calls this before setIsReady(true); reversing the two calls would
		 * let the polling thread read the initial -1 instead of the native result.
		 */
		public synchronized void setResult(int res) {
			this.result = res;
		}
		public int getType() {
			return type;
		}
		public void setType(int type) {
			this.type = type;
		}
		
	}

	/**
	 * Sends a gain value to the native engine and logs any exception instead of throwing, so a
	 * volume key press cannot crash the call screen. syncDeviceVolume passes values on a 0..65535
	 * scale, not the 0..5 step scale that mLastVolume uses.
	 */
	private void setVolume(int volume)
	{
		try
		{
			if (jniManager != null)
			{
				jniManager.setVolume(volume);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception in setVolume: " + e.getMessage());
		}
	}
	
	/**
	 * Used only to seed mLastVolume the first time a volume key is pressed. If the engine is
	 * missing or throws, 3 is returned, which lies inside the MIN_VOLUME..MAX_VOLUME step range
	 * that the volume keys then walk through.
	 */
	private int getVolume()
	{
		try
		{
			if (jniManager != null)
			{
				return jniManager.getVolume();
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception in getVolume: " + e.getMessage());
		}
		
		return 3; // default value.
	}
	
	/**
	 * Created as a field while the activity is constructed, so it is bound to the main looper and
	 * handleMessage always runs on the UI thread. It handles three delayed messages: the 30-second
	 * auto-reject of a ringing call, the 30-second fallback that hides the operation spinner, and
	 * native UI calls forwarded from nativeProxyUI.
	 */
	final class VideoActivityHandler extends Handler
	{
		public static final int MSG_INCOMINGCALL_TIMEOUT = 9;
		public static final int MSG_HIDE_CALL_OPERATION_SPINNER = 11;
		public static final int MSG_NATIVE_PROXY_UI = 13;
		

		@Override
		public void handleMessage(Message msg)
		{
			Log.i(TAG, "Message arrived: " + msg);

			switch (msg.what)
			{
				case MSG_INCOMINGCALL_TIMEOUT:
					// startIncomingCall stored the ringing call's id as the tag of the
					// incoming-call layout. Answering or declining removes this message, so it
					// only fires for a call that is still unanswered after 30 seconds.
					int id = (Integer)rl_call_layout_incomingcall.getTag();
					// Auto-reject goes through the same decline path as the reject button: the
					// call is rejected, the answer buttons are disabled, the tag is cleared and
					// the call is closed with type 1.
					declineIncomingCall(true,id); // reject the call.
					break;
				case MSG_HIDE_CALL_OPERATION_SPINNER:
					// Fallback for showCallOperationSpinner: if no success or failure callback has
					// dismissed the spinner within 30 seconds, it is closed here so the
					// non-cancelable dialog cannot block the screen forever.
					dismissDialog(callOperationSpinner);
					break;
				case MSG_NATIVE_PROXY_UI:
				{
					handleNativeProxyUI(msg);
					break;
				}
				default:
					super.handleMessage(msg);
					break;
			}
		}

		/**
		 * Runs on the UI thread and makes the native call with the type and arguments carried in
		 * the Wait. It stores the result first and sets isReady last, which releases the thread
		 * polling in nativeProxyUI.
		 */
		private void handleNativeProxyUI(Message msg) {
			Wait wait = (Wait)msg.obj;
			
			Log.d(TAG,"[videocall] runOnUiThread runing");
			int res= ClientCommonApplication.getInstance().getTPJniManager().UItoNativeCall(wait.getType(), wait.getFirstArg(), wait.getSecondArg(), wait.getThirdArg());
			wait.setResult(res);
			wait.setIsReady(true);
			Log.d(TAG,"[videocall] runOnUiThread finsh");
		}
	}

	/**
	 * These tags are the only handle to the three fragments and the security bar. Every lookup
	 * goes through findFragmentByTag, so the fragment manager, not a field, owns the instances.
	 */
	private static final String VIDEO_CALL_FRAGMENT = "VIDEO_CALL_FRAGMENT";

	private static final String INCALL_SECURITY_FRAGMENT = "INCALL_SECURITY_FRAGMENT";

	private static final String CALL_OVERFLOW_FRAGMENT = "CALL_OVERFLOW_FRAGMENT";

	private static final String VIDEO_CALL_OVERLAY_FRAGMENT = "VIDEO_CALL_OVERLAY_FRAGMENT";

	protected static final String TAG = Log.getTagUI(VideoCallActivity.class);

	/**
	 * Set by finish() and at the start of onDestroy, and cleared at the end of onDestroy. It is
	 * static and volatile, so every instance and thread sees the latest write. It is a different
	 * thing from Activity.isFinishing(), which removeCallOverflow checks.
	 */
	private static volatile boolean isFinishing = false;

	private BluetoothHandler btHandler;
	private BluetoothReceiver btReceiver;
	private ComponentName mRemoteControlResponder;


	/**
	 * Step range for mLastVolume; each volume key press moves one step. syncDeviceVolume maps a
	 * step to a gain of step/5 × 65535: step 3 gives 0.6 × 65535 = 39321, and step 5 gives 65535.
	 */
	private static final int MAX_VOLUME = 5;
	private static final int MIN_VOLUME = 0;
	/**
	 * request conference participant
	 */
	public static final int REQUEST_CONFERENCE_PARTICIPANT = 1;
	/**
	 * Request code for the contact chooser when a new call, transfer target or conference partner
	 * is picked. onActivityResult reads TRANSFER_EXTRA from the result to decide which of those
	 * three it was.
	 */
	public static final int REQUEST_NEW_CALL_NUMBER = 3;
	/**
	 * Used two ways: as the action set on the chooser intent when Transfer is tapped, and as the
	 * name of the int extra the chooser returns to pick a transfer type.
	 */
	public static final String TRANSFER_EXTRA = "TRANSFER_EXTRA";
	/**
	 * Possible values of the TRANSFER_EXTRA result extra. Any other value, including the default
	 * 0, makes onActivityResult do nothing for REQUEST_NEW_CALL_NUMBER when there is no background
	 * call.
	 */
	public static final int TANSFER_TALK_FIRST_RESULT = 1;
	public static final int DIRECT_TANSFER_RESULT = 2;
	public static final int CONFERENCE_RESULT = 3;
	public static final int RESULTCODE_NORMAL = 0;



	/* remote side has resumed the call */
	private static final int CALLSTATUS_ACCEPT_RESUME_COMMAND = 10;

	private AudioManager mAudioManager;
	/**
	 * -1 means the volume has not been read yet. The first volume key press loads it from
	 * getVolume, and later presses keep it between MIN_VOLUME and MAX_VOLUME.
	 */
	private int mLastVolume = -1;

	private WakeLockManager wakeLockManager;

	/**
	 * Headset-plug receiver. It is created and registered in initWidget and unregistered in
	 * onDestroy.
	 */
	public BroadcastsHandler receiver = null;
	/**
	 * Besides holding the answer and decline panel, the tag of this view holds the Integer id of
	 * the ringing call. startIncomingCall sets it, and answering or declining sets it back to
	 * null.
	 */
	private LinearLayout rl_call_layout_incomingcall;

	private TextView tv_displayName;
	private TextView tv_displayNumber;
	private TextView tv_callStatus;
	private TextView tv_callClock;
	private ImageView call_quality;



	/**
	 * To start calling, make call.
	 */
	private static final int CALLSTATUS_CALLING = 1;

	/**
	 * it is used to temporary speace which is between the biginvite and 200ok
	 * get
	 */
	private static final int CALLSTATUS_INCOMINGCALL = 2;

	/**
	 * the stop call.
	 */
	private static final int CALLSTATUS_STOPPED = 3;

	private static final int CALLSTATUS_RINGING = 4;

	public static final int RESULTCODE_MISSCALL = 1;

	/**
	 * the call is established
	 */
	private static final int CALLSTATUS_INCALL = 5;

	private static final int CALLSTATUS_INCOMINGCALL_TO_INCALL = 6;

	/**
	 * the call has been put on hold.
	 */
	private static final int CALLSTATUS_ONHOLD = 7;

	/**
	 * the call has been resumed
	 */
	private static final int CALLSTATUS_RESUME = 8;


	private static final int CALLSTATUS_ACCEPT_ONHOLD_COMMAND = 9;

	private static final int CALLSTATUS_REJECT = 11;

	private static final int CALLSTATUS_END_REQUESTED = 12;

	/**
	 * means it is unsure what the call status is.
	 */
	private static final int CALLSTATUS_ISNT_INITIALIZED = -1;

	/**
	 * the call duration timer
	 */
	private Timer callTimer = new Timer();
	/**
	 * Created once, on the first updateCurrentCallInfo, and scheduled every second. Later calls
	 * only reset its count to the current call's elapsed seconds, so swapping calls moves the
	 * clock without starting a second timer.
	 */
	private CallTimerTask callTimerTask;

	/**
	 * media layout
	 */
	private LinearLayout rl_call_layout;


	private LinearLayout btn_call_addvideo;
	private LinearLayout btn_call_dialpad;
	private LinearLayout btn_hold_voice_call;
	private TextView btn_hold_voice_call_text;
	private ImageButton callOverflowButton;
	private LinearLayout btn_call_speaker;

	private Button btn_call_reject;
	private Button btn_call_answer;
	private Button btn_video_call_answer;
	private LinearLayout btn_call_addcall;
	private LinearLayout btn_call_addparticipant;
	private LinearLayout btn_call_mute;
	private Button btn_call_hangup;
	private LinearLayout btn_call_mergecall;
	private LinearLayout btn_manage_conference;
	private LinearLayout btn_call_transfer;



	private CallTonePlayer callTonePlayer;

	private DialpadPopupWindow dialpadPopupWindow;

	private Toast volumeToast;

	/**
	 * Set when the user taps add video and cleared when the far end declines the video offer.
	 * While it is true, canAddVideo returns true whatever the call state is.
	 */
	private boolean add_video=false;

	private boolean isCallQualityInfoEnabled;

	/**
	 * True between the INCOMINGCALL and INCOMINGCALL_TO_INCALL states. The Bluetooth button
	 * handlers use it to choose answer or decline instead of hang up or hold.
	 */
	private boolean hasIncomingCall;

	private boolean isConferenceEnabled;

	private boolean isTransferEnabled;
	private boolean isCircuitSwitchEnabled;
	/**
	 * Together with isCircuitSwitchEnabled, this decides whether the overflow button is shown at
	 * all, through hasEnabledOverflowFunctions.
	 */
	private boolean isCallParkEnabled;

	private ThemedAlertDialog downgradeWarning;
	
	private ThemedAlertDialog callWaitingDialog;
	private ProgressDialog callOperationSpinner;
	/**
	 * Shared call manager taken from the application object when the field is initialised. This
	 * class registers itself as its UI listener in onCreate and removes itself in onDestroy.
	 */
	private SipCallManager sipCallManager = ClientCommonApplication.getInstance().getSipCallManager();

	/**
	 * The last state passed to switchCallState, or -1 before the first switch. canAddVideo and
	 * onStart read it, and initWidget replays it when it is not -1.
	 */
	private int callState = CALLSTATUS_ISNT_INITIALIZED;

	/**
	 * One BackgroundCall row per held or waiting call, keyed by call id. The same view is a child
	 * of the waiting-calls layout and carries the id as its tag. createBackgroundView adds
	 * entries; swaps and terminations remove them. Whether the map is empty decides
	 * add-participant visibility, merge visibility and the transfer path in onActivityResult.
	 */
	private HashMap<Integer,BackgroundCall> backgroundCallsHashMap = new HashMap<Integer, BackgroundCall>();

	private final VideoActivityHandler mHandler = new VideoActivityHandler();

	private TPJniManager jniManager = ClientCommonApplication.getInstance().getTPJniManager();

	/**
	 * CallTimerTask calls this from the Timer's own thread once a second. The text is posted to
	 * the UI thread and written to both the main clock and the video overlay, so the two clocks
	 * match.
	 */
	private CallTimerListener callClockListener = new CallTimerListener() {
		@Override
		public void onTimeChanged(final String clockTime)
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					tv_callClock.setText(clockTime);
					VideoCallOverlayFragment videoOverlay = getVideoCallOverlay();
					if(videoOverlay!=null)
					{
						videoOverlay.setCallClockTime(clockTime);
					}
					
				}
			});
		}
	};

	/**
	 * Clears the selected look of the dialpad button whenever the popup closes, whether the user
	 * tapped outside it or dismissPopupWindows closed it.
	 */
	private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
		@Override
		public void onDismiss()
		{
			if (btn_call_dialpad != null)
			{
				setButtonSelected(btn_call_dialpad, false);
			}
		}
	};

	/**
	 * Default number of the first remote contact of the call that opened the screen. It is the
	 * target passed to startInviteThread for outgoing calls and the number shown under the name.
	 */
	private String remoteContactUri;
	
	/**
	 * Starts as the first remote contact's display name. updateCallsUI replaces it when a
	 * foreground call has a name that differs from its number. It is used for the calling and
	 * missed-call notifications and the video-upgrade prompt.
	 */
	private String currentCallerName;

	/**
	 * When a configuration change reaches this method instead of recreating the activity, a
	 * dialpad that is showing is rebuilt with the digits typed so far, so its popup is laid out
	 * again for the new screen. A dialpad that is not showing is dropped and recreated the next
	 * time it is opened.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged()# started " + newConfig.orientation);
		if (dialpadPopupWindow != null)
		{
			if (dialpadPopupWindow.isShowing())
			{
				String digitsText = dialpadPopupWindow.getDigitsText();
				dialpadPopupWindow.dismiss();
				dialpadPopupWindow = null;
				showDialpad(digitsText);

			}
			else
			{
				dialpadPopupWindow = null;
			}
		}
		Log.d(TAG, "onConfigurationChanged()# ended.");
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		// Order matters here: initWidget must build the views before setUIListener lets callbacks
		// update them, and mAudioManager must be set before initVibration reads the ringer mode
		// from it.
		super.onCreate(savedInstanceState);
		Log.d(TAG, "[videocall] onCreate hash: " + this.hashCode());

		getSupportActionBar().hide();
		
		isConferenceEnabled = ClientCommonApplication.getInstance().getUCConfiguration().isConferenceEnabled();
		isTransferEnabled = ClientCommonApplication.getInstance().getUCConfiguration().isTransferEnabled();
		isCircuitSwitchEnabled = ClientCommonApplication.getInstance().getUCConfiguration().isTransferToCircuitSwitchEnabled();
		isCallQualityInfoEnabled = UCSharedPreference.isCallQualityInfoEnabled();
		// Call park is offered only when the configuration enables it and park feature access
		// codes are available; handleCallPark checks the codes again before dialling.
		isCallParkEnabled = ClientCommonApplication.getInstance().getUCConfiguration().isCallParkEnabled() &&
		                    ClientCommonApplication.getInstance().getFeatureAccessCodes().hasCallParkFACs();


		// With no call in progress, the launcher is brought to the front and this activity
		// finishes without building its UI or registering as a listener.
		if (!sipCallManager.isCurrentlyCalling())
		{
			Log.d(TAG, "[videocall] onCreate no call hash: " + this.hashCode());
			Intent intent = IntentUtils.createSingleTopActivityIntent(
			                	this, LauncherActivity.class);
			startActivity(intent);
			finish();
		}
		else
		{
			callTonePlayer = new CallTonePlayer(this);
			wakeLockManager = ClientCommonApplication.getInstance().getWakeLockManager();
			// These window flags let the call screen appear over the lock screen, dismiss a
			// non-secure keyguard, ignore cheek presses against the screen, and hide the status
			// bar.
			int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

			flags = flags | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
			                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
			                WindowManager.LayoutParams.FLAG_FULLSCREEN;

			getWindow().addFlags(flags);

			getWindow().setFormat(PixelFormat.RGBX_8888);

			initWidget();

			sipCallManager.setUIListener(this);



			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);	
			initVibration();
			// Audio focus is requested with a lasting gain on the music stream and given up in
			// onDestroy. audioFocusListener only logs focus changes.
			int result = mAudioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			Log.d(TAG, "[audioFocus] result from request: "+result);
			ClientCommonApplication.getInstance().getOwnPresenceManager().notifyInCall();
			// Portrait stays locked until video plays; onPlayVideo then switches to the sensor
			// orientation, and removeVideoLayout locks portrait again.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			// -1 is the default when the extra is missing, and that case, like an id with no
			// matching call, closes the screen.
			int id = getIntent().getIntExtra("EXTRA_CALL_ID", -1);
			if(id==-1)
			{
				finish();
			}
			else
			{
				Call call = sipCallManager.getCall(id);
				
				if(call==null)
				{
					finish();
				}
				else
				{
					// Only the first remote contact supplies the caller name and number, so the
					// contact list is expected to have at least one entry.
					remoteContactUri = call.getRemoteContactInfosList().get(0).getDefaultNumber();
					currentCallerName=call.getRemoteContactInfosList().get(0).getDisplayName();
					if (call.isOutgoing())
					{
						// The direction of the call picks the flow: an outgoing call shows the
						// calling state and starts the INVITE, while an incoming call shows the
						// answer panel and arms the auto-reject timeout.
						startOutgoingCall(call.isVideo());
					}
					else
					{				
						startIncomingCall(id,call.isVideo());				
					}

					Log.d(TAG, "[videocall] onCreate#finished");
				}
			}

		}
	}

	private void waitToFinish()
	{
		Log.d(TAG, "[videocall] [spiritView] waitToFinish isFinishing: "+isFinishing);
		while(isFinishing)
		{
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Log.d(TAG, "[videocall] [spiritView] waitToFinish waitingStoped");
	}
	
	

	/**
	 * Turns the 0..5 step in mLastVolume into engine gain. For example, step 4 gives 4/5 = 0.8,
	 * 0.8 × 65535 = 52428.0, cast to 52428, and step 0 gives 0.
	 */
	private void syncDeviceVolume()
	{

		float fgain = mLastVolume / (float) MAX_VOLUME;
		int gain = (int) (fgain * 65535.0f);

		setVolume(gain);
	}

	@Override
	protected void onStart()
	{
		Log.d(TAG, "[videocall] onStart()#started");
		super.onStart();

		// proximity wake lock for an established audio call.
		if (callState == CALLSTATUS_INCALL && // in call
		            !sipCallManager.isVideoCall()) // the call is not video call.
		{
			wakeLockManager.requestProximityWakeLock();
		}
		else
		{
			wakeLockManager.requestFullWakeLock();
		}

		// The calling notification that onStop shows while a call continues is removed, because
		// the call screen is visible again.
		ClientCommonApplication.getInstance().getAppNotificationManager().cancelCallingNotification();

		Log.d(TAG, "[videocall] onStart()#finished");
	}

	@Override
	protected void onRestart()
	{
		Log.v(TAG, "[videocall] onRestart()#started");
		super.onRestart();
		// The call may have ended while the screen was stopped; in that case the launcher is shown
		// and this screen finishes instead of showing a dead call.
		if (!sipCallManager.isCurrentlyCalling())
		{
			Intent intent = IntentUtils.createSingleTopActivityIntent(
			                	this, LauncherActivity.class);
			startActivity(intent);
			finish();
		}
		Log.d(TAG, "[videocall] onRestart()#finished");
	}

	@Override
	protected void onStop()
	{
		Log.v(TAG, "[videocall] onStop()#started");
		// Overflow and overlay are removed while the screen is stopped and rebuilt on demand
		// later. While a call is still running, a calling notification with the caller's name is
		// shown instead.
		removeCallOverflow(false);
		removeVideoCallOverlay(false);
		if (sipCallManager.isCurrentlyCalling())
		{
			ClientCommonApplication.getInstance().getAppNotificationManager().showCallingNotification(currentCallerName);
		}
		super.onStop();
		Log.v(TAG, "onStop()#finished");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Handles results from the contact chooser. Only RESULT_OK results are acted on, and they
		// must carry "extra_number". With no current call, the screen just finishes.
		Log.d("incall", "[videocall] onActivityResult " + requestCode + " " + resultCode);
		Call currentCall = sipCallManager.getCurrentCall();
		if(currentCall == null)
		{
			finish();
		}
		else
		{
			if (resultCode == RESULT_OK)
			{
				
				String number = data.getStringExtra("extra_number");
				if(!currentCall.getRemoteContactInfosList().isEmpty())
				{
					String currentCallerNumber = currentCall.getRemoteContactInfosList().get(0).getNumber();
					
					// Both numbers go through ContactUtils.getContactIndenty and then
					// PhoneNumberUtils.stripSeparators, so numbers that differ only by separators
					// such as dashes or spaces count as the same party, and the action is refused
					// with a toast.
					if(currentCallerNumber!=null && PhoneNumberUtils.stripSeparators
							                                          (ContactUtils.getContactIndenty(currentCallerNumber))
							                                   .equals(PhoneNumberUtils.stripSeparators(ContactUtils.getContactIndenty(number))))
					{
						Toast.makeText(this, R.string.operation_not_allowed_for_the_same_caller, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				Log.d("incall", "[lookup] onActivityResult " + number);
	
				switch (requestCode)
				{
					case REQUEST_CONFERENCE_PARTICIPANT:
						// A participant is added only when the current call is already a
						// conference; otherwise the result is dropped.
						if (currentCall.isConference())
						{
							showCallOperationSpinner(getString(getDialingStringId()));
	
							startAddParticipantOnBackground(number);
						}
						break;
					case REQUEST_NEW_CALL_NUMBER:
						// With no background call, TRANSFER_EXTRA picks a consult (talk-first)
						// transfer, a direct transfer or a new conference. When a background call
						// already exists, any picked number becomes a direct transfer of the
						// current call.
						if (backgroundCallsHashMap.isEmpty())
						{
							int transferType = data.getIntExtra(TRANSFER_EXTRA,0);
							switch (transferType)
							{
								case TANSFER_TALK_FIRST_RESULT:
									startTransferTalkFirstOnBackground(number);
									break;
								case DIRECT_TANSFER_RESULT:
									startDirectTransfer(number);
									break;
								case CONFERENCE_RESULT:
									showCallOperationSpinner(getString(getConferencingStringId()));
	
									startConferenceOnBackground(number);
									break;							
							}
						}
						else
	
						{
							startDirectTransfer(number);
						}
						break;
					default:
						break;
				}
			}
		}
		
	}

	/**
	 * Shows the transferring spinner and then transfers on a worker thread. The spinner closes
	 * through onTransferFailed, through onCallTerminated for a call that is not waiting, or
	 * through the 30-second timeout.
	 */
	private void startDirectTransfer(String number)
	{
		showCallOperationSpinner(getString(R.string.transferring));
		startTransferOnBackground(number);
	}

	/**
	 * A new non-cancelable progress dialog is created on every call, so the user cannot leave it
	 * while the operation is pending. The delayed MSG_HIDE_CALL_OPERATION_SPINNER message is the
	 * fallback if no callback closes it.
	 */
	private void showCallOperationSpinner(String spinnerMessage)
	{
		callOperationSpinner = new ProgressDialog(this);
		callOperationSpinner.setMessage(spinnerMessage);
		callOperationSpinner.setCancelable(false);
		callOperationSpinner.show();
		mHandler.sendEmptyMessageDelayed(VideoActivityHandler.MSG_HIDE_CALL_OPERATION_SPINNER, 30000L);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		Log.d(TAG, "[videocall] onNewIntent");
		// A second call that arrives while this screen is up comes in through here with its id in
		// EXTRA_CALL_ID.
		int id = intent.getIntExtra("EXTRA_CALL_ID", -1);

		if (id != -1)
		{
			Call call = sipCallManager.getCall(id);
			if(call!=null)
			{

				// Only a call whose state equals 4 gets the call-waiting dialog. The same value
				// chooses the call-waiting paths in handleCallTerminated, onCallTerminated and
				// updateCallsUI. Popups and the video overlay are closed first so the dialog is
				// not covered.
				if (call.getState() == 4)
				{
					String number = call.getRemoteContactInfosList().get(0).getDefaultNumber();
					String name = ContactUtils.getContactIndenty(remoteContactUri);
					Log.d(TAG, "[videocall] 2calls waiting call name: " + name + " number: " + number);
					dismissPopupWindows();
					removeVideoCallOverlay(false);
					createCallWaitingDialog(id,call.isVideo(),number);


				}
			}
		}
	}

	/**
	 * Builds the call-waiting dialog with three buttons: accept as audio, accept as video (hidden
	 * when the waiting call offers no video), and reject. Each button closes the dialog itself.
	 * The dialog is kept in callWaitingDialog so updateCallsUI can refresh its text and
	 * onCallTerminated can close it if the caller gives up.
	 */
	private void createCallWaitingDialog(final int callId, boolean isVideo,String number)
	{
		LayoutInflater inflater = getLayoutInflater();
		View dlgView = inflater.inflate(this.getCallWaitingDialogId(), null);		
		ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);

		builder.setTitle(this.getIncomingCallStringId())
		.setThemeDark()
		.setContentView(dlgView);

		callWaitingDialog = builder.build();
		TextView message = (TextView) dlgView.findViewById(R.id.message);
		message.setText(number+" "+getString(this.getIsCallingStringId()));
		Button buttonAcceptAudio = (Button) dlgView.findViewById(this.getAcceptAudioButtonId());
		buttonAcceptAudio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sipCallManager.acceptWaitingCall(false,callId);
				callWaitingDialog.dismiss();

			}
		});

		Button buttonAcceptVideo = (Button) dlgView.findViewById(this.getAcceptVideoButtonId());
		buttonAcceptVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VideoCallFragment videoFragment = getVideoCallFragment();
				if(videoFragment!=null)
				{
					videoFragment.showVideo();
				}
				// The outcome comes back through onAcceptWaitingCallSuccess or
				// onAcceptWaitingCallFailed, not from this call.
				sipCallManager.acceptWaitingCall(true,callId);
				callWaitingDialog.dismiss();
			}
		});

		if(!isVideo)
		{
			buttonAcceptVideo.setVisibility(View.GONE);
		}

		Button buttonReject = (Button) dlgView.findViewById(this.getRejectCallButtonId());
		buttonReject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {


				sipCallManager.rejectCall(callId);
				callWaitingDialog.dismiss();

			}
		});

		callWaitingDialog.show();
	}

	/**
	 * Comes from the call manager after a waiting call is answered. The former foreground call
	 * becomes a background row, and the video layout follows the new foreground call.
	 */
	@Override
	public void onAcceptWaitingCallSuccess(final Call backgroundCall, final Call foregroundCall)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// create the UI for the background call
				createBackgroundView(backgroundCall);

				updateVideoLayout(backgroundCall,foregroundCall);

			}
		});
	}

	@Override
	public void onAcceptWaitingCallFailed()
	{
		Log.e(TAG, "[videocall] accept call waiting error");
	}

	/**
	 * Like onAcceptWaitingCallSuccess, but the foreground header is also refreshed, since a newly
	 * added call replaces the name and number shown.
	 */
	@Override
	public void onCallAdded(final Call backgroundCall, final Call foregroundCall)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				createBackgroundView(backgroundCall);
				updateCallsUI(foregroundCall,false);

				updateVideoLayout(backgroundCall,foregroundCall);
			}
		});

	}

	/**
	 * When the stripped name equals the stripped number, the stripped value is shown once as the
	 * name and the number line is cleared, so the same text does not appear twice. Video calls go
	 * to the loudspeaker unless a wired headset is plugged in.
	 */
	private void startOutgoingCall(boolean isVideoCall)
	{
		if(isVideoCall)
		{
			showVideoCallFragment();
		}
	
		// display name and number
		if(currentCallerName != null && partialStripSipUri(currentCallerName).equals(partialStripSipUri(remoteContactUri)))
		{
			tv_displayName.setText(partialStripSipUri(currentCallerName));
			tv_displayNumber.setText("");
		}
		else
		{	
			tv_displayName.setText(currentCallerName);
			tv_displayNumber.setText(SipSimpleUtils.partialStripSipUri(remoteContactUri));
		}
		// Called from onCreate on the UI thread, so runOnUiThread runs the switch at once, before
		// the INVITE thread starts.
		switchCallStateFromBackground(CALLSTATUS_CALLING);
		if(isVideoCall)
		{
			if (mAudioManager.isWiredHeadsetOn())
			{
				switchSpeakerphone(false);
			}
			else
			{
				switchSpeakerphone(true);
			}
		}

		sipCallManager.startInviteThread(isVideoCall,remoteContactUri);
	}

	/**
	 * Shows the answer panel for a ringing call. The video answer button appears only when video
	 * is licensed and the call offers video. handleCallTerminated also calls this to bring back a
	 * waiting call after the foreground call ends.
	 */
	private void startIncomingCall(int id,boolean isVideo)
	{
		Log.d(TAG, "[videocall] startIncomingCall()#started for callId "+ id);

		if (LicenseManager.getInstance().isVideoLicensed() )
		{
			if (isVideo)
			{
				btn_video_call_answer.setVisibility(View.VISIBLE);
			}
			else
			{
				btn_video_call_answer.setVisibility(View.GONE);
			}
		}
		else
		{
			btn_video_call_answer.setVisibility(View.GONE);
		}
				
		if(currentCallerName != null && partialStripSipUri(currentCallerName).equals(partialStripSipUri(remoteContactUri)))
		{
			tv_displayName.setText(partialStripSipUri(currentCallerName));
			tv_displayNumber.setText("");
		}
		else
		{
			tv_displayName.setText(currentCallerName);
			tv_displayNumber.setText(SipSimpleUtils.partialStripSipUri(remoteContactUri));
		}

		// The tag must be set before the state switch, because the INCOMINGCALL branch of
		// switchCallState reads the call id from it.
		rl_call_layout_incomingcall.setTag(id);

		btn_call_answer.setEnabled(true);
		btn_video_call_answer.setEnabled(true);
		btn_call_reject.setEnabled(true);

		switchCallStateFromBackground(CALLSTATUS_INCOMINGCALL);

		// Arms the 30-second auto-reject. The answer and decline paths remove this message, and
		// the handler otherwise rejects the call.
		mHandler.sendEmptyMessageDelayed(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT, 30000L);
		Log.d(TAG, "[videocall] startImcomingCall()#finished");
	}

	/**
	 * create all the widgets
	 *
	 */
	public void initWidget()
	{
		Log.d(TAG, "[videocall] initWidget()#started");

		// Every layout, view and string id comes from an overridable protected getter, so a
		// subclass can change the screen's look while keeping this call logic.
		setContentView(getMainLayoutId());

		debug_txt = (TextView) findViewById(R.id.debug_txt);

		rl_call_layout = (LinearLayout) findViewById(getCallLayoutId());

		rl_call_layout_incomingcall = (LinearLayout) findViewById(getIncomingCallLayoutId());

		tv_displayName = (TextView) findViewById(getDisplayNameTextViewId());
		tv_displayNumber = (TextView) findViewById(getDisplayNumberTextViewId());

		receiver = new BroadcastsHandler();
		tv_callStatus = (TextView) findViewById(getCallStatusTextViewId());
		tv_callClock = (TextView) findViewById(getCallClockTextViewId());
		call_quality = (ImageView) findViewById(R.id.call_quality);

		btn_call_addcall = (LinearLayout)findViewById(getAddCallButtonId());
		btn_call_addparticipant = (LinearLayout)findViewById(getAddParticipantButtonId());
		btn_call_mergecall = (LinearLayout)findViewById(getMergeCallButtonId());
		btn_manage_conference= (LinearLayout)findViewById(getManageConferenceButtonId());
		btn_call_mute = (LinearLayout)findViewById(getMuteButtonId());
		btn_call_transfer = (LinearLayout)findViewById(getTransferButtonId());
		
		callOverflowButton = (ImageButton) findViewById(R.id.callOverflow);
		callOverflowFragmentOverlay = (RelativeLayout) findViewById(R.id.callOverflowFragmentOverlay);

		btn_hold_voice_call = (LinearLayout)findViewById(getHoldButtonId());
		btn_hold_voice_call_text = (TextView)findViewById(R.id.btn_hold_voice_call_text);
		btn_call_addvideo  = (LinearLayout)findViewById(getAddVideoButtonId());
		btn_call_dialpad  = (LinearLayout)findViewById(getDialpadButtonId());

		btn_call_speaker = (LinearLayout)findViewById(getSpeakerButtonId());
		btn_call_hangup = (Button)findViewById(getHangupButtonId());
		btn_call_reject= (Button)findViewById(getRejectButtonId());
		btn_call_answer = (Button)findViewById(getAnswerButtonId());
		btn_video_call_answer = (Button) findViewById(getVideoCallAnswerButtonId());

		btn_call_addcall.setOnClickListener(this);
		btn_call_addparticipant.setOnClickListener(this);
		btn_call_mergecall.setOnClickListener(this);
		btn_manage_conference.setOnClickListener(this);
		btn_call_mute.setOnClickListener(this);
		btn_call_transfer.setOnClickListener(this);
		callOverflowButton.setOnClickListener(this);
		btn_call_addvideo.setOnClickListener(this);
		btn_call_dialpad.setOnClickListener(this);
		btn_call_speaker.setOnClickListener(this);
		btn_call_hangup.setOnClickListener(this);
		btn_call_reject.setOnClickListener(this);
		

		btn_call_answer.setOnClickListener(this);
		btn_video_call_answer.setOnClickListener(this);
		// HEADSET_PLUG is a sticky broadcast, so registering delivers the current headset state at
		// once; BroadcastsHandler then sets the speaker route of a video call right away.
		registerReceiver(receiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));

		// update the status.
		if (callState != CALLSTATUS_ISNT_INITIALIZED)
		{
			switchCallStateFromBackground(callState);
		}

		if (!LicenseManager.getInstance().isVideoLicensed())
		{
			btn_call_addvideo.setVisibility(View.GONE);
		}

		// During a consult (talk-first) transfer the second leg shows Transfer in place of Add
		// call. updateSecondRowButtons applies the same rule later.
		if(sipCallManager.getCurrentCall()!=null && sipCallManager.getCurrentCall().isTransferTalkFirst())
		{
			btn_call_addcall.setVisibility(View.GONE);
			btn_call_transfer.setVisibility(View.VISIBLE);
		}
		else
		{
			btn_call_addcall.setVisibility(View.VISIBLE);
			btn_call_transfer.setVisibility(View.GONE);			
		}

		// Add call leads to both transfer and conference, so it is hidden only when both features
		// are off.
		if(!isTransferEnabled && !isConferenceEnabled)
		{
			btn_call_addcall.setVisibility(View.GONE);
		}

		if(!isTransferEnabled)
		{
			btn_call_transfer.setVisibility(View.GONE);
		}

		// INVISIBLE rather than GONE keeps the button's space in the layout.
		if(!hasEnabledOverflowFunctions())
		{
			callOverflowButton.setVisibility(View.INVISIBLE);
		}

		// The swap-camera control is hidden on devices with fewer than two cameras; onPlayVideo
		// shows it when there is more than one.
		if(ClientCommonApplication.getInstance().getNumberOfCameras() < 2)
		{
			VideoCallOverlayFragment overlay = getVideoCallOverlay();
			if(overlay != null) {
					overlay.showSwapCamera(false);
			}
		}

		callOverflowFragmentOverlay.setVisibility(View.GONE);

		updateSecurityControls();

		Log.d(TAG, "[videocall] initWidget()#finished");

	}

	/**
	 * Applies only when call recording or security classification is enabled. The first call adds
	 * the security fragment in a hidden state. Later calls show it if it is hidden, or hide it
	 * once there is neither a current call nor a background call. showSecurityBar and
	 * hideSecurityBar commit their own transactions.
	 */
	private void updateSecurityControls() {

		if(CallRecordingManager.getInstance().isCallRecordingEnabled() ||
		            ClientCommonApplication.getInstance().getSecurityClassificationManager().isSecurityClassificationEnabled())
		{
			FragmentManager fm = getSupportFragmentManager();
			Fragment security = fm.findFragmentByTag(INCALL_SECURITY_FRAGMENT);
			if(security==null) // add
			{
				Fragment newSecurity = new IncallSecurityFragment();
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(R.id.incallSecurityFragmentContainer, newSecurity, INCALL_SECURITY_FRAGMENT );
				ft.hide(newSecurity);
				ft.commitAllowingStateLoss();
			}
			else
			{
				FragmentTransaction ft = fm.beginTransaction();
				if(security.isHidden()) {
					showSecurityBar(false);
				}
				else
				{
					if(sipCallManager.getCurrentCall() == null && !sipCallManager.hasBackgroundCalls())
					{
						hideSecurityBar(false);
					}
				}
				ft.commitAllowingStateLoss();

			}
		}
	}

	
	/**
	 * retainState picks commit, which throws once the activity state has been saved, over
	 * commitAllowingStateLoss. Every caller in this class passes false. The same choice appears in
	 * the fragment helpers below.
	 */
	private void showSecurityBar(boolean retainState)
	{
		FragmentManager fm = getSupportFragmentManager();
		Fragment security = fm.findFragmentByTag(INCALL_SECURITY_FRAGMENT);
		if(security!=null)
		{
			if(security.isHidden())
			{
				FragmentTransaction ft = fm.beginTransaction();
				ft = ft.show(security);
				if(retainState) {
					ft.commit();
				}
				else {
					ft.commitAllowingStateLoss();
				}
			}
		}
	}
	
	private void hideSecurityBar(boolean retainState)
	{
		FragmentManager fm = getSupportFragmentManager();
		Fragment security = fm.findFragmentByTag(INCALL_SECURITY_FRAGMENT);
		if(security!=null)
		{
			if(!security.isHidden())
			{
				FragmentTransaction ft = fm.beginTransaction();
				ft = ft.hide(security);
				if(retainState) {
					ft.commit();
				}
				else {
					ft.commitAllowingStateLoss();
				}
			}
		}
	}

	/**
	 * The overflow button is hidden unless circuit-switch transfer or call park is enabled.
	 */
	private boolean hasEnabledOverflowFunctions()
	{
		return isCircuitSwitchEnabled || isCallParkEnabled;
	}

	/**
	 * Recomputes the second row of buttons for the current call. For a conference, Manage is
	 * shown, and Add participant only when there is no background call. For a normal call, add
	 * video follows the licence and canAddVideo. Merge is shown only when a background conference
	 * exists and there is a background call or a consult leg. Example: one held normal call, not
	 * talk-first, blind transfer disabled, no conference gives Add call shown, Transfer hidden and
	 * Merge hidden.
	 */
	private void updateSecondRowButtons()
	{
		
		Call currentCall = sipCallManager.getCurrentCall();
		if(currentCall!=null)
		{
			if(currentCall.isConference())
			{
				btn_call_addvideo.setVisibility(View.GONE);
				btn_manage_conference.setVisibility(View.VISIBLE);
				btn_call_mergecall.setVisibility(View.GONE);
				btn_call_addcall.setVisibility(View.GONE);
				btn_call_transfer.setVisibility(View.GONE);
	
				if(backgroundCallsHashMap.isEmpty())
				{
					btn_call_addparticipant.setVisibility(View.VISIBLE);
				}
				else
				{
					btn_call_addparticipant.setVisibility(View.GONE);
				}
			}
			else
			{
				int defaultVideoButtonVisibility = LicenseManager.getInstance().isVideoLicensed() ? View.VISIBLE : View.GONE;
				btn_call_addvideo.setVisibility(defaultVideoButtonVisibility);
				setButtonEnabled(btn_call_addvideo,canAddVideo());
	
				btn_manage_conference.setVisibility(View.GONE);
	
				if(currentCall.isTransferTalkFirst())
				{
					btn_call_addcall.setVisibility(View.VISIBLE);
				}
	
	
				btn_call_addparticipant.setVisibility(View.GONE);
	
	
	
	
				if(currentCall.isTransferTalkFirst())
				{
					btn_call_addcall.setVisibility(View.GONE);
					btn_call_transfer.setVisibility(View.VISIBLE);
				}
				else
				{
					btn_call_addcall.setVisibility(View.VISIBLE);
					btn_call_transfer.setVisibility(View.GONE);
				}
	
				if(isTransferEnabled==false)
				{
					btn_call_transfer.setVisibility(View.GONE);
				}
	
	
				if(backgroundCallsHashMap.isEmpty() && !currentCall.isTransferTalkFirst())
				{
					btn_call_mergecall.setVisibility(View.GONE);
				}
				else
				{
	
					// the call transfer button follows the backend's blind transfer setting
					if(!ClientCommonApplication.getInstance().getUCConfiguration().isBlindTransferEnabled() && !currentCall.isTransferTalkFirst())
					{
						btn_call_transfer.setVisibility(View.GONE);
					}
	
	
					if(sipCallManager.hasBackgroundConference())
					{
						btn_call_mergecall.setVisibility(View.VISIBLE);					
	
					}
					else
					{
						btn_call_mergecall.setVisibility(View.GONE);					
	
					}
	
				}
			}
		}		
	}

	/**
	 * Can be called from any thread. The switch is posted to the UI thread, or run at once when
	 * the caller is already on it. Posts from one thread run in the order they were made.
	 */
	private void switchCallStateFromBackground(final int state)
	{
		Log.i(TAG,"[videocall] switchCallStateFromBackground()#started    state="+state);

		Runnable fromBackground = new Runnable()
		{
			@Override
			public void run()
			{
				switchCallState(state);		
			}

		};
		runOnUiThread(fromBackground);
		Log.i(TAG,"[videocall] switchCallStateFromBackground()#finished");
	}

	/**
	 * active a video or voice call status between incoming and onHold.
	 *
	 * @param callstatus
	 *            the now is the voice call status or the video call status
	 */
	private void switchCallState(int callstatus)
	{
		Log.i(TAG, "[videocall] switchCallState()#started    callstatus=" + callstatus);

		// Every state change first closes the dialpad and the overflow menu.
		dismissPopupWindows();


		// callState is recorded before the branch, so canAddVideo and onStart see the new value
		// even when the INCOMINGCALL branch finishes the activity and returns.
		callState = callstatus;
		switch (callstatus)
		{
			case CALLSTATUS_CALLING:
			case CALLSTATUS_RINGING:
				updateHoldUiControls(false,R.string.btn_call_hold_value,false);
				updateCallFunctionsUIControls(false);

				// The same branch serves an outgoing call being set up and one the far end is
				// ringing; only the status text differs.
				tv_callStatus.setText(callstatus == CALLSTATUS_RINGING ? R.string.ringing : R.string.callingnull);
				tv_callStatus.setVisibility(View.VISIBLE);
				tv_callClock.setVisibility(View.GONE);
				break;
			case CALLSTATUS_INCOMINGCALL:
			{
				// Reads the ringing call id left in the tag by startIncomingCall. If the manager
				// no longer knows that call, the screen finishes.
				int id = (Integer)rl_call_layout_incomingcall.getTag();
				final Call call = sipCallManager.getCall(id);
				if(call==null)
				{
					finish();
					return;
				}
				else
				{
					// set the name
					tv_callStatus.setText(call.isVideo() ? getIncomingVideoCallStringId(): getIncomingVoiceCallStringId());
					tv_callStatus.setVisibility(View.VISIBLE);
					tv_callClock.setVisibility(View.GONE);
	
					// show the incoming call ui
					rl_call_layout.setVisibility(View.GONE);
					rl_call_layout_incomingcall.setVisibility(View.VISIBLE);
	
					btn_hold_voice_call.setVisibility(View.INVISIBLE);
	
	
					hasIncomingCall = true;
				}
			}

			break;

			// Only swaps the incoming panel for the normal call panel. onCallEstablished posts
			// this just before CALLSTATUS_INCALL, which then sets the controls and the clock.
			case CALLSTATUS_INCOMINGCALL_TO_INCALL:

				//show the normal call ui.
				rl_call_layout.setVisibility(View.VISIBLE);
				rl_call_layout_incomingcall.setVisibility(View.GONE);

				btn_hold_voice_call.setVisibility(View.VISIBLE);

				hasIncomingCall = false;
				break;
			case CALLSTATUS_INCALL:
			{
				// The proximity wake lock is used only for audio calls, so a video call keeps the
				// screen on.
				if (!sipCallManager.isVideoCall())
				{
					wakeLockManager.requestProximityWakeLock();
				}
	
				updateHoldUiControls(true,R.string.btn_call_hold_value,false);
	
				updateCallFunctionsUIControls(true);
				updateSpeakerphoneControls(true);
				tv_callStatus.setText("");
				tv_callStatus.setVisibility(View.GONE);
				tv_callClock.setVisibility(View.VISIBLE);
				// Shows the initial duration text until the call timer first ticks.
				tv_callClock.setText(this.getString(this.getCallDurationInitStringId()));
	
				btn_hold_voice_call.setVisibility(View.VISIBLE);
			}
	
			break;
	
			// The far end has put the call on hold: the hold button is shown selected but
			// disabled, and the in-call functions and speaker are disabled.
			case CALLSTATUS_ACCEPT_ONHOLD_COMMAND:
				Log.v(TAG, "[videocall] accept remote onhold");
				tv_callStatus.setText(R.string.onhold);
				tv_callStatus.setVisibility(View.VISIBLE);
	
				tv_callClock.setVisibility(View.GONE);
	
				updateHoldUiControls(false,R.string.btn_call_hold_value,true);
	
				updateCallFunctionsUIControls(false);
				updateSpeakerphoneControls(false);
	
				break;
			// Local hold: the label changes to resume and the button is shown selected.
			// onCallUpdated later sets it enabled and selected once the call reports that it is on
			// hold.
			case CALLSTATUS_ONHOLD:
				updateHoldUiControls(false,R.string.btn_call_resume_value,true);
	
				tv_callStatus.setText(R.string.onhold);
				tv_callStatus.setVisibility(View.VISIBLE);
				tv_callClock.setVisibility(View.GONE);
	
				updateCallFunctionsUIControls(false);
				updateSpeakerphoneControls(false);
	
				break;
			case CALLSTATUS_ACCEPT_RESUME_COMMAND: // 10
				Log.v(TAG, "[videocall] accept remote resume");
				tv_callStatus.setText("");
				tv_callStatus.setVisibility(View.GONE);
				tv_callClock.setVisibility(View.VISIBLE);
	
				updateHoldUiControls(true,R.string.btn_call_hold_value,false);
	
				updateCallFunctionsUIControls(true);
				updateSpeakerphoneControls(true);
				break;
			case CALLSTATUS_RESUME:
				updateHoldUiControls(false,R.string.btn_call_hold_value,false);
				tv_callStatus.setText("");
				tv_callStatus.setVisibility(View.GONE);
				tv_callClock.setVisibility(View.VISIBLE);
	
				updateCallFunctionsUIControls(true);
				updateSpeakerphoneControls(true);
	
				break;
			case CALLSTATUS_STOPPED:
				updateHoldUiControls(false,R.string.btn_call_hold_value,false);
				tv_callStatus.setText(R.string.call_ended);
				tv_callStatus.setVisibility(View.VISIBLE);
				tv_callClock.setVisibility(View.GONE);
				updateCallFunctionsUIControls(false);
				updateSpeakerphoneControls(false);
				break;
			case CALLSTATUS_REJECT:
				updateHoldUiControls(false,R.string.btn_call_hold_value,false);
				tv_callStatus.setText(R.string.call_rejected);
				tv_callStatus.setVisibility(View.VISIBLE);
				tv_callClock.setVisibility(View.GONE);
				updateCallFunctionsUIControls(false);
				updateSpeakerphoneControls(false);
				break;
			// The hold label is left as it is (textId -1) while all in-call controls are disabled
			// until termination closes the screen.
			case CALLSTATUS_END_REQUESTED:
				
				updateCallFunctionsUIControls(false);
				updateSpeakerphoneControls(false);	
				updateHoldUiControls(false,-1,false);
				break;
		}
		Log.i(TAG, "[videocall] switchCallState2()#finished");
	}
	
	private void dismissPopupWindows()
	{
		removeCallOverflow(false);
		if (dialpadPopupWindow != null && dialpadPopupWindow.isShowing())
		{
			dialpadPopupWindow.dismiss();
		}
	}

	/**
	 * Reuses an existing popup, or creates one anchored to the window's decor view with this
	 * activity as the digit listener. digitsText is null for a fresh dialpad, or the saved digits
	 * when onConfigurationChanged rebuilds it.
	 */
	private void showDialpad(String digitsText)
	{
		Log.d(TAG, "[videocall] clickDialapd()#started");

		if (dialpadPopupWindow != null)
		{

			dialpadPopupWindow.show(digitsText);
			dialpadPopupWindow.update();

		}
		else
		{
			dialpadPopupWindow = new DialpadPopupWindow(VideoCallActivity.this, getWindow().getDecorView(), VideoCallActivity.this);
			dialpadPopupWindow.setOnDismissListener(dismissListener);
			dialpadPopupWindow.show(digitsText);
		}

		Log.d(TAG, "[videocall] clickDialapd()#finished");
	}

	private void handleCircuitSwitch()
	{
		// The own number is prefilled, and a leading '1' gets a '+' in front, so "15551230000"
		// becomes "+15551230000". The dialog applies the same rule again to whatever the user
		// confirms.
		String callingParty = CallSettings.getInstance().getOwnPhoneNumber(this);
		if(!TextUtils.isEmpty(callingParty) && callingParty.charAt(0) == '1')
		{
			callingParty = "+" + callingParty;
		} 
		
		createCircuitSwitchNumberDialog(callingParty);
	}

	/**
	 * The typed number is transferred with startDirectTransfer. Empty input does nothing beyond
	 * hiding the keyboard and closing the dialog. Cancel only closes the dialog.
	 */
	private void createCircuitSwitchNumberDialog(String number)
	{
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		input.setHint(R.string.phonenumber);
		input.setText(number);
		
		LinearLayout content = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int offsetTopBottom = ContextUtils.translateDimensionToPixels(this, R.dimen.viewOffsetMedium);
		content.setPadding(0, 0, 0, offsetTopBottom);
		content.addView(input, params);

		new ThemedAlertDialog.Builder(this)
		.setTitle(R.string.text_transfer_to_mobile)
		.setMessage(R.string.text_call_will_be_transferred_to)
		.setContentView(content)
		.setCancelable(true)
		.setPositiveButton(R.string.transfer, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String callingParty = input.getText().toString();
				if(!TextUtils.isEmpty(callingParty))
				{
					if(callingParty.charAt(0) == '1')
					{
						callingParty = "+"+callingParty;
					}
					startDirectTransfer(callingParty);
				}
				
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				dialog.dismiss();
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.build()
		.show();
	}

	/**
	 * Dials the park feature access code as a new voice call through CallHelper, with
	 * REQUEST_NEW_CALL_NUMBER as the request code. When that call becomes current, updateCallsUI
	 * opens the dialpad.
	 */
	private void handleCallPark()
	{
		CallHelper helper = new CallHelper(this);
		FeatureAccessCodes facList = ClientCommonApplication.getInstance().getFeatureAccessCodes();
		if(facList.hasCallParkFACs()) {
			helper.makeVoiceCall(facList.getCallParkFAC().getCode(),REQUEST_NEW_CALL_NUMBER);
		}
	}

	/**
	 * the click listener
	 */
	@Override
	public void onClick(View v)
	{
		Log.d(TAG, "[videocall] onClick()#started    v = " + v);
		// Views are matched by identity. The first chain handles the in-call controls. The second
		// chain, after it, answers or rejects only while the manager reports an incoming call, so
		// those buttons do nothing otherwise.
		Call currentCall = sipCallManager.getCurrentCall();
		if (v == btn_call_addcall)
		{
			Log.d(TAG, "[videocall] onClick# btn_call_addcall has been clicked");
			Intent incallContactIntent = new Intent(this, this.getIncallContactChooserActivityClass());				
			startActivityForResult(incallContactIntent, REQUEST_NEW_CALL_NUMBER);
		}
		else if (v == btn_call_addparticipant)
		{
			Log.d(TAG, "onClick# btn_call_addparticipant has been clicked");

			Intent incallContactIntent = new Intent(this, this.getIncallContactChooserActivityClass());				
			startActivityForResult(incallContactIntent, REQUEST_CONFERENCE_PARTICIPANT);

		}
		else if (v == btn_call_mergecall)
		{
			Log.d(TAG, "onClick# btn_call_mergecall has been clicked");

			if(currentCall == null)
			{
				finish();
				return;
			}
			else
			{
				if (sipCallManager.hasBackgroundConference())
				{
					// A merge transfers the current call to the conference service URI, after
					// first adding the current caller to the conference call's contact list so
					// Manage conference lists them.
					String confNumber = ClientCommonApplication.getInstance().getUCConfiguration().getConferenceServiceUri();

	
					//add the call participant
					ContactInfo info = currentCall.getRemoteContactInfosList().get(0);
					sipCallManager.getConfCall().addRemoteContactInfo(info);
					startTransferOnBackground(confNumber);
	
				}
			}

		}
		else if (v==btn_manage_conference)
		{
			Log.d(TAG, "onClick# btn_manage_conference has been clicked");
			
			// Builds a read-only list of the conference contacts with ParticipantAdapter. The
			// dialog can only be closed with OK.
			Call confCall = sipCallManager.getConfCall();
			Vector<ContactInfo> confContacts = confCall.getRemoteContactInfosList();
			
			if(confContacts!=null)
			{
				List<ParticipantData> participants = new ArrayList<VideoCallActivity.ParticipantData>();
				
				for (ContactInfo contact : confContacts)
				{
					participants.add(new ParticipantData(contact.getDisplayName(),contact.getDefaultNumber()));
				}
				
				ArrayAdapter<ParticipantData> adapter =new ParticipantAdapter(this,participants);
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.btn_manage_conference_value)
				                .setAdapter(adapter, null)
				                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}});
				
				builder.setAdapter(adapter, null);
				
				AlertDialog dlg = builder.create();
				dlg.setCancelable(false);
				dlg.show();
			}

		}

		else if (v == btn_call_addvideo)
		{
			Log.d(TAG, "[videocall] onClick# btn_call_addvideo has been clicked");
			// add_video is set before the request so canAddVideo keeps returning true. The button
			// is disabled against repeat taps, and hold is disabled until onVideoInviteAnswered
			// settles the offer.
			add_video=true;
			showVideoCallFragment();
			sipCallManager.addVideo();
			
			setButtonEnabled(btn_call_addvideo,false);
			updateHoldUiControls(false,-1,false);
		}

		else if (v == btn_call_dialpad)
		{
			Log.d(TAG, "[videocall] onClick# btn_call_dialpad has been clicked");
			showDialpad(null);
		}
		else if (v == btn_hold_voice_call)
		{
			Log.d(TAG, "[videocall] onClick# btn_hold_voice_call has been clicked");
			if(currentCall.isVideo())
			{
				showVideoCallFragment();
			}
			// This branch changes no UI itself; onExecuteCurrentCallHold and
			// onExecuteCurrentCallResume switch the state.
			sipCallManager.toggleHold();
		}
		else if (v == btn_call_transfer)
		{
			if(currentCall == null)
			{
				finish();
				return;
			}
			else
			{
				// On a consult leg, Transfer completes the consult transfer. Otherwise the chooser
				// opens with the TRANSFER_EXTRA action to pick a target.
				if(currentCall.isTransferTalkFirst())
				{
	
					showCallOperationSpinner(getString(R.string.transferring));
					finalizeTransferTalkFirstOnBackground();
	
				}
				else
				{
					Intent incallContactIntent = new Intent(this, this.getIncallContactChooserActivityClass());
					incallContactIntent.setAction(TRANSFER_EXTRA);
					startActivityForResult(incallContactIntent, REQUEST_NEW_CALL_NUMBER);
				}
			}

		}
		else if (v == btn_call_hangup)
		{
			Log.d(TAG, "[videocall] onClick# btn_call_hangup has been clicked");
			// A partial wake lock keeps the CPU running while the call is torn down. Controls are
			// disabled at once, and the screen closes later through onCallTerminated and
			// closeCalling. The return skips the incoming-call chain.
			wakeLockManager.requestPartialWakeLock();
			sipCallManager.hangupCall();
			
			setButtonEnabled(btn_call_addvideo,false);
			setButtonEnabled(btn_call_mute,false);
			updateHoldUiControls(false, -1, false);
			setButtonEnabled(btn_call_dialpad,false);
			setButtonEnabled(btn_call_speaker,false);
			btn_call_reject.setEnabled(false);
			btn_call_answer.setEnabled(false);
			VideoCallOverlayFragment overlay = getVideoCallOverlay();
			if(overlay!=null) {
				overlay.enableSwapCamera(false);
			}
			return;
		}
		else if (v == btn_call_mute)
		{
			Log.d(TAG, "[videocall] onClick# btn_call_mute has been clicked");
			executeMute();

		}

		else if (v == btn_call_speaker)
		{
			Log.d(TAG, "[videocall] onClick# btn_call_speaker has been clicked");
			switchSpeakerphone(!getSpeakerOn());
		}
		else if(v == callOverflowButton)
		{
			showCallOverflow();
		}

		//incomingcall layout
		if (sipCallManager.isIncomingCall())
		{
			if (v == btn_call_reject)
			{
				declineIncomingCall();
			}
			else if (v == btn_call_answer)
			{
				acceptIncomingCall(false);
			}
			else if(v==btn_video_call_answer)
				
			{
				acceptIncomingCall(true);
			}
		}
		Log.d(TAG, "[videocall] onClick()#finished");
	}

	/**
	 * The user's decline path stops vibration and cancels the auto-reject message before the
	 * shared decline step, which the timeout also uses.
	 */
	private void declineIncomingCall() {
		
		int id = (Integer)rl_call_layout_incomingcall.getTag();
		Log.d(TAG, "[videocall] onClick# btn_call_reject has been clicked");
		sipCallManager.cancelVibrate();
		mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
		
		declineIncomingCall(false,id);
	}

	/**
	 * Video is answered only when the call offers video and the user chose video. Every other case
	 * answers as audio, including a video call answered with the audio button. If the call cannot
	 * be found, nothing is answered.
	 */
	private void acceptIncomingCall(boolean isVideo) {
		
		Log.d(TAG, "[videocall] onClick# either btn_call_answer or btn_video_call_answer has been clicked");
		
		if(isVideo)
		{
			showVideoCallFragment();
		}
		int id = (Integer)rl_call_layout_incomingcall.getTag();
		sipCallManager.cancelVibrate();
		
		Call call = sipCallManager.getCall(id);
		
		if(call!=null)
		{
			if(call.isVideo() && isVideo)
			{
				if (call.isVideo() && isVideo) // incoming videocall.
				{
					Log.d(TAG, "[videocall] onClick# btn_video_call_answer has been clicked");
					mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
					acceptIncomingVideoCall(id);
				}
			}
			else
			{
				mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
				acceptIncomingAudioCall(id);					
			}
		}
	}

	@Override
	public void onExecuteCurrentCallHold()
	{
		switchCallStateFromBackground(CALLSTATUS_ONHOLD);
	}

	@Override
	public void onExecuteCurrentCallResume()
	{
		switchCallStateFromBackground(CALLSTATUS_RESUME);
	}

	/**
	 * Toggles mute from the call's current flag and mirrors the result on the main button, the
	 * video fragment and the overlay. With no current call, the screen finishes.
	 */
	private void executeMute()
	{
		Log.d(TAG, "[videocall] executeMute()#started");
		Call currentCall = sipCallManager.getCurrentCall();
		if(currentCall == null)
		{
			finish();
		}
		else
		{
			if (currentCall.isMuted())
			{
				sipCallManager.unmuteCall();
				setUIToUnmute();
			}
			else
			{
				sipCallManager.muteCall();
				setUIToMute();			
			}
		}
	}

	/**
	 * Re-syncs the mute look from the current call after a swap or termination, without changing
	 * the engine's mute state.
	 */
	private void updateMuteUIControls()
	{
		Call currentCall = sipCallManager.getCurrentCall();
		if(currentCall==null)
		{
			finish();
		}
		else
		{
			if (currentCall.isMuted())
			{
				setUIToMute();
			}
			else
			{
				setUIToUnmute();
			}
		}
	}

	private void setUIToMute()
	{
		setButtonSelected(btn_call_mute,true);
		Call currentCall = sipCallManager.getCurrentCall();
		
		if(currentCall==null)
		{
			finish();
		}
		else
		{
			VideoCallFragment videoFragment = getVideoCallFragment();
			if(videoFragment!=null)
			{
				videoFragment.setMuted(true);
			}
			VideoCallOverlayFragment overlay = getVideoCallOverlay();
			if(overlay!=null)
			{
				overlay.toggleMute(true);
			}
		}

	}

	private void setUIToUnmute()
	{
		setButtonSelected(btn_call_mute,false);
		VideoCallFragment videoFragment = getVideoCallFragment();
		if(videoFragment!=null)
		{
			videoFragment.setMuted(false);
		}
		VideoCallOverlayFragment overlay = getVideoCallOverlay();
		if(overlay!=null)
		{
			overlay.toggleMute(false);
		}
	}

	@Override
	public void OnStartTouchDialpadNumber(View view,char digit)
	{
		// Each dialpad key press sends one DTMF digit on the current call.
		sipCallManager.sendDTMF(digit);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The method returns true for every key, so Back never closes the call screen. On an
		// answered call, Back closes the dialpad and the overflow and shows the video overlay;
		// showVideoCallOverlay does nothing for audio calls.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			Call currentCall = sipCallManager.getCurrentCall();

			if(currentCall != null && currentCall.isAccepted())
			{
				if (dialpadPopupWindow != null && dialpadPopupWindow.isShowing())
				{
					dialpadPopupWindow.dismiss();
				}
				removeCallOverflow(false);
				
				showVideoCallOverlay();
			}
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Every key is consumed; only the volume keys do anything, stepping the engine volume.
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				decreaseVolume();
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
				increaseVolume();
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * increaseVolume
	 */
	private void increaseVolume()
	{
		// With no current call, a volume key press silences the ringtone and vibration. Otherwise
		// the step goes up by one, capped at MAX_VOLUME. Example: an unread volume loads 3 from
		// getVolume, becomes 4, and is sent as gain 52428.
		if(sipCallManager.getCurrentCall() == null)
		{
			silenceRinging();
		}
		else
		{
			if (mLastVolume == -1)
			{
				mLastVolume = getVolume();
			}
			if (mLastVolume < MAX_VOLUME)
			{
				mLastVolume++;
			}
			syncDeviceVolume();

			showVolumeToast();
		}
	}

	/**
	 * decreaseVolume
	 */
	private void decreaseVolume()
	{
		// Mirror of increaseVolume. At MIN_VOLUME the step stays at 0 and gain 0 is sent again.
		if(sipCallManager.getCurrentCall() == null)
		{
			silenceRinging();
		}
		else 
		{
			if (mLastVolume == -1)
			{
				mLastVolume = getVolume();
			}
			if (mLastVolume > MIN_VOLUME)
			{
				mLastVolume--;
			}
			syncDeviceVolume();

			showVolumeToast();
		}
	}

	/**
	 * silenceRinging
	 */
	private void silenceRinging()
	{
		sipCallManager.stopRingtone();
		sipCallManager.cancelVibrate();
	}

	/**
	 * show the volume toast
	 */
	private void showVolumeToast()
	{
		// The previous toast is cancelled first, so fast key presses do not stack toasts. The
		// progress bar shows the current step.
		cancelVolumeToast();

		View layout = getLayoutInflater().inflate(R.layout.volume_toast, null);

		ProgressBar volumeProgressBar = (ProgressBar) layout.findViewById(R.id.volume_toast_progress);
		volumeProgressBar.setProgress(mLastVolume);

		volumeToast = new Toast(this);
		volumeToast.setDuration(Toast.LENGTH_SHORT);
		volumeToast.setView(layout);
		volumeToast.setGravity(Gravity.TOP, 0, 120);
		volumeToast.show();
	}

	private void cancelVolumeToast()
	{
		if (volumeToast != null)
		{
			volumeToast.cancel();
		}
	}

	/**
	 * Close types are 0 for an ended or failed call, 1 for a local decline, 2 for a remote reject
	 * and 3 for a missed call. If another call is still running, only the ended call's UI is
	 * removed; otherwise the whole screen is torn down.
	 */
	private void closeCalling(int callId,int type)
	{
		Log.i(TAG, "[videocall] closeCalling()#started   type=" + type);
		if(sipCallManager.isCurrentlyCalling())
		{
			handleCallTerminated(callId);
		}
		else
		{
			handleLastCallTerminated(type);
		}
	}

	/**
	 * Full teardown after the last call. The timer is cancelled and set to null, notifications are
	 * cleared, presence returns to normal, popups and the overlay close, and the final status is
	 * shown before finish. Exceptions from cancelling the timer are ignored.
	 */
	private void handleLastCallTerminated(int type)
	{
		try
		{
			if (callTimer != null)
			{
				callTimer.cancel();
				callTimer = null;
			}
	
			if (callTimerTask != null)
			{
				callTimerTask.cancel();
			}
		}
		catch (Exception e)
		{
		}

		ClientCommonApplication.getInstance().getAppNotificationManager().cancelCallingNotification();
		ClientCommonApplication.getInstance().getOwnPresenceManager().notifyInCallNormal();

		// Popups are closed on the UI thread because this method can run on a call-manager thread.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				dismissPopupWindows();	
				removeVideoCallOverlay(false);
			}
		});
		// type 2: the call was rejected by the remote side
		if (2 == type)
		{
			switchCallStateFromBackground(CALLSTATUS_REJECT);
			callTonePlayer.playBusyTone();
		}
		else
		{
			switchCallStateFromBackground(CALLSTATUS_STOPPED);

		}
		// finish only schedules closing, so the state change posted above still runs and the final
		// status is briefly visible.
		finish();
		Log.i(TAG, "[videocall] closeCalling()#finished");
	}

	private void handleCallTerminated(int callId) {

		// If the ended call was a background row, the row is removed from the layout and the
		// overlay, and mute and the second row are refreshed. The foreground call stays as it is.
		if(backgroundCallsHashMap.containsKey(callId))
		{
			((LinearLayout)findViewById(getWaitingCallsLayoutId())).removeView(backgroundCallsHashMap.get(callId));
			backgroundCallsHashMap.remove(callId);
			VideoCallOverlayFragment overlay = getVideoCallOverlay();
			if(overlay!=null)
			{
				overlay.removeWaitingCall(callId);
			}
			updateMuteUIControls();
			updateSecondRowButtons();
		}
		else
		{
			dismissPopupWindows();
			Call newCurrentCall = sipCallManager.getCurrentCall();
			if(newCurrentCall == null)
			{
				finish();
			}
			else
			{
				
				int newCurrentCallId = newCurrentCall.getId();
				
				// The foreground call ended and the new current call has state 4: the waiting
				// dialog closes, video is removed, and the call is shown again as an incoming call
				// with a fresh auto-reject timeout.
				if(newCurrentCall.getState() == 4)
				{
					dismissDialog(callWaitingDialog);
					
					removeVideoLayout();								
					startIncomingCall(newCurrentCallId,newCurrentCall.isVideo());
				}
				else
				{
					
					// Otherwise the new current call is promoted: its background row is removed
					// from the layout, the map and the overlay before the header and timer are
					// refreshed for it.
					View bgView = backgroundCallsHashMap.get(newCurrentCallId);
					if(bgView != null) {
						((LinearLayout)findViewById(getWaitingCallsLayoutId())).removeView(bgView);
					}
					backgroundCallsHashMap.remove(newCurrentCallId);
					VideoCallOverlayFragment overlay = getVideoCallOverlay();
					if(overlay!=null)
					{
						overlay.removeWaitingCall(newCurrentCallId);
					}
					// A consult leg whose partner was the ended call becomes a normal call, so
					// Transfer gives way to Add call again.
					if(newCurrentCall.isTransferTalkFirst() && newCurrentCall.getTransferTalkFirstId() == callId)
					{
						newCurrentCall.transformToNormalCall();
					}
					updateCurrentCallInfo(newCurrentCall);
					
					if(newCurrentCall.isVideo())
					{
						showVideoCallFragment();
						VideoCallFragment videoFragment = getVideoCallFragment();
						if(videoFragment!=null)
						{
							videoFragment.showVideo();
						}
						updateSecondRowButtons();
						onPlayVideo();
					}
					else
					{
						removeVideoLayout();
					}
	
					// The promoted call is shown as on hold, and the hold button is enabled and
					// shown selected when the call's state equals 16.
					switchCallStateFromBackground(CALLSTATUS_ONHOLD);
					updateHoldUiControls(true,-1,newCurrentCall.getState() == 16);
				}
			}			
		}		
	}

	/**
	 * init a vibration for incomingcall.
	 */
	private void initVibration()
	{				
		// Only an incoming call vibrates. From API 16, vibration happens in vibrate ringer mode,
		// or in normal mode when VIBRATE_WHEN_RINGING is on, and never in silent mode.
		if (sipCallManager.isIncomingCall())
		{
			if(mAudioManager == null)
			{
				return;
			}

			int ringerMode = mAudioManager.getRingerMode();

			if(Build.VERSION.SDK_INT < 16)
			{
				initVibrationBelowAPI16(ringerMode);
			}
			else
			{
				boolean isVibrationEnabledInSettings = (Settings.System.getInt(getApplicationContext().getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0) != 0);
				boolean isVibrationEnabledInCurrentRingMode = (ringerMode == AudioManager.RINGER_MODE_NORMAL && isVibrationEnabledInSettings) ||
				                                              ringerMode == AudioManager.RINGER_MODE_VIBRATE;

				if(isVibrationEnabledInCurrentRingMode)
				{
					sipCallManager.startVibrate();
				}
			}
		}
	}

	/**
	 * Decision table for the older vibrate setting: OFF never vibrates; ONLY_SILENT vibrates in
	 * silent and vibrate ringer modes; any other setting vibrates in normal and vibrate modes but
	 * not in silent mode.
	 */
	@SuppressWarnings("deprecation")
	private void initVibrationBelowAPI16(int ringerMode)
	{
		int vibrationType = mAudioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);

		if (vibrationType != AudioManager.VIBRATE_SETTING_OFF &&
		                ((ringerMode != AudioManager.RINGER_MODE_NORMAL || vibrationType != AudioManager.VIBRATE_SETTING_ONLY_SILENT) &&
		                 (ringerMode != AudioManager.RINGER_MODE_SILENT || vibrationType == AudioManager.VIBRATE_SETTING_ONLY_SILENT)))
		{
			sipCallManager.startVibrate();
		}
	}

	/**
	 * Turns the speaker off and puts the audio mode back to normal, so the next call starts from
	 * the default route.
	 */
	private void resetAudioManager()
	{
		if (mAudioManager != null)
		{
			switchSpeakerphone(false);
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
		}
	}

	@Override
	protected void onDestroy()
	{
		Log.d(TAG, "[videocall][spiritView] onDestroy hash: " + this.hashCode());
		// The static flag is raised for the length of the teardown. Removing the UI listener first
		// stops manager callbacks from reaching views that are being torn down.
		isFinishing=true;
		sipCallManager.removeUIListener(this);

		// Closes a contact chooser that may still be open from this screen, using both request
		// codes.
		finishActivity(REQUEST_CONFERENCE_PARTICIPANT);
		finishActivity(REQUEST_NEW_CALL_NUMBER);
		dismissDialog(callOperationSpinner);
		// clear the flag inCall.
		ClientCommonApplication.getInstance().getOwnPresenceManager().notifyInCallNormal();

		if(mAudioManager!=null)
		{
			int result = mAudioManager.abandonAudioFocus(audioFocusListener);
			Log.d(TAG, "[audioFocus] result from request: "+result);
		}
		//reset the AudioManager for the next call
		resetAudioManager();

		if (receiver != null)
		{
			try
			{
				unregisterReceiver(receiver);
			}
			catch(Exception ex)
			{
				Log.e(Log.getTagClient(getClass()), "", ex);
			}
		}
		//stop vibration.
		sipCallManager.cancelVibrate();

		if (callTimer != null)
		{
			try
			{
				callTimer.cancel();
				callTimer = null;
			}
			catch (Exception e) { /* do nothing */ }
		}
		cancelVolumeToast();

		// All wake locks are released; onStart requests a new one the next time the screen starts.
		if (wakeLockManager != null)
		{
			wakeLockManager.releaseWakeLocks();
		}
		ClientCommonApplication.getInstance().notifyActivityStateChanged();

		isFinishing=false;
		super.onDestroy();
	}
	/**
	 * Routes audio to the loudspeaker through the native engine. An error is logged, and
	 * getSpeakerOn then reports false.
	 */
	public void setSpeakerOn(boolean on)
	{
		try
		{
			jniManager.setSpeakerOn(on);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception in setSpeakerOn: " + e.getMessage());
		}
	}

	public boolean getSpeakerOn()
	{
		boolean res = false;

		try
		{
			res = jniManager.getSpeakerOn();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception in getSpeakerOn: " + e.getMessage());
		}
		return res;
	}

	/**
	 * Keeps the engine route, the speaker button and the overlay's speaker control showing the
	 * same value.
	 */
	private void switchSpeakerphone(boolean select)
	{
		setSpeakerOn(select);
		setButtonSelected(btn_call_speaker,select);
		VideoCallOverlayFragment overlay = getVideoCallOverlay();
		if(overlay!=null)
		{
			overlay.toggleSpeaker(select);
		}
		
	}

	private void updateSpeakerphoneControls(boolean enable)
	{
		setButtonEnabled(btn_call_speaker,enable);
		VideoCallOverlayFragment overlay = getVideoCallOverlay();
		if(overlay!=null)
		{
			overlay.enableSpeaker(enable);
		}
	}

	/**
	 * Answers as audio, then disables the three answer buttons and clears the tag, so a second tap
	 * cannot answer the call again.
	 */
	private void acceptIncomingAudioCall(int id) {
		


		sipCallManager.acceptIncomingAudioCall(id);
		btn_call_answer.setEnabled(false);
		btn_video_call_answer.setEnabled(false);
		btn_call_reject.setEnabled(false);

		rl_call_layout_incomingcall.setTag(null);

	}


	private void acceptIncomingVideoCall(int id) {



		Log.i(TAG, "[videocall] acceptIncomingVideoCall# " + id);
		sipCallManager.acceptIncomingVideoCall(id);
		btn_call_answer.setEnabled(false);
		btn_video_call_answer.setEnabled(false);
		btn_call_reject.setEnabled(false);
		rl_call_layout_incomingcall.setTag(null);
	}

	/**
	 * Called from callbacks and dialog buttons after video starts. The work is posted, and whether
	 * a call is still in progress is checked again when it runs, because the call can end in
	 * between. It shows the overlay, keeps the screen on, uses the speaker unless a wired headset
	 * is plugged in, offers camera swap with more than one camera, and unlocks the orientation.
	 */
	@Override
	public void onPlayVideo()
	{
		Log.d(TAG, "[videocall] initVideoDisplay()# started.");

		Call currentCall = sipCallManager.getCurrentCall();
		if(currentCall == null)
		{
			finish();
		}
		else
		{
			removeCallOverflow(false);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(sipCallManager.isCurrentlyCalling())
					{
						showVideoCallOverlay();
						wakeLockManager.requestFullWakeLock();
	
						if (mAudioManager.isWiredHeadsetOn())
						{
							switchSpeakerphone(false);
						}
						else
						{
							switchSpeakerphone(true);
						}
						
						if(ClientCommonApplication.getInstance().getNumberOfCameras() > 1)
						{
							VideoCallOverlayFragment overlay = getVideoCallOverlay();
							if(overlay!=null)
							{
								overlay.showSwapCamera(true);
							}
						}
	
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}
				}
			});

		}
	}

	/**
	 * Shared decline step for the button and the timeout: it rejects the call, disables the
	 * buttons, clears the tag and closes with type 1.
	 */
	private void declineIncomingCall(boolean timeexpirted,int id)
	{
		
		Log.d(TAG, "[videocall] declineIncomingCall");
		sipCallManager.rejectCall(id);
		btn_call_answer.setEnabled(false);
		btn_video_call_answer.setEnabled(false);
		btn_call_reject.setEnabled(false);

		rl_call_layout_incomingcall.setTag(null);
		
		closeCalling(id,1);
	}

	/**
	 * Already inside a posted Runnable, so it calls switchCallState directly.
	 */
	@Override
	public void onCallRinging()
	{
		Runnable doSetForegroundWindow = new Runnable()
		{
			@Override
			public void run()
			{
				switchCallState(CALLSTATUS_RINGING);
			}
		};
		runOnUiThread(doSetForegroundWindow);
	}

	@Override
	public void onVideoRinging()
	{
		Runnable doSetForegroundWindow = new Runnable()
		{
			@Override
			public void run()
			{
				switchCallState(CALLSTATUS_RINGING);

			}
		};
		runOnUiThread(doSetForegroundWindow);
	}

	@Override
	public void onCallEstablished(final Call call)
	{
		Log.d(TAG, "[videocall] callEstablished");
		Runnable doSetForegroundWindow = new Runnable()
		{
			@Override
			public void run()
			{
				// This Runnable already runs on the UI thread, so both switches run at once and in
				// order: first the panels are swapped, then the in-call controls are set.
				switchCallStateFromBackground(CALLSTATUS_INCOMINGCALL_TO_INCALL);
				switchCallStateFromBackground(CALLSTATUS_INCALL);
				if(call.isVideo())
				{
					showVideoCallFragment();
					VideoCallFragment videoFragment = getVideoCallFragment();
					if(videoFragment!=null)
					{
						videoFragment.showVideo();
					}
					onPlayVideo();
				}
				else if(!call.isOutgoing()) //incoming audio call
				{
					// An answered incoming audio call is taken off the loudspeaker. An outgoing
					// audio call keeps its current route.
					switchSpeakerphone(false);
				}
				updateCurrentCallInfo(call);
				if(!sipCallManager.hasBackgroundCalls())
				{
					updateSecurityControls();
				}
				Log.d(TAG, "[videocall] callEstablished finished");
			}
		};

		runOnUiThread(doSetForegroundWindow);
	}

	/**
	 * Starts the call clock on first use. Later calls reset the count to the elapsed seconds of
	 * the given call: a call that started 95400 ms ago gives 95. The cast applies before the
	 * division, so the millisecond difference is first narrowed to int. The header, mute state and
	 * second row are then refreshed.
	 */
	private void updateCurrentCallInfo(Call call)
	{
		Log.d(TAG, "[videocall] updateCurrentCallInfo is conf:"+call.isConference());
		if (callTimer == null)
		{
			callTimer = new Timer();
		}
		if (callTimerTask == null)
		{
			callTimerTask = new CallTimerTask(callClockListener);
			callTimer.schedule(callTimerTask, 0, 1000L);
		}
		else
		{
			Date now = new Date();					
			Date callStartTime = call.getStartTime();
			if(callStartTime!=null)
			{
				int newCount = (int)(now.getTime()-callStartTime.getTime())/1000;
				callTimerTask.resetCurrentCount(newCount);
			}
		}
		updateCallsUI(call,false);
		updateMuteUIControls();
		updateSecondRowButtons();
	}


	/**
	 * the onvideoinviteanswered
	 */
	@Override
	public void onVideoInviteAnswered(final boolean isVideoAccepted)
	{
		Log.d(TAG, "[videocall] onVideoInviteAnswered");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// If the far end accepts, video is shown. If it declines, the video UI is removed,
				// add_video is cleared and the proximity wake lock comes back for the audio call.
				if(isVideoAccepted)
				{
					VideoCallFragment videoFragment = getVideoCallFragment();
					if(videoFragment!=null)
					{
						videoFragment.showVideo();
					}
					onPlayVideo();
				}
				else
				{
					removeVideoLayout();
					add_video=false;
					wakeLockManager.requestProximityWakeLock();
				}
			}
		});

	}

	@Override
	public void onCallTerminated(final boolean isRejected,final Call terminatedCall)
	{
		// A call with state 4 that ends only closes the call-waiting dialog; the foreground call
		// is not touched.
		if(terminatedCall.getState()==4)
		{

			dismissDialog(callWaitingDialog);
		}
		else
		{
			// hide call operation progress
			dismissCallOperationSpinner();
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Log.d(TAG, "[videocall] callRejected()# started.");
					// An incoming call that was never accepted counts as missed: a notification is
					// shown, the auto-reject is cancelled and the call closes with type 3. A
					// remote reject closes with type 2; anything else shows a toast and closes
					// with type 0.
					if (!terminatedCall.isOutgoing() && !terminatedCall.isAccepted())
					{
						ClientCommonApplication.getInstance().getAppNotificationManager().showMissedCallsNotification(currentCallerName);
	
						mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
						closeCalling(terminatedCall.getId(),3);
					}
					else if(isRejected)
					{
						closeCalling(terminatedCall.getId(),2);
					}
					else
					{
	
						Toast.makeText(VideoCallActivity.this, R.string.call_terminated, Toast.LENGTH_SHORT).show();
						closeCalling(terminatedCall.getId(),0);
					}
				}});
		}

	}

	/**
	 * Asks the user whether to accept the far end's request to add video. Accept shows video and
	 * tells the listener. Decline tells the listener and refreshes the controls through
	 * onCallUpdated, or finishes the screen if the call is gone.
	 */
	@Override
	public void askForVideoUpgrade(final Call call, final VideoUpgradeListener videoUpgradeListener)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				createVideoAcceptDialog(call.getId(),videoUpgradeListener);
			}
		});



	}

	private void createVideoAcceptDialog(final int callId, final VideoUpgradeListener videoUpgradeListener)
	{

		removeCallOverflow(false);
		removeVideoCallOverlay(false);
		ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);

		String message;
		try {
			
			// The message is formatted with the stripped caller name. If building it throws, the
			// unformatted string is used instead.
			message = getString(this.getUpgradeToVideoMessageStringId(),partialStripSipUri(currentCallerName));
			
			
		} catch (Exception e1) {
			message = getString(this.getUpgradeToVideoMessageStringId());
		}
		
		builder
		.setTitle(getString(this.getUpgradeToVideoTitleStringId()))
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showVideoCallFragment();
				videoUpgradeListener.acceptVideoUpgrade();
				VideoCallFragment videoFragment = getVideoCallFragment();
				if(videoFragment!=null)
				{
					videoFragment.showVideo();
				}
				onPlayVideo();
				dialog.dismiss();
			}
		})
		.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				videoUpgradeListener.rejectVideoUpgrade();
				Call call = sipCallManager.getCall(callId);
				if(call == null)
				{
					dialog.dismiss();
					finish();
				}
				else
				{
					VideoCallActivity.this.onCallUpdated(sipCallManager.getCall(callId));
					dialog.dismiss();
				}
			}
		});

		builder.build().show();

	}

	/**
	 * The far end held the call; the shared remote-hold state disables the in-call functions.
	 */
	@Override
	public void onRemoteHold()
	{
		switchCallStateFromBackground(CALLSTATUS_ACCEPT_ONHOLD_COMMAND);
	}

	@Override
	public void onRemoteResume() {
		switchCallStateFromBackground(CALLSTATUS_ACCEPT_RESUME_COMMAND);
	}

	/**
	 * The far end removed video, so the screen goes back to the audio layout.
	 */
	@Override
	public void onDowngradedToAudio() {
		
		Log.d(TAG, "[videocall] [spiritView] onDowngradedToAudio");
		Runnable downgrade = new Runnable() {
			@Override
			public void run() {
				removeVideoLayout();

			}};

			runOnUiThread(downgrade);

	}

	/**
	 * Sets the hold button from the call: remote hold shows it disabled and selected, local hold
	 * enabled and selected, and otherwise enabled and not selected. Add video then follows
	 * canAddVideo.
	 */
	@Override
	public void onCallUpdated(final Call call)
	{

		Runnable callupdated = new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "[videocall] callUpdated#started");
				if (call.isRemoteHold())
				{
					updateHoldUiControls(false,-1,true);
				}
				else if(call.isOnHold())
				{
					updateHoldUiControls(true,-1,true);
				}
				else
				{
					updateHoldUiControls(true,-1,false);
				}			

				if (canAddVideo())
				{
					Log.d(TAG, "callUpdated# add_video is true, setting buttons enabled");
					setButtonEnabled(btn_call_addvideo,true);
				}
				else
				{					
					setButtonEnabled(btn_call_addvideo,false);					
				}
			}
		};
		runOnUiThread(callupdated);		
	}

	/**
	 * Example: an audio call in CALLSTATUS_INCALL with no video on any call gives true. The same
	 * call in CALLSTATUS_ONHOLD gives false, unless an add-video request is pending.
	 */
	private boolean canAddVideo()
	{
		return add_video || (!hasVideoCall() && (callState == CALLSTATUS_INCALL || callState == CALLSTATUS_RESUME || callState == CALLSTATUS_ACCEPT_RESUME_COMMAND));
	}

	/**
	 * A background video call also counts, so a second call cannot add video while another call
	 * already has video.
	 */
	private boolean hasVideoCall()
	{
		return sipCallManager.isVideoCall() || sipCallManager.hasBackgroundVideoCall();
	}

	/**
	 * Asks the engine to drop video, removes the video UI and recomputes the hold and add-video
	 * controls for the call, which is now audio-only.
	 */
	private void executeRemoveVideo()
	{
		Log.d(TAG, "[videocall] [spiritView] executeRemoveVideo");
		Call currentCall = sipCallManager.getCurrentCall();

		if(currentCall==null)
		{
			finish();
		}
		else
		{
			sipCallManager.removeVideo();
			removeVideoLayout();
			onCallUpdated(currentCall);
		}
	}

	/**
	 * this function is only work with the videoview.
	 */
	private void removeVideoLayout()
	{
		// Goes back to the audio presentation: proximity wake lock, portrait lock, and removal of
		// the overflow, the overlay and the video fragment.
		Log.d(TAG, "[videocall] [spiritView] removeVideoLayout");
		wakeLockManager.requestProximityWakeLock();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		removeCallOverflow(false);
		removeVideoCallOverlay(false);
		removeVideoCallFragment(false);

	}


	/**
	 * update the UI which indicate the UI should be hold or onhold or onmute or resume.
	 *
	 * @param enabledFlag
	 *            whether the hold controls are enabled.
	 * @param textId
	 *            the hold button label, ignored when not positive.
	 * @param selectedFlag
	 *            whether the hold controls are shown as selected.
	 */
	private void updateHoldUiControls(boolean enabledFlag, int textId, boolean selectedFlag)
	{
		// Applied to three places: the video fragment, the overlay (selected first, then enabled)
		// and the main hold button. The label changes only when textId is positive, so -1 keeps
		// the current text.
		Log.i(TAG, "[videocall] updateHoldUiControls()#started   enabledFlag="+enabledFlag+"   selectedFlag="+selectedFlag+"   textId="+textId);
		
		VideoCallFragment videoFragment = getVideoCallFragment();
		if(videoFragment != null) {
			videoFragment.setOnHold(enabledFlag,selectedFlag);
		}
		VideoCallOverlayFragment overlay = getVideoCallOverlay();
		if(overlay != null) {
			overlay.toggleHold(selectedFlag);
			overlay.enableHold(enabledFlag);
		}
		setButtonSelected(btn_hold_voice_call,selectedFlag);
		setButtonEnabled(btn_hold_voice_call, enabledFlag);
		
		if(textId > 0)
		{
			btn_hold_voice_call_text.setText(textId);
		}
		Log.i(TAG, "[videocall] updateHoldUiControls()#finished");
	}

	/**
	 * Also sets this activity as the click listener every time. btn_hold_voice_call gets its
	 * listener only this way, through updateHoldUiControls. Only direct children are updated, and
	 * only when their state differs.
	 */
	private void setButtonEnabled(View view,boolean isEnabled)
	{
		view.setEnabled(isEnabled);
		view.setOnClickListener(this);
		if (view instanceof ViewGroup) {
	        ViewGroup group = (ViewGroup) view;

	        for (int index = 0; index < group.getChildCount(); index++) 
	        {
	            View child = group.getChildAt(index);
	            if(isEnabled != child.isEnabled()) {
	            	child.setEnabled(isEnabled);
	            }
	        }
	    }	
	}

	/**
	 * Selection is copied to direct children so icon and label inside a LinearLayout button show
	 * the selected look together.
	 */
	private void setButtonSelected(View view,boolean isSelected)
	{
		view.setSelected(isSelected);
		if (view instanceof ViewGroup) {
	        ViewGroup group = (ViewGroup) view;

	        for (int index = 0; index < group.getChildCount(); index++) 
	        {
	            View child = group.getChildAt(index);
	            if(isSelected != child.isSelected())
	            {
	            	child.setSelected(isSelected);
	            }
	        }
	    }	
	}

	/**
	 * Enables or disables the in-call function buttons and the overlay's mute, speaker, overflow
	 * and swap controls. The speaker and hold buttons of the main row are handled by their own
	 * methods.
	 */
	private void updateCallFunctionsUIControls(boolean isEnabled)
	{
		setButtonEnabled(btn_call_dialpad,isEnabled);
		setButtonEnabled(btn_call_addparticipant,isEnabled);
		setButtonEnabled(btn_call_mergecall,isEnabled);
		setButtonEnabled(btn_call_addcall,isEnabled);
		setButtonEnabled(btn_call_transfer,isEnabled);
		setButtonEnabled(btn_call_mute,isEnabled);
		setButtonEnabled(callOverflowButton,isEnabled);

		setButtonEnabled(btn_call_addvideo,isEnabled);

		VideoCallOverlayFragment overlay = getVideoCallOverlay();
		if(overlay!=null)
		{
			overlay.enableMute(isEnabled);
			overlay.enableSpeaker(isEnabled);
			overlay.enableOverflow(isEnabled);
			overlay.enableSwapCamera(isEnabled);
		}
	}

	/**
	 * A failed outgoing call closes with type 0, the same as an ordinary end.
	 */
	@Override
	public void onOutgoingCallFailed(final Call call)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				closeCalling(call.getId(),0);
			}
		});
	}

	/**
	 * Builds a SIP URI from the number with the default domain and asks the manager to transfer
	 * the current call. This runs on a new thread; the result comes back through onTransferFailed
	 * or call termination.
	 */
	private void startTransferOnBackground(final String number) 
	{	
		new Thread()
		{
			public void run() {	
				String sipUri = ContactUtils.createSipUriWithDefaultDomain(VideoCallActivity.this, number);
				
				Log.d(TAG, "Trying to transfer to: "+sipUri);
				
				sipCallManager.transferCurrentCall(sipUri);
			};
		}.start();		
	}

	/**
	 * Starts the consult leg of a talk-first transfer as an audio call linked to the current
	 * call's id. Video is removed first. With no current call, the screen finishes.
	 */
	private void startTransferTalkFirstOnBackground(final String number)
	{
		final Call currentCall = sipCallManager.getCurrentCall();

		if(currentCall==null)
		{
			finish();
		}
		else
		{
			if(currentCall.isVideo())
			{
				removeVideoLayout();
			}
	
			new Thread()
			{
				public void run() {
					String sipUri = ContactUtils.createSipUriWithDefaultDomain(VideoCallActivity.this, number);
					sipCallManager.onOutgoingCall(false, sipUri, currentCall.getId(),false);		
				};
			}.start();
		}
	}

	/**
	 * Completes the consult transfer on a worker thread; the spinner shown by the Transfer button
	 * waits for the outcome callbacks.
	 */
	private void finalizeTransferTalkFirstOnBackground()
	{
		new Thread()
		{
			public void run() {					
				sipCallManager.finalizeTransferTalkFirst();	
			};
		}.start();
	}

	/**
	 * Creates a conference whose first added participant is the picked number, as a SIP URI with
	 * the default domain. onCreateConferenceSuccess or onCreateConferenceFailed closes the
	 * spinner.
	 */
	private void startConferenceOnBackground(final String number)
	{
		new Thread()
		{
			public void run() {	
				String sipUri = ContactUtils.createSipUriWithDefaultDomain(VideoCallActivity.this, number);
				Log.d(TAG, "[videocall] Trying to conference: "+sipUri);

				ContactInfo part = new ContactInfo();
				part.setNumber(sipUri);			
				sipCallManager.createConference(part);		
			};
		}.start();
	}

	private void startAddParticipantOnBackground(final String number)
	{
		final Call confCall = sipCallManager.getConfCall();

		if(confCall!=null)
		{
			new Thread()
			{
				public void run() {						
					String sipUri = ContactUtils.createSipUriWithDefaultDomain(VideoCallActivity.this, number);
					Log.d(TAG, "[videocall] Trying to conference: "+sipUri);

					ContactInfo part = new ContactInfo();
					part.setNumber(sipUri);
					// The contact is added to the conference call's list before the manager
					// request, so Manage conference lists it straight away.
					confCall.addRemoteContactInfo(part);
					sipCallManager.addConfParticipant(part);	
				};
			}.start();
		}

	}

	@Override
	public void onTransferFailed()
	{
		dismissCallOperationSpinner();

		BackgroundToast.show(this, getString(R.string.transfer_failed));
		Log.e(TAG, "[videocall] transfer failed");
	}
	
	/**
	 * Accepts null and dialogs that are not showing, so it can be called at any point in the call
	 * flow.
	 */
	private void dismissDialog(Dialog dialog)
	{
		if(dialog!= null && dialog.isShowing())
		{
			dialog.dismiss();
		}
	}

	@Override
	public void onCallInfoGathered(final Call call)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Sends refreshed caller details either to the call's background row or to the
				// foreground header, depending on whether the call is in the background map.
				if(backgroundCallsHashMap.containsKey(call.getId()))
				{
					updateCallsUI(call,true);
				}
				else
				{
					updateCallsUI(call,false);
				}
			}
		});
	}

	private void createBackgroundView(Call bcCall)
	{
		BackgroundCall waitingCall = new BackgroundCall(this);

		int bcCallId = bcCall.getId();

		// The tag holds the call id that swapCalls reads when the row is tapped.
		waitingCall.setTag(bcCallId);
		// The entry must be in the map before updateCallsUI with isBackground true, which looks
		// the row up there.
		backgroundCallsHashMap.put(bcCallId, waitingCall);

		waitingCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				swapCalls(v);
			}
		});

		((LinearLayout) findViewById(getWaitingCallsLayoutId())).addView(waitingCall);

		((LinearLayout) findViewById(getWaitingCallsLayoutId())).setVisibility(View.VISIBLE);	

		updateCallsUI(bcCall,true);
	}

	/**
	 * Builds the shown name: a conference joins each contact's display name, or its number when
	 * the name is empty, with ", " (for example "Ann, 1002, Bob") and uses the conference string
	 * as the number. Other calls use the first contact. Background calls update their row and the
	 * overlay; a foreground call with a state other than 4 updates the header; a foreground call
	 * with state 4 only updates the call-waiting dialog text.
	 */
	private void updateCallsUI(Call call,boolean isBackground)
	{
		StringBuilder callName= new StringBuilder("");
		String callNumber;
		Vector<ContactInfo> contacts = call.getRemoteContactInfosList();

		if (call.isConference())
		{
			for (ContactInfo info : contacts)
			{
				String displayName = info.getDisplayName();
				if (!TextUtils.isEmpty(displayName))
				{
					callName.append(displayName);
				}
				else
				{
					callName.append(info.getDefaultNumber());
				}
				if (contacts.indexOf(info) != contacts.size() - 1)
				{
					callName.append(", ");
				}
			}
			callNumber = getString(R.string.conference);
		}
		else
		{
			String displayName = contacts.get(0).getDisplayName();
			if (!TextUtils.isEmpty(displayName))
			{
				callName.append(displayName);
			}
			callNumber = contacts.get(0).getDefaultNumber();
		}

		String callNameStr = callName.toString();
		
		if(isBackground)
		{

			BackgroundCall backgroundCall = backgroundCallsHashMap.get(call.getId());			
			backgroundCall.setCurrentNameAndNumber(callNameStr, partialStripSipUri(callNumber));
			
			VideoCallOverlayFragment overlay = getVideoCallOverlay();
			if(overlay!=null)
			{
				overlay.updateWaitingCall(call.getId(),callNameStr,partialStripSipUri(callNumber));
			}
		}
		else
		{
			if (call.getState() != 4)
			{				
				// With no name, the stripped number is shown as the name and the number line is
				// cleared.
				if (TextUtils.isEmpty(callNameStr))
				{					
					tv_displayName.setText(partialStripSipUri(callNumber));
					tv_displayNumber.setText("");
				}
				else
				{					
					if(partialStripSipUri(callNameStr).equals(partialStripSipUri(callNumber)))
					{
						tv_displayName.setText(partialStripSipUri(callNameStr));
						tv_displayNumber.setText("");
					}
					else
					{						
						tv_displayName.setText(callNameStr);
						tv_displayNumber.setText(SipSimpleUtils.partialStripSipUri(callNumber));
						// currentCallerName changes only when the name differs from the number, so
						// the notifications use a real name once one is known.
						currentCallerName = callNameStr;
					}
				}
				
				// A feature access code call to the park or park-retrieve code opens the dialpad,
				// comparing each code with the stripped number.
				if(call.isFAC())
				{
					FeatureAccessCode callParkFAC = ClientCommonApplication.getInstance().getFeatureAccessCodes().getCallParkFAC();
					FeatureAccessCode callParkRetrieveFAC = ClientCommonApplication.getInstance().getFeatureAccessCodes().getCallParkRetrieveFAC();
					if(callParkFAC != null && callParkRetrieveFAC != null) {
						if(callParkFAC.getCode().contentEquals(partialStripSipUri(callNumber)) || callParkRetrieveFAC.getCode().contentEquals(partialStripSipUri(callNumber))) {
							showDialpad(null);
						}
					}				
				}
			}					
			else if(callWaitingDialog!= null && callWaitingDialog.isShowing())
			{
				TextView message = (TextView) callWaitingDialog.findViewById(R.id.message);
				message.setText(callNameStr+" "+getString(this.getIsCallingStringId()));
			}
		}
		
		
	}

	/**
	 * Tapping a background row swaps it with the foreground call on a named thread. This is
	 * ignored during a consult transfer, and the result comes back through onSwapSuccess or
	 * onSwapFailed.
	 */
	private void swapCalls(View backgroundCallView)
	{
		Call currentCall = sipCallManager.getCurrentCall();
		if(currentCall == null)
		{
			finish();
		}
		else
		{			
			if(!currentCall.isTransferTalkFirst())
			{
				final Integer id = (Integer)backgroundCallView.getTag();			
				new Thread("swapCallThread")
	
				{					
					public void run() {
						sipCallManager.swapCall(id);
					};
				}.start();
			}
		}
	}

	@Override
	public void onSwapFailed()
	{
		Log.e(TAG, "[videocall] 2call swap error");
	}

	@Override
	public void onSwapSuccess(final Call backgroundCall, final Call foregroundCall)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// After a swap, foregroundCall is the call that was in the background, so its id
				// picks the row to remove, and the former foreground call gets a new row.
				int oldBGCallId = foregroundCall.getId();

				View backgroundCallView = (View)backgroundCallsHashMap.get(oldBGCallId);
				backgroundCallsHashMap.remove(oldBGCallId);
				((LinearLayout)findViewById(getWaitingCallsLayoutId())).removeView(backgroundCallView);
				// create the UI for the background call
				createBackgroundView(backgroundCall);
				updateCurrentCallInfo(foregroundCall);
				VideoCallOverlayFragment overlay = getVideoCallOverlay();
				if(overlay!=null)
				{
					overlay.removeWaitingCall(oldBGCallId);
					overlay.addWaitingCall(backgroundCall.getId());
					updateCallsUI(backgroundCall, true);
				}
				// The new foreground call takes the remote-hold state if the far end is holding
				// it, otherwise the resumed state.
				if (foregroundCall.isRemoteHold())
				{
					switchCallState(CALLSTATUS_ONHOLD);
				}
				else
				{
					switchCallState(CALLSTATUS_RESUME);
				}

				updateVideoLayout(backgroundCall,foregroundCall);
			}
		});

	}

	/**
	 * Video is switched only when the two calls differ. Both video or both audio leaves the layout
	 * as it is.
	 */
	private void updateVideoLayout(Call backgroundCall, Call foregroundCall)
	{
		if(foregroundCall.isVideo() && !backgroundCall.isVideo())
		{
			showVideoCallFragment();
			VideoCallFragment videoFragment = getVideoCallFragment();
			if(videoFragment!=null)
			{
				videoFragment.showVideo();
			}	
		}
		else if(!foregroundCall.isVideo() && backgroundCall.isVideo())
		{
			removeVideoLayout();
		}
	}

	@Override
	public void onCreateConferenceSuccess()
	{
		Log.d(TAG, "[videocall] onConferenceCreateSuccess()");
		// Runs on the manager's thread; the header and timer refresh is posted to the UI thread.
		dismissCallOperationSpinner();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Call currentCall = sipCallManager.getCurrentCall();
				if(currentCall == null)
				{
					finish();
				}
				else
				{
					updateCurrentCallInfo(currentCall);
				}
			}
		});
		
	}

	@Override
	public void onCreateConferenceFailed() {
		dismissCallOperationSpinner();
		BackgroundToast.show(this, getString(R.string.cannot_connect_to_conference_bridge));
	}

	@Override
	public void onAddConferenceParticipantSuccess() {
		dismissCallOperationSpinner();
	}

	@Override
	public void onAddConferenceParticipantFailed()
	{
		dismissCallOperationSpinner();

		BackgroundToast.show(this, getString(R.string.cannot_add_participant_to_the_conference));
	}

	/**
	 * Removes the 30-second fallback message together with the dialog, so it cannot fire later
	 * against a new spinner.
	 */
	public void dismissCallOperationSpinner()
	{
		mHandler.removeMessages(VideoActivityHandler.MSG_HIDE_CALL_OPERATION_SPINNER);
		dismissDialog(callOperationSpinner);
	}



	private TextView debug_txt;

	/**
	 * The protected getters below return the layout, string and view ids this screen uses, so a
	 * subclass can override them without touching the call logic.
	 */
	protected int getConferencingStringId()
	{
		return R.string.conferencing;
	}

	protected int getDialingStringId()
	{
		return R.string.dialing;
	}

	protected int getIncomingCallStringId() {
		return R.string.incoming_call;
	}

	protected int getIsCallingStringId() {
		return R.string.is_calling;
	}

	protected int getCallDurationInitStringId() {
		return R.string.call_duration_init;
	}

	protected int getIncomingVideoCallStringId() {
		return R.string.incoming_video_call;
	}

	protected int getIncomingVoiceCallStringId() {
		return R.string.incoming_voice_call;
	}

	protected int getUpgradeToVideoTitleStringId()
	{
		return R.string.upgradetovideo_title;
	}

	protected int getUpgradeToVideoMessageStringId()
	{
		return R.string.upgradetovideo;
	}

	protected int getCallWaitingDialogId()
	{
		return R.layout.call_waiting_dialog;
	}



	protected int getAcceptAudioButtonId()
	{
		return R.id.call_accept_audio;
	}

	protected int getAcceptVideoButtonId()
	{
		return R.id.call_accept_video;
	}


	protected int getRejectCallButtonId()
	{
		return R.id.call_reject;
	}


	protected int getMainLayoutId()
	{
		return R.layout.call;
	}

	protected int getVoiceCallLayoutId()
	{
		return R.id.ll_voice_call_id;
	}

	protected int getCallLayoutId()
	{
		return R.id.rl_call_layout;
	}

	protected int getIncomingCallLayoutId()
	{
		return R.id.rl_call_layout_incomingcall;
	}

	protected int getDisplayNameTextViewId()
	{
		return R.id.tv_call_displayname;
	}

	protected int getDisplayNumberTextViewId()
	{
		return R.id.tv_call_displaymobile;
	}

	protected int getCallStatusTextViewId()
	{
		return R.id.tv_call_status;
	}

	protected int getCallClockTextViewId()
	{
		return R.id.tv_call_clock;
	}

	protected int getAddCallButtonId()
	{
		return R.id.btn_call_addcall;
	}


	protected int getAddParticipantButtonId()
	{
		return R.id.btn_call_addparticipant;
	}

	protected int getMergeCallButtonId()
	{
		return R.id.btn_call_mergecall;
	}

	protected int getManageConferenceButtonId()
	{
		return R.id.btn_manage_conference;
	}

	protected int getMuteButtonId()
	{
		return R.id.btn_call_mute;
	}

	protected int getTransferButtonId()
	{
		return R.id.btn_call_transfercall;
	}

	protected int getHoldButtonId()
	{
		return R.id.btn_call_hold;
	}

	protected int getAddVideoButtonId()
	{
		return R.id.btn_call_addvideo;
	}

	protected int getDialpadButtonId()
	{
		return R.id.btn_call_dialpad;
	}

	protected int getSpeakerButtonId()
	{
		return R.id.btn_call_speaker;
	}

	protected int getHangupButtonId()
	{
		return R.id.btn_call_hangup;
	}

	protected int getRejectButtonId()
	{
		return R.id.btn_call_reject;
	}

	protected int getAnswerButtonId()
	{
		return R.id.btn_call_answer;
	}

	
	protected int getVideoCallHoldStatusLabelId()
	{
		return R.id.label_video_call_hold_status;
	}

	protected int getVideoCallAnswerButtonId()
	{
		return R.id.btn_video_call_answer;
	}

	protected int getWaitingCallsLayoutId()
	{
		return R.id.waiting_calls_layout;
	}

	protected int getMorePopupLayoutId()
	{
		return R.layout.videocall_overlay;
	}

	protected int getVideoCallPopupEndButtonId()
	{
		return R.id.btn_video_call_popup_end;
	}

	protected int getConferenceParticipantItemLayoutId()
	{
		return R.layout.conference_participant_item;
	}
	
	protected int getNumberTextViewId()
	{
		return R.id.number;
	}
	
	protected Class<?> getIncallContactChooserActivityClass()
	{
		return IncallContactChooserActivity.class;
	}
	
	/**
	 * An inner class, so it can read the activity's overridable item layout and number view ids.
	 * Recycled rows are reused through convertView.
	 */
	public class ParticipantAdapter extends ArrayAdapter<ParticipantData>
	{
		private List<ParticipantData> participants;
		private LayoutInflater layoutInflater;

		public ParticipantAdapter(
		                Context context,
		                List<ParticipantData> participants) {
			super(context, getConferenceParticipantItemLayoutId(), participants);
			this.participants = participants;
			layoutInflater = (LayoutInflater) context
			                 .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = layoutInflater.
				                inflate(getConferenceParticipantItemLayoutId(), parent, false);
			}

			ParticipantData entity = participants.get(position);

			TextView label = (TextView) convertView.findViewById(R.id.label);
			
			String name = entity.getLabel();
			
			// The label is stripped only when it equals the raw number, so a contact without a
			// name does not show the full SIP URI twice.
			if(entity.getNumber().equals(name))
			{
				name = SipSimpleUtils.partialStripSipUri(name);
			}
			
			label.setText(name);

			TextView number = (TextView) convertView.findViewById(getNumberTextViewId());
			number.setText(SipSimpleUtils.partialStripSipUri(entity.getNumber()));

			return convertView;
		}
	}

	public class ParticipantData
	{
		private String label;
		private String number;

		public ParticipantData(String label, String number) {
			this.label = label;
			this.number = number;
		}

		public String getLabel() {
			return label;
		}

		public String getNumber() {
			return number;
		}



	}

	public class BroadcastsHandler extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A state of 1 or 2 counts as a plugged-in headset; anything else counts as unplugged.
			// Only video calls change route, to the headset or back to the loudspeaker. Audio
			// calls keep their current route.
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
			{
				int state = intent.getExtras().getInt("state");
				if (state != 1 && state != 2)
				{// speaker is available
					Log.v("VideoCallActivity", "speaker, headset is unplug");
					if(sipCallManager.isVideoCall())
					{
						switchSpeakerphone(true);
					}
				}
				else
				{// headset is available
					if(sipCallManager.isVideoCall())
					{
						switchSpeakerphone(false);
					}
					Log.v("VideoCallActivity", "no speaker, headset is plug");
				}
			}
		}

	}

	/**
	 * Focus changes are only logged; the call audio is not paused or ducked here.
	 */
	private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener(){

		@Override
		public void onAudioFocusChange(int focusChange) {
			Log.d(TAG, "[audioFocus] onAudioFocusChange: "+focusChange);

		}};

		/**
		 * Full-screen catcher shown behind the overflow menu. A tap on it removes the overflow and
		 * brings back the video overlay.
		 */
		private RelativeLayout callOverflowFragmentOverlay;
		/**
		 * Raises the static isFinishing flag before the normal finish.
		 */
		@Override
		public void finish() {
			
			Log.d(TAG, "[videocall] finish");
			isFinishing=true;
			super.finish();
		}

		@Override
		public void onVideoCallEvent(int command) {
			// The video fragment sends only one command, which brings up the overlay controls.
			switch(command)
			{
				case VideoCallFragment.ACTIVITY_REQUESTCODE_SHOW_VIDEO_OVERLAY: // start overlay
				{
					showVideoCallOverlay();
					break;
				}
			}			
		}
		
		private VideoCallFragment getVideoCallFragment()
		{
			VideoCallFragment videoCall;
			FragmentManager fm = getSupportFragmentManager();
			videoCall = (VideoCallFragment)fm.findFragmentByTag(VIDEO_CALL_FRAGMENT);
			return videoCall;
		}
		
		/**
		 * Posted to the UI thread. It adds the fragment if it is absent, reattaches it if it is
		 * detached, or shows it if it is hidden. executePendingTransactions then makes a newly
		 * added fragment findable at once, so when this runs on the UI thread a following
		 * getVideoCallFragment returns it.
		 */
		public void showVideoCallFragment()
		{
			Log.d(TAG, "[videocall] showVideoCallFragment()#started");
			
			Runnable showVideo = new Runnable() {
				
				@Override
				public void run() {
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					VideoCallFragment videoFragment= getVideoCallFragment();
					if(videoFragment==null)
					{
						VideoCallFragment fragment = new VideoCallFragment();
						ft.add(R.id.callFragmentContainer, fragment, VIDEO_CALL_FRAGMENT);
						ft.commit();
					}
					else  if(videoFragment.isDetached())
					{
						attachVideoCallFragment(false);
					}
					else if(videoFragment.isHidden())
					{
						ft.show(videoFragment);
					}

					fm.executePendingTransactions();
					
				}
			};

			runOnUiThread(showVideo);
			Log.d(TAG, "[videocall] showVideoCallFragment()#finished");
		}
		
		/**
		 * Reattaches a detached video fragment and runs the pending transactions so it is usable
		 * straight away.
		 */
		private void attachVideoCallFragment(final boolean retainState) {
			
			Runnable attachVideo = new Runnable(){

				@Override
				public void run() {
					FragmentManager fm = getSupportFragmentManager();
					Fragment videoFragment = fm.findFragmentByTag(VIDEO_CALL_FRAGMENT);
					if(videoFragment!=null)
					{
						if(videoFragment.isDetached())
						{
							FragmentTransaction ft = fm.beginTransaction();
							ft = ft.attach(videoFragment);
							if(retainState) {
								ft.commit();
							}
							else {
								ft.commitAllowingStateLoss();
							}
						}	
					}

					fm.executePendingTransactions();

				}			
			};
			
			runOnUiThread(attachVideo);
		}

		private void removeVideoCallFragment(final boolean retainState) 
		{
			// The overlay is removed before the video fragment, so no overlay stays on screen
			// without the video under it.
			removeVideoCallOverlay(false);
			
			Runnable removeVideo = new Runnable(){

				@Override
				public void run() {

					FragmentManager fm = getSupportFragmentManager();
					Fragment overlay = fm.findFragmentByTag(VIDEO_CALL_FRAGMENT);
					if(overlay!=null)
					{
						FragmentTransaction ft = fm.beginTransaction();
						
						ft = ft.remove(overlay);
						if(retainState) {
							ft.commit();
						}
						else {
							ft.commitAllowingStateLoss();
						}

						
					}

				}				
			};
			runOnUiThread(removeVideo);
		}
		
	/**
	 * The overflow is removed and the video overlay is detached before any action, so dialogs and
	 * pickers opened here are not covered. Commands: ACTIVITY_REQUESTCODE_DIALPAD dialpad,
	 * ACTIVITY_REQUESTCODE_VOICEONLY remove video, ACTIVITY_REQUESTCODE_ADDCALL add call,
	 * ACTIVITY_REQUESTCODE_TRANSFER transfer, ACTIVITY_REQUESTCODE_CALL_PARK call park,
	 * ACTIVITY_REQUESTCODE_CIRCUIT_SWITCH circuit switch (CallOverflowFragment).
	 */
	@Override
	public void onCallOverflowEvent(int command) 
	{
		// The overflow is removed and the overlay detached before each action, so the dialpad,
		// dialogs and choosers that follow are not covered.
		removeCallOverflow(false);
		detachVideoCallOverlay(false);
		
		switch(command)
		{
			case CallOverflowFragment.ACTIVITY_REQUESTCODE_DIALPAD: // dialpad
			{
				showDialpad(null);
				break;
			}
			case CallOverflowFragment.ACTIVITY_REQUESTCODE_VOICEONLY: // remove video
			{
				executeRemoveVideo();
				break;
			}
			case CallOverflowFragment.ACTIVITY_REQUESTCODE_ADDCALL: // add call
			{
				// The Add call and Transfer menu items go through onClick, so they behave exactly
				// like the row buttons, including the null-call checks.
				onClick(btn_call_addcall);
				break;
			}
			case CallOverflowFragment.ACTIVITY_REQUESTCODE_TRANSFER: // transfer call
			{
				onClick(btn_call_transfer);
				break;
			}
			case CallOverflowFragment.ACTIVITY_REQUESTCODE_CALL_PARK: // call park
			{
				handleCallPark();
				break;
			}
			case CallOverflowFragment.ACTIVITY_REQUESTCODE_CIRCUIT_SWITCH: // circuit switch
			{
				handleCircuitSwitch();
				break;
			}
		}
	}
	
	private CallOverflowFragment getCallOverflow()
	{
		CallOverflowFragment overflow;
		FragmentManager fm = getSupportFragmentManager();
		overflow = (CallOverflowFragment)fm.findFragmentByTag(CALL_OVERFLOW_FRAGMENT);
		return overflow;
	}
	
	/**
	 * Adds the overflow fragment if it is absent, otherwise flips it between shown and hidden. In
	 * every case the tap-catcher is made visible and wired to close the overflow.
	 */
	private void showCallOverflow() {

		Runnable showOverflow = new Runnable() {
			
			@Override
			public void run()
			{
				FragmentManager fm = getSupportFragmentManager();
				Fragment overflow = getCallOverflow();
				if(overflow==null)
				{
					FragmentTransaction ft = fm.beginTransaction();
					CallOverflowFragment fragment = new CallOverflowFragment();
					ft.add(R.id.callOverflowFragmentContainer, fragment, CALL_OVERFLOW_FRAGMENT);
					ft.commit();
				}
				else
				{
					FragmentTransaction ft = fm.beginTransaction();
					if(overflow.isHidden())
					{
						ft.show(overflow);
					}
					else
					{
						ft.hide(overflow);
					}
					ft.commit();
					
				}
				
				fm.executePendingTransactions();
		
				callOverflowFragmentOverlay.setVisibility(View.VISIBLE);
				
				
				callOverflowFragmentOverlay.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						removeCallOverflow(false);
						showVideoCallOverlay();
					}

				});
				
				
			}
		};
		
		runOnUiThread(showOverflow);
	}
	
	private void removeCallOverflow(final boolean retainState)
	{	
		Runnable removeOverflow = new Runnable() {
			
			@Override
			public void run() {
				
				// Does nothing once the activity is finishing, so fragments are not changed during
				// teardown.
				if(isFinishing())
				{
					return;
				}
				
				FragmentManager fm = getSupportFragmentManager();
				Fragment overflow = fm.findFragmentByTag(CALL_OVERFLOW_FRAGMENT);
				if(overflow!=null)
				{
					FragmentTransaction ft = fm.beginTransaction();
					
					ft = ft.remove(overflow);
					if(retainState) {
						ft.commit();
					}
					else {
						ft.commitAllowingStateLoss();
					}
				}
				
				fm.executePendingTransactions();
		
				callOverflowFragmentOverlay.setVisibility(View.GONE);
			}
		};
		
		runOnUiThread(removeOverflow);		
	}
	

	/**
	 * Commands (VideoCallOverlayFragment): ACTIVITY_REQUESTCODE_HOLD hold, ACTIVITY_REQUESTCODE_MUTE
	 * mute, ACTIVITY_REQUESTCODE_SPEAKER speaker, ACTIVITY_REQUESTCODE_OVERFLOW overflow,
	 * ACTIVITY_REQUESTCODE_ENDCALL hangup, ACTIVITY_REQUESTCODE_SWAP_CAMERA swap camera,
	 * ACTIVITY_REQUESTCODE_CLOSE send the overlay to the background by detaching it.
	 */
	@Override
	public void onVideoCallOverlayEvent(int command) {
			
		Call currentCall = sipCallManager.getCurrentCall();
		
		switch(command)
		{
			case VideoCallOverlayFragment.ACTIVITY_REQUESTCODE_HOLD: // hold current call
			{
				sipCallManager.toggleHold();
				break;
			}	
			case VideoCallOverlayFragment.ACTIVITY_REQUESTCODE_MUTE: // mute
			{
				executeMute();
				break;
			}
			case VideoCallOverlayFragment.ACTIVITY_REQUESTCODE_SPEAKER: // speakerphone
			{
				switchSpeakerphone(!getSpeakerOn());
				break;
			}
			case VideoCallOverlayFragment.ACTIVITY_REQUESTCODE_OVERFLOW: // overflow
			{
				showCallOverflow();
				break;
			}
			case VideoCallOverlayFragment.ACTIVITY_REQUESTCODE_ENDCALL: // hangup
			{
				// Hanging up from the overlay also moves to CALLSTATUS_END_REQUESTED, which
				// disables the controls until termination closes the screen.
				sipCallManager.hangupCall();
				switchCallStateFromBackground(CALLSTATUS_END_REQUESTED);
				break;
			}
			case VideoCallOverlayFragment.ACTIVITY_REQUESTCODE_SWAP_CAMERA: // swap camera
			{
				// The camera swap is sent to the native engine for the current call's id.
				jniManager.swapCamera(currentCall.getId());
				break;
			}
			// Detaching keeps the overlay's fragment instance for showVideoCallOverlay to
			// reattach, instead of rebuilding it.
			case VideoCallOverlayFragment.ACTIVITY_REQUESTCODE_CLOSE: // background
			{
				detachVideoCallOverlay(false);
				break;
			}
		}
	}
	
	@Override
	public void onVideoCallOverlaySwapEvent(View backgroundCall) {
		if(backgroundCall!=null)
		{
			swapCalls(backgroundCall);
		}
	}
	
	private VideoCallOverlayFragment getVideoCallOverlay()
	{
		VideoCallOverlayFragment overflow;
		FragmentManager fm = getSupportFragmentManager();
		overflow = (VideoCallOverlayFragment)fm.findFragmentByTag(VIDEO_CALL_OVERLAY_FRAGMENT);
		return overflow;
	}
	
	/**
	 * Only video calls get the overlay. A new overlay receives a snapshot of hold, remote hold,
	 * mute and speaker as arguments. A detached one is reattached with fresh values, and one that
	 * is already showing only refreshes its timer.
	 */
	public void showVideoCallOverlay() 
	{
		Log.d(TAG, "[videocall] showVideoCallOverlay()#started");
		final Call call = sipCallManager.getCurrentCall();
		if(call==null)
		{
			finish();
		}
		else if(call.isVideo())
		{
			Runnable showOverlay = new Runnable() {
				
				@Override
				public void run() {
					FragmentManager fm = getSupportFragmentManager();
					VideoCallOverlayFragment overlay = getVideoCallOverlay();
					if(overlay==null)
					{						
						FragmentTransaction ft = fm.beginTransaction();
						VideoCallOverlayFragment fragment = new VideoCallOverlayFragment();
						
						Bundle args = new Bundle();						
						args.putBoolean("isOnHold", call.isOnHold());
						args.putBoolean("isRemoteHold",call.isRemoteHold());
						args.putBoolean("isMuted",call.isMuted());
						args.putBoolean("isSpeakerOn",getSpeakerOn());
						
						fragment.setArguments(args);
						
						ft.add(R.id.videocallOverlayFragmentContainer, fragment, VIDEO_CALL_OVERLAY_FRAGMENT);
						ft.commitAllowingStateLoss();
					}
					else
					{
						if(overlay.isDetached())
						{
							attachVideoCallOverlay(false);
						}
						else
						{
							overlay.updateTimer();
						}
					}
					
					fm.executePendingTransactions();
				}
			};
			
			runOnUiThread(showOverlay);
			Log.d(TAG, "[videocall] showVideoCallOverlay()#finished");
		}
		

	}
	
	/**
	 * Writes fresh call flags into the same arguments Bundle the overlay was created with, then
	 * attaches it. This relies on showVideoCallOverlay always setting arguments when it creates
	 * the overlay.
	 */
	private void attachVideoCallOverlay(final boolean retainState) {
		
		final Call call = sipCallManager.getCurrentCall();
		if(call==null)
		{
			finish();
		}
		else
		{
			Runnable attachOverlay = new Runnable(){

				@Override
				public void run() {
					FragmentManager fm = getSupportFragmentManager();
					Fragment overlay = fm.findFragmentByTag(VIDEO_CALL_OVERLAY_FRAGMENT);
					if(overlay!=null)
					{
						FragmentTransaction ft = fm.beginTransaction();
						
						Bundle args = overlay.getArguments();						
						args.putBoolean("isOnHold", call.isOnHold());
						args.putBoolean("isRemoteHold",call.isRemoteHold());
						args.putBoolean("isMuted",call.isMuted());
						args.putBoolean("isSpeakerOn",getSpeakerOn());
						
						ft = ft.attach(overlay);
						if(retainState) {
							ft.commit();
						}
						else {
							ft.commitAllowingStateLoss();
						}
					}

					fm.executePendingTransactions();

				}				
			};
			
			runOnUiThread(attachOverlay);
		}
	}
	
	/**
	 * Detaches the overlay if it is present and attached; its instance stays in the fragment
	 * manager.
	 */
	private void detachVideoCallOverlay(final boolean retainState) {
		
		Runnable detachOverlay = new Runnable(){

			@Override
			public void run() {

				FragmentManager fm = getSupportFragmentManager();
				Fragment overlay = fm.findFragmentByTag(VIDEO_CALL_OVERLAY_FRAGMENT);
				if(overlay!=null && !overlay.isDetached())
				{
					FragmentTransaction ft = fm.beginTransaction();
					
					ft = ft.detach(overlay);
					if(retainState) {
						ft.commit();
					}
					else {
						ft.commitAllowingStateLoss();
					}
				}
				fm.executePendingTransactions();
			}
		};
		
		runOnUiThread(detachOverlay);
	}
	
	private void removeVideoCallOverlay(final boolean retainState) 
	{
		Runnable removeOverlay = new Runnable(){

			@Override
			public void run() {

				FragmentManager fm = getSupportFragmentManager();
				Fragment overlay = fm.findFragmentByTag(VIDEO_CALL_OVERLAY_FRAGMENT);
				if(overlay!=null)
				{
					FragmentTransaction ft = fm.beginTransaction();
					
					ft = ft.remove(overlay);
					if(retainState) {
						ft.commit();
					}
					else {
						ft.commitAllowingStateLoss();
					}
					
				}

			}
		};
		runOnUiThread(removeOverlay);
	}

	/**
	 * When the overlay attaches, it gets a row for every background call, with names built by the
	 * same rules as updateCallsUI plus stripping of the name. If any background call is no longer
	 * known, the screen finishes. Every fragment this class adds carries a tag.
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		
		if(fragment.getTag().equals(VIDEO_CALL_OVERLAY_FRAGMENT)) {
			
			for(Map.Entry<Integer, BackgroundCall> waitingCall: backgroundCallsHashMap.entrySet())
			{
				BackgroundCall bgCallView = waitingCall.getValue();
				Call bgCall = sipCallManager.getCall((Integer)bgCallView.getTag());
				if(bgCall==null)
				{
					finish();
					return;
				}
				StringBuilder callName= new StringBuilder("");
				String callNumber;
				Vector<ContactInfo> contacts = bgCall.getRemoteContactInfosList();
				
				if (bgCall.isConference())
				{
					for (ContactInfo info : contacts)
					{
						String displayName = info.getDisplayName();
						if (!TextUtils.isEmpty(displayName))
						{
							callName.append(displayName);
						}
						else
						{
							callName.append(info.getDefaultNumber());
						}
						if (contacts.indexOf(info) != contacts.size() - 1)
						{
							callName.append(", ");
						}
					}
					callNumber = getString(R.string.conference);
				}
				else
				{
					String displayName = contacts.get(0).getDisplayName();
					if (!TextUtils.isEmpty(displayName))
					{
						callName.append(displayName);
					}
					callNumber = contacts.get(0).getDefaultNumber();
				}

				String callNameStr = callName.toString();
				((VideoCallOverlayFragment)fragment).addWaitingCall(waitingCall.getKey());
				((VideoCallOverlayFragment)fragment).updateWaitingCall(waitingCall.getKey(),partialStripSipUri(callNameStr),partialStripSipUri(callNumber));
			}			
		}
		
		super.onAttachFragment(fragment);
	}

	@Override
	public void onVideoCallChangeDebugText(final String data){
			// Engine debug text is shown only when call-quality info is enabled in the
			// preferences, and it is rendered as HTML.
			if(isCallQualityInfoEnabled)
			{			
				Runnable changeDebugText = new Runnable()
				{
					@Override
					public void run()
					{
						
						if(debug_txt != null){
							Spanned text = Html.fromHtml(data, null, null);
							debug_txt.setText(text);
							debug_txt.setVisibility(View.VISIBLE);
						}
						else if(debug_txt != null)
						{
							debug_txt.setVisibility(View.GONE);
						}
	
					}
				};
				runOnUiThread(changeDebugText);
			}
	}
	/**
	 * the onCallQualityChanged
	 */
	@Override
	public void onCallQualityChanged(final int callQuality)
	{
		// For audio calls, quality levels 0, 1 and 2 pick one of three icons; other values keep
		// the previous icon but still make it visible. For video calls the value goes to the
		// overlay.
		if (call_quality != null)
		{
			Runnable setVideoQuality = new Runnable()
				{
				@Override
				public void run()
				{
					Call currentCall = sipCallManager.getCurrentCall();
					if(currentCall == null)
					{
						finish();
					}
					else if(!currentCall.isVideo())
					{
						switch (callQuality)
						{
							case 0:
								call_quality.setImageResource(R.drawable.call_quality_1);
								break;
							case 1:
								call_quality.setImageResource(R.drawable.call_quality_2);
								break;
							case 2:
								call_quality.setImageResource(R.drawable.call_quality_3);
								break;
							default:
								break;
						}
						call_quality.setVisibility(View.VISIBLE);
						
					}
					else
					{
						VideoCallOverlayFragment overlay = getVideoCallOverlay();
						if(overlay!=null)
						{
							overlay.onCallQualityChanged(callQuality);
						}
						
					}
				}
			};
			runOnUiThread(setVideoQuality);
		}
	}
	

	/**
	 * Suggests dropping video. An earlier suggestion that is still open is replaced, OK removes
	 * video, and Cancel only closes the dialog.
	 */
	@Override
	public void onOfferCloseVideo() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(VideoCallActivity.this);
				builder.setTitle(R.string.video_call_downgrade_suggestion_title)
				.setMessage(R.string.video_call_downgrade_suggestion_message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						executeRemoveVideo();
					}
				})
				.setNegativeButton(R.string.cancel, null);
				if(downgradeWarning != null && downgradeWarning.isShowing()) {
					downgradeWarning.dismiss();
				}
				downgradeWarning = builder.build();
				downgradeWarning.show();
			}
		});

	}

	@Override
	public int nativeProxyUI(int type, int firstArg, int secondArg, int thirdArg) {
		Log.d(TAG, "[videocall] nativeProxyUI ready");
		
		int result;
		// On the UI thread, the native UI call runs directly.
		if(Looper.getMainLooper().equals(Looper.myLooper()))
		{
			Log.d(TAG, "[videocall] nativeProxyUI is on UI thread - ui: "+Looper.getMainLooper().getThread().getId());
			result = ClientCommonApplication.getInstance().getTPJniManager().UItoNativeCall(type, firstArg, secondArg, thirdArg);
		}
		else
		{
			Log.d(TAG, "[videocall] nativeProxyUI is NOT on UI thread - ui: "+Looper.getMainLooper().getThread().getId()+" current: "+Thread.currentThread().getId());
			// Off the UI thread, the request is posted with a 100 ms delay and the caller polls
			// every 200 ms until the handler marks it ready, so it blocks at least until the first
			// poll after handling. Interrupts are ignored, and the UI thread must be free to run
			// the message.
			Wait wait = new Wait();
			wait.setIsReady(false);
			wait.setFirstArg(firstArg);
			wait.setSecondArg(secondArg);
			wait.setThirdArg(thirdArg);
			wait.setType(type);
			Message msg = new Message();
			msg.obj=wait;
			msg.what=VideoActivityHandler.MSG_NATIVE_PROXY_UI;
			mHandler.sendMessageDelayed(msg, 100);
			
			Log.d(TAG, "[videocall] nativeProxyUI sleeping");
			while(!wait.isReady())
			{
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
			}
			Log.d(TAG, "[videocall] nativeProxyUI finish");
			result =wait.getResult();
		}
		return result;
	}
	
	@Override
	protected void onResume() {
		// The Bluetooth registration here and its removal in onPause are paired, and both happen
		// only on Honeycomb and later.
		super.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			onResumeBluetooth();
		}
	}
	
	@Override
	protected void onPause() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			onPauseBluetooth();
		}
		super.onPause();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void onResumeBluetooth() {
		// Short press of the headset call button: answer as audio when ringing; otherwise hang up,
		// through the overlay path for video and the hangup button path for audio. Long press:
		// decline when ringing, otherwise toggle hold. Exceptions are logged so a button press
		// cannot crash the screen.
		btHandler = new BluetoothHandler(new BluetoothEventsListener() {
			@Override
			public void onBluetoothCallButtonPressed() {
				try {
					if (hasIncomingCall) {
						acceptIncomingCall(false);
					} else {
						if (sipCallManager.isVideoCall())
							onVideoCallOverlayEvent(VideoCallOverlayFragment.ACTIVITY_REQUESTCODE_ENDCALL); // hangup
						else
							onClick(btn_call_hangup);
					}
				} catch (Exception e) {
					Log.e(TAG, "BT", e);
				}
			}
			
			@Override
			public void onBluetoothCallButtonLongPressed() {
				try {
					if (hasIncomingCall) {
						declineIncomingCall();
					} else {
						sipCallManager.toggleHold();
					}
				} catch (Exception e) {
					Log.e(TAG, "BT", e);
				}
			}
		});
		btReceiver = new BluetoothReceiver(btHandler);
		IntentFilter btIntentFilter = BluetoothReceiver.createIntentFilter();
		registerReceiver(btReceiver, btIntentFilter);

		// The media button receiver is registered as a component, so headset buttons reach
		// BluetoothReceiver while this screen is resumed.
		mRemoteControlResponder = new ComponentName(getPackageName(), BluetoothReceiver.class.getName());
		mAudioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void onPauseBluetooth() {
		// Each unregister has its own try block, so a failure in one does not skip the other.
		try {
    		mAudioManager.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
		} catch (Exception e) {
			Log.e(TAG, "BT", e);
		}
		
		try {
			unregisterReceiver(btReceiver);
		} catch (Exception e) {
			Log.e(TAG, "BT", e);
		}
	}
	
}
