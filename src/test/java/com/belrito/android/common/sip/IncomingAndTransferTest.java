/*
 * Tests incoming calls, a second call during an active one, blind and talk-first transfer, and
 * conferences, reusing CallsTest's static helpers. ring feeds an incoming call through the JNI
 * manager and builds the screen the app asks for. choose runs the in-call contact chooser by hand
 * and returns its result to the call screen, which is how transfers and conferences are started.
 * Recorded activity starts are consumed one at a time, so the waiting-call test delivers the
 * second start to the already open screen as a new intent.
 */
package com.belrito.android.common.sip;

import static com.belrito.android.common.sip.CallsTest.answeredCall;
import static com.belrito.android.common.sip.CallsTest.callScreen;
import static com.belrito.android.common.sip.CallsTest.calls;
import static com.belrito.android.common.sip.CallsTest.hangUp;
import static com.belrito.android.common.sip.CallsTest.jni;
import static com.belrito.android.common.sip.CallsTest.pickOption;
import static com.belrito.android.common.sip.CallsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.IncallContactChooserActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.VideoCallActivity;
import com.belrito.android.common.calls.Call;

import java.time.Duration;

import org.belrito.android.R;
import org.belrito.common.application.AppTestBase;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Incoming calls, call waiting and swap, transfer and conference against the native stand-in. */
public class IncomingAndTransferTest extends AppTestBase {

	/** ApplicationNotificationManager's id of the missed-calls notification */
	private static final int MISSED_CALLS = 8;

	/**
	 * Runs once for the class before any test, as in CallsTest.
	 */
	@BeforeClass
	public static void prosody() throws Exception {
		startProsody();
	}

	/** An INVITE from the user, reported as the device does; returns the call screen the app opens. */
	private static ActivityController<VideoCallActivity> ring(int id, String user, boolean video) throws Exception {
		// Reports the call with the user plus " name" as the display name, waits until
		// SipCallManager holds a call with that id, then builds the screen from the recorded
		// start.
		jni().onIncomingCall(id, "", user + " name", user, "127.0.0.1", video);
		waitFor(() -> calls().getCall(id) != null, 10000);
		return callScreen();
	}

	/**
	 * Presses the screen's button that opens the in-call contact chooser, dials the number on its
	 * dialpad tab, picks the option (if asked) and hands the chooser's result back to the screen.
	 */
	private static void choose(VideoCallActivity screen, int button, String number, String option) throws Exception {
		screen.findViewById(button).performClick();
		// Robolectric only records startActivityForResult, so the request is taken and the chooser
		// is built from its intent.
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		IncallContactChooserActivity chooser = Robolectric.buildActivity(IncallContactChooserActivity.class,
				request.intent).setup().get();
		EditText digits = (EditText) chooser.findViewById(R.id.digitsText);
		digits.setText(number);
		chooser.findViewById(R.id.voice_button).performClick();
		// Idling runs the work queued by the voice click, which either opens the option dialog or
		// finishes the chooser.
		shadowOf(Looper.getMainLooper()).idle();
		// A null option is for a chooser that acts at once without asking, as when adding a
		// conference participant.
		if (option != null) {
			pickOption(option);
		}
		assertTrue(chooser.isFinishing());
		// Hands the chooser's result code and intent to the screen as if the system returned them,
		// so the screen acts on the chosen number and option.
		shadowOf(screen).receiveResult(request.intent, shadowOf(chooser).getResultCode(),
				shadowOf(chooser).getResultIntent());
	}

