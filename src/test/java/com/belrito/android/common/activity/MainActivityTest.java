/*
 * Signs in past the licence check with helpers inherited from AppTestBase, then checks the main
 * screen: its four action-bar tabs, back handling and menu items, a licence tier without SIP, and
 * the notifications and tab badges raised by voicemail, missed calls, room invites and chat
 * messages. Events are injected either as the native stack's callbacks on the JNI manager or by a
 * second Smack client signed in as bob. Each is then awaited with a bounded poll.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.welmelin.android.common.ui.setting.Settings;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.AppTestBase;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** The main screen (tabs, badges, menu) and the notifications that reach it. */
public class MainActivityTest extends AppTestBase {

	// ApplicationNotificationManager's ids
	private static final int CHAT = 3, CALL = 6, VOICEMAIL = 7, MISSED_CALLS = 8, BACKGROUND_EVENT = 9;

	/**
	 * Shadow of the app's notification manager; notifications are looked up by the ids defined
	 * above.
	 */
	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Collects the tags in tab order, so comparing the whole list also checks that order.
	 */
	private static List<Object> tabTags(MainActivity main) {
		List<Object> tags = new ArrayList<>();
		ActionBar bar = main.getSupportActionBar();
		for (int i = 0; i < bar.getTabCount(); i++) {
			tags.add(bar.getTabAt(i).getTag());
		}
		return tags;
	}

	/** The tab's badge text, "" while hidden. */
	private static String badge(MainActivity main, String tag) {
		// Returns null when no tab has the tag, which differs from the "" of a hidden badge. A
		// badge that is not VISIBLE reads as "" even if it still holds old text.
		ActionBar bar = main.getSupportActionBar();
		for (int i = 0; i < bar.getTabCount(); i++) {
			if (tag.equals(bar.getTabAt(i).getTag())) {
				TextView badge = (TextView) bar.getTabAt(i).getCustomView().findViewById(R.id.tab_badge);
				return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
			}
		}
		return null;
	}

	@Test
	public void mainScreenHasItsTabsAndMenu() throws Exception {
		MainActivity main = loginBehindLicence("carol", "carol-pw");
		// The expected order is contacts, dialpad, chat, call log, and contacts is selected first.
		assertEquals(List.of(MainActivity.TABNAME_CONTACT, MainActivity.TABNAME_DIALPAD,
				MainActivity.TABNAME_CHAT, MainActivity.TABNAME_CALLLOG), tabTags(main));
		assertEquals(MainActivity.TABNAME_CONTACT, main.getSupportActionBar().getSelectedTab().getTag());
		// Clicking the custom view of index 1 selects the dialpad tab.
		main.getSupportActionBar().getTabAt(1).getCustomView().performClick();
		assertEquals(MainActivity.TABNAME_DIALPAD, main.getSupportActionBar().getSelectedTab().getTag());
		// Back goes to the first tab, then puts the app behind, still signed in.
		main.onBackPressed();
		assertEquals(MainActivity.TABNAME_CONTACT, main.getSupportActionBar().getSelectedTab().getTag());
		main.onBackPressed();
		// The second back press does not finish the activity, and the session stays signed in.
		assertFalse(main.isFinishing());
		assertTrue(app().isLoggedIn());

		Menu menu = shadowOf(main).getOptionsMenu();
		assertNotNull(menu.findItem(R.id.presence));
		assertNotNull(menu.findItem(R.id.signout));
		// Each menu item must start its own activity, and nextStartedActivity is asked for that
		// class after each click.
		shadowOf(main).clickMenuItem(R.id.btn_settings);
		nextStartedActivity(Settings.class);
		shadowOf(main).clickMenuItem(R.id.pre_about);
		nextStartedActivity(AboutActivity.class);
		shadowOf(main).clickMenuItem(R.id.presence);
		nextStartedActivity(PresenceEditActivity.class);
	}

	@Test
	public void plainLicenceSignsInForChatOnlyWithoutSip() throws Exception {
		// The plain tier has neither audio nor video; chat comes from the configuration.
		MainActivity main = loginBehindLicence("carol", "carol-pw", "broadtouch business communicator mobile");
		// With this licence SIP is disabled and never connects, yet XMPP connects and the chat tab
		// is present.
		assertFalse(app().isSipEnabled());
		assertFalse(app().getTPJniManager().isSipConnected());
		assertTrue(app().isXmppConnected());
		assertTrue(tabTags(main).contains(MainActivity.TABNAME_CHAT));
		assertEquals("", ((TextView) main.findViewById(R.id.connectivity_label)).getText().toString());
	}

