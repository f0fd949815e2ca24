/*
 * Drives the signed-in app through outgoing and incoming calls by clicking real views and by
 * calling TPJniManager's callback methods directly, as the native side would, then checks
 * SipCallManager's Call state and the VideoCallActivity screen. The static helpers are reused by
 * IncomingAndTransferTest: type picks the dialpad tab and presses keys, callScreen turns the
 * activity start the app recorded into a built VideoCallActivity, answeredCall chains both and
 * waits for the call clock, and hangUp waits for the manager and the screen to finish. callScreen
 * consumes the recorded start, so it is called once per screen the app opens.
 */
package com.belrito.android.common.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.VideoCallActivity;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.common.view.Dialpad;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.AppTestBase;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Outgoing audio and video calls and the in-call controls against the native stand-in. */
public class CallsTest extends AppTestBase {

	/**
	 * Runs once before any test in this class, so whatever startProsody sets up is shared by all
	 * of them rather than redone per test.
	 */
	@BeforeClass
	public static void prosody() throws Exception {
		startProsody();
	}

	/** The phone has a back and a front camera, which video calling needs. */
	@Before
	public void cameras() {
		// Registers camera ids 0 and 1 with facing 0 and 1, which Camera.CameraInfo defines as
		// back and front. It runs before each test, and IncomingAndTransferTest calls it on a new
		// instance to get the same cameras.
		for (int i = 0; i < 2; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = i;
			ShadowCamera.addCameraInfo(i, info);
		}
	}

	static SipCallManager calls() {
		return app().getSipCallManager();
	}

	static TPJniManager jni() {
		return app().getTPJniManager();
	}

	static String text(VideoCallActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Opens the dialpad tab and types the number on its keys. */
	static void type(MainActivity main, String number) throws Exception {
		// Tab index 1 is the dialpad; its view may appear only after the tab change is processed,
		// hence the wait.
		main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(1));
		waitFor(() -> main.findViewById(R.id.dialPad) != null, 10000);
		Dialpad pad = (Dialpad) main.findViewById(R.id.dialPad);
		for (char c : number.toCharArray()) {
			// Key tags run 0 to 8 for digits 1 to 9, and 10 for 0. So '1' maps to 0, '5' to 4 and
			// '0' to 10, and typing 5550111 presses tags 4, 4, 4, 10, 0, 0, 0. Only digit strings
			// fit this mapping.
			pad.findViewWithTag(c == '0' ? 10 : c - '1').performClick();
		}
		// Holds only if the digits field was empty beforehand, which is why tests clear it with
		// setText("") before typing again.
		assertEquals(number, ((EditText) main.findViewById(R.id.digitsText)).getText().toString());
	}

	/** The call screen the app asked to start, kept with its controller (for new intents). */
	static ActivityController<VideoCallActivity> callScreen() throws Exception {
		// Waits up to 10 s for the start the app records. getNextStartedActivity then removes it,
		// so the next callScreen sees the following start and not this one.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(VideoCallActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric does not launch the recorded intent, so the screen is built from it, and
		// setup takes it through create, start and resume. The controller is returned so callers
		// can deliver later intents with newIntent.
		return Robolectric.buildActivity(VideoCallActivity.class, intent).setup();
	}

	/** Dials from the dialpad tab and waits until the callee (the stand-in) has answered. */
	static VideoCallActivity answeredCall(MainActivity main, String number, int button) throws Exception {
		type(main, number);
		main.findViewById(button).performClick();
		VideoCallActivity screen = callScreen().get();
		// The call clock turning visible is taken as the sign that the callee answered.
		waitFor(() -> screen.findViewById(R.id.tv_call_clock).getVisibility() == View.VISIBLE, 10000);
		return screen;
	}

