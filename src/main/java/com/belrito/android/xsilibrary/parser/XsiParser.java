/*
 * Turns the XML answers of the XSI server into the library's data objects. Each public parse
 * method starts with parseRoot, which throws for a null reader, wraps any parse failure in
 * XsiException and throws XsiRequestException on an ErrorInfo root. The text, bool, integer and
 * date helpers search all descendants by local name in any namespace, so a missing element yields
 * null, false or a default rather than an error. checkXsiResponse is the lenient check, letting
 * empty or non-XML text through.
 */
package com.belrito.android.xsilibrary.parser;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiServiceName;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceBridgeData;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceGreetingsData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceMailData;
import com.belrito.android.xsilibrary.core.CallCenterData;
import com.belrito.android.xsilibrary.core.CallCenterUnavailableCodesData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallInfoData;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.core.FeatureAccessCode;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.belrito.android.xsilibrary.core.SecurityClassificationData;
import com.belrito.android.xsilibrary.core.SequentialRingData;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SimRingLocData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.XsiError;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the XML answers of the XSI server. Elements are matched by local name, whatever their
 * namespace. A null reader (no answer) gives NetworkProblemException, an ErrorInfo answer
 * XsiRequestException, an unreadable one XsiException.
 */
public class XsiParser {
	private static final String TAG = Log.getTagClient(XsiParser.class);

