package com.belrito.android.common.calls;

import static com.belrito.android.common.calls.CallServicesTest.callScreen;
import static com.belrito.android.common.calls.CallServicesTest.choose;
import static com.belrito.android.common.calls.CallServicesTest.nextStarted;
import static com.belrito.android.common.calls.CallServicesTest.remoteNumber;
import static com.belrito.android.common.calls.CallServicesTest.typeOnDialpad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.common.activity.BelritoNativeActivity;
import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.VideoCallActivity;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.utils.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.AppTestBase;
import org.belrito.stubs.XsiStubServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Call recording and security classification, headset buttons and the phone's dialer, room calls. */
public class InCallServicesTest extends AppTestBase {

	private static SipCallManager calls() {
		return app().getSipCallManager();
	}

	/** Dials from the dialpad and waits until the callee (the stand-in) answers; returns the call screen. */
	private static VideoCallActivity callAnswered(MainActivity main, String number) throws Exception {
		typeOnDialpad(main, number);
		main.findViewById(R.id.voice_button).performClick();
		waitFor(() -> calls().isCurrentlyCalling(), 10000);
		VideoCallActivity screen = callScreen();
		waitFor(() -> calls().getCurrentCall() != null && calls().getCurrentCall().isAccepted(), 10000);
		return screen;
	}

	private static void hangUp(VideoCallActivity screen) throws Exception {
		screen.findViewById(R.id.btn_call_hangup).performClick();
		waitFor(() -> !calls().isCurrentlyCalling(), 10000);
	}

