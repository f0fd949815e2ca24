package com.belrito.android.common.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.support.v7.app.ActionBar;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.GroupChatActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.ParticipantChooserActivity;
import com.belrito.android.common.activity.SearchRoomsActivity;
import com.belrito.android.xmpp.ParticipantData;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.database.DBMessage;


import org.belrito.android.R;
import org.belrito.common.application.AppTestBase;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Group chat and rooms as alice does them in the app, against prosody; bob, the other
 * party, is a plain Smack client.
 */
public class GroupChatTest extends AppTestBase {

	private static final String ALICE = "alice@localhost", BOB = "bob@localhost";

	private XMPPConnection bob;

	@BeforeClass
	public static void prosody() throws Exception {
		startProsody();
	}

	/** Alice and bob are buddies of each other (both subscriptions). */
	@Before
	public void buddies() throws Exception {
		// the XMPP library's singleton outlives the app of an earlier test in this JVM, with that
		// app's listeners; this test's app gets one of its own, as a new process would
		java.lang.reflect.Field connector = XMPPConnector.class.getDeclaredField("instance");
		connector.setAccessible(true);
		connector.set(null, null);
		// a phone of its own, so its XMPP resource is not that of other tests' sessions
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("gc-phone");
		XMPPConnection alice = smackClient("alice", "alice-xmpp", "gc");
		bob = smackClient("bob", "bob-xmpp", "gc");
		// both accept every request (Smack's default), so none left pending by other runs asks the app
		alice.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		bob.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		Thread.sleep(500);
		if (!mutual(alice, BOB) || !mutual(bob, ALICE)) {
			alice.getRoster().createEntry(BOB, "Bob", null);
			bob.getRoster().createEntry(ALICE, "Alice", null);
			waitFor(() -> mutual(alice, BOB) && mutual(bob, ALICE), 10000);
		}
		alice.disconnect();
	}

	@After
	public void bobOff() {
		if (bob != null) {
			bob.disconnect();
		}
	}

