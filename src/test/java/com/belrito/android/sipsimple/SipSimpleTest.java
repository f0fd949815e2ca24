package com.belrito.android.sipsimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.BlockedContactsActivity;
import com.belrito.android.common.activity.ContactAddActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.SipSimpleChatActivity;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.database.DBMessage;

import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.AppTestBase;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * SIP SIMPLE chat and presence, and blocked contacts: the configuration selects chat type
 * "sipsimple"; the native SIP stand-in keeps the contact list and answers; what a peer does (its
 * presence, message or subscription request) reaches the app as the native library reports it,
 * through SipSimpleManager's callbacks.
 */
public class SipSimpleTest extends AppTestBase {

	private static final String BOB = "sip:bob@127.0.0.1", CAROL = "sip:carol@127.0.0.1";

	@Override
	protected void configure(UCConfiguration config) {
		config.setChatType("sipsimple");
	}

	@Test
	public void addContactSeePresenceAndChat() throws Exception {
		MainActivity main = login();
		SipSimpleManager manager = SipSimpleManager.getInstance();

		// Contacts menu: add bob by his SIP URI
		shadowOf(main).clickMenuItem(R.id.addcontact);
		ContactAddActivity add = nextStartedActivity(ContactAddActivity.class);
		((EditText) add.findViewById(R.id.chat_id)).setText(BOB);
		((EditText) add.findViewById(R.id.displayname)).setText("Bob");
		add.findViewById(R.id.ok).performClick();
		waitFor(() -> contact(manager.getSipSimpleContacts(), BOB) != null, 10000);
		assertEquals("Bob", contact(manager.getSipSimpleContacts(), BOB).getDisplayName());

		// bob's presence as the native library reports it
		SipSimplePresence away = manager.getObjectSipSimplePresense();
		away.setUserId(BOB);
		away.setPresenceMode("away");
		away.setFreeText("At lunch");
		manager.presenceChanged(away);
		SipSimpleContact bob = (SipSimpleContact) contact(manager.getSipSimpleContacts(), BOB);
		assertEquals("At lunch", bob.getPresence().getFreeText());
		assertEquals("away", bob.getPresence().getPresenceMode());
		// malice's name holds alice's, but her presence is hers, not alice's
		int ownStatus = app().getOwnPresenceManager().getStatus();
		SipSimplePresence busy = manager.getObjectSipSimplePresense();
		busy.setUserId("sip:malice@127.0.0.1");
		busy.setPresenceMode("dnd");
		busy.setFreeText("In a meeting");
		manager.presenceChanged(busy);
		assertEquals("In a meeting", ((SipSimpleContact) contact(manager.getSipSimpleContacts(), "sip:malice@127.0.0.1")).getPresence().getFreeText());
		assertEquals(ownStatus, app().getOwnPresenceManager().getStatus());

		// chat: alice writes, the message is delivered; bob's answer shows
		main.onCreateSipSimpleChat(bob);
		SipSimpleChatActivity chat = nextStartedActivity(SipSimpleChatActivity.class);
		((EditText) chat.findViewById(R.id.edit_chat_msg)).setText("Hi Bob");
		chat.findViewById(R.id.btn_chat_send).performClick();
		waitFor(() -> {
			List<DBMessage> history = manager.getContactHistory(BOB);
			return !history.isEmpty() && ((SipSimpleMessage) history.get(0)).isDelivered();
		}, 10000);
		manager.onMessageReceived(BOB, "Hi Alice");
		waitFor(() -> shown(chat).contains("Hi Alice"), 10000);
		assertTrue(shown(chat).contains("Hi Bob"));
		// bob refuses it: the row says so, with its icon
		manager.onMessageRejectedFromUser(BOB, manager.getContactHistory(BOB).get(0).getArchivedTime());
		ListView rows = (ListView) chat.findViewById(R.id.list);
		waitFor(() -> chat.getString(R.string.message_user_rejected).equals(status(rows, "Hi Bob").getText().toString()), 10000);
		assertTrue(status(rows, "Hi Bob").getCompoundDrawables()[0].getBounds().width() > 0);

		// an empty message is refused; with the network gone nothing is sent
		chat.findViewById(R.id.btn_chat_send).performClick();
		waitForToast(chat.getString(R.string.chat_send_message_null), 5000);
		app().getTPJniManager().internetUnavailable();
		waitFor(() -> !app().isSipSimpleConnected(), 10000);
		((EditText) chat.findViewById(R.id.edit_chat_msg)).setText("Still there?");
		chat.findViewById(R.id.btn_chat_send).performClick();
		waitForToast(chat.getString(R.string.connectionlost), 5000);
		assertEquals(2, manager.getContactHistory(BOB).size());

		// clear history empties the stored chat too
		shadowOf(chat).clickMenuItem(R.id.clear_history);
		waitFor(() -> manager.getContactHistory(BOB).isEmpty(), 10000);
	}

	@Test
	public void aBlockedRequestIsListedAndUnblocked() throws Exception {
		MainActivity main = login();
		SipSimpleManager manager = SipSimpleManager.getInstance();

		// carol, unknown, asks to see alice's presence; alice blocks her
		Dialog before = ShadowDialog.getLatestDialog();
		manager.onSubscribeRequested(CAROL);
		waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), 10000);
		clickDialogButton(ShadowDialog.getLatestDialog(), Dialog.BUTTON_NEGATIVE);
		waitFor(() -> contact(manager.getBlockedContacts(), CAROL) != null, 10000);
		assertEquals(null, contact(manager.getSipSimpleContacts(), CAROL));

		// Contacts menu: blocked contacts lists her; unblock from her menu
		shadowOf(main).clickMenuItem(R.id.blockedContacts);
		BlockedContactsActivity blocked = nextStartedActivity(BlockedContactsActivity.class);
		ListView list = (ListView) blocked.findViewById(R.id.blockedContactsListView);
		assertEquals(1, list.getAdapter().getCount());
		// her row's context menu: unblock (item 1020 of the menu the screen builds)
		blocked.onContextItemSelected(new RoboMenuItem(1020) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		waitFor(() -> contact(manager.getBlockedContacts(), CAROL) == null && list.getAdapter().getCount() == 0, 10000);
	}

	// ---- helpers

	private MainActivity login() throws Exception {
		MainActivity main = loginBehindLicence("alice", "alice-pw");
		assertTrue(app().isSipSimpleEnabled());
		waitFor(() -> app().isSipSimpleConnected(), 10000);
		return main;
	}

	private static AbstractContact contact(List<AbstractContact> list, String uri) {
		for (AbstractContact c : list) {
			if (uri.equals(((SipSimpleContact) c).getUri()) || uri.equals(c.getSipUri())) {
				return c;
			}
		}
		return null;
	}

	/** The status line of the row of the message with the text. */
	private static TextView status(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof DBMessage && text.equals(((DBMessage) item).getMessage())) {
				return (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.chat_messageitem_time);
			}
		}
		throw new AssertionError(text + " not listed");
	}

	/** The texts the chat screen lists. */
	private static String shown(Activity chat) {
		StringBuilder sb = new StringBuilder();
		ListView list = (ListView) chat.findViewById(R.id.list);
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof DBMessage) {
				sb.append(((DBMessage) list.getAdapter().getItem(i)).getMessage()).append('\n');
			}
		}
		return sb.toString();
	}
}
