package com.belrito.android.common.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.VideoCallActivity;
import com.belrito.android.common.adapter.SpinnerListItem;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.view.Dialpad;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.welmelin.android.common.GSMCallStateHandler;
import com.welmelin.android.common.ui.setting.CallSettings;

import java.io.File;
import java.time.Duration;

import org.belrito.android.R;
import org.belrito.common.application.AppTestBase;
import org.belrito.stubs.XsiStubServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Call-back, call-through, mobile and emergency numbers; voicemail; call park, retrieve and pull. */
public class CallServicesTest extends AppTestBase {

	private static SipCallManager calls() {
		return app().getSipCallManager();
	}

	/** Opens the dialpad tab and types the number on its keys. */
	static Dialpad typeOnDialpad(MainActivity main, String number) throws Exception {
		main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(1));
		waitFor(() -> main.findViewById(R.id.dialPad) != null, 10000);
		Dialpad pad = (Dialpad) main.findViewById(R.id.dialPad);
		for (char c : number.toCharArray()) {
			pad.findViewWithTag("123456789*0#".indexOf(c)).performClick();
		}
		assertEquals(number, ((EditText) main.findViewById(R.id.digitsText)).getText().toString());
		return pad;
	}

	/** Clicks the entry with the text in the first list under root (chooser dialogs, overflow menus). */
	static void choose(View root, String entry) {
		ListView list = (ListView) find(root, v -> v instanceof ListView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if ((item instanceof SpinnerListItem ? ((SpinnerListItem) item).getText() : item.toString()).equals(entry)) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	/** The call-option chooser that a long press on the call button opens. */
	private static void chooseCallOption(MainActivity main, String number, int option) throws Exception {
		typeOnDialpad(main, number);
		main.findViewById(R.id.voice_button).performLongClick();
		choose(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(option));
	}

	/** The next activity start (skipping others) with the action, or null. */
	static Intent nextStarted(String action) {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	/** Waits for the app to open the call screen (it does so from a call thread) and builds it. */
	static VideoCallActivity callScreen() throws Exception {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (intent.getComponent() != null && VideoCallActivity.class.getName().equals(intent.getComponent().getClassName())) {
					found[0] = intent;
					return true;
				}
			}
			return false;
		}, 10000);
		return Robolectric.buildActivity(VideoCallActivity.class, found[0]).setup().get();
	}

	private static Intent waitForStart(String action) throws Exception {
		Intent[] found = new Intent[1];
		waitFor(() -> (found[0] = nextStarted(action)) != null, 10000);
		return found[0];
	}

	/**
	 * After the call has ended the call screen handles the end on the main thread (it restores the own presence) and
	 * the main screen redraws its menu on a following frame, which closes an open overflow: let those frames pass.
	 */
	private static void waitForCallEndHandled() throws Exception {
		waitFor(() -> !calls().isCurrentlyCalling(), 10000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static String remoteNumber(Call call) {
		return ((ContactInfo) call.getRemoteContactInfosList().get(0)).getDefaultNumber();
	}

	/** A long press on call offers the ways to call: call-back through XSI, call-through dialling the returned number, mobile. */
	@Test
	public void callBackCallThroughAndMobileFromTheChooser() throws Exception {
		MainActivity main = loginBehindLicence("alice", "alice-pw");
		chooseCallOption(main, "5550102", R.string.callsettings_broadworks_mobility_chooser_callback);
		waitForToast(main.getString(R.string.callsettings_broadworks_mobility_callback_success), 10000);

		// No own number is known yet: the app asks for it and keeps it (a leading 1 gets a +)
		CallSettings.getInstance().setOwnPhoneNumber(null);
		chooseCallOption(main, "5550103", R.string.callsettings_broadworks_mobility_chooser_callthrough);
		Dialog ask = ShadowDialog.getLatestDialog();
		((EditText) find(ask.getWindow().getDecorView(), v -> v instanceof EditText)).setText("15550201");
		clickDialogButton(ask, Dialog.BUTTON_POSITIVE);
		// The phone dials the access number the server handed out, not the callee
		String dialled = waitForStart(Intent.ACTION_CALL).getData().getSchemeSpecificPart();
		assertTrue(dialled, dialled.startsWith("55598"));
		assertEquals("+15550201", CallSettings.getInstance().getOwnPhoneNumber(main));

		chooseCallOption(main, "5550104", R.string.callsettings_broadworks_mobility_chooser_mobile);
		assertEquals("5550104", waitForStart(Intent.ACTION_CALL).getData().getSchemeSpecificPart());
		assertFalse(calls().isCurrentlyCalling());
	}

	/** Call-back and call-through report the failure when the XSI server can't be reached. */
	@Test
	public void callBackAndCallThroughWithTheServerDown() throws Exception {
		MainActivity main = loginBehindLicence("alice", "alice-pw");
		int port = server.getPort();
		server.stop();
		try {
			chooseCallOption(main, "5550102", R.string.callsettings_broadworks_mobility_chooser_callback);
			waitForToast(main.getString(R.string.callsettings_broadworks_mobility_callback_error), 15000);
			CallSettings.getInstance().setOwnPhoneNumber("5550201");
			chooseCallOption(main, "5550103", R.string.callsettings_broadworks_mobility_chooser_callthrough);
			waitForToast(main.getString(R.string.callsettings_broadworks_mobility_callthrough_error), 15000);
			assertNull(nextStarted(Intent.ACTION_CALL));
		} finally {
			server = new XsiStubServer(port, 5222, new File("stubs/xsi-users.xml"));
			server.start();
		}
	}

	/** Emergency numbers go to the phone's dialer; during a mobile call only feature codes go over VoIP. */
	@Test
	public void emergencyNumberAndMobileCallInProgress() throws Exception {
		MainActivity main = loginBehindLicence("alice", "alice-pw");
		typeOnDialpad(main, "911");
		main.findViewById(R.id.voice_button).performClick();
		assertEquals("tel:911", waitForStart(Intent.ACTION_DIAL).getDataString());
		assertFalse(calls().isCurrentlyCalling());

		// The phone reports a call of its own (the handler is the app's listener registered with the OS)
		GSMCallStateHandler.getInstance().onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "5550300");
		try {
			typeOnDialpad(main, "5550102");
			main.findViewById(R.id.voice_button).performClick();
			waitForToast(main.getString(R.string.callisbusy), 10000);
			assertFalse(calls().isCurrentlyCalling());

			typeOnDialpad(main, "*88");
			main.findViewById(R.id.voice_button).performClick();
			waitFor(() -> calls().isCurrentlyCalling(), 10000);
			assertTrue(calls().getCurrentCall().isFAC());
			assertTrue(remoteNumber(calls().getCurrentCall()).contains("*88"));
		} finally {
			GSMCallStateHandler.getInstance().onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
		}
	}

	/** The native side reports waiting voicemail; the notification and the dialpad show it, a tap dials voicemail. */
	@Test
	public void voicemailWaitingIsShownAndDialled() throws Exception {
		MainActivity main = loginBehindLicence("alice", "alice-pw");
		Dialpad pad = typeOnDialpad(main, "");
		Button key1 = (Button) pad.findViewWithTag(0);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		app().getTPJniManager().onMwiNotify(2);
		waitFor(() -> shadowOf(nm).getNotification(7) != null && key1.getCompoundDrawables()[2] != null, 10000);
		Notification n = shadowOf(nm).getNotification(7);
		assertEquals(2, n.number);
		assertEquals(main.getString(R.string.new_voicemail), shadowOf(n).getContentTitle());

		// A tap on the notification goes through the launcher to the main screen, which dials voicemail
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		Robolectric.buildActivity(LauncherActivity.class, tap).setup();
		main.onNewIntent(waitForStart(tap.getAction()));
		waitFor(() -> calls().isCurrentlyCalling(), 10000);
		assertTrue(remoteNumber(calls().getCurrentCall()).contains("5550999"));
		calls().hangupCall();
		waitFor(() -> !calls().isCurrentlyCalling(), 10000);
		// A long press on 1 dials voicemail too
		key1.performLongClick();
		waitFor(() -> calls().isCurrentlyCalling(), 10000);
		assertTrue(remoteNumber(calls().getCurrentCall()).contains("5550999"));
		calls().hangupCall();

		app().getTPJniManager().onMwiNotify(0);
		waitFor(() -> shadowOf(nm).getNotification(7) == null && key1.getCompoundDrawables()[2] == null, 10000);
	}

	/** Park from the call's overflow dials the park code over the held call; retrieve and pull from the dialpad's overflow. */
	@Test
	public void parkFromTheCallRetrieveAndPullFromTheDialpad() throws Exception {
		MainActivity main = loginBehindLicence("alice", "alice-pw");
		typeOnDialpad(main, "5550102");
		main.findViewById(R.id.voice_button).performClick();
		waitFor(() -> calls().isCurrentlyCalling(), 10000);
		VideoCallActivity screen = callScreen();
		Call parked = calls().getCurrentCall();
		// The call screen enables its buttons once it shows the answered call (it hears of it after the call model)
		waitFor(() -> parked.isAccepted() && screen.findViewById(R.id.callOverflow).isEnabled(), 10000);

		screen.findViewById(R.id.callOverflow).performClick();
		waitFor(() -> find(screen.findViewById(R.id.callOverflowFragmentContainer), v -> v instanceof ListView) != null, 10000);
		choose(screen.findViewById(R.id.callOverflowFragmentContainer), screen.getString(R.string.btn_call_park_call_value));
		waitFor(() -> calls().getCurrentCall() != parked && calls().getCurrentCall() != null, 10000);
		assertTrue(remoteNumber(calls().getCurrentCall()).contains("*68"));
		assertTrue(parked.isOnHold());
		calls().hangupCall();
		waitFor(() -> calls().getCurrentCall() == parked, 10000);
		calls().hangupCall();
		waitForCallEndHandled();

		typeOnDialpad(main, "");
		main.findViewById(R.id.menuOverflow).performClick();
		waitFor(() -> find(main.findViewById(R.id.menuOverflowFragmentContainer), v -> v instanceof ListView) != null, 10000);
		choose(main.findViewById(R.id.menuOverflowFragmentContainer), main.getString(R.string.btn_call_retrieve_call_value));
		waitFor(() -> calls().isCurrentlyCalling(), 10000);
		assertTrue(remoteNumber(calls().getCurrentCall()).contains("*88"));
		calls().hangupCall();
		waitForCallEndHandled();

		// Pull takes a call of the user's from another device: the pull code
		main.findViewById(R.id.menuOverflow).performClick();
		waitFor(() -> find(main.findViewById(R.id.menuOverflowFragmentContainer), v -> v instanceof ListView) != null, 10000);
		choose(main.findViewById(R.id.menuOverflowFragmentContainer), main.getString(R.string.btn_call_pull_call_value));
		waitFor(() -> calls().isCurrentlyCalling(), 10000);
		assertTrue(remoteNumber(calls().getCurrentCall()).contains("*11"));
	}
}