	/** Presses a call-option row (by its text) in the latest dialog's list. */
	static void pickOption(String option) {
		// Uses whichever dialog was shown last, so it must run right after the action that opens
		// the option chooser.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ListView list = (ListView) find(dialog.getWindow().getDecorView(), ListView.class, 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built afresh from the adapter, and the first TextView that find returns
			// in it is compared with the option text.
			View row = list.getAdapter().getView(i, null, list);
			if (option.equals(((TextView) find(row, TextView.class, 0)).getText().toString())) {
				// Clicks with position i and id i, then idles the main looper so work the click
				// queued on the main thread runs before the caller checks the outcome.
				list.performItemClick(row, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached only when no row's text matched the option.
		throw new AssertionError("no option " + option);
	}

	static void hangUp(VideoCallActivity screen) throws Exception {
		screen.findViewById(R.id.btn_call_hangup).performClick();
		// Waits for both the manager to hold no call and the screen to finish, so the next step
		// starts idle.
		waitFor(() -> !calls().isCurrentlyCalling() && screen.isFinishing(), 10000);
	}

	/** The texts of the call-option rows in the latest dialog's list. */
	static List<String> options() {
		// Same row lookup as pickOption, but it only collects the texts, so a test can check what
		// is offered without clicking.
		ListView list = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, 0);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(((TextView) find(list.getAdapter().getView(i, null, list), TextView.class, 0)).getText().toString());
		}
		return texts;
	}

	@Test
	public void audioCallThroughTheCallOptionChooser() throws Exception {
		MainActivity main = loginBehindLicence("alice", "alice-pw");
		// video is offered for every number but the voicemail number
		type(main, "5550999");
		// A long click opens the option chooser instead of dialling; for 5550999 the video-call
		// row must be absent.
		main.findViewById(R.id.voice_button).performLongClick();
		assertFalse(options().contains(main.getString(R.string.contextmenu_videocall)));
		ShadowDialog.getLatestDialog().dismiss();
		((EditText) main.findViewById(R.id.digitsText)).setText("");
		// delete takes away the selected digits and no more
		type(main, "5550111");
		((EditText) main.findViewById(R.id.digitsText)).setSelection(4, 7);
		// With 5550111 in the field and characters 4 to 7 selected, delete removes the selected
		// 111 and leaves 5550.
		main.findViewById(R.id.deleteButton).performClick();
		assertEquals("5550", ((EditText) main.findViewById(R.id.digitsText)).getText().toString());
		((EditText) main.findViewById(R.id.digitsText)).setText("");
		type(main, "5550111");
		main.findViewById(R.id.voice_button).performLongClick();
		assertTrue(options().contains(main.getString(R.string.contextmenu_videocall)));
		// Picking the VoIP call row starts an audio call, which the following callScreen picks up.
		pickOption(main.getString(R.string.callsettings_broadworks_mobility_chooser_voip_call));
		VideoCallActivity screen = callScreen().get();
		assertEquals("Frank Fisher", text(screen, R.id.tv_call_displayname));
		waitFor(() -> screen.findViewById(R.id.tv_call_clock).getVisibility() == View.VISIBLE, 10000);
		Call call = calls().getCurrentCall();
		assertTrue(call.isOutgoing() && call.isAccepted() && !call.isVideo());
		assertTrue(screen.findViewById(R.id.btn_call_hold).isEnabled());
		// The pattern 00:0[1-9] matches from one to nine seconds, so the clock has started
		// counting from the answer.
		waitFor(() -> text(screen, R.id.tv_call_clock).matches("00:0[1-9]"), 10000);
		hangUp(screen);
	}

	@Test
	public void withoutSipConnectionTheCallOptionChooserIsOffered() throws Exception {
		MainActivity main = loginBehindLicence("alice", "alice-pw");
		// Drops the SIP connection through the JNI manager, and the test waits for the drop before
		// dialling.
		jni().internetUnavailable();
		waitFor(() -> !app().isSipConnected(), 10000);
		type(main, "5550102");
		// A plain click without SIP gives the connection-lost toast and the chooser, whose first
		// row must be VoIP call, and no call is placed.
		main.findViewById(R.id.voice_button).performClick();
		waitForToast(main.getString(R.string.connectionlost), 10000);
		Dialog chooser = ShadowDialog.getLatestDialog();
		assertTrue(chooser.isShowing());
		ListView options = (ListView) find(chooser.getWindow().getDecorView(), ListView.class, 0);
		assertEquals(main.getString(R.string.callsettings_broadworks_mobility_chooser_voip_call),
				((TextView) find(options.getAdapter().getView(0, null, options), TextView.class, 0)).getText().toString());
		assertFalse(calls().isCurrentlyCalling());
	}