	private static final String ERROR_INFO = "ErrorInfo";
	/**
	 * date() tries these in order and the first that parses wins: with fractional seconds and an
	 * offset, with an offset only, then with neither. A time with seconds and an offset but no
	 * fraction fails the first and matches the second.
	 */
	private static final String[] DATE_FORMATS = {
			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss" };

	/**
	 * Passes an empty or non-XML answer; throws XsiRequestException on an ErrorInfo answer.
	 */
	public void checkXsiResponse(Reader reader) throws XsiException {
		// HttpRetriever returns a null reader when it could not reach the server, so null is
		// reported as a network problem, not as unreadable XML.
		if (reader == null) {
			throw new NetworkProblemException();
		}
		// The body is read into a string first, so an empty or whitespace-only answer can pass
		// before the XML parser would reject it as malformed.
		String body = readAll(reader);
		if (body.trim().length() == 0) {
			return;
		}
		Element root;
		try {
			root = parseDocument(new StringReader(body));
		} catch (Exception e) {
			// Text that is not XML is no error here; only an ErrorInfo root is. HttpRetriever
			// relies on this, so a plain error page falls through to its HttpXsiException carrying
			// the status.
			return;
		}
		checkError(root);
	}

	public CallSettingsData parseServicesXmlResponse(Reader reader) throws XsiException {
		Element root = parseRoot(reader);
		CallSettingsData data = new CallSettingsData();
		ArrayList<String> names = new ArrayList<String>();
		// Every service element at any depth counts, in document order. One without a name is
		// skipped entirely; a name unknown to XsiServiceName is still listed but marks no feature
		// as supported.
		for (Element service : elements(root, "service")) {
			String name = text(service, "name");
			if (name == null) {
				continue;
			}
			names.add(name);
			Integer code = XsiServiceName.getServiceCode(name);
			if (code != null) {
				data.setFeatureSupported(code, true);
			}
		}
		data.setServiceNames(names);
		return data;
	}

	/**
	 * Reads one of the simple settings; the number is forwardToPhoneNumber, or remoteOfficeNumber
	 * for remote office.
	 */
	public CallForwardData parseCallForwardServicesXmlResponse(Reader reader, int type)
			throws XsiException {
		Element root = parseRoot(reader);
		// With both elements missing the number stays null. The type argument is not read, so only
		// which element is present decides the number.
		String number = text(root, "forwardToPhoneNumber");
		if (number == null) {
			number = text(root, "remoteOfficeNumber");
		}
		// Absent elements give false and 0; a numberOfRings that is not an integer also gives 0.
		return new CallForwardData(bool(root, "active"), number, bool(root, "ringSplash"),
				integer(root, "numberOfRings", 0));
	}

	/**
	 * Whether the remote office (205) or mobility (208) service is active.
	 */
	public boolean parseBroadWorksEnabledServicesXmlResponse(Reader reader, int type)
			throws XsiException {
		// The type argument is not read; the answer's active flag alone gives the result, false
		// when it is missing.
		return bool(parseRoot(reader), "active");
	}

	/**
	 * Appends one page of an Enterprise directory answer to the given data (a new one when null)
	 * and sets its total to the one this answer reports.
	 */
	public ContactsData parseDirTotalXmlResponse(Reader reader, ContactsData data)
			throws XsiException {
		Element root = parseRoot(reader);
		// Passing the same data for every page makes contacts pile up across pages. The enterprise
		// list is only appended to here, never cleared.
		if (data == null) {
			data = new ContactsData();
		}
		for (Element details : elements(root, "directoryDetails")) {
			ContactInfo contact = new ContactInfo();
			contact.setFirstName(text(details, "firstName"));
			contact.setLastName(text(details, "lastName"));
			String displayName = text(details, "displayName");
			// For this fallback, a first name alone gives just that name, because trim drops the
			// trailing space. With both parts missing, the display name is the empty string, not
			// null.
			if (TextUtils.isEmpty(displayName)) {
				displayName = (nonNull(contact.getFirstName()) + " " + nonNull(contact.getLastName())).trim();
			}
			contact.setDisplayName(displayName);
			contact.setNumber(text(details, "number"));
			contact.setExtension(text(details, "extension"));
			contact.setMobile(text(details, "mobile"));
			contact.setEmailAddress(text(details, "emailAddress"));
			contact.setImpId(text(details, "impId"));
			contact.setId(text(details, "userId"));
			contact.setType(ContactInfo.ENTERPRISE);
			data.getEnterpriseContacts().add(contact);
		}
		// The fallback counts every contact in data, earlier pages included: with 20 already held,
		// 10 added and no valid totalAvailableRecords, the total becomes 30.
		data.setTotalAvailableRecords(integer(root, "totalAvailableRecords",
				data.getEnterpriseContacts().size()));
		return data;
	}

	public ContactsData parseContactInfoResponse(Reader reader) throws XsiException {
		return parseDirTotalXmlResponse(reader, null);
	}

	/**
	 * Reads CallLogs or EnhancedCallLogs: the entries under placed, received and missed.
	 */
	public CallLogData parseCallLogXmlResponse(Reader reader, Context ctx) throws XsiException {
		Element root = parseRoot(reader);
		CallLogData data = new CallLogData();
		// types and codes are parallel arrays, so index i pairs a list element name with its type
		// code. A callLogsEntry is read only when it sits under one of these list elements.
		String[] types = { "missed", "received", "placed" };
		int[] codes = { CallLogInfo.TYPE_MISSED, CallLogInfo.TYPE_RECEIVED, CallLogInfo.TYPE_PLACED };
		for (int i = 0; i < types.length; i++) {
			for (Element list : elements(root, types[i])) {
				for (Element entry : elements(list, "callLogsEntry")) {
					CallLogInfo info = new CallLogInfo();
					info.setNumber(text(entry, "phoneNumber"));
					info.setName(text(entry, "name"));
					// A missing or unreadable time leaves null, and getAllCallLogs then sorts the
					// entry after all timed ones.
					info.setTime(date(text(entry, "time")));
					info.setId(text(entry, "callLogId"));
					info.setType(codes[i]);
					data.addCallLog(info);
				}
			}
		}
		return data;
	}

	public ArrayList<AccessDevice> parseDeviceXmlResponse(Reader reader) throws XsiException {
		Element root = parseRoot(reader);
		ArrayList<AccessDevice> devices = new ArrayList<AccessDevice>();
		for (Element device : elements(root, "accessDevice")) {
			devices.add(new AccessDevice(text(device, "deviceType"), text(device, "deviceTypeUrl"),
					text(device, "userName"), text(device, "password")));
		}
		return devices;
	}

	public FeatureAccessCodes parseFACXmlResponse(Reader reader) throws XsiException {
		Element root = parseRoot(reader);
		ArrayList<FeatureAccessCode> codes = new ArrayList<FeatureAccessCode>();
		for (Element fac : elements(root, "featureAccessCode")) {
			codes.add(new FeatureAccessCode(text(fac, "codeName"), text(fac, "code")));
		}
		return new FeatureAccessCodes(codes);
	}

	public UserProfileData parseProfileXmlResponse(Reader reader) throws XsiException {
		Element root = parseRoot(reader);
		Element provider = first(root, "serviceProvider");
		// getAttribute returns an empty string when the attribute is absent, so a missing
		// isEnterprise reads as false, just as a missing serviceProvider element does.
		boolean enterprise = provider != null
				&& "true".equalsIgnoreCase(provider.getAttribute("isEnterprise"));
		return new UserProfileData(text(root, "userId"), text(root, "groupId"),
				text(root, "serviceProvider"), enterprise);
	}

	public String parseCallRecordingServicesXmlResponse(Reader reader) throws XsiException {
		return text(parseRoot(reader), "recordingMode");
	}

	public CallInfoData parseCallStartInfoXmlResponse(Reader reader) throws XsiException {
		Element root = parseRoot(reader);
		return new CallInfoData(text(root, "callId"));
	}

	/**
	 * The number to dial natively for a call-through (the IMRN answer).
	 */
	public String parseCallSessionXmlResponse(Reader reader) throws XsiException {
		return text(parseRoot(reader), "imrn");
	}

	public BroadWorksAnywhereData parseBroadWorksAnywhereServicesXmlResponse(Reader reader)
			throws XsiException {
		Element root = parseRoot(reader);
		BroadWorksAnywhereData data = new BroadWorksAnywhereData();
		// Always set to true; no active element of this answer is read.
		data.setEnabled(true);
		data.setAlertAllLocations(bool(root, "alertAllLocationsForClickToDialCalls"));
		// Location elements are collected at any depth, and readAnywhereLocation reads each one
		// from its own descendants only.
		for (Element location : elements(root, "location")) {
			data.getLocations().add(readAnywhereLocation(location));
		}
		return data;
	}

	public BroadWorksAnywhereLocData parseBroadWorksAnywhereLocServicesXmlResponse(Reader reader)
			throws XsiException {
		// For a single-location answer, the root itself is read as the location, with its fields
		// looked up among the root's descendants.
		return readAnywhereLocation(parseRoot(reader));
	}

	public BroadWorksMobilityData parseBroadWorksMobilityServicesXmlResponse(Reader reader)
			throws XsiException {
		Element root = parseRoot(reader);
		BroadWorksMobilityData data = new BroadWorksMobilityData();
		data.setActive(bool(root, "active"));
		data.setPhonesToRing(text(root, "phonesToRing"));
		data.setMobilePhoneNumber(text(root, "mobilePhoneNumber"));
		data.setToAlertClickToDialCalls(bool(root, "alertClickToDialCalls"));
		data.setToAlertGroupPagingCalls(bool(root, "alertGroupPagingCalls"));
		data.setHasCallControl(bool(root, "broadworksCallControl"));
		data.setToUseDiversionInhibitor(bool(root, "useDiversionInhibitor"));
		data.setHasAnswerConfirmation(bool(root, "answerConfirmationRequired"));
		return data;
	}

	public SimRingData parseSimRingServicesXmlResponse(Reader reader) throws XsiException {
		Element root = parseRoot(reader);
		SimRingData data = new SimRingData();
		data.setEnabled(bool(root, "active"));
		data.setDoNotRing(bool(root, "doNotRingIfOnCall"));
		for (Element location : elements(root, "simRingLocation")) {
			data.getSimRingItems().add(readRingLocation(location));
		}
		return data;
	}

	public SequentialRingData parseSequentialRingServicesXmlResponse(Reader reader)
			throws XsiException {
		Element root = parseRoot(reader);
		SequentialRingData data = new SequentialRingData();
		data.setRingBaseLocationFirst(bool(root, "ringBaseLocationFirst"));
		// 0 when the element is missing or its text is not an integer.
		data.setBaseLocationNumberOfRings(integer(root, "baseLocationNumberOfRings", 0));
		data.setContinueIfBaseLocationIsBusy(bool(root, "continueIfBaseLocationIsBusy"));
		data.setCallerMayStopSearch(bool(root, "callerMayStopSearch"));
		for (Element location : elements(root, "location")) {
			data.getLocations().add(readRingLocation(location));
		}
		return data;
	}

	/**
	 * Allowed levels in document order, and the override level.
	 */
	public SecurityClassificationData parseSecurityClassificationServicesXmlResponse(Reader reader)
			throws XsiException {
		Element root = parseRoot(reader);
		SecurityClassificationData data = new SecurityClassificationData();
		for (Element level : elements(root, "level")) {
			// getTextContent joins all text inside the element. After trimming, blank levels are
			// skipped, so the list holds only non-empty names, in document order.
			String value = level.getTextContent().trim();
			if (value.length() > 0) {
				data.getAllowedLevels().add(value);
			}
		}
		data.setOverrideLevel(text(root, "overrideLevel"));
		return data;
	}

	public CallCenterData parseCallCenterServicesXmlResponse(Reader reader) throws XsiException {
		Element root = parseRoot(reader);
		CallCenterData data = new CallCenterData();
		data.setAgentACDState(text(root, "agentACDState"));
		data.setAgentUnavailableCode(text(root, "agentUnavailableCode"));
		// Only the state and the code are read; the unavailable codes come from
		// parseCallCenterUnavailableCodeXmlResponse and stay null here.
		return data;
	}

	public CallCenterUnavailableCodesData parseCallCenterUnavailableCodeXmlResponse(Reader reader)
			throws XsiException {
		Element root = parseRoot(reader);
		CallCenterUnavailableCodesData data = new CallCenterUnavailableCodesData();
		// One UnavailableCode is made per unavailableCodeDetails, in server order; a missing
		// active reads as false and missing texts as null.
		for (Element code : elements(root, "unavailableCodeDetails")) {
			data.getCodes().add(new CallCenterUnavailableCodesData.UnavailableCode(text(code, "code"),
					text(code, "description"), bool(code, "active")));
		}
		return data;
	}

	public BroadWorksVoiceMailData parseVoiceMessagingServiceRequest(Reader reader)
			throws XsiException {
		Element root = parseRoot(reader);
		BroadWorksVoiceMailData data = new BroadWorksVoiceMailData();
		data.setActive(bool(root, "active"));
		data.setProcessing(text(root, "processing"));
		data.setDeliveryEmailAddress(text(root, "voiceMessageDeliveryEmailAddress"));
		return data;
	}

	public BroadWorksVoiceGreetingsData parseVoiceGreetingsServiceRequest(Reader reader)
			throws XsiException {
		Element root = parseRoot(reader);
		BroadWorksVoiceGreetingsData data = new BroadWorksVoiceGreetingsData();
		data.setBusyAnnouncementSelection(text(root, "busyAnnouncementSelection"));
		data.setNoAnswerAnnouncementSelection(text(root, "noAnswerAnnouncementSelection"));
		data.setNoAnswerNumberOfRings(integer(root, "noAnswerNumberOfRings", 0));
		return data;
	}

	/**
	 * The voice messages as call log entries: caller's address and name, time, message id and
	 * whether it was read.
	 */
	public ArrayList<CallLogInfo> parseVoiceMessagesRequest(Reader reader) throws XsiException {
		Element root = parseRoot(reader);
		ArrayList<CallLogInfo> messages = new ArrayList<CallLogInfo>();
		for (Element message : elements(root, "messageInfo")) {
			// No type is set, so the entry keeps type 0: isMissed, isReceived and isPlaced all
			// return false, and the messages are returned as a plain list.
			CallLogInfo info = new CallLogInfo();
			info.setNumber(text(message, "address"));
			info.setName(text(message, "name"));
			info.setTime(date(text(message, "time")));
			info.setId(text(message, "messageId"));
			info.setRead(bool(message, "read"));
			messages.add(info);
		}
		return messages;
	}

	/**
	 * The Base64 media content of one voice message, decoded; null when there is none.
	 */
	public byte[] parseMessageDataRequest(Reader reader) throws XsiException {
		String content = text(parseRoot(reader), "content");
		// Base64.DEFAULT accepts line breaks in the content; text that is not valid Base64 makes
		// decode throw IllegalArgumentException.
		return content == null ? null : Base64.decode(content, Base64.DEFAULT);
	}

	public ArrayList<MeetMeConferenceBridgeData> parseMeetMeConferenceBridgeData(Reader reader)
			throws XsiException {
		Element root = parseRoot(reader);
		ArrayList<MeetMeConferenceBridgeData> bridges = new ArrayList<MeetMeConferenceBridgeData>();
		for (Element bridge : elements(root, "conferenceBridge")) {
			bridges.add(new MeetMeConferenceBridgeData(text(bridge, "bridgeId"), text(bridge, "name"),
					text(bridge, "phoneNumber"), text(bridge, "extension"), text(bridge, "uri"),
					bool(bridge, "active")));
		}
		return bridges;
	}

	public ArrayList<MeetMeConferenceRoomData> parseMeetMeConferenceRoomData(Reader reader,
			MeetMeConferenceBridgeData bridgeData) throws XsiException {
		Element root = parseRoot(reader);
		ArrayList<MeetMeConferenceRoomData> rooms = new ArrayList<MeetMeConferenceRoomData>();
		for (Element room : elements(root, "conference")) {
			// Rooms start with null moderator and security PINs; parseMeetMeConferenceRoomDetails
			// fills those and the start time from a per-room answer.
			rooms.add(new MeetMeConferenceRoomData(bridgeData, text(room, "conferenceId"),
					text(room, "title"), text(room, "uri"), bool(room, "active"), null, null));
		}
		return rooms;
	}

	/**
	 * Fills the room's PINs and start time from its details.
	 */
	public void parseMeetMeConferenceRoomDetails(Reader reader, MeetMeConferenceRoomData room)
			throws XsiException {
		Element root = parseRoot(reader);
		// Writes into the given room, so a field missing from the answer overwrites any earlier
		// value with null.
		room.setModeratorPin(text(root, "moderatorPin"));
		room.setSecurityPin(text(root, "securityPin"));
		room.setStartTime(text(root, "startTime"));
	}

	/**
	 * The room the server created (active from the given start time), or null when the answer
	 * names no conference.
	 */
	public MeetMeConferenceRoomData parseCreateMeetMeConferenceXmlResponce(String name,
			MeetMeConferenceBridgeData bridge, Reader reader, String date) throws XsiException {
		Element root = parseRoot(reader);
		String conferenceId = text(root, "conferenceId");
		// An answer without a conferenceId yields null, not an exception.
		if (conferenceId == null) {
			return null;
		}
		// The title is the name the caller passed, and the room is marked active; the start time
		// set next is the given date string, not one read from the answer.
		MeetMeConferenceRoomData room = new MeetMeConferenceRoomData(bridge, conferenceId, name,
				text(root, "uri"), true, text(root, "moderatorPin"), text(root, "securityPin"));
		room.setStartTime(date);
		return room;
	}

	private BroadWorksAnywhereLocData readAnywhereLocation(Element location) {
		BroadWorksAnywhereLocData data = new BroadWorksAnywhereLocData();
		data.setTelephoneNumber(text(location, "phoneNumber"));
		data.setDescription(text(location, "description"));
		data.setActive(bool(location, "active"));
		data.setCallControl(bool(location, "broadworksCallControl"));
		data.setUseDiversionInhibitor(bool(location, "useDiversionInhibitor"));
		data.setAnswerConfirmation(bool(location, "answerConfirmationRequired"));
		return data;
	}

	private SimRingLocData readRingLocation(Element location) {
		SimRingLocData data = new SimRingLocData();
		data.setAddress(text(location, "address"));
		data.setAnswerConfirmationRequired(bool(location, "answerConfirmationRequired"));
		return data;
	}

	private Element parseRoot(Reader reader) throws XsiException {
		if (reader == null) {
			throw new NetworkProblemException();
		}
		Element root;
		try {
			root = parseDocument(reader);
		} catch (Exception e) {
			Log.e(TAG, "Cannot parse XSI response", e);
			// Any failure, I/O or malformed XML alike, becomes an XsiException with the cause
			// attached, so callers handle one checked type.
			throw new XsiException("Cannot parse XSI response", e);
		}
		// The ErrorInfo check runs before any caller reads values, so an error answer never turns
		// into an empty data object.
		checkError(root);
		return root;
	}

	private Element parseDocument(Reader reader) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, DOM leaves local names null, so the "*" lookups in
		// elements() and first() would match nothing and checkError would miss ErrorInfo.
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// errors are thrown, not printed
		builder.setErrorHandler(new DefaultHandler());
		Document document = builder.parse(new InputSource(reader));
		return document.getDocumentElement();
	}