	@Test
	public void voicemailFromTheNetworkIsNotifiedAndBadgedOnTheDialpad() throws Exception {
		MainActivity main = loginBehindLicence("carol", "carol-pw");
		// What the native stack reports on a message-waiting NOTIFY.
		app().getTPJniManager().onMwiNotify(2);
		// A count of 2 must show as the dialpad badge "2" and also raise the voicemail
		// notification.
		waitFor(() -> "2".equals(badge(main, MainActivity.TABNAME_DIALPAD))
				&& notifications().getNotification(VOICEMAIL) != null, 5000);

		// A count of 0 must both hide the badge and cancel the notification.
		app().getTPJniManager().onMwiNotify(0);
		waitFor(() -> "".equals(badge(main, MainActivity.TABNAME_DIALPAD))
				&& notifications().getNotification(VOICEMAIL) == null, 5000);
	}

	@Test
	public void missedCallIsNotifiedAndItsNotificationOpensTheCallLog() throws Exception {
		MainActivity main = loginBehindLicence("carol", "carol-pw");
		// An INVITE from bob as the native stack reports it; the call screen opens.
		app().getTPJniManager().onIncomingCall(201, "", "bob name", "bob", "127.0.0.1", false);
		// The call screen is started from another thread, so this polls until the start is
		// recorded.
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null, 10000);
		// Robolectric only records the start, so the activity is built here from that intent.
		ActivityController<VideoCallActivity> call = Robolectric.buildActivity(VideoCallActivity.class,
				shadowOf(app()).getNextStartedActivity()).setup();
		// Leaving the ringing call screen shows the call in progress.
		call.pause().stop();
		// Once the ringing screen is left, the call-in-progress notification appears.
		assertNotNull(notifications().getNotification(CALL));

		// Ending the call that was never answered raises the missed-call notification and a call
		// log badge of "1".
		app().getTPJniManager().onCallTerminated(201);
		waitFor(() -> notifications().getNotification(MISSED_CALLS) != null, 5000);
		waitFor(() -> "1".equals(badge(main, MainActivity.TABNAME_CALLLOG)), 5000);

		// Tapping it goes through the launcher to the running main screen.
		Intent tap = shadowOf(notifications().getNotification(MISSED_CALLS).contentIntent).getSavedIntent();
		// The launcher forwards the tap to MainActivity; the test hands that intent to the running
		// instance through onNewIntent.
		Robolectric.buildActivity(LauncherActivity.class, tap).setup();
		Intent forwarded = shadowOf(app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
		main.onNewIntent(forwarded);
		assertEquals(MainActivity.TABNAME_CALLLOG, main.getSupportActionBar().getSelectedTab().getTag());
		// Handling the intent selects the call log tab and cancels the notification, and the badge
		// clears afterwards.
		assertNull(notifications().getNotification(MISSED_CALLS));
		waitFor(() -> "".equals(badge(main, MainActivity.TABNAME_CALLLOG)), 5000);
	}

	@Test
	public void roomInviteWhileAwayIsNotifiedAndAskedOnReturn() throws Exception {
		MainActivity main = loginBehindLicence("carol", "carol-pw");
		ActivityController<MainActivity> controller = controllerOf(main);
		// Pausing puts the main screen in the background, so the invite arrives while away.
		controller.pause();
		XMPPConnection bob = smackClient("bob", "bob-xmpp", "session-test");
		try {
			// The nanoTime suffix gives each run a fresh room name.
			MultiUserChat room = new MultiUserChat(bob, "session-" + System.nanoTime() + "@conference.localhost");
			room.create("bob");
			// Submitting an empty form accepts the defaults and opens the new room, as an instant
			// room in multi-user chat.
			room.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
			room.invite("carol@localhost", "join us");
			waitFor(() -> notifications().getNotification(BACKGROUND_EVENT) != null, 10000);

			// Back on the main screen the invite is asked and its notification goes.
			Dialog before = ShadowDialog.getLatestDialog();
			// On resume the invite must appear as a new dialog, different from the one recorded
			// before.
			controller.resume();
			waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), 5000);
			assertNull(notifications().getNotification(BACKGROUND_EVENT));
			// The invite is declined.
			clickDialogButton(ShadowDialog.getLatestDialog(), Dialog.BUTTON_NEGATIVE);
		} finally {
			// Done in finally, so bob's connection closes even when an assertion fails.
			bob.disconnect();
		}
	}

	@Test
	public void chatMessageIsNotifiedAndBadgedOnTheChatTab() throws Exception {
		MainActivity main = loginBehindLicence("carol", "carol-pw");
		XMPPConnection bob = smackClient("bob", "bob-xmpp", "session-test");
		try {
			// Addressed to carol as a one-to-one chat message.
			Message message = new Message("carol@localhost", Message.Type.chat);
			message.setBody("hello carol");
			bob.sendPacket(message);
			// The chat notification comes first, then the chat tab badge shows "1".
			waitFor(() -> notifications().getNotification(CHAT) != null, 10000);
			waitFor(() -> "1".equals(badge(main, MainActivity.TABNAME_CHAT)), 5000);
		} finally {
			bob.disconnect();
		}
	}
}