	/** The administrator sets the user's recording mode on the XSI server. */
	private static void setRecordingMode(String mode) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(serverUrl() + XsiStubServer.XSI_ROOT + "alice/services/CallRecording")
				.openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice-pw".getBytes()));
		try (OutputStream out = c.getOutputStream()) {
			out.write(("<CallRecording><recordingMode>" + mode + "</recordingMode></CallRecording>").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The record bar starts, pauses and stops recording in a call; the classification picker changes the call's level. */
	@Test
	public void recordingAndSecurityClassificationInACall() throws Exception {
		setRecordingMode("on-demand-user-start");
		try {
			MainActivity main = loginBehindLicence("alice", "alice-pw");
			// The network announces the levels the user may use (the first one is the assigned level)
			app().getTPJniManager().onSecurityClassificationChanged(
					"<SecurityClassEvent><level>SECRET</level><level>CONFIDENTIAL</level><level>UNCLASSIFIED</level></SecurityClassEvent>");
			waitFor(() -> app().getSecurityClassificationManager().isSecurityClassificationEnabled(), 10000);
			VideoCallActivity screen = callAnswered(main, "5550102");
			waitFor(() -> screen.findViewById(R.id.recBtn) != null && screen.findViewById(R.id.recBtn).isShown(), 10000);
			// A call starts at the lowest level, shown in red as it isn't the assigned one
			TextView level = (TextView) screen.findViewById(R.id.callSecurityLevelText);
			assertEquals("UNCLASSIFIED", level.getText().toString());
			assertEquals(screen.getResources().getColor(R.color.red), level.getCurrentTextColor());

			View rec = screen.findViewById(R.id.recBtn), stop = screen.findViewById(R.id.stopBtn);
			rec.performClick();
			assertEquals(screen.getString(R.string.call_recording_processing), text(screen, R.id.recordingInfoMessage));
			waitFor(() -> text(screen, R.id.recordingInfoMessage).equals(screen.getString(R.string.call_recording_recording)), 10000);
			assertTrue(stop.isEnabled());
			rec.performClick();
			waitFor(() -> text(screen, R.id.recordingInfoMessage).equals(screen.getString(R.string.call_recording_paused)), 10000);
			stop.performClick();
			waitFor(() -> !screen.findViewById(R.id.recordingInfo).isShown(), 10000);
			assertFalse(stop.isEnabled());

			screen.findViewById(R.id.securityOverrideSpinner).performClick();
			choose(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "CONFIDENTIAL");
			waitFor(() -> level.getText().toString().equals("CONFIDENTIAL"), 10000);
			assertEquals("CONFIDENTIAL", calls().getCurrentCall().getSecurityLevel());
			assertEquals(screen.getResources().getColor(R.color.red), level.getCurrentTextColor());
			hangUp(screen);
		} finally {
			setRecordingMode("Never");
		}
	}

	/** The server stopping a recording it must keep shows recording unavailable; a level change without an established call fails. */
	@Test
	public void recordingStoppedByTheServerAndLevelChangeWhileHeld() throws Exception {
		setRecordingMode("always-pause-resume");
		try {
			MainActivity main = loginBehindLicence("alice", "alice-pw");
			app().getTPJniManager().onSecurityClassificationChanged(
					"<SecurityClassEvent><level>SECRET</level><level>UNCLASSIFIED</level></SecurityClassEvent>");
			waitFor(() -> app().getSecurityClassificationManager().isSecurityClassificationEnabled(), 10000);
			VideoCallActivity screen = callAnswered(main, "5550102");
			waitFor(() -> screen.findViewById(R.id.recBtn) != null && screen.findViewById(R.id.recBtn).isShown(), 10000);
			assertFalse(screen.findViewById(R.id.stopBtn).isShown());

			// The server records the call on its own, then stops although the mode keeps it on
			app().getTPJniManager().onRecordingStarted();
			waitFor(() -> text(screen, R.id.recordingInfoMessage).equals(screen.getString(R.string.call_recording_recording)), 10000);
			app().getTPJniManager().onRecordingStopped();
			waitFor(() -> text(screen, R.id.recordingInfoMessage).equals(screen.getString(R.string.call_recording_unavailable)), 10000);
			assertFalse(screen.findViewById(R.id.recBtn).isEnabled());

			Call call = calls().getCurrentCall();
			View hold = screen.findViewById(R.id.btn_call_hold);
			hold.performClick();
			// The hold button comes back (selected) when the native side reports the call held
			waitFor(() -> call.isOnHold() && hold.isEnabled() && hold.isSelected(), 10000);
			screen.findViewById(R.id.securityOverrideSpinner).performClick();
			choose(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "UNCLASSIFIED");
			waitForToast(screen.getString(R.string.security_classification_change_failed), 10000);
			hangUp(screen);
		} finally {
			setRecordingMode("Never");
		}
	}

	/** A number dialled in the phone's own dialer goes through the app to a VoIP call. */
	@Test
	public void callFromThePhonesDialer() throws Exception {
		MainActivity main = loginBehindLicence("alice", "alice-pw");
		Robolectric.buildActivity(BelritoNativeActivity.class,
				new Intent("android.intent.action.CALL_PRIVILEGED", Uri.parse("tel:555-0102"))).setup();
		Intent toLauncher = nextStarted("android.intent.action.CALL_PRIVILEGED");
		Robolectric.buildActivity(LauncherActivity.class, toLauncher).setup();
		main.onNewIntent(nextStarted("android.intent.action.CALL_PRIVILEGED"));
		waitFor(() -> calls().isCurrentlyCalling(), 10000);
		assertTrue(remoteNumber(calls().getCurrentCall()).contains("5550102"));
		VideoCallActivity screen = callScreen();
		waitFor(() -> calls().getCurrentCall().isAccepted(), 10000);
		hangUp(screen);
	}

	/** A short press of the headset's button: down, about 0.1 s, up. */
	private static void headsetButton() throws Exception {
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
					.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK));
			RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
			shadowOf(Looper.getMainLooper()).idle();
			if (action == KeyEvent.ACTION_DOWN) {
				Thread.sleep(100);
			}
		}
	}

	/** The headset's button answers a ringing call and then hangs it up. */
	@Test
	public void headsetButtonAnswersAndHangsUp() throws Exception {
		loginBehindLicence("alice", "alice-pw");
		// The network delivers a call from bob
		app().getTPJniManager().onIncomingCall(901, "", "Bob Baker", "5550102", "127.0.0.1", false);
		app().getTPJniManager().startRing();
		waitFor(() -> calls().isCurrentlyCalling(), 10000);
		VideoCallActivity screen = callScreen();
		Call call = calls().getCall(901);
		headsetButton();
		waitFor(() -> call.isAccepted() && screen.findViewById(R.id.tv_call_clock).isShown(), 10000);
		headsetButton();
		waitFor(() -> !calls().isCurrentlyCalling(), 10000);
	}

	/** A long press on a vendor headset's talk button declines a ringing call. */
	@Test
	public void headsetLongPressDeclinesARingingCall() throws Exception {
		loginBehindLicence("alice", "alice-pw");
		app().getTPJniManager().onIncomingCall(902, "", "Carol Clark", "5550103", "127.0.0.1", false);
		app().getTPJniManager().startRing();
		waitFor(() -> calls().isCurrentlyCalling(), 10000);
		callScreen();
		Call call = calls().getCall(902);
		Intent event = new Intent(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)
				.addCategory("android.bluetooth.headset.intent.category.companyid.85")
				.putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS, new Object[] { "BUTTON", 3, 2 });
		RuntimeEnvironment.getApplication().sendBroadcast(event);
		waitFor(() -> !calls().isCurrentlyCalling(), 10000);
		assertNull(call.getStartTime());
	}

	/** A room number with PINs is called, and each PIN is sent as DTMF some seconds after the answer. */
	@Test
	public void roomCallSendsThePinsAsDtmf() throws Exception {
		MainActivity main = loginBehindLicence("alice", "alice-pw");
		// Logging on, as the app sets it at start when Troubleshooting's logging is on: the stack logs each digit
		Log.enableLogging();
		app().getTPJniManager().setLoggingInfo(true, false);
		try {
			new CallHelper(main).makeVoiceCall("5550900;7001;4711", 3);
			waitFor(() -> calls().isCurrentlyCalling(), 10000);
			callScreen();
			Call call = calls().getCurrentCall();
			assertTrue(call instanceof RoomCall);
			assertTrue(remoteNumber(call).contains("5550900"));
			waitFor(() -> call.isAccepted(), 10000);
			// The first PIN follows about 3 s after the answer, the second about 3 s later
			long answered = call.getStartTime().getTime();
			waitFor(() -> dtmf().size() >= 4, 10000);
			assertTrue(System.currentTimeMillis() - answered >= 2900);
			assertEquals("7001", String.join("", dtmf()));
			waitFor(() -> dtmf().size() == 8, 10000);
			assertTrue(System.currentTimeMillis() - answered >= 5900);
			assertEquals("70014711", String.join("", dtmf()));
			calls().hangupCall();
			waitFor(() -> !calls().isCurrentlyCalling(), 10000);

			// When another call becomes current before the PINs are due, they are not sent to it
			new CallHelper(main).makeVoiceCall("5550900;7002;4712", 3);
			waitFor(() -> calls().isCurrentlyCalling(), 10000);
			callScreen();
			Call room = calls().getCurrentCall();
			waitFor(() -> room.isAccepted(), 10000);
			long roomAnswered = room.getStartTime().getTime();
			new CallHelper(main).makeVoiceCall("5550102", 3);
			waitFor(() -> calls().getCurrentCall() != room && calls().getCurrentCall().isAccepted(), 10000);
			assertTrue(room.isOnHold());
			Thread.sleep(Math.max(0, roomAnswered + 4500 - System.currentTimeMillis()));
			assertEquals(8, dtmf().size());
		} finally {
			app().getTPJniManager().setLoggingInfo(false, false);
			Log.disableLogging();
		}
	}

	/** The digits the native stack logged as sent. */
	private static List<String> dtmf() {
		List<String> digits = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("native")) {
			if (item.msg.startsWith("DTMF ")) {
				digits.add(item.msg.substring(5, 6));
			}
		}
		return digits;
	}
}
