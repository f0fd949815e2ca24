package com.belrito.xmpp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.belrito.xmpp.android.core.CoreEventsListener;
import com.belrito.xmpp.android.core.SubscribtionListener;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.XMPPVCard;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.core.ExtendedVCard;
import com.belrito.xmpp.android.core.util.PubSubUtils;
import com.belrito.xmpp.android.core.util.UserConfiguration;
import com.belrito.xmpp.android.database.DBContact;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.service.XMPPCommunicationService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The XMPP library against prosody (stubs/prosody/start.sh), driven as the app drives it:
 * XMPPConnector sends command intents that the service runs. Alice logs in through the service;
 * bob is a second client on a plain Smack connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XMPPCommunicationServiceTest {

    private static final String DOMAIN = "localhost";
    private static final String ALICE = "alice@" + DOMAIN, BOB = "bob@" + DOMAIN;

    private Application app;
    private XMPPConnector connector;
    private ServiceController<XMPPCommunicationService> service;
    private XMPPConnection bob;
    /**
     * Callbacks write these from threads other than the test's, so the list is synchronized and
     * the two fields below are volatile. Each string is an event name that expect removes once it
     * has been seen.
     */
    private final List<String> events = java.util.Collections.synchronizedList(new ArrayList<String>());
    private volatile Addressbook addressbook;
    private volatile XmppRoom room;

    @Before
    public void setUp() throws Exception {
	app = RuntimeEnvironment.getApplication();
	// Sets XMPPConnector's static field named instance to null, so getInstance runs with that
	// field cleared in every test.
	Field instance = XMPPConnector.class.getDeclaredField("instance");
	instance.setAccessible(true);
	instance.set(null, null);
	connector = XMPPConnector.getInstance(app);
	connector.getHolder().addCoreEventsListener(new Events());
	connector.getHolder().addSubscribtionListener(new Subscriptions());
    }

    @After
    public void tearDown() {
	// pump sets service back to null after a stop, so this is skipped when no service was built or
	// the test already stopped it.
	if (service != null) {
	    connector.sendXmppStop();
	    try {
		expect("disconnect");
	    } catch (Exception e) {
		// tearDown declares no checked exceptions, so a timeout while waiting for the disconnect
		// is rethrown unchecked and still fails the test.
		throw new AssertionError(e);
	    }
	}
	if (bob != null) {
	    bob.disconnect();
	}
    }

    @Test
    public void loginFailsWithWrongPasswordThenSucceeds() throws Exception {
	login("wrong");
	// The failed login and the successful one below share the same configuration object; the
	// second call only swaps the password.
	expect("loginFailed");
	assertFalse(connector.getAppState().isConnected());

	login("alice-xmpp");
	expect("loginOk");
	expect("roster");
	assertTrue(connector.getAppState().isConnected());
    }

    @Test
    public void rosterSubscriptionAndMessagesBothWays() throws Exception {
	bob = secondClient();
	final Roster bobRoster = bob.getRoster();
	// Manual mode keeps Smack from answering subscription requests by itself, so the listener
	// below decides every reply.
	bobRoster.setSubscriptionMode(Roster.SubscriptionMode.manual);
	// both start without the other in the roster
	if (bobRoster.getEntry(ALICE) != null) {
	    bobRoster.removeEntry(bobRoster.getEntry(ALICE));
	}
	// bob accepts alice's request and asks back
	bob.addPacketListener(new PacketListener() {
	    public void processPacket(Packet packet) {
		Presence p = (Presence) packet;
		if (p.getType() == Presence.Type.subscribe) {
		    Presence reply = new Presence(Presence.Type.subscribed);
		    reply.setTo(p.getFrom());
		    bob.sendPacket(reply);
		    if (bobRoster.getEntry(ALICE) == null) {
			Presence back = new Presence(Presence.Type.subscribe);
			back.setTo(ALICE);
			bob.sendPacket(back);
		    }
		}
	    }
	}, new PacketTypeFilter(Presence.class));
	PacketCollector bobMessages = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
	final BlockingQueue<String> aliceMessages = new LinkedBlockingQueue<String>();
	// Incoming chat messages with a body are archived as received (last argument true) and queued.
	// history.get(1) below is that archived reply.
	connector.getHolder().addChatManagerListener(new ChatManagerListener() {
	    public void chatCreated(Chat chat, boolean createdLocally) {
		chat.addMessageListener(new MessageListener() {
		    public void processMessage(Chat chat, Message message) {
			if (message.getBody() != null) {
			    connector.archiveMessage(message, BOB, true);
			    aliceMessages.add(message.getBody());
			}
		    }
		});
	    }
	});
	loginAlice();
	expect("roster");
	// Removes bob from alice's stored contacts if a previous run left him there. It then waits
	// until the database no longer has him, so addContact starts from nothing.
	if (connector.getDbUser(BOB) != null) {
	    connector.removeContact(BOB);
	    waitFor(new Callable<Boolean>() {
		public Boolean call() {
		    return connector.getDbUser(BOB) == null;
		}
	    });
	}

	// The wait ends only when both sides see a mutual subscription: alice's DB contact has type
	// "both" and bob's roster entry for alice is ItemType.both.
	connector.addContact(BOB, "Bob");
	waitFor(new Callable<Boolean>() {
	    public Boolean call() {
		DBContact c = connector.getDbUser(BOB);
		return c != null && "both".equals(c.getType()) && bobRoster.getEntry(ALICE) != null
			&& bobRoster.getEntry(ALICE).getType() == ItemType.both;
	    }
	});
	assertEquals("Bob", connector.getDbUser(BOB).getUserName());

	Chat chat = connector.getAppState().getChatManager().createChat(BOB, null);
	Message out = new Message(BOB, Message.Type.chat);
	out.setBody("Hi Bob");
	chat.sendMessage(out);
	// Outgoing messages are archived by hand with received set to false; history.get(0) must be
	// this one.
	connector.archiveMessage(out, BOB, false);
	// Waits up to 10000 ms. A null result, meaning nothing arrived, fails with a
	// NullPointerException on the next line.
	Message atBob = (Message) bobMessages.nextResult(10000);
	assertEquals("Hi Bob", atBob.getBody());

	Message reply = new Message(ALICE, Message.Type.chat);
	reply.setBody("Hi Alice");
	bob.sendPacket(reply);
	waitFor(new Callable<Boolean>() {
	    public Boolean call() {
		return aliceMessages.contains("Hi Alice");
	    }
	});
	// Two entries, in order: the sent "Hi Bob" marked not received, then bob's reply stored under
	// bob's JID.
	List<DBMessage> history = connector.loadMessagesForChat(BOB);
	assertEquals(2, history.size());
	assertEquals("Hi Bob", history.get(0).getMessage());
	assertFalse(history.get(0).isReceived());
	assertEquals(BOB, history.get(1).getUserId());
    }

    @Test
    public void groupChatIsCreatedAndTheInviteeIsInvited() throws Exception {
	bob = secondClient();
	// Collects packets carrying an x element in the jabber:x:conference namespace, the form the
	// invitation is expected to take.
	PacketCollector invitations = bob.createPacketCollector(new PacketExtensionFilter("x",
		"jabber:x:conference"));
	loginAlice();

	ArrayList<String> participants = new ArrayList<String>();
	participants.add(BOB);
	// Passes an empty name. The created room's JID must match the pattern below: any prefix, then
	// "-unique-", then 40 lowercase hex digits, then the conference subdomain of the domain.
	connector.createGroupChat("", participants);
	expect("roomCreated");
	assertTrue(room.getRoomJid(), room.getRoomJid().matches(".+-unique-[0-9a-f]{40}@conference\\." + DOMAIN));
	// The stored room may not be there yet when the event fires, so its type is polled rather than
	// read once.
	waitFor(new Callable<Boolean>() {
	    public Boolean call() {
		XmppRoom stored = connector.getRoom(room.getRoomJid());
		return stored != null && "add_hoc_room_type".equals(stored.getRoomType());
	    }
	});

	Packet invitation = invitations.nextResult(10000);
	assertNotNull(invitation);
	assertEquals(room.getRoomJid(), ((GroupChatInvitation) invitation.getExtension("x",
		"jabber:x:conference")).getRoomAddress());
    }

    @Test
    public void vCardAddressBookAndFreeTextAreStoredOnTheServer() throws Exception {
	loginAlice();
	expect("addressbook");
	assertTrue(addressbook.canUploadAddressBook());

	// vCard with the client's own fields
	connector.updateOwnSipUri("sip:5550101@127.0.0.1");
	connector.updateOwnMyRoomNumber("5550900");
	bob = secondClient();
	final ExtendedVCard card = new ExtendedVCard();
	waitFor(new Callable<Boolean>() {
	    public Boolean call() throws Exception {
		card.load(bob, ALICE);
		// The room number set above reads back as the call id through the XMPPVCard wrapper.
		return "sip:5550101@127.0.0.1".equals(card.getSipUri())
			&& "5550900".equals(new XMPPVCard(card).getCallId());
	    }
	});

	// address book and status text
	ArrayList<ExtendedContact> earlier = addressbook.getContactsByJid("carol@" + DOMAIN);
	for (int i = 0; earlier != null && i < earlier.size(); i++) {
	    addressbook.removeContact(earlier.get(i));
	}
	ExtendedContact carol = new ExtendedContact();
	carol.setName("Carol Clark");
	carol.addJid("carol@" + DOMAIN);
	carol.createWorkPhone("5550103");
	carol.createConfNumber("5550900", "1234", "4711");
	carol.setFavorite(true);
	addressbook.updateContact(carol);
	// Saves the edited contact. Together with the free-text presence below, it lands on pubsub
	// nodes named after alice's JID, which stored polls through bob.
	connector.editExtendedContact(carol, addressbook);
	connector.sendPresence(0, "At lunch", true, true);
	waitFor(new Callable<Boolean>() {
	    public Boolean call() {
		return stored("contact-storage-alice-" + DOMAIN, "Carol Clark")
			&& stored("presence-status-text-alice-" + DOMAIN, "At lunch");
	    }
	});

	// a new session reads both back
	connector.sendXmppStop();
	// The new session starts from a new UserConfiguration, and addressbook is cleared, so the
	// checks below can pass only with what this session loads.
	expect("disconnect");
	connector.setConfig(new UserConfiguration());
	addressbook = null;
	loginAlice();
	expect("addressbook");
	ArrayList<ExtendedContact> found = addressbook.getContactsByJid("carol@" + DOMAIN);
	assertEquals(1, found.size());
	ExtendedContact read = found.get(0);
	assertEquals("Carol Clark", read.getDisplayName());
	assertEquals("5550103", read.getWorkPhoneList().get(0).getNumber());
	Communication conf = read.getConfNumberList().get(0);
	// The conference entry built from number 5550900 and first pin 1234 dials as the number, a
	// comma, the pin and then "#". The second pin is kept apart.
	assertEquals("5550900,1234#", conf.getNumberToBeDialed());
	assertEquals("4711", conf.getPinTwo());
	assertEquals(1, addressbook.getFavorites().getContacts().size());
	waitFor(new Callable<Boolean>() {
	    public Boolean call() {
		return "At lunch".equals(connector.getConfig().getLatestFreeText());
	    }
	});

	// an upload by another client of the account is announced and downloaded
	ExtendedContact dave = new ExtendedContact();
	dave.setName("Dave Dunn");
	dave.createHomePhone("5550104");
	addressbook.updateContact(dave);
	// bob publishes a whole address book to alice's storage node as item "current", with a
	// last-update one second past the current time, later than anything alice saved before. The
	// publish waits up to 3000 ms.
	PubSubUtils.publish(bob, "pubsub." + DOMAIN, "contact-storage-alice-" + DOMAIN, "current",
		"<addressbook xmlns=\"bsft-private-storage\"><last-update>"
			+ (System.currentTimeMillis() + 1000) + "</last-update>"
			+ addressbook.toXML() + "</addressbook>", 3000);
	// Waits for the addressbook event that follows bob's publish; the field then holds the book
	// that contains dave.
	expect("addressbook");
	assertEquals("5550104", addressbook.getNonXmppContactByNumber("5550104")
		.getHomePhoneList().get(0).getNumber());
    }

    // ---- helpers

    private void loginAlice() throws Exception {
	login("alice-xmpp");
	expect("loginOk");
    }

    /** Fills the configuration as XmppManager.loginXmpp does and starts the service. */
    private void login(String password) {
	// The connector's own configuration object is filled in place. sendXmppStart then starts the
	// service intent, which pump delivers at once.
	UserConfiguration config = connector.getConfig();
	config.setHost("127.0.0.1");
	config.setPort(5222);
	config.setService(DOMAIN);
	config.setUser("alice");
	config.setPassword(password);
	config.setResource("library-test");
	config.setSaslEnabled(true);
	config.setTimeout(3000);
	config.setGroupChatEnabled(true);
	config.setRoomHistorySize(10);
	connector.sendXmppStart();
	pump();
    }

    private XMPPConnection secondClient() throws Exception {
	ConnectionConfiguration cc = new ConnectionConfiguration("127.0.0.1", 5222, DOMAIN);
	cc.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
	XMPPConnection con = new XMPPConnection(cc);
	con.connect();
	con.login("bob", "bob-xmpp", "library-test");
	return con;
    }

    /** Whether the node on the pubsub service holds the text (bob, a pubsub admin, reads it). */
    private boolean stored(String node, String text) {
	// Any failure to read the node, for instance before it exists, counts as not stored, so
	// waitFor keeps polling.
	try {
	    String item = PubSubUtils.getItem(bob, "pubsub." + DOMAIN, node, 3000);
	    return item != null && item.contains(text);
	} catch (Exception e) {
	    return false;
	}
    }

    /** Hands the intents the app sent to the service, as Android would, and runs its handler. */
    private void pump() {
	Intent intent;
	// Drains every service intent started since the last call, in order. The service is built
	// lazily on the first intent.
	while ((intent = shadowOf(app).getNextStartedService()) != null) {
	    if (service == null) {
		service = Robolectric.buildService(XMPPCommunicationService.class).create();
	    }
	    // Every command is delivered with flags 0 and start id 1.
	    service.get().onStartCommand(intent, 0, 1);
	    // After a stop, the main looper is run so the service's shutdown work happens. The
	    // controller is then dropped, so the next start builds a new service.
	    if (intent.getIntExtra(XMPPCommunicationService.XMPP_COMMAND_EXTRA, 0)
		    == XMPPCommunicationService.XMPP_COMMAND_STOP) {
		shadowOf(Looper.getMainLooper()).idle();
		service = null;
	    }
	}
	// Runs whatever the service's handlers posted to the main looper before control returns to the
	// test.
	shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the event and takes it off the list. */
    private void expect(final String event) throws Exception {
	waitFor(new Callable<Boolean>() {
	    public Boolean call() {
		// List.remove(Object) takes out a single occurrence, so two queued "roster" events need
		// two expect calls. Events nobody expects stay in the list.
		return events.remove(event);
	    }
	});
    }

    /** Hands on the app's pending commands first, as Android does without waiting for the test. */
    private void waitFor(Callable<Boolean> condition) throws Exception {
	// Fails after 20000 ms. Between checks it sleeps 100 ms and pumps again.
	long end = System.currentTimeMillis() + 20000;
	pump();
	while (!condition.call()) {
	    if (System.currentTimeMillis() > end) {
		throw new AssertionError("timed out");
	    }
	    Thread.sleep(100);
	    pump();
	}
    }

    private class Subscriptions implements SubscribtionListener {
	/**
	 * Accepting every request is what lets bob's subscribe-back complete the mutual subscription
	 * in the roster test.
	 */
	public void onSubscribeRequested(String xmppUri) {
	    // the user accepts, as the app's prompt does
	    connector.sendSubscribeAccepted(xmppUri);
	}

	public void onSubscribeHandledElsewhere(String xmppUri) {
	}

	public void onSubscribeFailed(String xmppUri) {
	}

	public void onUnSubscribeRequested(String xmppUri) {
	}

	public void onUnSubscribeFailed(String xmppUri) {
	}
    }

    private class Events implements CoreEventsListener {
	public void onConnectionLost() {
	}

	public void onConnectionUnauthorised(Exception e) {
	}

	/**
	 * Only the callbacks that some test waits on record an event; the others are left empty.
	 */
	public void onLoginSuccsessfull(boolean isAutomaticLogin) {
	    events.add("loginOk");
	}

	public void onLoginFailed(String message, Throwable throwable, boolean isAutomaticLogin) {
	    events.add("loginFailed");
	}

	public void onDisconnect() {
	    events.add("disconnect");
	}

	public void onNewChat() {
	}

	public void onOwnVCardRetrieved(String sipUri, byte[] bytes, String roomId, String callId) {
	}

	public void onVCardRetrieved(String jid) {
	}

	public void onRoomInfoUpdated(XmppRoom room) {
	}

	public void onRoomsRetrieved(Collection<HostedRoom> rooms) {
	}

	public void onGroupChatRoomCreated(XmppRoom created) {
	    room = created;
	    events.add("roomCreated");
	}

	public void onAddressbookLoaded(Addressbook loaded) {
	    addressbook = loaded;
	    events.add("addressbook");
	}

	public void onRosterRetrieved(ArrayList<DBContact> entries) {
	    events.add("roster");
	}

	public void onGroupChatRoomJoinFailed(String roomName, boolean connectionLost) {
	    events.add("roomFailed");
	}

	public void onGroupChatInvitationReceived(String room, String from, String password) {
	}
    }
}
