/*
 * End-to-end Robolectric tests of contacts, presence and one-to-one chat, run against the local
 * XMPP server that startProsody brings up once for the class. Carol uses the app through
 * loginBehindLicence, and bob is a plain Smack connection the test drives by hand. Before each
 * test, cleanAccounts resets the process-wide XMPP state, empties both rosters, carol's vCard and
 * her two pubsub nodes, and opens bob's connection; closeBob ends it afterwards. Tests that need a
 * mutual subscription call befriend before logging in. Every asynchronous result is polled with
 * waitFor or with loops that call runServices between short packet reads.
 */
package com.belrito.android.xmpp;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.ChatActivity;
import com.belrito.android.common.activity.ContactAddActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.PresenceEditActivity;
import com.belrito.android.common.activity.SingleChatActivity;
import com.belrito.android.common.activity.ViewContactActivity;
import com.belrito.android.common.cropping.CropImageActivity;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.Smiley;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.core.util.PubSubUtils;
import com.belrito.xmpp.android.database.DBMessage;
import com.welmelin.android.common.tab.ChatTabFragment;
import com.welmelin.android.common.tab.ContactTabFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.AppTestBase;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Contacts, presence and one-to-one chat: carol signs in to the app, bob is a plain Smack client. */
public class ContactsAndChatTest extends AppTestBase {

	/**
	 * Bare JIDs on the local domain; packets carry full JIDs with a resource, so a sender must be
	 * reduced with parseBareAddress before it is compared with these.
	 */
	private static final String CAROL = "carol@localhost", BOB = "bob@localhost";
	/**
	 * A fresh connection each test, opened in cleanAccounts and closed in closeBob;
	 * storedAddressbook and the vCard checks read carol's data through it, so it must still be
	 * connected when they run.
	 */
	private XMPPConnection bob;

	@BeforeClass
	public static void prosody() throws Exception {
		// The server is started once before any test of the class; the per-test cleanup below
		// relies on its accounts and pubsub service.
		startProsody();
	}

