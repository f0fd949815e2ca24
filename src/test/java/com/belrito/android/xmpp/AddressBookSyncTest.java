package com.belrito.android.xmpp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.belrito.android.common.activity.ContactAddActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.ViewContactActivity;
import com.belrito.xmpp.android.core.util.PrivateStorageElements;
import com.belrito.xmpp.android.core.util.PubSubUtils;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.AppTestBase;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Address-book sync: the contact store on alice's pubsub node, written when she edits her
 * contacts and read again when another of her devices changes it.
 */
public class AddressBookSyncTest extends AppTestBase {

	private static final String SERVICE = "pubsub.localhost", NODE = "contact-storage-alice-localhost";

	@BeforeClass
	public static void prosody() throws Exception {
		startProsody();
	}

	@Test
	public void editsAreStoredAndAnotherDevicesChangesAreRead() throws Exception {
		// a phone of its own, so its XMPP resource is not that of other tests' sessions
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("ab-phone");
		MainActivity main = loginBehindLicence("alice", "alice-pw");
		XMPPContactManager contacts = app().getXmppContactManager();
		waitForAddressBook();
		String dave = "Dave " + Long.toString(System.currentTimeMillis(), 36);

		// Contacts menu: add a phone-only contact; the address book goes to the server
		shadowOf(main).clickMenuItem(R.id.addcontact);
		ContactAddActivity add = nextStartedActivity(ContactAddActivity.class);
		((EditText) add.findViewById(R.id.displayname)).setText(dave);
		((EditText) add.findViewById(R.id.homePhoneEditText)).setText("5550104");
		add.findViewById(R.id.ok).performClick();
		// alice's other device
		XMPPConnection other = smackClient("alice", "alice-xmpp", "ab-other");
		waitFor(() -> stored(other).contains(dave), 20000);

		// alice's other device adds Erin; the app reads the new store
		String erin = "Erin " + Long.toString(System.nanoTime(), 36);
		Addressbook book = contacts.getAddressbook();
		ExtendedContact e = new ExtendedContact();
		e.setName(erin);
		e.createMobilePhone("5550105");
		book.updateContact(e);
		String xml = book.toXML();
		book.removeContact(e);
		PubSubUtils.publish(other, SERVICE, NODE, "current", "<" + PrivateStorageElements.TAG_ADDRESSBOOK
				+ " xmlns=\"" + PrivateStorageElements.NAMESPACE + "\"><last-update>" + System.currentTimeMillis()
				+ "</last-update>" + xml + "</" + PrivateStorageElements.TAG_ADDRESSBOOK + ">", 5000);
		waitFor(() -> names(contacts).contains(erin), 20000);
		assertTrue(names(contacts).contains(dave));

		// her card here: a new name is stored and her mobile number kept
		int id = 0;
		for (Object c : new ArrayList<Object>(contacts.getAddressbook().getContactList())) {
			if (erin.equals(((ExtendedContact) c).getDisplayName())) {
				id = ((ExtendedContact) c).getId();
			}
		}
		ViewContactActivity card = Robolectric.buildActivity(ViewContactActivity.class, new Intent(app(), ViewContactActivity.class)
				.putExtra(ViewContactActivity.EXTRA_CONTACT_ID, "" + id)).setup().get();
		shadowOf(card).clickMenuItem(R.id.edit);
		((EditText) card.findViewById(R.id.displayname_edit)).setText(erin + " E");
		card.findViewById(R.id.ok_button).performClick();
		waitFor(() -> stored(other).contains(erin + " E"), 20000);
		assertTrue(stored(other).contains("5550105"));
		other.disconnect();
	}

	// ---- helpers

	private static String stored(XMPPConnection con) {
		try {
			String item = PubSubUtils.getItem(con, SERVICE, NODE, 3000);
			return item == null ? "" : item;
		} catch (Exception e) {
			return "";
		}
	}

	private static String names(XMPPContactManager contacts) {
		StringBuilder sb = new StringBuilder();
		for (Object c : new ArrayList<Object>(contacts.getAddressbook().getContactList())) {
			sb.append(((ExtendedContact) c).getDisplayName()).append('\n');
		}
		return sb.toString();
	}
}