	@Test
	public void videoCallIsDowngradedAndUpgradedAgain() throws Exception {
		MainActivity main = loginBehindLicence("alice", "alice-pw");
		// Dialled with the video button, so the answered call is video, the video and overlay
		// fragments are added and the speaker is turned on.
		VideoCallActivity screen = answeredCall(main, "5550102", R.id.video_button);
		assertTrue(calls().getCurrentCall().isVideo());
		waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("VIDEO_CALL_OVERLAY_FRAGMENT") != null, 10000);
		assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("VIDEO_CALL_FRAGMENT"));
		assertTrue(jni().getSpeakerOn());

		// the controls hide after 3 s and come back on a tap on the picture
		Fragment overlay = screen.getSupportFragmentManager().findFragmentByTag("VIDEO_CALL_OVERLAY_FRAGMENT");
		// Advancing the main looper's clock by 3 s fires the overlay's hide timer without real
		// waiting. The overlay is detached rather than removed, so a tap on the remote view can
		// attach the same fragment again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(overlay.isDetached());
		screen.findViewById(R.id.remoteView).performClick();
		waitFor(() -> !overlay.isDetached(), 10000);

		// overflow menu -> voice only
		screen.findViewById(R.id.btn_video_call_popup_overflow).performClick();
		waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("CALL_OVERFLOW_FRAGMENT") != null, 10000);
		ListView menu = (ListView) screen.findViewById(R.id.callOverflowFragmentContainer).findViewById(android.R.id.list);
		// Position 1 in the overflow list is the voice-only item.
		menu.performItemClick(null, 1, 0);
		waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("VIDEO_CALL_FRAGMENT") == null, 10000);
		assertFalse(calls().getCurrentCall().isVideo());

		// add video again: the stand-in accepts the upgrade
		View addVideo = screen.findViewById(R.id.btn_call_addvideo);
		waitFor(addVideo::isEnabled, 10000);
		addVideo.performClick();
		waitFor(() -> calls().getCurrentCall().isVideo(), 10000);
		waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("VIDEO_CALL_OVERLAY_FRAGMENT") != null, 10000);

		// the far end drops video, then asks for it again: the user accepts
		int id = calls().getCurrentCall().getId();
		// The far end's downgrade and later video invite are fed through the JNI manager with the
		// current call id.
		jni().onDowngradeToAudio(id);
		waitFor(() -> !calls().getCurrentCall().isVideo()
				&& screen.getSupportFragmentManager().findFragmentByTag("VIDEO_CALL_FRAGMENT") == null, 10000);
		jni().onVideoInvite(id);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
		// The positive button accepts the invite. The call is already video right after the click,
		// while the fragment appears later.
		clickDialogButton(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
		assertTrue(calls().getCurrentCall().isVideo());
		waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("VIDEO_CALL_FRAGMENT") != null, 10000);
		hangUp(screen);
	}

	@Test
	public void incomingVideoCallIsAnsweredWithVideo() throws Exception {
		loginBehindLicence("alice", "alice-pw");
		jni().onIncomingCall(120, "", "bob name", "bob", "127.0.0.1", true);
		VideoCallActivity screen = callScreen().get();
		assertEquals(screen.getString(R.string.incoming_video_call), text(screen, R.id.tv_call_status));
		View answerVideo = screen.findViewById(R.id.btn_video_call_answer);
		assertEquals(View.VISIBLE, answerVideo.getVisibility());
		answerVideo.performClick();
		waitFor(() -> calls().getCurrentCall().isAccepted() && calls().getCurrentCall().isVideo(), 10000);
		waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("VIDEO_CALL_FRAGMENT") != null, 10000);
		hangUp(screen);
	}

	@Test
	public void audioLicenceOffersNoVideo() throws Exception {
		// The third argument selects an audio licence. It hides the dialpad's video button
		// (INVISIBLE) and removes the screen's video-answer and add-video buttons (GONE).
		MainActivity main = loginBehindLicence("alice", "alice-pw", "broadtouch business communicator mobile - audio");
		type(main, "5550102");
		assertEquals(View.INVISIBLE, main.findViewById(R.id.video_button).getVisibility());
		jni().onIncomingCall(121, "", "bob name", "bob", "127.0.0.1", true);
		VideoCallActivity screen = callScreen().get();
		assertEquals(View.GONE, screen.findViewById(R.id.btn_video_call_answer).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.btn_call_addvideo).getVisibility());
		screen.findViewById(R.id.btn_call_answer).performClick();
		waitFor(() -> calls().getCurrentCall().isAccepted(), 10000);
		// the far end asks for video: refused without asking the user
		int dialogs = ShadowDialog.getShownDialogs().size();
		// The dialog count taken before the invite is unchanged after idling, which shows no
		// prompt was opened; the call stays audio.
		calls().onVideoInvite(121);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertFalse(calls().getCurrentCall().isVideo());
		hangUp(screen);
	}

	@Test
	public void inCallHoldMuteSpeakerVolumeAndKeypad() throws Exception {
		MainActivity main = loginBehindLicence("alice", "alice-pw");
		VideoCallActivity screen = answeredCall(main, "5550102", R.id.voice_button);

		// hold: shown at once, the button waits for the native side's report
		View hold = screen.findViewById(R.id.btn_call_hold);
		// Hold changes the status text at once but disables the button until the native side
		// reports the hold. Mute stays disabled while the call is held.
		hold.performClick();
		assertEquals(screen.getString(R.string.onhold), text(screen, R.id.tv_call_status));
		assertFalse(hold.isEnabled());
		waitFor(() -> hold.isEnabled(), 10000);
		assertTrue(hold.isSelected() && calls().getCurrentCall().isOnHold());
		assertFalse(screen.findViewById(R.id.btn_call_mute).isEnabled());
		hold.performClick();
		waitFor(() -> hold.isEnabled(), 10000);
		assertFalse(hold.isSelected() || calls().getCurrentCall().isOnHold());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_call_clock).getVisibility());

		View mute = screen.findViewById(R.id.btn_call_mute);
		mute.performClick();
		assertTrue(mute.isSelected() && calls().getCurrentCall().isMuted());
		mute.performClick();
		assertFalse(mute.isSelected() || calls().getCurrentCall().isMuted());

		View speaker = screen.findViewById(R.id.btn_call_speaker);
		boolean wasOn = jni().getSpeakerOn();
		speaker.performClick();
		assertEquals(!wasOn, jni().getSpeakerOn());
		assertEquals(!wasOn, speaker.isSelected());

		// volume keys step the call volume 0..5, shown in a toast
		int step = jni().getVolume();
		// Volume down lowers the step by one and shows it in the toast's progress bar; this needs
		// a starting step of at least 1.
		screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(step - 1, jni().getVolume());
		ProgressBar bar = (ProgressBar) ShadowToast.getLatestToast().getView().findViewById(R.id.volume_toast_progress);
		assertEquals(step - 1, bar.getProgress());
		screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// Two presses up from step - 1 end at the top step, 5. From a start of 4 the steps go 3,
		// 4, 5; from a start of 5 they go 4, 5, and the second press stays at 5.
		screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(5, jni().getVolume());

		// DTMF keypad
		screen.findViewById(R.id.btn_call_dialpad).performClick();
		// The in-call keypad is a PopupWindow, found as the application's latest one.
		PopupWindow keypad = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(keypad.isShowing());
		keypad.getContentView().findViewById(R.id.button1).performClick();
		keypad.getContentView().findViewById(R.id.buttonpound).performClick();
		assertEquals("1#", ((TextView) keypad.getContentView().findViewById(R.id.call_popup_digitsText)).getText().toString());
		hangUp(screen);
	}

	@Test
	public void rejectedCallShowsRejectedAndClosesTheScreen() throws Exception {
		MainActivity main = loginBehindLicence("alice", "alice-pw");
		type(main, "5550103");
		main.findViewById(R.id.voice_button).performClick();
		VideoCallActivity screen = callScreen().get();
		int id = calls().getCurrentCall().getId();
		// the callee declines before the stand-in's answer is due
		jni().onOutgoingCallRejected(id);
		// The rejection arrives before any answer, so the screen finishes showing the rejected
		// status and the manager holds no call.
		waitFor(screen::isFinishing, 10000);
		assertEquals(screen.getString(R.string.call_rejected), text(screen, R.id.tv_call_status));
		assertFalse(calls().isCurrentlyCalling());
	}
}