	@Test
	public void createInviteTalkKickAndLeave() throws Exception {
		MainActivity main = loggedIn();
		PacketCollector invitations = bob.createPacketCollector(new PacketExtensionFilter("x", "jabber:x:conference"));

		// Chats tab menu: new group chat, tick bob, OK
		openChatsTab(main);
		shadowOf(main).clickMenuItem(R.id.new_chat_group);
		ShadowActivity.IntentForResult pick = startedForResult(main, ParticipantChooserActivity.class);
		ParticipantChooserActivity chooser = Robolectric.buildActivity(ParticipantChooserActivity.class, pick.intent)
				.setup().get();
		ListView buddies = (ListView) chooser.findViewById(R.id.list);
		shadowOf(buddies).performItemClick(position(buddies, BOB));
		chooser.findViewById(R.id.participants_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

		// the room is created and opened; bob is invited and joins
		GroupChatActivity group = started(GroupChatActivity.class);
		GroupChatBean bean = (GroupChatBean) MockMSRPChatManager.getInstance().getCurrentChat();
		String room = bean.getSessionId();
		assertTrue(room, room.matches(".+-unique-[0-9a-f]{40}@conference\\.localhost"));
		Packet invitation = invitations.nextResult(10000);
		assertNotNull("bob is invited", invitation);
		assertEquals(room, ((GroupChatInvitation) invitation.getExtension("x", "jabber:x:conference")).getRoomAddress());
		MultiUserChat bobRoom = new MultiUserChat(bob, room);
		bobRoom.join(BOB);
		waitFor(() -> bean.isOccupant(BOB) && bean.isOwner(ALICE), 10000);
		waitFor(() -> shown(group).contains("<b>Bob</b> " + group.getString(R.string.joined_chat)), 10000);

		// alice writes, bob reads; bob answers, alice's screen shows it
		((EditText) group.findViewById(R.id.edit_chat_msg)).setText("Hello room");
		group.findViewById(R.id.btn_chat_send).performClick();
		Message atBob = bobRoom.nextMessage(10000);
		while (atBob != null && (atBob.getBody() == null || !atBob.getBody().contains("Hello room"))) {
			atBob = bobRoom.nextMessage(10000);
		}
		assertNotNull("bob reads alice's message", atBob);
		bobRoom.sendMessage("Hello alice");
		waitFor(() -> shown(group).contains("Hello alice"), 10000);

		// a member whose nick holds alice's JID is someone else: his message comes in as his, and
		// his leaving is told once and keeps alice in the room
		XMPPConnection other = smackClient("bob", "bob-xmpp", "gc2");
		MultiUserChat otherRoom = new MultiUserChat(other, room);
		otherRoom.join("x" + ALICE);
		otherRoom.sendMessage("Not alice");
		waitFor(() -> shown(group).contains("Not alice"), 10000);
		assertTrue(received(group, "Not alice"));
		otherRoom.leave();
		other.disconnect();
		bobRoom.sendMessage("Still here");
		waitFor(() -> shown(group).contains("Still here"), 10000);
		String left = "<b>x" + ALICE + "</b> " + group.getString(R.string.left_chat);
		assertEquals(1, shown(group).split(java.util.regex.Pattern.quote(left), -1).length - 1);
		assertFalse(group.isFinishing());

		// the chats tab lists the room under the title of its screen
		String title = ((TextView) group.findViewById(R.id.tv_chat_displayname)).getText().toString();
		ListView chats = (ListView) main.findViewById(R.id.chat_tab_listview);
		int row = 0;
		while (chats.getAdapter().getItem(row) != bean) {
			row++;
		}
		assertEquals(title, ((TextView) chats.getAdapter().getView(row, null, chats).findViewById(R.id.chat_title)).getText().toString());

		// participants: bob is listed; alice, the owner, kicks him
		Dialog before = ShadowDialog.getLatestDialog();
		shadowOf(group).clickMenuItem(R.id.action_participants_view);
		Dialog participants = dialogAfter(before);
		ListView list = (ListView) find(participants.getWindow().getDecorView(), ListView.class, 0);
		shadowOf(list).performItemClick(position(list, BOB));
		Dialog options = dialogAfter(participants);
		ListView actions = (ListView) find(options.getWindow().getDecorView(), ListView.class, 0);
		assertEquals(group.getString(R.string.group_chat_participant_kick), actions.getAdapter().getItem(0).toString());
		shadowOf(actions).performItemClick(0);
		waitFor(() -> !bean.isOccupant(BOB)
				&& shown(group).contains("<b>Bob</b> " + group.getString(R.string.left_chat)), 10000);

		// leave: the room is left and the screen closes
		shadowOf(group).clickMenuItem(R.id.leave_chat);
		assertTrue(group.isFinishing());
		assertFalse(bean.getXmppRoom().getChat().isJoined());
	}

	@Test
	public void invitationIsDeclinedOrJoinedAndAMembersOnlyRoomRefuses() throws Exception {
		MainActivity main = loggedIn();

		// decline: bob hears of it
		MultiUserChat first = room("Tea", false);
		String[] declined = new String[1];
		first.addInvitationRejectionListener(new InvitationRejectionListener() {
			public void invitationDeclined(String invitee, String reason) {
				declined[0] = invitee;
			}
		});
		first.invite(ALICE, "tea?");
		Dialog invite = invitation(null);
		clickDialogButton(invite, Dialog.BUTTON_NEGATIVE);
		waitFor(() -> declined[0] != null, 10000);
		assertEquals(ALICE, StringUtils.parseBareAddress(declined[0]));
		// asked once only, though the room's invitation carries both forms
		assertNull(showingInvitation(null));

		// join: the room opens with alice in it
		MultiUserChat second = room("Lunch", false);
		second.invite(ALICE, "lunch?");
		invite = invitation(invite);
		clickDialogButton(invite, Dialog.BUTTON_POSITIVE);
		ActivityController<GroupChatActivity> group = over(main, GroupChatActivity.class);
		assertEquals(second.getRoom(), MockMSRPChatManager.getInstance().getCurrentChat().getSessionId());
		waitFor(() -> second.getOccupant(second.getRoom() + "/" + ALICE) != null, 10000);
		back(group, main);

		// a members-only room refuses her once bob has taken back the membership his invitation gave
		MultiUserChat closed = room("Board", true);
		closed.invite(ALICE, "board?");
		invite = invitation(invite);
		closed.revokeMembership(ALICE);
		clickDialogButton(invite, Dialog.BUTTON_POSITIVE);
		waitForToast(main.getString(R.string.group_chat_join_private_error), 10000);
	}

	@Test
	public void searchAndJoinARoomAndMyRoom() throws Exception {
		MainActivity main = loggedIn();
		String word = "Falcon" + Long.toString(System.currentTimeMillis(), 36);
		MultiUserChat falcon = room("Project " + word, false);

		openChatsTab(main);
		shadowOf(main).clickMenuItem(R.id.search_chat_rooms);
		SearchRoomsActivity search = started(SearchRoomsActivity.class);
		// a name no room has: "no rooms found"
		((EditText) search.findViewById(R.id.search_chat_rooms_editfield)).setText("nosuch" + word);
		waitFor(() -> search.findViewById(R.id.noMatchesMessage).getVisibility() == android.view.View.VISIBLE, 20000);
		((EditText) search.findViewById(R.id.search_chat_rooms_editfield)).setText(word.toLowerCase());
		ListView rooms = (ListView) search.findViewById(R.id.list);
		waitFor(() -> rooms.getAdapter() != null && rooms.getAdapter().getCount() == 1, 20000);
		shadowOf(rooms).performItemClick(0);
		assertTrue(search.isFinishing());
		ActivityController<GroupChatActivity> falconChat = over(main, GroupChatActivity.class);
		assertEquals(falcon.getRoom(), MockMSRPChatManager.getInstance().getCurrentChat().getSessionId());
		waitFor(() -> falcon.getOccupant(falcon.getRoom() + "/" + ALICE) != null, 10000);
		back(falconChat, main);

		// My Room: made at login, kept in the vCard; its row joins it
		waitFor(() -> MockMSRPChatManager.getInstance().getOwnRoomId().contains("-myroom-"), 20000);
		String myRoom = MockMSRPChatManager.getInstance().getOwnRoomId();
		shadowOf(main).clickMenuItem(R.id.search_chat_rooms);
		started(SearchRoomsActivity.class).findViewById(R.id.my_room_layout).performClick();
		GroupChatActivity group = started(GroupChatActivity.class);
		GroupChatBean bean = (GroupChatBean) MockMSRPChatManager.getInstance().getCurrentChat();
		assertEquals(myRoom, bean.getSessionId());
		assertEquals(group.getString(R.string.my_room), bean.getRoomName(group));
		waitFor(() -> bean.getXmppRoom().getChat().isJoined(), 10000);
	}

	// ---- helpers

	/** A room bob makes and stays in: public, named, non-anonymous, members-only or open. */
	private MultiUserChat room(String name, boolean membersOnly) throws Exception {
		MultiUserChat muc = new MultiUserChat(bob, name.replace(' ', '-').toLowerCase() + "-"
				+ System.nanoTime() + "@conference.localhost");
		muc.create(BOB);
		Form form = muc.getConfigurationForm().createAnswerForm();
		form.setAnswer("muc#roomconfig_roomname", name);
		form.setAnswer("muc#roomconfig_publicroom", true);
		form.setAnswer("muc#roomconfig_membersonly", membersOnly);
		form.setAnswer("muc#roomconfig_whois", java.util.Collections.singletonList("anyone"));
		muc.sendConfigurationForm(form);
		return muc;
	}

	private MainActivity loggedIn() throws Exception {
		MainActivity main = loginBehindLicence("alice", "alice-pw");
		// online once bob sees her so: messages to her bare JID (room invitations) reach the app
		waitFor(() -> app().isXmppConnected() && app().getXmppContactManager().findContactByXmppUri(BOB) != null
				&& bob.getRoster().getPresence(ALICE).isAvailable(), 20000);
		return main;
	}

	private static boolean mutual(XMPPConnection con, String jid) {
		RosterEntry entry = con.getRoster().getEntry(jid);
		return entry != null && entry.getType() == ItemType.both;
	}

	/** The texts the chat screen lists. */
	private static String shown(Activity chat) {
		StringBuilder sb = new StringBuilder();
		ListAdapter adapter = ((ListView) chat.findViewById(R.id.list)).getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof DBMessage) {
				sb.append(((DBMessage) adapter.getItem(i)).getMessage()).append('\n');
			}
		}
		return sb.toString();
	}

	/** Whether the chat screen lists the text as a message that came in. */
	private static boolean received(Activity chat, String text) {
		ListAdapter adapter = ((ListView) chat.findViewById(R.id.list)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof DBMessage && text.equals(((DBMessage) item).getMessage())) {
				return ((DBMessage) item).isReceived();
			}
		}
		return false;
	}

	/** The row of the participant with the id (the first row for null). */
	private static int position(ListView list, String id) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (id == null || (item instanceof ParticipantData && id.equals(((ParticipantData) item).getContactUri()))) {
				return i;
			}
		}
		throw new AssertionError(id + " not listed");
	}

	/** Taps the Chats tab of the main screen. */
	private static void openChatsTab(MainActivity main) throws Exception {
		ActionBar bar = main.getSupportActionBar();
		for (int i = 0; i < bar.getTabCount(); i++) {
			if (MainActivity.TABNAME_CHAT.equals(bar.getTabAt(i).getTag())) {
				bar.getTabAt(i).getCustomView().performClick();
			}
		}
		waitFor(() -> true, 0);
	}

	/** The app's latest start of an activity of the class for a result. */
	private static ShadowActivity.IntentForResult startedForResult(Activity from, Class<?> type) {
		ShadowActivity.IntentForResult next;
		while ((next = shadowOf(from).getNextStartedActivityForResult()) != null
				&& !type.getName().equals(next.intent.getComponent().getClassName())) {
		}
		assertNotNull("no start of " + type.getSimpleName(), next);
		return next;
	}

	/** Goes from the main screen to the screen of the class the app started, as Android does. */
	private static <T extends Activity> ActivityController<T> over(MainActivity main, Class<T> type) throws Exception {
		started(type, false);
		controllerOf(main).pause();
		return Robolectric.buildActivity(type, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
	}

	/** Closes the screen and returns to the main screen. */
	private static void back(ActivityController<?> screen, MainActivity main) throws Exception {
		screen.pause().stop().destroy();
		controllerOf(main).resume();
		waitFor(() -> true, 0);
	}

	/** Waits until the app asks to start an activity of the class and builds it. */
	private static <T extends Activity> T started(Class<T> type) throws Exception {
		started(type, false);
		return nextStartedActivity(type);
	}

	/** Waits until the app's next start is one of the class (earlier others are dropped). */
	private static void started(Class<?> type, boolean unused) throws Exception {
		waitFor(() -> {
			Intent next;
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null
					&& !type.getName().equals(next.getComponent().getClassName())) {
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			return next != null;
		}, 20000);
	}

	/** Waits for a showing invitation dialog other than the given one. */
	private static Dialog invitation(Dialog earlier) throws Exception {
		waitFor(() -> showingInvitation(earlier) != null, 10000);
		return showingInvitation(earlier);
	}

	private static Dialog showingInvitation(Dialog earlier) {
		String text = app().getString(R.string.group_chat_invitation);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d != earlier && d.isShowing() && find(d.getWindow().getDecorView(), v -> v instanceof TextView
					&& ((TextView) v).getText().toString().contains(text)) != null) {
				return d;
			}
		}
		return null;
	}

	/** Waits for a showing dialog shown after the given one. */
	private static Dialog dialogAfter(Dialog before) throws Exception {
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d != before && d.isShowing();
		}, 10000);
		return ShadowDialog.getLatestDialog();
	}
}