	/** Neither has the other in the roster; carol's vCard, address book and status text are empty. */
	@Before
	public void cleanAccounts() throws Exception {
		// The XMPP library's entry point is a process-wide singleton; each test's application gets a
		// fresh one, as a new process would, so no listener of an earlier test hears this one's events.
		Field connector = XMPPConnector.class.getDeclaredField("instance");
		// setAccessible lets reflection write the field whatever its declared visibility.
		connector.setAccessible(true);
		// A static field takes null as the receiver, so this clears the singleton and the next use
		// builds a new one for this test's application.
		connector.set(null, null);
		// Smack's list of connection creation listeners is process-wide too: an earlier test's XMPP
		// service listener would remake the entry point with that test's context (and chat database)
		Method creation = Connection.class.getDeclaredMethod("getConnectionCreationListeners");
		creation.setAccessible(true);
		// The loop walks a copy, so removing listeners inside it does not change the collection
		// being iterated.
		for (Object l : new ArrayList<Object>((Collection<?>) creation.invoke(null))) {
			// Only listeners from the app's own packages are dropped; Smack's own creation
			// listeners stay registered.
			if (l.getClass().getName().startsWith("com.belrito.")) {
				Connection.removeConnectionCreationListener((ConnectionCreationListener) l);
			}
		}
		// a device id of its own gives the app's XMPP session a resource of its own, so that other
		// sessions of carol on the same server do not replace it
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				"android.permission.READ_PRIVILEGED_PHONE_STATE");
		// The permissions are granted first so the app can read the device id set here; the test
		// class name becomes the id, so every test in this class shares that resource.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId(getClass().getName());
		// These Smack sessions use the XMPP passwords, unlike the app, which signs in with
		// "carol-pw"; the shared resource "chat-test" keeps repeated runs on one session name per
		// account.
		XMPPConnection carol = smackClient("carol", "carol-xmpp", "chat-test");
		bob = smackClient("bob", "bob-xmpp", "chat-test");
		// Empties carol's roster so no test starts with contacts left by an earlier one.
		for (RosterEntry entry : carol.getRoster().getEntries()) {
			carol.getRoster().removeEntry(entry);
		}
		// Only bob's entry for carol is dropped; anything else on his roster is kept.
		removeEntry(bob, CAROL);
		// Saving an empty card overwrites carol's vCard, so an avatar stored by
		// ownPresenceNoteAndAvatar does not carry over.
		new VCard().save(carol);
		// These are the address-book and status-text nodes that storedAddressbook and
		// ownPresenceNoteAndAvatar read; deleting them makes stored text start empty.
		for (final String node : new String[] {"contact-storage-carol-localhost", "presence-status-text-carol-localhost"}) {
			// An anonymous IQ whose child element is the raw pubsub owner delete request for one
			// node.
			IQ delete = new IQ() {
				public String getChildElementXML() {
					return "<pubsub xmlns='http://jabber.org/protocol/pubsub#owner'><delete node='" + node + "'/></pubsub>";
				}
			};
			delete.setType(IQ.Type.SET);
			// The request goes to the pubsub service, not to a user, and SET marks it as a change.
			delete.setTo("pubsub.localhost");
			// The collector is made before the send and filters on this packet's id, so the reply
			// cannot slip past and no other packet is taken for it.
			PacketCollector answer = carol.createPacketCollector(new PacketIDFilter(delete.getPacketID()));
			carol.sendPacket(delete);
			// The reply is awaited for up to 3 s but never checked, so an error for a node that
			// does not exist, or a timeout, does not stop the setup.
			answer.nextResult(3000);
			// Cancelling stops the collector from queueing packets for the rest of the
			// connection's life.
			answer.cancel();
		}
		// Closing this session leaves the app's session as carol's only one when the test logs in.
		carol.disconnect();
	}

	@After
	public void closeBob() {
		// Pairs with the connection opened in cleanAccounts, so each test's bob is closed before
		// the next one's opens.
		bob.disconnect();
	}

	private static void removeEntry(XMPPConnection con, String jid) throws Exception {
		RosterEntry entry = con.getRoster().getEntry(jid);
		// getEntry returns null when the JID is not on the roster; then there is nothing to
		// remove.
		if (entry != null) {
			con.getRoster().removeEntry(entry);
		}
	}

	/** Both subscribed to each other, made before carol's app signs in. */
	private void befriend() throws Exception {
		// A short-lived carol session, used only to set up the subscription on the server before
		// the app exists.
		XMPPConnection carol = smackClient("carol", "carol-xmpp", "chat-test");
		// With accept_all on both sides, each automatically approves the other's subscribe
		// request, which is what lets both entries reach the type both.
		carol.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		bob.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		// createEntry asks for a subscription; "Bob Baker" is the roster name the tests later look
		// up with contactNamed.
		carol.getRoster().createEntry(BOB, "Bob Baker", null);
		bob.getRoster().createEntry(CAROL, "Carol Clark", null);
		// Waits up to 10 s until each side holds the other with subscription both, so a login
		// afterwards finds a mutual subscription already in place.
		waitFor(() -> carol.getRoster().getEntry(BOB) != null
				&& carol.getRoster().getEntry(BOB).getType() == RosterPacket.ItemType.both
				&& bob.getRoster().getEntry(CAROL) != null
				&& bob.getRoster().getEntry(CAROL).getType() == RosterPacket.ItemType.both, 10000);
		// Closed before the app signs in, so the app's session is carol's only one.
		carol.disconnect();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			// Returns the first fragment of the requested class among those the activity's
			// fragment manager holds.
			if (type.isInstance(f)) {
				return (T) f;
			}
		}
		// fail throws an AssertionError, so the return below is only there to satisfy the
		// compiler.
		fail("no " + type.getSimpleName());
		return null;
	}

	/** A PNG of the size given. */
	private static byte[] png(int size) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// A black size by size RGB image encoded as PNG in memory with AWT; png(2) gives the
		// 2-pixel avatar whose width the first test checks, png(300) the picture to crop.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(size, size,
				java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** The rows of the list as the adapter builds them. */
	private static View row(ListView list, AbstractContact contact) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are matched by identity, so the contact must be the very object the adapter
			// holds.
			if (list.getAdapter().getItem(i) == contact) {
				// A null convert view makes the adapter build a fresh row, so the row reflects the
				// data at this moment.
				return list.getAdapter().getView(i, null, list);
			}
		}
		return null;
	}

	private static AbstractContact contactNamed(ListView list, String name) {
		// The adapter null check lets waitFor poll this before the list has been given an adapter;
		// the first item with that display name wins.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof AbstractContact && name.equals(((AbstractContact) o).getDisplayName())) {
				return (AbstractContact) o;
			}
		}
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int iconRes(View row, int id) {
		// Robolectric's shadow records the resource a drawable was created from, which is compared
		// with R.drawable constants such as status_away.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Long-presses the list row that shows the item, as a person does, and picks the menu entry. */
	private static void contextMenu(ListView list, Object item, String entry) throws Exception {
		// Lays out the rows, so that getChildAt below finds views to long-press.
		shadowOf(list).populateItems();
		int position = -1;
		// Keeps the last matching position, or -1 if the item is not listed, which the assertion
		// then reports.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == item) {
				position = i;
			}
		}
		assertTrue("row of " + item, position >= 0);
		// what a long press on the row does when no item long-click listener is set
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		// The context menu shows as a dialog, so the entry is picked from the latest dialog.
		chooseInDialog(entry);
	}

	/** Picks the entry of the list in the latest dialog. */
	protected static void chooseInDialog(String entry) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The first ListView inside the dialog's window is taken as the menu; its items are
		// DialogListItem entries compared by their text.
		ListView menu = (ListView) find(dialog.getWindow().getDecorView(), ListView.class, 0);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (entry.equals(((DialogListItem) menu.getAdapter().getItem(i)).getText())) {
				// Clicks by position with a null view, then runServices lets the work started by
				// the choice run before the caller checks for it.
				menu.performItemClick(null, i, i);
				runServices();
				return;
			}
		}
		// Reached only if no entry has the text, which turns a renamed or missing menu entry into
		// a clear failure.
		fail("no menu entry " + entry);
	}

	/** The text of carol's address book on the pubsub service. */
	private String storedAddressbook() {
		try {
			// Reads carol's node through bob's connection, so these checks depend on another user
			// being able to read it.
			String item = PubSubUtils.getItem(bob, "pubsub.localhost", "contact-storage-carol-localhost", 3000);
			// Returns "" when there is no item or the read fails, so waitFor keeps polling instead
			// of throwing.
			return item == null ? "" : item;
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	public void buddyListShowsPresenceAvatarFavouritesAndSearch() throws Exception {
		// The subscription is made before login, so the app finds bob on the roster as soon as it
		// signs in.
		befriend();
		VCard card = new VCard();
		// A 2 by 2 avatar, small enough that its width identifies it when the row's bitmap is
		// checked.
		card.setAvatar(png(2), "image/png");
		card.save(bob);
		MainActivity main = loginBehindLicence("carol", "carol-pw");
		// Sent after login so the app's session receives it: free text "At lunch", priority -30,
		// mode away.
		bob.sendPacket(new Presence(Presence.Type.available, "At lunch", -30, Presence.Mode.away));

		ContactTabFragment tab = fragment(main, ContactTabFragment.class);
		ListView list = (ListView) tab.getView().findViewById(R.id.contactListView);
		// Waits up to 20 s for both the row and its presence text, since the roster and the
		// presence arrive separately.
		waitFor(() -> contactNamed(list, "Bob Baker") != null
				&& "At lunch".equals(text(row(list, contactNamed(list, "Bob Baker")), R.id.presencemessage)), 20000);
		AbstractContact bobContact = contactNamed(list, "Bob Baker");
		// Away mode is shown with the status_away icon.
		assertEquals(R.drawable.status_away, iconRes(row(list, bobContact), R.id.presenceicon));
		// the avatar comes from bob's vCard photo
		View bobRow = row(list, bobContact);
		// The same row view is polled, so the test expects the photo to be set on that view after
		// the row was built.
		ImageView avatar = (ImageView) bobRow.findViewById(R.id.avatar);
		waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 2, 10000);

		// favourite: a section of its own, kept in the address book on the server
		contextMenu(list, bobContact, main.getString(R.string.add_to_favorites));
		// Marking bob as a favourite puts the favourites heading at item 0 and bob at item 1.
		waitFor(() -> main.getString(R.string.favorites).equals(list.getAdapter().getItem(0)), 10000);
		assertSame(bobContact, list.getAdapter().getItem(1));
		// The check matches the raw XML of the stored address book, so it depends on the element
		// being written as member id.
		waitFor(() -> storedAddressbook().contains("<member id="), 10000);

		// search by the start of a word of the name
		tab.onQueryTextChange("bak");
		waitFor(() -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0) == bobContact, 5000);
		// "aker" only occurs inside a word, so nothing matches and the no-matches message shows.
		tab.onQueryTextChange("aker");
		waitFor(() -> list.getAdapter().getCount() == 0, 5000);
		assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.noMatchesMessage).getVisibility());
	}

	@Test
	public void ownPresenceNoteAndAvatar() throws Exception {
		befriend();
		MainActivity main = loginBehindLicence("carol", "carol-pw");
		shadowOf(main).clickMenuItem(R.id.presence);
		PresenceEditActivity edit = nextStartedActivity(PresenceEditActivity.class);
		((EditText) edit.findViewById(R.id.message)).setText("In the lab");
		edit.findViewById(R.id.busy).performClick();
		// The collector is created before done is pressed, so the presence sent on done is not
		// missed.
		PacketCollector presences = bob.createPacketCollector(new PacketTypeFilter(Presence.class));
		edit.findViewById(R.id.done).performClick();
		assertTrue(edit.isFinishing());
		assertTrue(app().getOwnPresenceManager().isBusy());

		// bob sees the status (busy travels as dnd, code 100 as priority) and the note
		boolean seen = false;
		// Reads one packet with a 100 ms wait per pass and runs the app's services between passes,
		// for up to 10 s or until a presence matches.
		for (long end = System.currentTimeMillis() + 10000; !seen && System.currentTimeMillis() < end; ) {
			runServices();
			Presence p = (Presence) presences.nextResult(100);
			// Busy goes out as mode dnd with priority 100, carrying the note as the status text.
			seen = p != null && p.getMode() == Presence.Mode.dnd && p.getPriority() == 100
					&& "In the lab".equals(p.getStatus());
		}
		assertTrue("busy presence with the note", seen);
		// the note is kept on the pubsub service too
		waitFor(() -> {
			try {
				// The note is also stored on carol's status-text pubsub node, which cleanAccounts
				// deleted, so a hit here is from this test.
				String item = PubSubUtils.getItem(bob, "pubsub.localhost", "presence-status-text-carol-localhost", 3000);
				return item != null && item.contains("In the lab");
			} catch (Exception e) {
				return false;
			}
		}, 10000);

		// avatar: pick an image from the gallery, crop it; it goes to carol's vCard
		shadowOf(main).clickMenuItem(R.id.presence);
		edit = nextStartedActivity(PresenceEditActivity.class);
		// Reopening the screen shows the saved note and busy still checked.
		assertEquals("In the lab", ((EditText) edit.findViewById(R.id.message)).getText().toString());
		assertTrue(((CheckedTextView) edit.findViewById(R.id.busy)).isChecked());
		edit.findViewById(R.id.avatar).performClick();
		chooseInDialog(edit.getString(R.string.avatar_menu_select_image));
		// Choosing the menu entry starts a gallery pick for a result; Robolectric records it
		// instead of launching it.
		ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		File image = new File(edit.getCacheDir(), "photo.png");
		// A 300 by 300 picture in the cache directory stands in for what the gallery returns as a
		// file URI.
		java.nio.file.Files.write(image.toPath(), png(300));
		shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		// Receiving the picked image makes the screen start the crop screen for a result.
		ShadowActivity.IntentForResult cropRequest = shadowOf(edit).getNextStartedActivityForResult();
		// Robolectric does not launch started activities, so the crop screen is built from the
		// recorded intent and its OK pressed by hand.
		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest.intent).setup().get();
		crop.findViewById(R.id.crop_ok).performClick();
		// The crop screen's result code and intent are handed back to the edit screen as Android
		// would.
		shadowOf(edit).receiveResult(cropRequest.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		// edit is reassigned above, so the lambdas need this final copy.
		final PresenceEditActivity editing = edit;
		waitFor(() -> editing.getString(R.string.avatar_updated).equals(ShadowToast.getTextOfLatestToast()), 10000);
		waitFor(() -> {
			VCard card = new VCard();
			card.load(bob, CAROL);
			// Loads carol's vCard through bob's connection; a non-empty photo shows the upload
			// reached the server.
			return card.getAvatar() != null && card.getAvatar().length > 0;
		}, 15000);
	}

	private static String toast() {
		// Null when no toast has been shown yet.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void addContactThenSubscribe() throws Exception {
		MainActivity main = loginBehindLicence("carol", "carol-pw");
		shadowOf(main).clickMenuItem(R.id.addcontact);
		ContactAddActivity add = nextStartedActivity(ContactAddActivity.class);
		EditText id = (EditText) add.findViewById(R.id.chat_id);
		View ok = add.findViewById(R.id.ok);
		// nothing entered, own ID, a character an ID may not hold
		ok.performClick();
		assertEquals(add.getString(R.string.please_input_contact_phone), toast());
		// Her own name with a capital letter still counts as her own ID.
		id.setText("Carol");
		ok.performClick();
		assertEquals(add.getString(R.string.contactownerremind), toast());
		// The space makes the ID invalid; the screen stays open after all three refusals.
		id.setText("bob baker");
		ok.performClick();
		assertEquals(add.getString(R.string.invalidcontactname), toast());
		assertFalse(add.isFinishing());

		// the default domain is added; the address book entry gets bob's details from the directory
		id.setText("bob");
		// The add is pressed only once the app's address book is ready, since adding writes an
		// entry into it.
		waitForAddressBook();
		ok.performClick();
		waitFor(() -> add.isFinishing(), 10000);
		// The confirmation names "Bob Baker", though only "bob" was typed: the name comes from the
		// directory.
		assertEquals(add.getString(R.string.contact_addtrue, "Bob Baker"), toast());
		ListView list = (ListView) fragment(main, ContactTabFragment.class).getView().findViewById(R.id.contactListView);
		waitFor(() -> contactNamed(list, "Bob Baker") != null, 10000);
		waitFor(() -> storedAddressbook().contains("bob@localhost"), 10000);
		AbstractContact bobContact = contactNamed(list, "Bob Baker");
		// With no subscription yet, the row shows the requested icon.
		assertEquals(R.drawable.status_requested, iconRes(row(list, bobContact), R.id.presenceicon));

		// subscribing asks bob; once he agrees, his presence shows
		PacketCollector requests = bob.createPacketCollector(new PacketTypeFilter(Presence.class));
		contextMenu(list, bobContact, main.getString(R.string.contextmenu_subscribe));
		Presence request = null;
		// Polls for up to 10 s, skipping any presence that is not a subscribe request.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			runServices();
			Presence p = (Presence) requests.nextResult(100);
			if (p != null && p.getType() == Presence.Type.subscribe) {
				request = p;
				break;
			}
		}
		assertNotNull("subscription request", request);
		// The request comes from the app's full JID; its bare part must be carol's.
		assertEquals(CAROL, StringUtils.parseBareAddress(request.getFrom()));
		Presence subscribed = new Presence(Presence.Type.subscribed);
		subscribed.setTo(CAROL);
		// Bob approves and then announces himself; only after both does the row switch to the
		// available icon.
		bob.sendPacket(subscribed);
		bob.sendPacket(new Presence(Presence.Type.available, "Here", 0, Presence.Mode.available));
		waitFor(() -> {
			View row = row(list, contactNamed(list, "Bob Baker"));
			return iconRes(row, R.id.presenceicon) == R.drawable.status_available;
		}, 15000);
	}

	@Test
	public void answerSubscriptionRequests() throws Exception {
		MainActivity main = loginBehindLicence("carol", "carol-pw");
		// accept_all lets bob approve carol's request back automatically once she allows his.
		bob.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		// Created before bob asks, so carol's answers are all collected.
		PacketCollector answers = bob.createPacketCollector(new PacketTypeFilter(Presence.class));
		Presence ask = new Presence(Presence.Type.subscribe);
		ask.setTo(CAROL);

		// denied
		bob.sendPacket(ask);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
		// Denying sends bob an unsubscribed presence.
		clickDialogButton(ShadowDialog.getLatestDialog(), Dialog.BUTTON_NEGATIVE);
		assertEquals(Presence.Type.unsubscribed, nextAnswer(answers));

		// allowed: carol's app agrees and asks back, so both see each other
		bob.sendPacket(ask);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
		// Allowing approves bob and asks back, so both sides reach the type both.
		clickDialogButton(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
		waitFor(() -> bob.getRoster().getEntry(CAROL) != null
				&& bob.getRoster().getEntry(CAROL).getType() == RosterPacket.ItemType.both, 15000);
		waitFor(() -> {
			// The app's own contact for bob must also count as subscribed.
			XMPPContact c = app().getXmppContactManager().findContactByXmppUri(BOB);
			return c != null && c.isSubscribed();
		}, 15000);
	}

	/** The next subscription answer bob gets. */
	private static Presence.Type nextAnswer(PacketCollector answers) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			runServices();
			Presence p = (Presence) answers.nextResult(100);
			// Presences of type available and unavailable are skipped; the first other type, such
			// as unsubscribed, is returned.
			if (p != null && p.getType() != Presence.Type.available && p.getType() != Presence.Type.unavailable) {
				return p.getType();
			}
		}
		// After 10 s with no such presence the test fails.
		fail("no answer");
		return null;
	}

	/** Taps the row that shows the item, as a person does. */
	private static void tap(ListView list, Object item) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == item) {
				// The row is built fresh and passed as the clicked view, as a real tap would.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		fail("no row of " + item);
	}

	@Test
	public void contactCardViewEditFavouriteChatRemove() throws Exception {
		befriend();
		MainActivity main = loginBehindLicence("carol", "carol-pw");
		// "Here" becomes the free text on bob's card.
		bob.sendPacket(new Presence(Presence.Type.available, "Here", 0, Presence.Mode.available));
		ListView list = (ListView) fragment(main, ContactTabFragment.class).getView().findViewById(R.id.contactListView);
		waitFor(() -> contactNamed(list, "Bob Baker") != null, 20000);
		tap(list, contactNamed(list, "Bob Baker"));
		ViewContactActivity card = nextStartedActivity(ViewContactActivity.class);
		waitFor(() -> "Here".equals(((TextView) card.findViewById(R.id.free_text)).getText().toString()), 10000);
		assertEquals("Bob Baker", ((TextView) card.findViewById(R.id.name_view)).getText().toString());
		// No step of this test sets this mobile number, so it comes from bob's existing details.
		assertEquals("5550202", ((TextView) card.findViewById(R.id.mobile_phone)).getText().toString());

		// edit: a new name and a home number go to the address book on the server
		waitForAddressBook();
		// Edit mode makes the name and phone fields editable.
		shadowOf(card).clickMenuItem(R.id.edit);
		((EditText) card.findViewById(R.id.displayname_edit)).setText("Bobby");
		((EditText) card.findViewById(R.id.home_phone_edit)).setText("5550777");
		card.findViewById(R.id.ok_button).performClick();
		// Both the new display name and the home number must appear in the stored XML.
		waitFor(() -> storedAddressbook().contains("<display_name>Bobby</display_name>")
				&& storedAddressbook().contains("5550777"), 10000);
		waitFor(() -> "Bobby".equals(((TextView) card.findViewById(R.id.name_view)).getText().toString()), 10000);

		// favourite
		shadowOf(card).clickMenuItem(R.id.favorite);
		// Favouriting from the card also writes a member element to the stored address book.
		waitFor(() -> storedAddressbook().contains("<member id="), 10000);

		// chat opens the one-to-one chat screen
		card.findViewById(R.id.chat).performClick();
		SingleChatActivity chat = nextStartedActivity(SingleChatActivity.class);
		// The chat screen is opened for bob's bare JID, passed under this extra key.
		assertEquals(BOB, chat.getIntent().getStringExtra("com.belrito.android.common.activity.EXTRA_FROM"));

		// remove, once confirmed, drops the roster entry and the address book entry
		shadowOf(card).clickMenuItem(R.id.remove);
		// The removal asks for confirmation first; the positive button confirms it.
		clickDialogButton(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
		// Up to 30 s, since removal changes both the roster and the stored address book before the
		// card closes.
		waitFor(() -> card.isFinishing(), 30000);
		waitFor(() -> !storedAddressbook().contains("bob@localhost"), 10000);
		// On bob's side the entry is either gone or left with no subscription.
		waitFor(() -> bob.getRoster().getEntry(CAROL) == null
				|| bob.getRoster().getEntry(CAROL).getType() == RosterPacket.ItemType.none, 10000);
	}

	/** The texts of the messages the chat screen lists, oldest first. */
	private static List<String> shownMessages(ChatActivity chat) {
		ListView history = (ListView) chat.findViewById(R.id.list);
		List<String> texts = new ArrayList<String>();
		// The null check allows polling before the adapter exists; rows that are not messages are
		// skipped.
		for (int i = 0; history.getAdapter() != null && i < history.getAdapter().getCount(); i++) {
			Object o = history.getAdapter().getItem(i);
			if (o instanceof DBMessage) {
				texts.add(((DBMessage) o).getMessage());
			}
		}
		return texts;
	}

	/** The next chat message bob gets that matches. */
	private static Message nextMessage(PacketCollector messages, java.util.function.Predicate<Message> match) throws Exception {
		// Polls for up to 10 s, running services between 100 ms reads, and returns the first
		// message the predicate accepts.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			runServices();
			Message m = (Message) messages.nextResult(100);
			if (m != null && match.test(m)) {
				return m;
			}
		}
		fail("no such message");
		return null;
	}

	@Test
	public void oneToOneChatSendReceiveTypingHistoryClear() throws Exception {
		befriend();
		MainActivity main = loginBehindLicence("carol", "carol-pw");
		// Bob goes online so his presence reaches the app and the chat can address him.
		bob.sendPacket(new Presence(Presence.Type.available));
		// Created before the chat opens, so typing notices and the sent message are both caught.
		PacketCollector messages = bob.createPacketCollector(new PacketTypeFilter(Message.class));
		ListView list = (ListView) fragment(main, ContactTabFragment.class).getView().findViewById(R.id.contactListView);
		waitFor(() -> contactNamed(list, "Bob Baker") != null, 20000);
		contextMenu(list, contactNamed(list, "Bob Baker"), main.getString(R.string.contextmenu_chat));
		SingleChatActivity chat = nextStartedActivity(SingleChatActivity.class);

		// nothing typed: nothing sent
		chat.findViewById(R.id.btn_chat_send).performClick();
		// Sending with an empty field only shows a toast.
		assertEquals(chat.getString(R.string.chat_send_message_null), toast());

		// typing tells bob; a smiley from the panel goes as its code
		EditText edit = (EditText) chat.findViewById(R.id.edit_chat_msg);
		edit.setText("Hello ");
		// Moves the cursor to the end, so the smiley inserted later follows the typed text.
		edit.setSelection(edit.length());
		// Typing alone makes the app send bob a composing notice.
		nextMessage(messages, m -> m.toXML().contains("composing"));
		chat.findViewById(R.id.chat_smileys).performClick();
		GridView smileys = (GridView) find(chat.findViewById(R.id.smileysLayout), GridView.class, 0);
		Smiley smiley = (Smiley) smileys.getAdapter().getItem(0);
		// Clicking the first smiley inserts its key, and the key is what bob receives.
		smileys.performItemClick(null, 0, 0);
		chat.findViewById(R.id.btn_chat_send).performClick();
		// The first message with a body is the chat text itself, not a typing notice.
		Message sent = nextMessage(messages, m -> m.getBody() != null);
		assertEquals("Hello " + smiley.getKey(), sent.getBody());
		waitFor(() -> shownMessages(chat).size() == 1, 5000);

		// bob types, then answers
		Chat bobChat = bob.getChatManager().createChat(CAROL, null);
		Message typing = new Message(CAROL, Message.Type.chat);
		// A bare message carrying only the composing extension stands for bob typing.
		typing.addExtension(new ComposingPacketExtension());
		bobChat.sendMessage(typing);
		TextView isTyping = (TextView) chat.findViewById(R.id.is_typing_text_view);
		// The typing line shows bob's display name.
		waitFor(() -> isTyping.getVisibility() == View.VISIBLE
				&& chat.getString(R.string.contact_is_typing, "Bob Baker").equals(isTyping.getText().toString()), 10000);
		bobChat.sendMessage("Hi Carol");
		// Both messages are listed, carol's first.
		waitFor(() -> shownMessages(chat).equals(Arrays.asList("Hello " + smiley.getKey(), "Hi Carol")), 10000);

		// the history is there when the chat is opened again
		chat.finish();
		contextMenu(list, contactNamed(list, "Bob Baker"), main.getString(R.string.contextmenu_chat));
		SingleChatActivity again = nextStartedActivity(SingleChatActivity.class);
		// Checked without waiting, so the reopened screen must show the stored history as soon as
		// it is created.
		assertEquals(Arrays.asList("Hello " + smiley.getKey(), "Hi Carol"), shownMessages(again));

		// clear empties the screen and the stored history
		shadowOf(again).clickMenuItem(R.id.clear_history);
		waitFor(() -> shownMessages(again).isEmpty(), 10000);
		// Clearing also empties the stored history, not only the screen.
		assertTrue(app().getXmppManager().loadMessages(BOB).isEmpty());
	}

	/** Presses back on the screen and lets it go as Android does. */
	private static void back(ActivityController<? extends Activity> screen) {
		screen.get().onBackPressed();
		// The lifecycle is run by hand so the screen is paused, stopped and destroyed as after a
		// real back press.
		screen.pause().stop().destroy();
		// Running the main looper's queued tasks lets work posted during teardown finish before
		// the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The chat list row of bob's chat, as the adapter shows it, or null. */
	private static View chatRow(ListView chats) {
		for (int i = 0; chats.getAdapter() != null && i < chats.getAdapter().getCount(); i++) {
			// Every item of the chat list is cast to ChatBean; bob's chat is the one whose session
			// id is his bare JID.
			ChatBean bean = (ChatBean) chats.getAdapter().getItem(i);
			if (BOB.equals(bean.getSessionId())) {
				return chats.getAdapter().getView(i, null, chats);
			}
		}
		return null;
	}

	private static String unread(ListView chats) {
		View row = chatRow(chats);
		TextView count = (TextView) row.findViewById(R.id.chat_unread_count);
		// "" when the unread badge is hidden, otherwise the count it shows.
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	@Test
	public void chatListOpenMarkReadClose() throws Exception {
		befriend();
		MainActivity main = loginBehindLicence("carol", "carol-pw");
		ListView contacts = (ListView) fragment(main, ContactTabFragment.class).getView().findViewById(R.id.contactListView);
		// Waiting for bob in the contact list makes sure the roster has loaded before chats
		// arrive.
		waitFor(() -> contactNamed(contacts, "Bob Baker") != null, 20000);
		ChatTabFragment tab = fragment(main, ChatTabFragment.class);
		// Switched to before the chat list view is read.
		main.switchToChatTab();
		ListView chats = (ListView) tab.getView().findViewById(R.id.chat_tab_listview);
		Chat bobChat = bob.getChatManager().createChat(CAROL, null);

		// a message from bob opens a chat in the list, unread
		bobChat.sendMessage("Are you there?");
		// The first message creates bob's row with an unread count of 1.
		waitFor(() -> chatRow(chats) != null && "1".equals(unread(chats)), 10000);
		assertEquals("Are you there?", text(chatRow(chats), R.id.chat_last_message));

		// opening it shows the message and marks it read
		int position = -1;
		// Finds bob's position for the click.
		for (int i = 0; i < chats.getAdapter().getCount(); i++) {
			if (BOB.equals(((ChatBean) chats.getAdapter().getItem(i)).getSessionId())) {
				position = i;
			}
		}
		chats.performItemClick(chatRow(chats), position, position);
		// Wrapped in a controller so back can run its lifecycle.
		ActivityController<SingleChatActivity> chat = controllerOf(nextStartedActivity(SingleChatActivity.class));
		assertEquals(Arrays.asList("Are you there?"), shownMessages(chat.get()));
		// Opening the chat clears the badge at once.
		assertEquals("", unread(chats));
		back(chat);

		// two more while the chat is closed; mark all read clears them
		bobChat.sendMessage("Hello?");
		bobChat.sendMessage("Carol?");
		// Two messages that arrive while the chat is closed give a count of 2.
		waitFor(() -> "2".equals(unread(chats)), 10000);
		shadowOf(main).clickMenuItem(R.id.mark_all_read);
		// Mark all read clears the badge without waiting.
		assertEquals("", unread(chats));

		// a chat left with no history is closed: it leaves the list
		contextMenu(contacts, contactNamed(contacts, "Bob Baker"), main.getString(R.string.contextmenu_chat));
		ActivityController<SingleChatActivity> again = controllerOf(nextStartedActivity(SingleChatActivity.class));
		// Clearing leaves the chat with no history; after back it leaves the list.
		shadowOf(again.get()).clickMenuItem(R.id.clear_history);
		waitFor(() -> shownMessages(again.get()).isEmpty(), 10000);
		back(again);
		waitFor(() -> chatRow(chats) == null, 5000);
		// bob writing again brings it back
		bobChat.sendMessage("Back again");
		waitFor(() -> chatRow(chats) != null && "1".equals(unread(chats)), 10000);
	}

	@Test
	public void offlineSignsOutOfXmppOnlyOtherStatusesKeepGettingChats() throws Exception {
		befriend();
		MainActivity main = loginBehindLicence("carol", "carol-pw");
		// Bob sees carol online before her status changes.
		waitFor(() -> bob.getRoster().getPresence(CAROL).isAvailable(), 10000);

		// offline keeps the earlier note, whatever was typed
		shadowOf(main).clickMenuItem(R.id.presence);
		PresenceEditActivity edit = nextStartedActivity(PresenceEditActivity.class);
		((EditText) edit.findViewById(R.id.message)).setText("Gone fishing");
		edit.findViewById(R.id.offline).performClick();
		edit.findViewById(R.id.done).performClick();
		// Going offline shows a warning, and the typed note is not applied.
		assertEquals(edit.getString(R.string.message_offline_change_warning), toast());
		// Only XMPP is signed out: the app reports itself still logged in.
		waitFor(() -> !app().isXmppConnected() && !bob.getRoster().getPresence(CAROL).isAvailable(), 15000);
		assertTrue(app().isLoggedIn());
		assertTrue(app().getOwnPresenceManager().isOffline());

		// online signs in to XMPP again
		shadowOf(main).clickMenuItem(R.id.presence);
		edit = nextStartedActivity(PresenceEditActivity.class);
		// Reopening the screen shows offline still checked.
		assertTrue(((CheckedTextView) edit.findViewById(R.id.offline)).isChecked());
		edit.findViewById(R.id.online).performClick();
		edit.findViewById(R.id.done).performClick();
		// Choosing online signs in to XMPP again, and bob sees her.
		waitFor(() -> app().isXmppConnected() && bob.getRoster().getPresence(CAROL).isAvailable(), 20000);
		assertTrue(app().getOwnPresenceManager().isOnline());
		// away travels as a negative priority (-30); chats to carol's bare JID still reach her
		ListView chats = (ListView) fragment(main, ChatTabFragment.class).getView().findViewById(R.id.chat_tab_listview);
		shadowOf(main).clickMenuItem(R.id.presence);
		edit = nextStartedActivity(PresenceEditActivity.class);
		edit.findViewById(R.id.away).performClick();
		edit.findViewById(R.id.done).performClick();
		// Away is sent with priority -30.
		waitFor(() -> bob.getRoster().getPresence(CAROL).getPriority() == -30, 10000);
		bob.getChatManager().createChat(CAROL, null).sendMessage("Welcome back");
		// The message to carol's bare JID still reaches the app, which records a chat for bob.
		waitFor(() -> MockMSRPChatManager.getInstance().findChatByXmppUri(BOB) != null, 10000);
		// the sign-out cleared the chat list's listener: the list shows the chat once its tab is opened
		main.switchToChatTab();
		waitFor(() -> chatRow(chats) != null && "1".equals(unread(chats)), 10000);
	}
}