	private void checkError(Element root) throws XsiRequestException {
		// Compared by local name, so an ErrorInfo in any namespace or under any prefix is caught.
		if (ERROR_INFO.equals(root.getLocalName())) {
			// errorCode falls back to 0 when it is missing or not an integer; summary is null when
			// missing.
			throw new XsiRequestException(new XsiError(integer(root, "errorCode", 0),
					text(root, "summary")));
		}
	}

	private String readAll(Reader reader) throws XsiException {
		StringBuilder body = new StringBuilder();
		char[] buffer = new char[4096];
		try {
			int read;
			while ((read = reader.read(buffer)) != -1) {
				body.append(buffer, 0, read);
			}
		} catch (IOException e) {
			throw new XsiException("Cannot read XSI response", e);
		}
		return body.toString();
	}

	/**
	 * All descendants of parent with the given local name, in document order.
	 */
	private static ArrayList<Element> elements(Element parent, String name) {
		// The "*" wildcard matches every namespace. The search covers all descendants, not only
		// direct children, so an element nested deeper, even inside another item, is included.
		NodeList nodes = parent.getElementsByTagNameNS("*", name);
		ArrayList<Element> list = new ArrayList<Element>(nodes.getLength());
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add((Element) nodes.item(i));
		}
		return list;
	}

	private static Element first(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagNameNS("*", name);
		// The first match in document order, or null when there is none.
		return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
	}

	/**
	 * Trimmed text of the first descendant with the given local name, or null without one.
	 */
	private static String text(Element parent, String name) {
		Element element = first(parent, name);
		// getTextContent joins the text of all nodes inside, and trim drops surrounding
		// whitespace, so " true " reads as true.
		return element == null ? null : element.getTextContent().trim();
	}

	private static boolean bool(Element parent, String name) {
		// True only for "true" in any case; "1", "yes", an empty element or a missing one all give
		// false.
		return "true".equalsIgnoreCase(text(parent, name));
	}

	private static int integer(Element parent, String name, int defaultValue) {
		String value = text(parent, name);
		try {
			// A missing element gives the default, and so does text that is not a base-10 int or
			// that overflows one: "5" gives 5, but "5a" or "3000000000" give the default.
			return value == null ? defaultValue : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static String nonNull(String value) {
		return value == null ? "" : value;
	}

	/**
	 * Milliseconds since the epoch, or an ISO 8601 time; null when neither.
	 */
	private static Date date(String value) {
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		// All-digit text is taken as milliseconds since the epoch, so "1000" is one second after
		// it; an empty value already returned null above.
		if (TextUtils.isDigitsOnly(value)) {
			return new Date(Long.parseLong(value));
		}
		for (String format : DATE_FORMATS) {
			try {
				// A new SimpleDateFormat is made for each attempt, so no instance is shared, since
				// the class is not thread-safe. parse(String) may stop before the end of the text,
				// so characters after a match are ignored.
				return new SimpleDateFormat(format, Locale.US).parse(value);
			} catch (ParseException e) {
				// try the next format
			}
		}
		return null;
	}
}