	@Test
	public void incomingCallIsAnswered() throws Exception {
		loginBehindLicence("alice", "alice-pw");
		VideoCallActivity screen = ring(100, "bob", false).get();
		assertEquals(screen.getString(R.string.incoming_voice_call), text(screen, R.id.tv_call_status));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_call_layout_incomingcall).getVisibility());
		assertEquals("bob name", text(screen, R.id.tv_call_displayname));
		assertEquals(View.GONE, screen.findViewById(R.id.btn_video_call_answer).getVisibility());

		screen.findViewById(R.id.btn_call_answer).performClick();
		waitFor(() -> screen.findViewById(R.id.tv_call_clock).getVisibility() == View.VISIBLE, 10000);
		Call call = calls().getCurrentCall();
		// Id 100 is the one rung, and the call is accepted, incoming and audio only.
		assertTrue(call.getId() == 100 && call.isAccepted() && !call.isOutgoing() && !call.isVideo());
		assertEquals(View.GONE, screen.findViewById(R.id.rl_call_layout_incomingcall).getVisibility());
		hangUp(screen);

		// a video call answered with video goes on as video
		new CallsTest().cameras();
		// This class has no camera setup of its own, so it borrows CallsTest's before ringing with
		// video; answering with video keeps the call video.
		VideoCallActivity video = ring(101, "bob", true).get();
		video.findViewById(R.id.btn_video_call_answer).performClick();
		waitFor(() -> calls().getCall(101).isAccepted(), 10000);
		assertTrue(calls().getCall(101).isVideo());
		hangUp(video);
	}

	@Test
	public void unansweredCallsAreRejectedMissedOrTimedOut() throws Exception {
		loginBehindLicence("alice", "alice-pw");
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// rejected by the user
		VideoCallActivity screen = ring(100, "bob", false).get();
		// a second call while one rings is turned away
		calls().onIncomingCall(101, "", "carol name", "carol", "127.0.0.1", false);
		// Call 101 was offered straight to SipCallManager while 100 rang and was turned away.
		// Rejecting 100 then leaves neither call and no missed-call notification, id 8.
		screen.findViewById(R.id.btn_call_reject).performClick();
		waitFor(screen::isFinishing, 10000);
		assertNull(calls().getCall(100));
		assertNull(calls().getCall(101));
		assertNull(shadowOf(notifications).getNotification(MISSED_CALLS));

		// cancelled by the caller: a missed call
		VideoCallActivity missed = ring(102, "bob", false).get();
		// The caller ending the call while it rings counts as missed, so notification 8 appears.
		jni().onCallTerminated(102);
		waitFor(missed::isFinishing, 10000);
		assertFalse(calls().isCurrentlyCalling());
		assertNotNull(shadowOf(notifications).getNotification(MISSED_CALLS));

		// not answered within 30 s: rejected by the app
		VideoCallActivity unanswered = ring(103, "bob", false).get();
		// After 29 s the call is still ringing, and after 2 more (31 s in all) it is gone, which
		// places the app's ring timeout between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertNotNull(calls().getCall(103));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(unanswered.isFinishing());
		assertNull(calls().getCall(103));
	}

	@Test
	public void waitingCallIsAcceptedAndSwapped() throws Exception {
		MainActivity main = loginBehindLicence("alice", "alice-pw");
		ActivityController<VideoCallActivity> controller = callScreenAfterDial(main);
		VideoCallActivity screen = controller.get();
		int first = calls().getCurrentCall().getId();

		// carol calls in: the open screen gets the call as a new intent and asks
		jni().onIncomingCall(110, "", "carol name", "carol", "127.0.0.1", false);
		waitFor(() -> calls().getCall(110) != null, 10000);
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
		// The screen is already open, so the new start reaches it as a new intent, and it answers
		// with the waiting-call dialog.
		controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		waiting.findViewById(R.id.call_accept_audio).performClick();

		waitFor(() -> calls().getCurrentCall().getId() == 110 && calls().getCurrentCall().isAccepted(), 10000);
		// Accepting with audio makes 110 current and puts the first call on hold.
		assertTrue(calls().getCall(first).isOnHold());
		LinearLayout held = (LinearLayout) screen.findViewById(R.id.waiting_calls_layout);
		waitFor(() -> held.getChildCount() == 1, 10000);
		assertEquals("carol name", text(screen, R.id.tv_call_displayname));
		assertEquals("Frank Fisher", ((TextView) held.getChildAt(0).findViewById(R.id.background_call_name)).getText().toString());

		// a third call finds both lines busy
		calls().onIncomingCall(111, "", "dave", "dave", "127.0.0.1", false);
		// Offered straight to SipCallManager while two calls exist, the third is dropped at once.
		assertNull(calls().getCall(111));

		// tapping the held call swaps the two
		held.getChildAt(0).performClick();
		// Clicking the held row resumes the first call and holds 110; the row then carries 110 as
		// its tag.
		waitFor(() -> calls().getCurrentCall().getId() == first && !calls().getCurrentCall().isOnHold(), 10000);
		assertTrue(calls().getCall(110).isOnHold());
		waitFor(() -> held.getChildCount() == 1 && (Integer) held.getChildAt(0).getTag() == 110, 10000);
		assertEquals("Frank Fisher", text(screen, R.id.tv_call_displayname));
		// ending the current call brings the held one forward
		screen.findViewById(R.id.btn_call_hangup).performClick();
		// Hanging up the current call removes it and brings 110 forward with no held rows left;
		// hangUp then ends 110.
		waitFor(() -> calls().getCall(first) == null && calls().getCurrentCall().getId() == 110
				&& held.getChildCount() == 0, 10000);
		hangUp(screen);
	}

	private static ActivityController<VideoCallActivity> callScreenAfterDial(MainActivity main) throws Exception {
		// Dials 5550111 with the voice button and returns the controller, which the waiting-call
		// test needs for newIntent.
		CallsTest.type(main, "5550111");
		main.findViewById(R.id.voice_button).performClick();
		ActivityController<VideoCallActivity> controller = callScreen();
		waitFor(() -> controller.get().findViewById(R.id.tv_call_clock).getVisibility() == View.VISIBLE, 10000);
		return controller;
	}

	@Test
	public void blindTransferToAnotherPartyEndsTheCall() throws Exception {
		MainActivity main = loginBehindLicence("alice", "alice-pw");
		VideoCallActivity screen = answeredCall(main, "5550102", R.id.voice_button);

		// the caller itself is refused
		choose(screen, R.id.btn_call_addcall, "5550102", screen.getString(R.string.transfer));
		// Transfer to the number already in the call is refused with a toast, and the call goes
		// on.
		assertEquals(screen.getString(R.string.operation_not_allowed_for_the_same_caller), ShadowToast.getTextOfLatestToast());
		assertTrue(calls().isCurrentlyCalling());

		// A blind transfer to another number ends the call on this side and closes the screen.
		choose(screen, R.id.btn_call_addcall, "5550103", screen.getString(R.string.transfer));
		waitFor(screen::isFinishing, 10000);
		assertFalse(calls().isCurrentlyCalling());
		assertEquals(screen.getString(R.string.call_terminated), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void talkFirstTransferJoinsBothParties() throws Exception {
		MainActivity main = loginBehindLicence("alice", "alice-pw");
		VideoCallActivity screen = answeredCall(main, "5550102", R.id.voice_button);
		int first = calls().getCurrentCall().getId();

		choose(screen, R.id.btn_call_addcall, "5550103", screen.getString(R.string.talk_and_transfer));
		// Talk-first dials the target and holds the first call; the new call is marked as
		// talk-first.
		waitFor(() -> calls().getCurrentCall().getId() != first && calls().getCurrentCall().isAccepted(), 10000);
		assertTrue(calls().getCall(first).isOnHold());
		assertTrue(calls().getCurrentCall().isTransferTalkFirst());
		View transfer = screen.findViewById(R.id.btn_call_transfercall);
		waitFor(() -> transfer.getVisibility() == View.VISIBLE && transfer.isEnabled(), 10000);

		// Once the transfer button is visible and enabled, clicking it ends both calls here.
		transfer.performClick();
		waitFor(() -> !calls().isCurrentlyCalling() && screen.isFinishing(), 10000);
	}

	@Test
	public void conferenceIsCreatedAndGetsAParticipant() throws Exception {
		MainActivity main = loginBehindLicence("alice", "alice-pw");
		VideoCallActivity screen = answeredCall(main, "5550102", R.id.voice_button);

		choose(screen, R.id.btn_call_addcall, "5550103", screen.getString(R.string.conference));
		// Choosing conference turns the current call into a conference, and the screen shows the
		// add-participant and manage buttons and the conference label.
		waitFor(() -> calls().getCurrentCall().isConference(), 10000);
		View addParticipant = screen.findViewById(R.id.btn_call_addparticipant);
		waitFor(() -> addParticipant.getVisibility() == View.VISIBLE, 10000);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_manage_conference).getVisibility());
		assertEquals(screen.getString(R.string.conference), text(screen, R.id.tv_call_displaymobile));

		// in a conference the chooser adds the number at once
		choose(screen, R.id.btn_call_addparticipant, "5550104", null);
		// the "dialing" spinner closes on the stand-in's report
		Dialog spinner = ShadowDialog.getLatestDialog();
		// Adding a participant shows a ProgressDialog, which closes when the native side reports
		// back.
		assertTrue(spinner instanceof ProgressDialog);
		waitFor(() -> !spinner.isShowing(), 10000);
		// Three remote contacts match the three numbers dialled: 5550102, 5550103 and 5550104.
		assertEquals(3, calls().getConfCall().getRemoteContactInfosList().size());

		// the participants' list
		screen.findViewById(R.id.btn_manage_conference).performClick();
		android.app.AlertDialog list = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(3, list.getListView().getAdapter().getCount());
		// The participants' dialog is closed with its positive button before hanging up.
		list.getButton(Dialog.BUTTON_POSITIVE).performClick();
		hangUp(screen);
	}
}
