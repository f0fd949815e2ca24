/*
 * Exercises XsiRequestManager end to end against an XsiStubServer running in the same process,
 * with one user-facing scenario per test, including login, service settings, directory, call logs,
 * voice mail, call center, Meet-Me rooms and errors. Before each test a new server is built from
 * stubs/xsi-users.xml and started, and manager() points a fresh XsiRequestManager at the server's
 * HTTP port with a listener that counts authentication failures. Most tests read a setting, change
 * it, write the whole object back and read it again, so they check both what the manager sends and
 * how it parses replies. Two separate tests each expect alice's four call logs at the start, so
 * every test relies on the server starting from the users file rather than from another test's
 * changes.
 */
package com.belrito.android.xsilibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksServiceInfo;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceGreetingsData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceMailData;
import com.belrito.android.xsilibrary.core.CallCenterData;
import com.belrito.android.xsilibrary.core.CallCenterUnavailableCodesData.UnavailableCode;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.core.SecurityClassificationData;
import com.belrito.android.xsilibrary.core.SequentialRingData;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SimRingLocData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.belrito.stubs.XsiStubServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The XSI requests through XsiRequestManager, against the XSI and config stand-in started in-process. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XsiRequestManagerTest {

	/**
	 * Rebuilt in startServer and stopped in stopServer around every test; its HTTP port is read
	 * back with getPort() wherever a URL is needed, so no test hard-codes it.
	 */
	private XsiStubServer server;
	/**
	 * Counts onAuthenticationFailed callbacks from managers made by manager(); JUnit 4 creates a
	 * new test instance per test method, so it starts at 0 in each test, which
	 * errorsReachTheCaller relies on when it expects exactly 1.
	 */
	private int authFailures;

	@Before
	public void startServer() throws Exception {
		// The 5222 reappears in the downloaded device configuration as the service-location port,
		// as loginReadsServicesDevicesAndConfig checks; the users file path is resolved against
		// the working directory the tests run in.
		server = new XsiStubServer(0, 5222, new File("stubs/xsi-users.xml"));
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Each call makes an independent manager for one user, so a test can mix users (alice and bob
	 * in the Meet-Me test) or use a wrong password; all of them share the authFailures counter.
	 */
	private XsiRequestManager manager(String user, String password) {
		XsiCredentials credentials = new XsiCredentials(user, password,
				"http://127.0.0.1:" + server.getPort(), false);
		// Robolectric supplies the Application used as the manager's context; the listener's only
		// job here is to count authentication failures.
		return new XsiRequestManager(RuntimeEnvironment.getApplication(), credentials, new XsiListener() {
			@Override
			public void onAuthenticationFailed() {
				authFailures++;
			}
		});
	}

	@Test
	public void loginReadsServicesDevicesAndConfig() throws Exception {
		XsiRequestManager xsi = manager("alice", "alice-pw");
		CallSettingsData services = xsi.getCallSettingsSupportedServicesRequest();
		assertTrue(services.isFeatureSupported(Constants.CALLCONFIG_MSG_CALLFWDALWAYS));
		assertTrue(services.isFeatureSupported(Constants.CALLCONFIG_MSG_BROADWORKSMOBILITY));
		assertFalse(services.isFeatureSupported(Constants.CALLCONFIG_MSG_SEQRING));
		// The stand-in lists no licence tier, so a login from the start stops at the licence.
		assertNull(services.getBroadTouchMobileLicense());

		// Takes the supported-services result from the previous call, so the services request has
		// to be made first.
		BroadWorksServiceInfo info = xsi.getBroadWorksEnabledServicesRequest(services);
		assertTrue(info.hasMobility());
		assertFalse(info.hasRemoteOffice());

		ArrayList<AccessDevice> devices = xsi.getAccessDevices();
		assertEquals(1, devices.size());
		AccessDevice device = devices.get(0);
		assertTrue(device.isDeviceMobile());
		// The file name is appended to the device type URL with no separator added, and the
		// device's own user name and password authenticate the download.
		InputStream in = xsi.downloadConfiguration(device.getDeviceTypeUrl() + "mobile-config.xml",
				device.getUserName(), device.getPassword()).getContent();
		String config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		// These three checks show the server filling the configuration with the user's identity,
		// the 5222 given to its constructor and its own HTTP address.
		assertTrue(config.contains("<username>alice@localhost</username>"));
		assertTrue(config.contains("<service-location port=\"5222\">127.0.0.1</service-location>"));
		assertTrue(config.contains("<root>http://127.0.0.1:" + server.getPort() + "</root>"));
		// The same download with a wrong password has to throw an XsiException instead of
		// returning content.
		try {
			xsi.downloadConfiguration(device.getDeviceTypeUrl() + "mobile-config.xml", device.getUserName(), "x");
			fail();
		} catch (XsiException expected) {
		}
	}

	@Test
	public void callForwardingIsReadAndChanged() throws Exception {
		XsiRequestManager xsi = manager("alice", "alice-pw");
		// Alice starts with no-answer forwarding active to 5550999 after 3 rings, and
		// always-forwarding off.
		CallForwardData noAnswer = xsi.getCallForwardServicesRequest(Constants.CALLCONFIG_MSG_CALLFWDNOANSWER);
		assertTrue(noAnswer.isActive());
		assertEquals("5550999", noAnswer.getForwardNumber());
		assertEquals(3, noAnswer.getNbRings());

		assertFalse(xsi.getCallForwardServicesRequest(Constants.CALLCONFIG_MSG_CALLFWDALWAYS).isActive());
		// Writes a whole CallForwardData; the read-back then checks that the active state, the
		// number and ring splash were all stored.
		xsi.putCallForwardServicesRequest(Constants.CALLCONFIG_MSG_CALLFWDALWAYS,
				new CallForwardData(true, "5550777", true, 1));
		CallForwardData always = xsi.getCallForwardServicesRequest(Constants.CALLCONFIG_MSG_CALLFWDALWAYS);
		assertTrue(always.isActive());
		assertEquals("5550777", always.getForwardNumber());
		assertTrue(always.isRingSplashEnabled());
	}

	@Test
	public void anywhereLocationsAreAddedEditedAndDeleted() throws Exception {
		XsiRequestManager xsi = manager("alice", "alice-pw");
		// Alice starts with one Anywhere location, 5550301; locations are addressed by telephone
		// number in every later get, put and delete.
		BroadWorksAnywhereData anywhere = xsi.getBroadWorksAnywhereServicesRequest();
		assertEquals(1, anywhere.getLocations().size());
		assertEquals("5550301", anywhere.getLocations().get(0).getTelephoneNumber());

		BroadWorksAnywhereLocData added = new BroadWorksAnywhereLocData();
		added.setTelephoneNumber("5550302");
		added.setDescription("Cabin");
		added.setActive(true);
		xsi.postBroadWorksAnywhereLocServicesRequest(added);
		assertEquals("Cabin", xsi.getBroadWorksAnywhereLocServicesRequest("5550302").getDescription());

		// Fetched again rather than reusing added, so the put sends the server's full record with
		// only the description and active flag changed.
		BroadWorksAnywhereLocData edited = xsi.getBroadWorksAnywhereLocServicesRequest("5550302");
		edited.setDescription("Lake cabin");
		edited.setActive(false);
		xsi.putBroadWorksAnywhereLocServicesRequest("5550302", edited);
		BroadWorksAnywhereLocData read = xsi.getBroadWorksAnywhereLocServicesRequest("5550302");
		assertEquals("Lake cabin", read.getDescription());
		assertFalse(read.isActive());

		// Removing the original location leaves only the one added by this test, showing the
		// delete targets a single number.
		assertTrue(xsi.deleteBroadWorksAnywhereLocServicesRequest("5550301"));
		List<BroadWorksAnywhereLocData> left = xsi.getBroadWorksAnywhereServicesRequest().getLocations();
		assertEquals(1, left.size());
		assertEquals("5550302", left.get(0).getTelephoneNumber());
	}

	@Test
	public void mobilityIsChangedAndUsedForCallback() throws Exception {
		XsiRequestManager xsi = manager("alice", "alice-pw");
		// The object from the get is sent back whole after two changes, and a fresh get confirms
		// both fields.
		BroadWorksMobilityData mobility = xsi.getBroadWorksMobilityServicesRequest();
		assertTrue(mobility.isActive());
		assertEquals("Fixed", mobility.getPhonesToRing());
		mobility.setPhonesToRing("Both");
		mobility.setMobilePhoneNumber("5550222");
		xsi.putBroadWorksMobilityServicesRequest(mobility);
		BroadWorksMobilityData read = xsi.getBroadWorksMobilityServicesRequest();
		assertEquals("Both", read.getPhonesToRing());
		assertEquals("5550222", read.getMobilePhoneNumber());
	}

	@Test
	public void simultaneousRingListIsReplaced() throws Exception {
		XsiRequestManager xsi = manager("alice", "alice-pw");
		// Alice starts disabled with one entry, the 5550401 that
		// sequentialAndSimultaneousRingLocationsAreDeleted removes.
		SimRingData simRing = xsi.getSimRingServicesRequest();
		assertFalse(simRing.isEnabled());
		assertEquals(1, simRing.getSimRingItems().size());
		SimRingLocData item = new SimRingLocData();
		item.setAddress("5550402");
		item.setAnswerConfirmationRequired(true);
		simRing.getSimRingItems().add(item);
		simRing.setEnabled(true);
		// The put sends the whole list, so the added entry lands after the existing one: 1 + 1 = 2
		// entries, the new one at index 1 with its confirmation flag kept.
		xsi.putSimRingServicesRequest(simRing);
		SimRingData read = xsi.getSimRingServicesRequest();
		assertTrue(read.isEnabled());
		assertEquals(2, read.getSimRingItems().size());
		assertEquals("5550402", read.getSimRingItems().get(1).getAddress());
		assertTrue(read.getSimRingItems().get(1).isAnswerConfirmationRequired());
	}

	@Test
	public void directorySearches() throws Exception {
		XsiRequestManager xsi = manager("bob", "bob-pw");
		// Two words: first name, then the rest as the last name.
		ContactsData twoWords = xsi.getDirRequest("anna van dam");
		// "van Dam" comes back capitalised although the query was all lower case, so matching
		// ignores case and the stored spelling is returned.
		assertEquals(1, twoWords.getEnterpriseContacts().size());
		assertEquals("van Dam", ((ContactInfo) twoWords.getEnterpriseContacts().get(0)).getLastName());
		// One word: first names and last names merged, Ann Anderson once.
		ContactsData oneWord = xsi.getDirRequest("an");
		// Five listed matches and a total count of 5 agree, so when the two searches are merged, a
		// person matching both names counts once rather than twice.
		assertEquals(5, oneWord.getEnterpriseContacts().size());
		assertEquals(5, oneWord.getTotalAvailableRecords());
		// Everyone, fetched in pages of 4.
		ContactsData all = xsi.getDirRequest("*");
		// With 11 people and pages of 4 the manager has to fetch three pages (4 + 4 + 3) and join
		// them; stopping after the first page would give 4.
		assertEquals(11, all.getEnterpriseContacts().size());

		assertEquals("David", ((ContactInfo) xsi.getContactInfoByNumber("5550204").getEnterpriseContacts().get(0)).getFirstName());
		// A number with no match yields null rather than an empty ContactsData.
		assertNull(xsi.getContactInfoByNumber("5559999"));
		// The upper-case query still finds the entry, so email lookup ignores case.
		assertEquals(1, xsi.getContactInfoByEmail("ANNA@localhost").getEnterpriseContacts().size());
	}

	@Test
	public void callLogsAreListedAndDeleted() throws Exception {
		XsiRequestManager xsi = manager("alice", "alice-pw");
		// Alice has four logs, two of them missed.
		CallLogData logs = xsi.getCallLogServiceRequest();
		assertEquals(4, logs.getAllCallLogs().size());
		assertEquals(2, logs.getMissedCallLogs().size());
		CallLogInfo missed = logs.getMissedCallLogs().get(0);
		assertTrue(missed.isMissed());
		// Deleting one entry by its CallLogInfo leaves 2 - 1 = 1 missed log; deleteCallLogRequest
		// then clears every list.
		assertTrue(xsi.deleteUserCallLogRequest(missed));
		assertEquals(1, xsi.getCallLogServiceRequest().getMissedCallLogs().size());
		assertTrue(xsi.deleteCallLogRequest());
		assertEquals(0, xsi.getCallLogServiceRequest().getAllCallLogs().size());
	}

	@Test
	public void enhancedCallLogsAreDeletedByType() throws Exception {
		XsiRequestManager xsi = manager("alice", "alice-pw");
		assertEquals(4, xsi.getEnhancedCallLogRequest().getAllCallLogs().size());
		// Deleting by type removes both missed logs, leaving 4 - 2 = 2.
		assertTrue(xsi.deleteEnhancedCallLogRequest(CallLogInfo.TYPE_MISSED));
		CallLogData left = xsi.getEnhancedCallLogRequest();
		assertEquals(0, left.getMissedCallLogs().size());
		assertEquals(2, left.getAllCallLogs().size());
		// The same store as the basic call logs.
		assertEquals(2, xsi.getCallLogServiceRequest().getAllCallLogs().size());
		assertTrue(xsi.deleteAllEnhancedCallLogRequest());
		assertEquals(0, xsi.getEnhancedCallLogRequest().getAllCallLogs().size());
	}

	@Test
	public void voiceMessagingSettingsAndMessages() throws Exception {
		XsiRequestManager xsi = manager("alice", "alice-pw");
		// Settings and greetings each go through a read, change and write, and the read-back
		// confirms the single changed field.
		BroadWorksVoiceMailData service = xsi.getVoiceMessagingServiceRequest();
		service.setDeliveryEmailAddress("alice@localhost");
		xsi.putVoiceMessagingServiceRequest(service);
		assertEquals("alice@localhost", xsi.getVoiceMessagingServiceRequest().getDeliveryEmailAddress());
		BroadWorksVoiceGreetingsData greetings = xsi.getVoiceGreetingsServiceRequest();
		assertEquals(4, greetings.getNoAnswerNumberOfRings());
		greetings.setBusyAnnouncementSelection("Personal");
		xsi.putVoiceGreetingsServiceRequest(greetings);
		assertEquals("Personal", xsi.getVoiceGreetingsServiceRequest().getBusyAnnouncementSelection());

		// Alice has two messages, vm-1 unread and vm-2 read, listed in that order.
		ArrayList<CallLogInfo> messages = xsi.getVoiceMessagesRequest();
		assertEquals(2, messages.size());
		assertEquals("vm-1", messages.get(0).getId());
		assertEquals("5550102", messages.get(0).getNumber());
		assertFalse(messages.get(0).isRead());
		assertTrue(messages.get(1).isRead());
		// The message body comes back as raw bytes whose first four spell RIFF, the header of a
		// RIFF audio file.
		assertEquals("RIFF", new String(xsi.getVoiceMessagesRequest("vm-1"), 0, 4, StandardCharsets.US_ASCII));
		xsi.markAsReadVoiceMessagesRequest("vm-1");
		assertTrue(xsi.getVoiceMessagesRequest().get(0).isRead());
		// A null id applies to every message: vm-1, just marked read, and vm-2, read from the
		// start, both end up unread.
		xsi.markAsUnreadVoiceMessagesRequest(null);
		for (CallLogInfo message : xsi.getVoiceMessagesRequest()) {
			assertFalse(message.isRead());
		}
		assertTrue(xsi.deleteVoiceMessagesRequest("vm-2"));
		assertEquals(1, xsi.getVoiceMessagesRequest().size());
		// Marking an id that was just deleted gives the same 4008 error code as carol's missing
		// service in errorsReachTheCaller.
		try {
			xsi.markAsReadVoiceMessagesRequest("vm-2");
			fail();
		} catch (XsiRequestException expected) {
			assertEquals(4008, expected.getXsiError().getErrorCode());
		}
	}

	@Test
	public void sequentialAndSimultaneousRingLocationsAreDeleted() throws Exception {
		XsiRequestManager xsi = manager("alice", "alice-pw");
		// Alice starts with two sequential locations, 5550501 then 5550502, and the base location
		// ringing first.
		SequentialRingData sequential = xsi.getSequentialRingServicesRequest();
		assertTrue(sequential.isRingBaseLocationFirst());
		assertEquals(2, sequential.getLocations().size());
		SimRingLocData added = new SimRingLocData();
		added.setAddress("5550503");
		sequential.getLocations().add(added);
		sequential.setBaseLocationNumberOfRings(5);
		xsi.putSequentialRingServicesRequest(sequential);
		SequentialRingData read = xsi.getSequentialRingServicesRequest();
		assertEquals(5, read.getBaseLocationNumberOfRings());
		assertEquals(3, read.getLocations().size());
		// Index 1 is the existing 5550502, not the new entry, so the put keeps the flags of
		// locations it did not change; the new 5550503 is third.
		assertTrue(read.getLocations().get(1).isAnswerConfirmationRequired());

		// Deleting the first location shifts 5550502 to index 0, leaving it and the added 5550503.
		assertTrue(xsi.deleteSequentialRingLocServicesRequest("5550501"));
		List<SimRingLocData> left = xsi.getSequentialRingServicesRequest().getLocations();
		assertEquals(2, left.size());
		assertEquals("5550502", left.get(0).getAddress());
		// The simultaneous ring delete uses the address of alice's one entry, leaving none.
		assertTrue(xsi.deleteSimultaneousRingLocServicesRequest("5550401"));
		assertEquals(0, xsi.getSimRingServicesRequest().getSimRingItems().size());
	}

	@Test
	public void callCenterStateWithTheGroupsUnavailableCodes() throws Exception {
		XsiRequestManager xsi = manager("alice", "alice-pw");
		// The profile supplies the group and service provider that the call center request takes
		// to fetch the group's unavailable codes; alice is in a group, not an enterprise.
		UserProfileData profile = xsi.getProfileRequest();
		assertEquals("sales", profile.getGroupId());
		assertEquals("sp-one", profile.getServiceProvider());
		assertFalse(profile.isEnterprise());
		CallCenterData callCenter = xsi.getCallCenterServicesRequest(profile);
		assertEquals("Available", callCenter.getAgentACDState());
		List<UnavailableCode> codes = callCenter.getUnavailableCodesData().getCodes();
		// Three codes: Lunch first, whose code the later read shows as 1001, and the third
		// inactive.
		assertEquals(3, codes.size());
		assertEquals("Lunch", codes.get(0).getDescription());
		assertFalse(codes.get(2).isActive());

		callCenter.setAgentACDState("Unavailable");
		// The state and the code are set together and sent in one put; the read-back returns both.
		callCenter.setAgentUnavailableCode(codes.get(0).getCode());
		xsi.putCallCenterServicesRequest(callCenter);
		CallCenterData read = xsi.getCallCenterServicesRequest(profile);
		assertEquals("Unavailable", read.getAgentACDState());
		assertEquals("1001", read.getAgentUnavailableCode());
	}

	@Test
	public void securityClassificationLevelIsChosen() throws Exception {
		XsiRequestManager xsi = manager("alice", "alice-pw");
		SecurityClassificationData security = xsi.getSecurityClassificationServiceRequest();
		assertEquals(3, security.getAllowedLevels().size());
		assertEquals("Confidential", security.getOverrideLevel());
		// Sending the first allowed level changes the override from Confidential to Secret, so the
		// allowed list starts with Secret.
		xsi.putSecurityClassificationServiceRequest(security.getAllowedLevels().get(0));
		assertEquals("Secret", xsi.getSecurityClassificationServiceRequest().getOverrideLevel());
	}

	@Test
	public void meetMeRoomIsFoundActivatedOrCreated() throws Exception {
		XsiRequestManager alice = manager("alice", "alice-pw");
		// Rooms are found by name for each user: alice's My Room has id 7001 and moderator PIN
		// 4711 and starts inactive.
		MeetMeConferenceRoomData room = alice.getMeetMeConferenceRoomData("My Room");
		assertEquals("7001", room.getConferenceId());
		assertEquals("4711", room.getModeratorPin());
		assertFalse(room.isActive());
		alice.activateMeetMeConference(room);
		assertTrue(alice.getMeetMeConferenceRoomData("My Room").isActive());

		XsiRequestManager bob = manager("bob", "bob-pw");
		// Bob has no room of that name, so the lookup gives null; setMeetMeConferenceRoomData
		// creates one, and a later lookup by the same name returns its id.
		assertNull(bob.getMeetMeConferenceRoomData("My Room"));
		MeetMeConferenceRoomData created = bob.setMeetMeConferenceRoomData("My Room");
		assertNotNull(created.getConferenceId());
		assertEquals(created.getConferenceId(), bob.getMeetMeConferenceRoomData("My Room").getConferenceId());
	}

	@Test
	public void callbackAndCallThroughAreRequested() throws Exception {
		XsiRequestManager xsi = manager("bob", "bob-pw");
		// The callback returns a call id; the call-through request returns a number that has to
		// start with 55598, and it is the assertion message so a failure shows it.
		assertNotNull(xsi.startNewCallbackServiceRequest("5550101", false).getCallId());
		String imrn = xsi.getCallingPartyNumberRequest("5550202", "+15550103");
		assertTrue(imrn, imrn.startsWith("55598"));
		// The server logs both calls as placed.
		assertEquals(2, xsi.getCallLogServiceRequest().getPlacedCallLogs().size());
	}

	@Test
	public void errorsReachTheCaller() throws Exception {
		try {
			// A wrong password throws UnauthorizedXsiException and calls the listener exactly
			// once.
			manager("alice", "wrong").getCallSettingsSupportedServicesRequest();
			fail();
		} catch (UnauthorizedXsiException expected) {
			assertEquals(1, authFailures);
		}
		// Carol has no call forwarding: the server answers with an ErrorInfo.
		try {
			manager("carol", "carol-pw").getCallForwardServicesRequest(Constants.CALLCONFIG_MSG_CALLFWDALWAYS);
			fail();
		} catch (XsiRequestException expected) {
			// The code from the server's ErrorInfo reply is carried on the exception through
			// getXsiError().
			assertEquals(4008, expected.getXsiError().getErrorCode());
		}
		XsiRequestManager xsi = manager("alice", "alice-pw");
		// The manager is made while the server runs and the server is stopped before the request,
		// so the failed connection has to surface as NetworkProblemException rather than as an
		// authorization or request error.
		server.stop();
		try {
			xsi.getCallSettingsSupportedServicesRequest();
			fail();
		} catch (NetworkProblemException expected) {
		}
	}
}
