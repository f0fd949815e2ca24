package com.belrito.android.xsilibrary;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceBridgeData;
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
import com.belrito.android.xsilibrary.core.CallCenterUnavailableCodesData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallInfoData;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.belrito.android.xsilibrary.core.SecurityClassificationData;
import com.belrito.android.xsilibrary.core.SequentialRingData;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.NoActiveMeetMeBridgeException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.android.xsilibrary.http.HttpRetriever;
import com.belrito.android.xsilibrary.http.HttpUserAgent;
import com.belrito.android.xsilibrary.http.URLGenerator;
import com.belrito.android.xsilibrary.parser.XsiParser;
import com.belrito.android.xsilibrary.writer.XsiWriter;

import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.http.HttpEntity;

/**
 * The main class used for all XSI interaction.
 * 
 */
public class XsiRequestManager {

	private static final String TAG = Log.getTagClient(XsiRequestManager.class);

	private static final String HTTPS = "https"; //$NON-NLS-1$
	private static final String PREFIX = "://"; //$NON-NLS-1$

	/**
	 * These credentials and the domain are set only in the constructor, so every request made
	 * through one instance uses the same account. Build a new instance to switch account.
	 */
	private String username;
	private String password;
	private String domain;

	private Context ctx;

	private URLGenerator urlGenerator;
	private HttpRetriever httpRetriever;
	private XsiParser xsiParser;
	private XsiWriter xsiWriter;

	/**
	 * Construct XsiRequestManager.
	 * 
	 * @param context
	 *            the {@link Context} of calling Activity.
	 * @param credentials
	 *            the {@link XsiCredentials} containing all the necessary
	 *            information to create the URLs for the XSI requests.
	 * @param listener
	 *            the {@link XsiListener} which listens for some
	 *            XsiRequestException. It can be null.
	 */
	public XsiRequestManager(Context context, XsiCredentials credentials,
			XsiListener listener) {
		// The context is kept for the user agent, the URL generator and call log parsing.
		ctx = context;

		httpRetriever = new HttpRetriever(HttpUserAgent.getUserAgentString(ctx),
				credentials.areAllHttpsCertificatesAllowed(), listener);

		username = credentials.getUsername();
		password = credentials.getPassword();

		String domain = credentials.getDomain();
		if (domain != null && !domain.contains(PREFIX)) {
			domain = HTTPS + PREFIX + domain;
		}
		this.domain = domain;

		xsiParser = new XsiParser();
		xsiWriter = new XsiWriter();

		// The URL generator must be given the domain after the scheme has been added, which is why
		// it is built from this.domain and not from the raw credential value.
		urlGenerator = new URLGenerator(ctx, username, this.domain, credentials.getXsiActionsPath());
	}

	/**
	 * Gets a call session from the called party which is either the callee's
	 * number (when the called party is an end user) or the MeetMe bridge's
	 * number (when the called party is a MeetMe conference bridge).
	 * 
	 * @param callingPartyNumber
	 *            the caller's phone number.
	 * @param calledPartyNumber
	 *            the called party's phone number.
	 * @throws {@link XsiException} if unsuccessful request.
	 * @return an ID associated with the established call session.
	 */
	public String getCallingPartyNumberRequest(String callingPartyNumber,
			String calledPartyNumber) throws XsiException {
		// The request is a POST with no body. Both numbers are carried only in the generated URL.
		checkCredentials();
		String url = urlGenerator.generateImrnUrl(callingPartyNumber,
				calledPartyNumber);
		Reader httpResult = httpRetriever.post(url, username, password, null);
		return xsiParser.parseCallSessionXmlResponse(httpResult);
	}

	/**
	 * Starts a new call.
	 * 
	 * @param calledPartyNumber
	 *            the phone number of the called party.
	 * @throws {@link XsiException} if unsuccessful request.
	 * @return {@link CallInfoData}, which contains information about the call
	 *         session.
	 */
	public CallInfoData startNewCallbackServiceRequest(String calledPartyNumber)
			throws XsiException {
		// Fetching the mobility settings costs one extra request before every call that uses this
		// overload.
		boolean isBroadWorksMobilityFeatureSupported = false;

		try {
			isBroadWorksMobilityFeatureSupported = isBroadWorksMobilityFeatureSupported();
		} catch (XsiException e) {
			/*
			 * Empty handling. This is needed just in case, the request
			 * fails then we will not use BroadWorks mobility.
			 */
		}

		// A failed lookup leaves the flag false, so the call is still placed, only without
		// mobility.
		return startNewCallbackServiceRequest(calledPartyNumber,
				isBroadWorksMobilityFeatureSupported);
	}

	/**
	 * Starts a new call.
	 * 
	 * @param calledPartyNumber
	 *            the phone number of the called party.
	 * @param isBroadWorksMobilityServiceEnabled
	 *            states, whether is the BroadWorks mobility service enabled for
	 *            the @see domain and user @see username.
	 * @throws {@link XsiException} if unsuccessful request.
	 * @return {@link CallInfoData}, which contains information about the call
	 *         session.
	 */
	public CallInfoData startNewCallbackServiceRequest(
			String calledPartyNumber,
			boolean isBroadWorksMobilityServiceEnabled) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateNewCallUrl(calledPartyNumber,
				isBroadWorksMobilityServiceEnabled);
		Reader httpResult = httpRetriever.post(url, username, password, null);
		return xsiParser.parseCallStartInfoXmlResponse(httpResult);
	}

	/**
	 * Gets access devices.
	 * 
	 * @throws {@link XsiException} if unsuccessful request.
	 * @return the {@link ArrayList} of the access devices.
	 */
	public ArrayList<AccessDevice> getAccessDevices() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateAccessDevicesUrl();
		Reader httpResult = httpRetriever.get(url, username, password);
		return xsiParser.parseDeviceXmlResponse(httpResult);
	}

	/**
	 * Searches in the user's directory contacts for which match the given
	 * search string and returns a list of them.
	 * 
	 * @param searchString
	 *            the pattern to be searched in directory.
	 * @throws {@link XsiException} if unsuccessful request.
	 * @return {@link ContactsData} with the contacts which match the search
	 *         pattern.
	 */
	@SuppressWarnings({ "unused", "null" })
	public ContactsData getDirRequest(String searchString) throws XsiException {
		// A null search string returns null before the credentials are checked, so no request is
		// sent.
		if (searchString == null)
			return null;
		String firstName = null;
		String lastName = null;
		boolean isCaseInsenstiveSearchAllowed = false;
		ContactsData enterprise = null;
		ContactInfo temp = null;
		checkCredentials();
		// The version probe runs before every directory search. Its result only decides whether
		// "/i" (case-insensitive matching) is added to each name filter.
		isCaseInsenstiveSearchAllowed = checkServicesVersionRequest();
		String parsedSearchString = new String();

		//
		// A leading asterisk "*" is kept as a wildcard, all other asterisks
		// are removed from the search string.
		//
		if (searchString.length() > 1 && searchString.charAt(0) == '*') {
			// The wildcard rule gives these results: "*ab*c" becomes "*abc" and "a*b" becomes
			// "ab". A lone "*" has length 1, so it is stripped to "", which sends the search to
			// the final branch and lists the whole directory.
			parsedSearchString = "*" + searchString.replace("*", "");
		} else {
			parsedSearchString = searchString.replace("*", "");
		}

		// the first space separates the first name from the last name
		int spaceLoc = parsedSearchString.indexOf(' ');
		// For "John Smith" the first name is "John" and the last name is "Smith". The substring
		// taken from the space still starts with the space, and trim removes it. Later spaces stay
		// in the last name, so "Anna van Dam" gives the last name "van Dam", which URLEncoder
		// sends as "van+Dam". A trailing space, as in "John ", leaves the last name empty, so the
		// single-name branch is used.
		if (spaceLoc != -1) {
			try {
				firstName = new String(URLEncoder.encode(
						parsedSearchString.substring(0, spaceLoc).trim(),
						"UTF-8"));
				lastName = new String(URLEncoder.encode(
						parsedSearchString.substring(spaceLoc,
								parsedSearchString.length()).trim(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// If the encoding fails, the name stays null and is treated as empty by the branch
				// tests below.
				Log.e(TAG, "", e);
			}
		} else {
			try {
				firstName = new String(URLEncoder.encode(parsedSearchString,
						"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "", e);
			}
			lastName = "";
		}

		// Everything appended below is put straight after this builder's text ("lastName=",
		// "firstName=", "start="). This relies on the generated URL ending at the point where a
		// query parameter can begin.
		StringBuilder finalUrlStringBuilder = urlGenerator
				.generateEnterpriseUrlStringBuilder();

		// Each name value gets a trailing "*" so that it matches as a prefix. When
		// case-insensitive search is allowed, "/i" follows that asterisk.
		if (!TextUtils.isEmpty(lastName) && !TextUtils.isEmpty(firstName)) {
			finalUrlStringBuilder.append("lastName="); //$NON-NLS-1$
			finalUrlStringBuilder.append(lastName);
			finalUrlStringBuilder.append("*"); //$NON-NLS-1$
			if (isCaseInsenstiveSearchAllowed) {
				finalUrlStringBuilder.append("/i"); //$NON-NLS-1$
			}
			finalUrlStringBuilder.append("&firstName="); //$NON-NLS-1$
			finalUrlStringBuilder.append(firstName);
			finalUrlStringBuilder.append("*"); //$NON-NLS-1$
			if (isCaseInsenstiveSearchAllowed) {
				finalUrlStringBuilder.append("/i"); //$NON-NLS-1$
			}

			Reader httpResult = httpRetriever.get(
					finalUrlStringBuilder.toString(), username, password);

			if (httpResult != null) {
				// no checkXsiResponse because it exits xsi with error response
				// anyway
				enterprise = xsiParser.parseDirTotalXmlResponse(httpResult,
						enterprise);

				// Results are paged. Each parse is given the object returned by the previous
				// parse, and the loop relies on every page adding to that same contact list until
				// it holds the total the server reported. The start index is 1-based: after 50 of
				// 120 records the next request asks for start=51.
				while (enterprise.getEnterpriseContacts().size() < enterprise
						.getTotalAvailableRecords()) {
					int sizeBefore = enterprise.getEnterpriseContacts().size();
					String newUrl = finalUrlStringBuilder.toString()
							+ "&start="
							+ Integer.toString(enterprise
									.getEnterpriseContacts().size() + 1);

					httpResult = httpRetriever.get(newUrl, username, password);

					if (httpResult != null) {
						enterprise = xsiParser.parseDirTotalXmlResponse(
								httpResult, enterprise);
					}
					if (httpResult == null
							|| enterprise.getEnterpriseContacts().size() <= sizeBefore) {
						break;
					}
				}
			}

		} else if (!TextUtils.isEmpty(firstName)) {

			// With a single word the directory is searched twice, first with that word as the
			// first name and then with the same word as the last name. The two result sets are
			// merged into one list.
			String firstNameUrl = finalUrlStringBuilder.toString()
					+ "firstName=" + firstName + "*";
			if (isCaseInsenstiveSearchAllowed) {
				firstNameUrl += "/i"; //$NON-NLS-1$
			}

			int firstNameTotal = 0;
			Reader httpResult = httpRetriever.get(firstNameUrl, username,
					password);

			if (httpResult != null) {
				// no checkXsiResponse because it exits xsi with error response
				// anyway
				enterprise = xsiParser.parseDirTotalXmlResponse(httpResult,
						enterprise);

				while (enterprise.getEnterpriseContacts().size() < enterprise
						.getTotalAvailableRecords()) {
					int sizeBefore = enterprise.getEnterpriseContacts().size();
					String newUrl = firstNameUrl
							+ "&start="
							+ Integer.toString(enterprise
									.getEnterpriseContacts().size() + 1);

					httpResult = httpRetriever.get(newUrl, username, password);

					if (httpResult != null) {
						enterprise = xsiParser.parseDirTotalXmlResponse(
								httpResult, enterprise);
					}
					if (httpResult == null
							|| enterprise.getEnterpriseContacts().size() <= sizeBefore) {
						break;
					}
				}
				// This stores how many records the first-name search reported. The last-name parse
				// below replaces the reported total with its own, so this count is needed to know
				// where the last-name records start in the merged list.
				firstNameTotal = enterprise.getTotalAvailableRecords();
			}

			// The single search word, held in firstName, is used here as the last-name value.
			String lastNameUrl = finalUrlStringBuilder.toString()
					+ "lastName="
					+ firstName
					+ "*"; //$NON-NLS-1$
			if (isCaseInsenstiveSearchAllowed) {
				lastNameUrl += "/i"; //$NON-NLS-1$
			}

			httpResult = httpRetriever.get(lastNameUrl, username, password);

			if (httpResult != null) {
				// no checkXsiResponse because it exits xsi with error response
				// anyway
				enterprise = xsiParser.parseDirTotalXmlResponse(httpResult,
						enterprise);

				// The merged list is complete when it holds both totals. For example, with 3
				// first-name matches and 5 last-name matches, the loop runs until the list has 8
				// entries.
				while (enterprise.getEnterpriseContacts().size() < enterprise
						.getTotalAvailableRecords()
						+ firstNameTotal) {
					// The start index is relative to the last-name result set, so the first-name
					// records are subtracted. Continuing the example: after 2 last-name records
					// the list holds 5, and the next request asks for start = 5 + 1 - 3 = 3.
					int sizeBefore = enterprise.getEnterpriseContacts().size();
					String newUrl = lastNameUrl
							+ "&start="
							+ Integer.toString(enterprise
									.getEnterpriseContacts().size()
									+ 1 - firstNameTotal);

					httpResult = httpRetriever.get(newUrl, username, password);

					if (httpResult != null) {
						enterprise = xsiParser.parseDirTotalXmlResponse(
								httpResult, enterprise);
					}
					if (httpResult == null
							|| enterprise.getEnterpriseContacts().size() <= sizeBefore) {
						break;
					}
				}
			}

			if (enterprise != null) {
				// A contact whose first and last name both start with the search word is returned
				// by both searches. The list is sorted so that such duplicates sit next to each
				// other, and then equal neighbours are removed. This relies on ContactInfo.equals
				// matching the same entry returned twice.
				if (enterprise.getEnterpriseContacts().size() > 1) {
					enterprise.sortEntContacts();
					temp = (ContactInfo) enterprise
							.getEnterpriseContacts().get(0);
					for (int i = 1; i < enterprise.getEnterpriseContacts()
							.size(); i++) {
						if (temp.equals(enterprise.getEnterpriseContacts().get(
								i))) {
							enterprise.getEnterpriseContacts().remove(i);
						}
						if (i < enterprise.getEnterpriseContacts().size()) {
							temp = (ContactInfo) enterprise.getEnterpriseContacts().get(i);
						}
					}
				}
				// The total is reset to the merged list size, so callers see the number of
				// distinct contacts and not the sum of the two server totals.
				enterprise.setTotalAvailableRecords(enterprise
						.getEnterpriseContacts().size());
			}

		} else {
			Reader httpResult = httpRetriever.get(
					finalUrlStringBuilder.toString(), username, password);

			if (httpResult != null) {
				// no checkXsiResponse because it exits xsi with error response
				// anyway
				enterprise = xsiParser.parseDirTotalXmlResponse(httpResult,
						enterprise);

				while (enterprise.getEnterpriseContacts().size() < enterprise
						.getTotalAvailableRecords()) {
					// Here no name filter has been appended, so the start parameter follows the
					// base URL directly with no leading "&". In the other branches it follows an
					// existing parameter and needs the "&".
					int sizeBefore = enterprise.getEnterpriseContacts().size();
					String newUrl = finalUrlStringBuilder.toString()
							+ "start="
							+ Integer.toString(enterprise
									.getEnterpriseContacts().size() + 1);

					httpResult = httpRetriever.get(newUrl, username, password);

					if (httpResult != null) {
						enterprise = xsiParser.parseDirTotalXmlResponse(
								httpResult, enterprise);
					}
					if (httpResult == null
							|| enterprise.getEnterpriseContacts().size() <= sizeBefore) {
						break;
					}

				}
			}
		}
		return enterprise;
	}

	/**
	 * Gets contact information by the given phone number. The given number is
	 * checked in the list of user's contacts if they have contacts with such
	 * phone number - office phone, mobile phone, extension number.
	 * 
	 * @param number
	 *            the phone number of which we would like to get the contact
	 *            information.
	 * @throws {@link XsiException} if unsuccessful request.
	 * @return {@link ContactsData} which contains more information about the
	 *         contact with such phone number.
	 */
	public ContactsData getContactInfoByNumber(String number) throws XsiException {
		// The lookup tries the number as a phone number, then as an extension, then as a mobile
		// number. It stops at the first search that finds exactly one contact.
		checkCredentials();
		ContactsData contactInfo = null;
		String enterpriseUrlString = urlGenerator
				.generateEnterpriseUrlStringBuilder().toString();

		contactInfo = getDirectoryNumberData(enterpriseUrlString, "number",
				number);

		// Zero matches and several matches are both treated as "not found" and passed on to the
		// next field, because an ambiguous number cannot be tied to one contact.
		if (contactInfo == null || contactInfo.getEnterpriseContacts().size() != 1) {
			contactInfo = getDirectoryNumberData(enterpriseUrlString,
					"extension", number);

			if (contactInfo == null || contactInfo.getEnterpriseContacts().size() != 1) {
				contactInfo = getDirectoryNumberData(enterpriseUrlString,
						"mobile", number);
				// After the last field, any result other than a single contact is turned into
				// null. A null from the mobile search is also returned as null.
				if (contactInfo != null && contactInfo.getEnterpriseContacts().size() != 1) {
					contactInfo = null;
				}
			}
		}
		return contactInfo;
	}

	/*
	 * Gets contact info by phone numbers.
	 */
	private ContactsData getDirectoryNumberData(
			String enterpriseDirectoryUrlString, String numberType,
			String number) throws XsiException {
		StringBuilder phoneUrlStringBuilder = new StringBuilder(
				enterpriseDirectoryUrlString);
		// The number is appended as it is, without URL encoding, so callers pass it in the form
		// the directory filter expects.
		phoneUrlStringBuilder.append(numberType);
		phoneUrlStringBuilder.append("=");
		phoneUrlStringBuilder.append(number);
		Reader httpResult = httpRetriever.get(phoneUrlStringBuilder.toString(),
				username, password);
		return xsiParser.parseContactInfoResponse(httpResult);
	}

	/**
	 * Gets the {@link MeetMeConferenceRoomData} for the given room name.
	 * 
	 * @param roomName
	 *            the name of the searched room.
	 * @throws {@link XsiException} if unsuccessful request.
	 * @return {@link MeetMeConferenceRoomData} with the found for the given
	 *         room, information about it.
	 */
	public MeetMeConferenceRoomData getMeetMeConferenceRoomData(String roomName)
			throws XsiException {
		checkCredentials();
		ArrayList<MeetMeConferenceBridgeData> bridgeDataArray = getMeetMeConferenceBridgeData();
		MeetMeConferenceBridgeData usedBridge = null;
		// The first active bridge in the order the server lists them is chosen. If no bridge is
		// active, NoActiveMeetMeBridgeException is thrown instead of returning null.
		for (MeetMeConferenceBridgeData bridge : bridgeDataArray) {
			if (bridge.isActive()) {
				usedBridge = bridge;
				break;
			}
		}
		if (usedBridge == null) {
			throw new NoActiveMeetMeBridgeException();
		}
		return getMeetMeConferenceRoomData(usedBridge, roomName);
	}

	/**
	 * Gets the {@link MeetMeConferenceRoomData} for the given room name in the
	 * given bridge.
	 * 
	 * @param roomName
	 *            the name of the searched room.
	 * @param defaultBridgeId
	 *            the id of the bridge in which we want to find it.
	 * @throws {@link XsiException} if unsuccessful request.
	 * @return {@link MeetMeConferenceRoomData} with the found for the given
	 *         room, information about it.
	 */
	public MeetMeConferenceRoomData getMeetMeConferenceRoomData(
			String roomName, String defaultBridgeId) throws XsiException {
		checkCredentials();
		ArrayList<MeetMeConferenceBridgeData> bridgeDataArray = getMeetMeConferenceBridgeData();
		MeetMeConferenceBridgeData usedBridge = null;
		for (MeetMeConferenceBridgeData bridge : bridgeDataArray) {
			// defaultBridgeId must not be null, because equals is called on it. The bridge must
			// both have that id and be active, so an inactive bridge with the right id counts as
			// "no active bridge".
			if (defaultBridgeId.equals(bridge.getBridgeId()) && bridge.isActive()) {
				usedBridge = bridge;
				break;
			}
		}
		if (usedBridge == null) {
			throw new NoActiveMeetMeBridgeException();
		}
		return getMeetMeConferenceRoomData(usedBridge, roomName);
	}

	/*
	 * Gets MeetMe conference bridges from the BroadWorks platform.
	 */
	private ArrayList<MeetMeConferenceBridgeData> getMeetMeConferenceBridgeData()
			throws XsiException {
		checkCredentials();
		String meetmeConferenceBridgeUrl = urlGenerator
				.generateMeetMeConferencePath();
		Reader httpResult = httpRetriever.get(meetmeConferenceBridgeUrl,
				username, password);
		return xsiParser.parseMeetMeConferenceBridgeData(httpResult);
	}

	/*
	 * Gets room details for a given MeetMe bridge and room name.
	 */
	private MeetMeConferenceRoomData getMeetMeConferenceRoomData(
			MeetMeConferenceBridgeData bridgeData, String myRoomName)
			throws XsiException {
		checkCredentials();
		ArrayList<MeetMeConferenceRoomData> roomDataArray = getMeetMeConferenceRoomData(bridgeData);
		MeetMeConferenceRoomData searchedRoom = null;
		for (MeetMeConferenceRoomData room : roomDataArray) {
			String roomTitle = room.getTitle();
			// Rooms are matched when the title contains the name, not when it equals it. For
			// example, "Sales" matches "Sales East", and the first such room in server order is
			// used. Rooms with no title are skipped.
			if (roomTitle != null && roomTitle.contains(myRoomName)) {
				searchedRoom = room;
				break;
			}
		}
		if (searchedRoom == null) {
			// When no room matches, the result is null rather than an exception. Only a missing
			// bridge throws.
			return null;
		} else {
			String specificRoomUrl = urlGenerator
					.generateMeetMeConferenceRoomDetailsUrl(searchedRoom);
			Reader httpResult = httpRetriever.get(specificRoomUrl, username,
					password);
			// The details request fills in the same room object that came from the list, and that
			// object is what gets returned.
			xsiParser.parseMeetMeConferenceRoomDetails(httpResult, searchedRoom);
			return searchedRoom;
		}
	}

	/*
	 * Gets a list of MeetMe rooms for a given MeetMe bridge.
	 */
	private ArrayList<MeetMeConferenceRoomData> getMeetMeConferenceRoomData(
			MeetMeConferenceBridgeData bridgeData) throws XsiException {
		checkCredentials();
		String meetmeConferenceRoomDataUrl = urlGenerator
				.generateMeetMeConferenceRoomUrl(bridgeData);
		Reader httpResult = httpRetriever.get(meetmeConferenceRoomDataUrl,
				username, password);
		return xsiParser.parseMeetMeConferenceRoomData(httpResult, bridgeData);
	}

	/**
	 * Creates a MeetMe conference room with the given name.
	 * 
	 * @param myRoomName
	 *            the name of the MeetMe conference room, which has to be
	 *            created.
	 * @param defaultBridgeId
	 *            the id of the {@link MeetMeConferenceBridgeData} in which
	 *            the room has to be created.
	 * @throws {@link XsiException} if unsuccessful request.
	 * @return {@link MeetMeConferenceRoomData} object for the created MeetMe
	 *         conference room.
	 */
	public MeetMeConferenceRoomData setMeetMeConferenceRoomData(
			String myRoomName, String defaultBridgeId) throws XsiException {
		checkCredentials();
		ArrayList<MeetMeConferenceBridgeData> bridgeDataArray = getMeetMeConferenceBridgeData();
		MeetMeConferenceBridgeData usedBridge = null;
		for (MeetMeConferenceBridgeData bridge : bridgeDataArray) {
			// The same rule applies here as in the lookup by bridge id: the id must match and the
			// bridge must be active, otherwise nothing is created.
			if (defaultBridgeId.equals(bridge.getBridgeId()) && bridge.isActive()) {
				usedBridge = bridge;
				break;
			}
		}
		if (usedBridge == null) {
			throw new NoActiveMeetMeBridgeException();
		}
		return createMeetMeConference(myRoomName, usedBridge);
	}

	/**
	 * Creates a MeetMe conference room with the given name in the first
	 * active bridge.
	 * 
	 * @param myRoomName
	 *            the name of the MeetMe conference room, which has to be
	 *            created.
	 * @throws {@link XsiException} if unsuccessful request.
	 * @return {@link MeetMeConferenceRoomData} object for the created MeetMe
	 *         conference room.
	 */
	public MeetMeConferenceRoomData setMeetMeConferenceRoomData(
			String myRoomName) throws XsiException {
		checkCredentials();
		ArrayList<MeetMeConferenceBridgeData> bridgeDataArray = getMeetMeConferenceBridgeData();
		MeetMeConferenceBridgeData usedBridge = null;
		for (MeetMeConferenceBridgeData bridge : bridgeDataArray) {
			// The room is created in the first active bridge in server order.
			if (bridge.isActive()) {
				usedBridge = bridge;
				break;
			}
		}
		if (usedBridge == null) {
			throw new NoActiveMeetMeBridgeException();
		}
		return createMeetMeConference(myRoomName, usedBridge);
	}

	/*
	 * Creates a new MeetMe conference room.
	 */
	private MeetMeConferenceRoomData createMeetMeConference(
			String roomName, MeetMeConferenceBridgeData bridge)
			throws XsiException {
		// No separate credential check is done here. Both public callers have already checked
		// before reaching this method.
		String url = urlGenerator.generateCreateMeetMeConferenceRoomUrl(bridge);
		// The timestamp uses the device's local time with no time zone offset. A new formatter is
		// made on every call because SimpleDateFormat is not thread-safe, so it must not be turned
		// into a shared static field.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss"); //$NON-NLS-1$
		String date = dateFormat.format(new Date());
		String httpBody = xsiWriter.writeCreateMeetMeConferenceXml(roomName,
				date);
		Reader httpResult = httpRetriever.post(url, username, password,
				httpBody);
		// The same date string goes into the request body and the parser, so the returned room
		// object carries exactly the start time that was sent.
		return xsiParser.parseCreateMeetMeConferenceXmlResponce(roomName,
				bridge, httpResult, date);
	}

	/**
	 * Activates a MeetMe conference room.
	 * 
	 * @param room
	 *            the {@link MeetMeConferenceRoomData} which has to be
	 *            activated.
	 * @throws {@link XsiException} if unsuccessful request.
	 */
	public void activateMeetMeConference(MeetMeConferenceRoomData room)
			throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateMeetMeConferenceRoomDetailsUrl(room);
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss"); //$NON-NLS-1$
		String date = dateFormat.format(new Date());
		String httpBody = xsiWriter.writeActivateMeetMeConferenceXml(date);
		Reader httpResult = httpRetriever.put(url, username, password, httpBody);
		// The local room object is marked active only after the server response passes the check.
		// A failed request therefore leaves the object as it was.
		checkXsiResponse(httpResult);
		room.activateRoom(date);
	}

	/**
	 * Gets {@link ContactsData} info for the contact with the given email
	 * address.
	 * 
	 * @param email
	 *            the email address of the searched user.
	 * @throws {@link XsiException} if unsuccessful request.
	 * @return {@link ContactsData} for the more information about the contact.
	 */
	public ContactsData getContactInfoByEmail(String email) throws XsiException {
		checkCredentials();
		StringBuilder enterpriseUrlStringBuilder = urlGenerator
				.generateEnterpriseUrlStringBuilder();
		enterpriseUrlStringBuilder.append("impId="); //$NON-NLS-1$
		try {
			enterpriseUrlStringBuilder.append(URLEncoder.encode(email, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "", e);
			enterpriseUrlStringBuilder.append(email);
		}
		// Email lookups always ask for case-insensitive matching, whatever the server version
		// probe would report.
		enterpriseUrlStringBuilder.append("/i"); //$NON-NLS-1$
		Reader httpResult = httpRetriever.get(
				enterpriseUrlStringBuilder.toString(), username, password);
		return xsiParser.parseContactInfoResponse(httpResult);
	}

	/*
	 * Checks which version the services are.
	 */
	private boolean checkServicesVersionRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateReportingServersUrl();
		boolean result = false;
		try {
			Reader httpResult = httpRetriever.get(url, username, password);
			// A response that parses without an error means the reporting servers URL is
			// supported.
			xsiParser.checkXsiResponse(httpResult);
			// call reports services are available
			result = true;
		} catch (XsiRequestException e) {
			// Only the error code 1113 makes the result false. Any other XSI error response still
			// counts as support. Any other XsiException, such as a network failure, is swallowed
			// and leaves the result false, so the directory search goes on without "/i".
			if (e.getXsiError().getErrorCode() != 1113) {
				// call reports services may be available
				result = true;
			} else {
				// call reports not available in this version
				result = false;
			}
		} catch (XsiException e) {
		}
		return result;
	}

	/*
	 * States, whether is the BroadWaorks mobilit service present for the @see
	 * domain and @see username.
	 */
	private boolean isBroadWorksMobilityFeatureSupported() throws XsiException {
		BroadWorksMobilityData mobData = getBroadWorksMobilityServicesRequest();
		// Mobility is used for a callback call only when the service is active and the phones to
		// ring are "Both" or "Mobile", compared without regard to case. Any other value, or null,
		// gives false.
		return mobData.isActive()
				&& ("Both".equalsIgnoreCase(mobData.getPhonesToRing()) || "Mobile"
						.equalsIgnoreCase(mobData.getPhonesToRing()));

	}

	/**
	 * Gets which {@link BroadWorksServiceInfo} is supported.
	 * 
	 * @param callSettingsData
	 *            the call settings in which information about the supported
	 *            services is stored.
	 * @return {@link BroadWorksServiceInfo} which holds the information about
	 *         which services are supported.
	 */
	public BroadWorksServiceInfo getBroadWorksEnabledServicesRequest(
			CallSettingsData callSettingsData) {
	    // callSettingsData must not be null. This method makes no credential check of its own.
	    // Each sub-request checks, and any XsiException it throws is caught, so one unreachable
	    // service reports "off" instead of failing the whole result.
	    BroadWorksServiceInfo serviceInfo = new BroadWorksServiceInfo();

		// Each feature number here must match the number that the matching request method passes
		// to the parser (CALLCONFIG_MSG_REMOTEOFFICE for remote office, CALLCONFIG_MSG_BROADWORKSMOBILITY
		// for mobility).
		if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_REMOTEOFFICE)) {
			try {
				serviceInfo.setHasRemoteOffice(getBroadWorksRemoteOfficeEnabledServiceRequest());

			} catch (XsiException e) {
				serviceInfo.setHasRemoteOffice(false);
			}
		} else {
			serviceInfo.setHasRemoteOffice(false);
		}

		if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_BROADWORKSMOBILITY)) {
			try {
				serviceInfo.setHasMobility(getBroadWorksMobilityEnabledServiceRequest());
			} catch (XsiException e) {
				serviceInfo.setHasMobility(false);
			}
		} else {
			serviceInfo.setHasMobility(false);
		}

		if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_VOICE_MESSAGING)) {
			try {
				BroadWorksVoiceMailData voiceData = getVoiceMessagingServiceRequest();
				// A null voice mail result leaves the voice mail flag at the value the new
				// BroadWorksServiceInfo starts with.
				if (voiceData != null) {
					serviceInfo.setHasVoiceMail(voiceData.isActive());
				}
			} catch (XsiException e) {
				serviceInfo.setHasVoiceMail(false);
			}
		} else {
			serviceInfo.setHasVoiceMail(false);
		}

		if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_BROADWORKSANYWHERE)) {
			try {
				BroadWorksAnywhereData anywhereData = getBroadWorksAnywhereServicesRequest();
				// The Anywhere service counts as present only when data came back and it is
				// enabled. The location flags are set only when data is present.
				serviceInfo.setHasAnywhereService(anywhereData != null
						&& anywhereData.isEnabled());
				if (anywhereData != null) {
					serviceInfo.setHasAnywhereLocations(!anywhereData
							.getLocations().isEmpty());
					serviceInfo.setHasAnywhereActiveLocation(false);
					// The loop stops at the first active location. One active location is enough
					// to set the flag.
					for (Iterator<BroadWorksAnywhereLocData> iterator = anywhereData
							.getLocations().iterator(); iterator.hasNext();) {
						BroadWorksAnywhereLocData data = iterator.next();
						if (data.isActive()) {
							serviceInfo.setHasAnywhereActiveLocation(true);
							break;
						}
					}
				}
			} catch (XsiException e) {
				// On failure only the active-location flag is cleared here.
				serviceInfo.setHasAnywhereActiveLocation(false);
			}
		} else {
			serviceInfo.setHasAnywhereActiveLocation(false);
		}
		return serviceInfo;
	}

	/*
	 * States whether is remote office service enabled for the user domain.
	 */
	public boolean getBroadWorksRemoteOfficeEnabledServiceRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateRemoteOfficeUrl();
		Reader httpResult = httpRetriever.get(url, username, password);
		return xsiParser.parseBroadWorksEnabledServicesXmlResponse(httpResult,
				Constants.CALLCONFIG_MSG_REMOTEOFFICE);
	}

	/*
	 * States whether is BroadWorks mobility service enabled for the user domain.
	 */
	public boolean getBroadWorksMobilityEnabledServiceRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateBroadWorksMobilityUrl();
		Reader httpResult = httpRetriever.get(url, username, password);
		return xsiParser.parseBroadWorksEnabledServicesXmlResponse(httpResult,
				Constants.CALLCONFIG_MSG_BROADWORKSMOBILITY);
	}

	/*
	 * Gets Voice Mail Service Details
	 */
	public BroadWorksVoiceMailData getVoiceMessagingServiceRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateVoiceMessagingUrl();
		Reader httpResult = httpRetriever.get(url, username, password);
		return xsiParser.parseVoiceMessagingServiceRequest(httpResult);
	}

	/*
	 * Gets BroadWorks Greeting Service Details
	 */
	public BroadWorksVoiceGreetingsData getVoiceGreetingsServiceRequest()
			throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateVoiceGreetingsUrl();
		Reader httpResult = httpRetriever.get(url, username, password);
		return xsiParser.parseVoiceGreetingsServiceRequest(httpResult);
	}

	/*
	 * Gets list of user's voice messages.
	 */
	public ArrayList<CallLogInfo> getVoiceMessagesRequest() throws XsiException {
		checkCredentials();
		// A null message id selects the whole message list rather than one message.
		String url = urlGenerator.generateVoiceMessagingMessagesUrl(null);
		Reader httpResult = httpRetriever.get(url, username, password);
		return xsiParser.parseVoiceMessagesRequest(httpResult);
	}

	/*
	 * Gets user's voice messages.
	 */
	public byte[] getVoiceMessagesRequest(String messageId) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateVoiceMessagingMessagesUrl(messageId);
		Reader httpResult = httpRetriever.get(url, username, password);

		// The response for a single message is parsed into raw bytes, not into message metadata.
		return xsiParser.parseMessageDataRequest(httpResult);

	}

	/*
	 * Deletes user's voice message.
	 */
	public boolean deleteVoiceMessagesRequest(String messageId)
			throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateVoiceMessagingMessagesUrl(messageId);
		// The delete result is returned as a boolean. No XSI response body is checked.
		return httpRetriever.delete(url, username, password);
	}

	/*
	 * Marks a voice message as read.
	 */
	public void markAsReadVoiceMessagesRequest(String messageId)
			throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateVoiceMessagingMessagesUrl(messageId);
		// With a message id only that message is marked. With null the "all" action is used on the
		// list URL.
		if (messageId != null) {
			url += "/MarkAsRead";
		} else {
			url += "/MarkAllAsRead";
		}

		Reader httpResult = httpRetriever.put(url, username, password, null);

		checkXsiResponse(httpResult);
	}

	/*
	 * Marks a voice message as unread.
	 */
	public void markAsUnreadVoiceMessagesRequest(String messageId)
			throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateVoiceMessagingMessagesUrl(messageId);
		// This follows the same rule as marking read: an id marks one message, null marks every
		// message.
		if (messageId != null) {
			url += "/MarkAsUnread";
		} else {
			url += "/MarkAllAsUnread";
		}

		Reader httpResult = httpRetriever.put(url, username, password, null);

		checkXsiResponse(httpResult);
	}

	/**
	 * Gets SInglePoint Ring information for the user.
	 * 
	 * @throws {@link XsiException} if unsuccessful request.
	 * @return {@link SimRingData} with the user's SinglePoint Ring settings.
	 */
	public SimRingData getSimRingServicesRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateSimRingPersonalUrl();
		Reader httpResult = httpRetriever.get(url, username, password);
		return xsiParser.parseSimRingServicesXmlResponse(httpResult);
	}

	/**
	 * Gets the users BroadWorks Anywhere information.
	 * 
	 * @throws {@link XsiException} if unsuccessful request.
	 * @return {@link BroadWorksAnywhereData} for the user.
	 */
	public BroadWorksAnywhereData getBroadWorksAnywhereServicesRequest()
			throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateBroadWorksAnywhereServicesUrl();
		Reader httpResult = httpRetriever.get(url, username, password);
		return xsiParser.parseBroadWorksAnywhereServicesXmlResponse(httpResult);
	}

	/**
	 * Gets list with information what needed services was successful read
	 * 
	 * @throws {@link XsiException} if unsuccessful request.
	 * @return {@link CallSettingsData} for the user.
	 */
	public CallSettingsData getCallSettingsSupportedServicesRequest()
			throws XsiException {
		checkCredentials();
		String url = urlGenerator
				.generateCallSettingsSupportedServicesUrl();
		Reader httpResult = httpRetriever.get(url, username, password);
		return xsiParser.parseServicesXmlResponse(httpResult);
	}

	/**
	 * Gets call forward services for the user.
	 * 
	 * @param type
	 *            the type of the call forward setting.
	 * @throws {@link XsiException} if unsuccessful request.
	 * @return {@link CallForwardData} for the user.
	 */
	public CallForwardData getCallForwardServicesRequest(int type)
			throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateCallSettingsServicesUrl(type);
		Reader httpResult = httpRetriever.get(url, username, password);
		return xsiParser.parseCallForwardServicesXmlResponse(httpResult, type);
	}

	/**
	 * Gets the {@link BroadWorksAnywhereLocData} for the given phone number.
	 * 
	 * @param tn
	 *            the phone number for which we want to get information about
	 *            BroadWorks Anywhere connection.
	 * @throws {@link XsiException} if unsuccessful request.
	 * @return {@link BroadWorksAnywhereLocData}, which contains all the
	 *         information for the BroadWorks Anywhere connection.
	 */
	public BroadWorksAnywhereLocData getBroadWorksAnywhereLocServicesRequest(
			String tn) throws XsiException {
		checkCredentials();
		String url = urlGenerator
				.generateBroadWorksAnywhereLocServicesUrl(tn);
		Reader httpResult = httpRetriever.get(url, username, password);
		return xsiParser
				.parseBroadWorksAnywhereLocServicesXmlResponse(httpResult);

	}

	/**
	 * Creates (if does not exists) or changes information for BroadWorks
	 * anywhere loc services.
	 * 
	 * @param tn
	 *            the phone number of which we want to change information for
	 *            his broadWorks Anywhere information.
	 * @param locData
	 *            the {@link BroadWorksAnywhereLocData} object that contains
	 *            information.
	 * @throws {@link XsiException} if unsuccessful request.
	 */
	public void putBroadWorksAnywhereLocServicesRequest(String tn,
			BroadWorksAnywhereLocData locData) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateBroadWorksAnywhereLocServicesUrl(tn);

		String httpBody = xsiWriter.writeBroadWorksAnywhereLocServicesXml(
				locData);

		Reader httpResult = httpRetriever.put(url, username, password, httpBody);

		checkXsiResponse(httpResult);

	}

	/**
	 * Gets the user's call log service information.
	 * 
	 * @throws XsiException
	 *             – if the request fails for any reason such as HTTP failure,
	 *             parsing failure, etc.
	 * @return {@link CallLogData} containing information about the user's call
	 *         logs.
	 */

	public CallLogData getCallLogServiceRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateBasicCallLogServiceUrl();
		Reader httpResult = httpRetriever.get(url, username, password);
		return xsiParser.parseCallLogXmlResponse(httpResult, ctx);
	}

	/**
	 * Deletes basic call logs.
	 * 
	 * @throws MissingCredentialsException
	 *             If one of the credentials (username, password or domain) is
	 *             missing.
	 * @throws HttpXsiException
	 *             If there is a network failure such as a 404 response code, a
	 *             SocketTimeoutException or a ConnectTimeoutException.
	 * @throws XsiRequestException
	 *             If there is a response that indicates an error has occurred,
	 *             such as a response code of 500 - Server Error. Additional
	 *             information on the error can be retrieved by using the
	 *             getXsiError method of this exception.
	 * 
	 * @return status of delete request.
	 * 
	 */
	public boolean deleteCallLogRequest() throws MissingCredentialsException,
			HttpXsiException, XsiRequestException {
		checkCredentials();
		String url = urlGenerator.generateBasicCallLogServiceUrl();
		return httpRetriever.delete(url, username, password);
	}

	/**
	 * Deletes one user call log.
	 * 
	 * @param callLog
	 *            log to be deleted.
	 * @throws MissingCredentialsException
	 *             If one of the credentials (username, password or domain) is
	 *             missing.
	 * @throws HttpXsiException
	 *             If there is a network failure such as a 404 response code, a
	 *             SocketTimeoutException or a ConnectTimeoutException.
	 * @throws XsiRequestException
	 *             If there is a response that indicates an error has occurred,
	 *             such as a response code of 500 - Server Error. Additional
	 *             information on the error can be retrieved by using the
	 *             getXsiError method of this exception.
	 * 
	 * @return status of delete request.
	 */
	public boolean deleteUserCallLogRequest(CallLogInfo callLog)
			throws MissingCredentialsException, HttpXsiException,
			XsiRequestException {
		checkCredentials();
		String url = urlGenerator.generateBasicCallLogDeleteUrl(callLog);
		return httpRetriever.delete(url, username, password);
	}

	/**
	 * Gets the enhanced call log information for the user.
	 * 
	 * @return {@link CallLogData} for the user.
	 */
	public CallLogData getEnhancedCallLogRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateEnhancedCallLogServiceUrl();
		Reader httpResult = httpRetriever.get(url, username, password);
		return xsiParser.parseCallLogXmlResponse(httpResult, ctx);
	}

	/**
	 * Deletes enhanced call log.
	 * 
	 * @param type
	 *            type of enhanced call log.
	 * @throws MissingCredentialsException
	 *             If one of the credentials (username, password or domain) is
	 *             missing.
	 * @throws HttpXsiException
	 *             If there is a network failure such as a 404 response code, a
	 *             SocketTimeoutException or a ConnectTimeoutException.
	 * @throws XsiRequestException
	 *             If there is a response that indicates an error has occurred,
	 *             such as a response code of 500 - Server Error. Additional
	 *             information on the error can be retrieved by using the
	 *             getXsiError method of this exception.
	 * 
	 * @return status of delete request.
	 */
	public boolean deleteEnhancedCallLogRequest(int type)
			throws MissingCredentialsException, HttpXsiException,
			XsiRequestException {
		checkCredentials();
		String url = urlGenerator.generateEnhancedCallLogDeleteUrl(type);
		return httpRetriever.delete(url, username, password);

	}

	/*
	 * Deletes enhanced call log for all types.
	 */
	public boolean deleteAllEnhancedCallLogRequest()
			throws MissingCredentialsException, HttpXsiException,
			XsiRequestException {
		boolean success = true;
		checkCredentials();
		// The three type deletes run in a fixed order: 64, then 32, then 128. The && operators
		// stop at the first failure, so later types are not sent once one fails. The result is
		// true only when all three succeed.
		boolean httpResult = httpRetriever.delete(urlGenerator
				.generateEnhancedCallLogDeleteUrl(64),
				username, password);
		// This branch amounts to httpResult = httpResult && delete(32).
		if (httpResult
				&& httpRetriever
						.delete(urlGenerator
								.generateEnhancedCallLogDeleteUrl(32),
								username, password)) {
			httpResult = true;
		} else {
			httpResult = false;
		}
		success = httpResult
				&& httpRetriever.delete(urlGenerator
						.generateEnhancedCallLogDeleteUrl(128),
						username, password);
		return success;
	}

	/**
	 * Creates new BroadWorks Anywhere location or update existing one.
	 * 
	 * @param locData
	 *            {@link BroadWorksAnywhereLocData} containing data for BroadWorks
	 *            Anywhere location to be created or changed.
	 * @throws {@link XsiException} if unsuccessful request.
	 */
	public void postBroadWorksAnywhereLocServicesRequest(
			BroadWorksAnywhereLocData locData) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateBroadWorksAnywhereLocServicesUrl();

		String httpBody = xsiWriter.writeBroadWorksAnywhereLocServicesXml(
				locData);

		Reader httpResult = httpRetriever.post(url, username, password,
				httpBody);

		checkXsiResponse(httpResult);

	}

	/**
	 * Deletes one BroadWorks Anywhere position for user.
	 * 
	 * @param tn
	 *            phone number of location to be deleted.
	 * @throws MissingCredentialsException
	 *             If one of the credentials (username, password or domain) is
	 *             missing.
	 * @throws HttpXsiException
	 *             If there is a network failure such as a 404 response code, a
	 *             SocketTimeoutException or a ConnectTimeoutException.
	 * @throws XsiRequestException
	 *             If there is a response that indicates an error has occurred,
	 *             such as a response code of 500 - Server Error. Additional
	 *             information on the error can be retrieved by using the
	 *             getXsiError method of this exception.
	 * 
	 * @return status of delete request.
	 */
	public boolean deleteBroadWorksAnywhereLocServicesRequest(String tn)
			throws MissingCredentialsException, HttpXsiException,
			XsiRequestException {
		checkCredentials();
		String url = urlGenerator.generateBroadWorksAnywhereLocDeleteUrl(tn);
		return httpRetriever.delete(url, username, password);
	}

	/**
	 * Gets BroadWorks Mobility service information for the user.
	 * 
	 * @throws {@link XsiException} if unsuccessful request.
	 * @return {@link BroadWorksMobilityData} the the user.
	 */
	public BroadWorksMobilityData getBroadWorksMobilityServicesRequest()
			throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateBroadWorksMobilityUrl();
		Reader httpResult = httpRetriever.get(url, username, password);
		return xsiParser.parseBroadWorksMobilityServicesXmlResponse(httpResult);
	}

	/**
	 * Sets new BroadWorks Anywhere data for user.
	 * 
	 * @param bwAnywhereData
	 *            {@link BroadWorksAnywhereData} containing information to be
	 *            set.
	 * @throws {@link XsiException} if unsuccessful request.
	 */
	public void putBroadWorksAnywhereServicesRequest(
			BroadWorksAnywhereData bwAnywhereData) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateBroadWorksAnywhereServicesUrl();

		String httpBody = xsiWriter.writeBroadWorksAnywhereServicesXml(
				bwAnywhereData);
		Reader httpResult = httpRetriever.put(url, username, password, httpBody);

		checkXsiResponse(httpResult);

	}

	/**
	 * Sets new BroadWorks Mobility data for user.
	 * 
	 * @param mobilityData
	 *            {@link BroadWorksMobilityData} containing information to be set.
	 * @throws {@link XsiException} if unsuccessful request.
	 */
	public void putBroadWorksMobilityServicesRequest(
			BroadWorksMobilityData mobilityData) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateBroadWorksMobilityUrl();
		String httpBody = xsiWriter.writeBroadWorksMobilityServicesXml(
				mobilityData);
		// Mobility settings are written through putMobility and not the general put used by the
		// other settings. The call must stay paired with this URL.
		Reader httpResult = httpRetriever.putMobility(url, username, password,
				httpBody);
		checkXsiResponse(httpResult);
	}

	/**
	 * Sets new voice messaging settings for user.
	 * 
	 * @param broadWorksVoiceMailData
	 *            {@link BroadWorksVoiceMailData} containing information to be
	 *            set.
	 * 
	 * @throws {@link XsiException} if unsuccessful request.
	 */
	public void putVoiceMessagingServiceRequest(
			BroadWorksVoiceMailData broadWorksVoiceMailData) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateVoiceMessagingUrl();
		String httpBody = xsiWriter.writeVoiceMessagingServiceRequest(
				broadWorksVoiceMailData);
		Reader httpResult = httpRetriever.put(url, username, password, httpBody);
		checkXsiResponse(httpResult);
	}

	/**
	 * Sets new Voice Greeting Settings for user.
	 * 
	 * @param broadWorksVoiceGreetingsData
	 *            {@link BroadWorksVoiceGreetingsData} containing information to
	 *            be autoattendant greeting settings sets.
	 * 
	 * @throws {@link XsiException} if unsuccessful request.
	 */
	public void putVoiceGreetingsServiceRequest(
			BroadWorksVoiceGreetingsData broadWorksVoiceGreetingsData)
			throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateVoiceGreetingsUrl();
		String httpBody = xsiWriter.writeVoiceGreetingsServiceRequest(
				broadWorksVoiceGreetingsData);
		Reader httpResult = httpRetriever.put(url, username, password, httpBody);
		checkXsiResponse(httpResult);
	}

	/**
	 * Sets call forward service for user.
	 * 
	 * @param type
	 *            the type of the service.
	 * @param data
	 *            containing information to be set.
	 * 
	 * @throws {@link XsiException} if unsuccessful request.
	 */
	public void putCallForwardServicesRequest(int type, CallForwardData data)
			throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateCallSettingsServicesUrl(type);
		String httpBody = xsiWriter.writeCallForwardServicesXml(type, data);
		Reader httpResult = httpRetriever.put(url, username, password, httpBody);
		checkXsiResponse(httpResult);
	}

	/**
	 * Sets new SinglePoint Ring services for user.
	 * 
	 * @param {@link SimRingData} containing information to be set.
	 * 
	 * @throws {@link XsiException} if unsuccessful request.
	 */
	public void putSimRingServicesRequest(SimRingData data) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateSimRingPersonalUrl();
		String httpBody = xsiWriter.writeSimultaneousRingServicesXml(data);
		Reader httpResult = httpRetriever.put(url, username, password, httpBody);
		checkXsiResponse(httpResult);

	}

	/**
	 * Gets Security Classification Level for user services.
	 * 
	 * @throws {@link XsiException} if unsuccessful request.
	 * @return {@link SecurityClassificationData} containing information to be
	 *         get.
	 */
	public SecurityClassificationData getSecurityClassificationServiceRequest()
			throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateSecurityClassificationUrl();
		Reader httpResult = httpRetriever.get(url, username, password);
		return xsiParser.parseSecurityClassificationServicesXmlResponse(httpResult);
	}

	/**
	 * Sets Security Classification Level for user services.
	 * 
	 * @param level
	 *            the level of the security clearance for the user.
	 * @throws {@link XsiException} if unsuccessful request.
	 */
	public void putSecurityClassificationServiceRequest(String level)
			throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateSecurityClassificationUrl();
		String httpBody = xsiWriter.writeSecurityClassificationServiceXml(level);
		Reader httpResult = httpRetriever.put(url, username, password, httpBody);
		checkXsiResponse(httpResult);
	}

	/**
	 * Gets the call recording mode.
	 * 
	 * @throws {@link XsiException} if unsuccessful request.
	 * @return String mode of call recording.
	 */
	public String getCallRecordingModeServiceRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateCallRecordingUrl();
		Reader httpResult = httpRetriever.get(url, username, password);
		return xsiParser.parseCallRecordingServicesXmlResponse(httpResult);
	}

	/**
	 * Gets the FAC parameter for the user. It differs from admin to admin, as
	 * admins can change the services that are assigned to the access codes.
	 * 
	 * @throws {@link XsiException} if unsuccessful request.
	 * @return {@link FeatureAccessCodes} for the user.
	 */
	public FeatureAccessCodes getFACServiceRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateFACUrl();
		Reader httpResult = httpRetriever.get(url, username, password);
		return xsiParser.parseFACXmlResponse(httpResult);
	}

	/**
	 * Gets the user's profile data.
	 * 
	 * @throws {@link XsiException} if unsuccessful request.
	 * @return {@link UserProfileData} containing user's information.
	 */
	public UserProfileData getProfileRequest() throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateProfileUrl();
		Reader httpResult = httpRetriever.get(url, username, password);
		return xsiParser.parseProfileXmlResponse(httpResult);
	}

	/**
	 * Deletes SinglePoint Ring location.
	 * 
	 * @param tn
	 *            the phone number of the user's SinglePoint Ring location, which
	 *            has to be deleted.
	 * @throws MissingCredentialsException
	 *             If one of the credentials (username, password or domain) is
	 *             missing.
	 * @throws HttpXsiException
	 *             If there is a network failure such as a 404 response code, a
	 *             SocketTimeoutException or a ConnectTimeoutException.
	 * @throws XsiRequestException
	 *             If there is a response that indicates an error has occurred,
	 *             such as a response code of 500 - Server Error. Additional
	 *             information on the error can be retrieved by using the
	 *             getXsiError method of this exception.
	 * 
	 * @return status of delete request.
	 */
	public boolean deleteSimultaneousRingLocServicesRequest(String tn)
			throws MissingCredentialsException, HttpXsiException,
			XsiRequestException {
		checkCredentials();
		String url = urlGenerator.generateSimultaneousRingLocDeleteUrl(tn);
		return httpRetriever.delete(url, username, password);
	}

	/**
	 * Gets BroadWorks Sequential Ring information for user.
	 * 
	 * @throws {@link XsiException} if unsuccessful request.
	 * @return {@link SequentialRingData} for the user.
	 */
	public SequentialRingData getSequentialRingServicesRequest()
			throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateSequentialRingServicesUrl();
		Reader httpResult = httpRetriever.get(url, username, password);
		return xsiParser.parseSequentialRingServicesXmlResponse(httpResult);

	}

	/**
	 * Sets the {@link SequentialRingData} for the user.
	 * 
	 * @param simRingData
	 *            containing the BroadWorks Sequential Ring information to be
	 *            set.
	 * @throws {@link XsiException} if unsuccessful request.
	 */
	public void putSequentialRingServicesRequest(SequentialRingData simRingData)
			throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateSequentialRingServicesUrl();
		String httpBody = xsiWriter.writeSequentialRingServicesXml(simRingData);
		Reader httpResult = httpRetriever.put(url, username, password, httpBody);
		checkXsiResponse(httpResult);
	}

	/**
	 * Deletes user's BroadWorks Sequential Ring location.
	 * 
	 * @param tn
	 *            the phone number of the BroadWorks Sequential Ring location
	 *            which has to be deleted.
	 * @throws MissingCredentialsException
	 *             If one of the credentials (username, password or domain) is
	 *             missing.
	 * @throws HttpXsiException
	 *             If there is a network failure such as a 404 response code, a
	 *             SocketTimeoutException or a ConnectTimeoutException.
	 * @throws XsiRequestException
	 *             If there is a response that indicates an error has occurred,
	 *             such as a response code of 500 - Server Error. Additional
	 *             information on the error can be retrieved by using the
	 *             getXsiError method of this exception.
	 * 
	 * @return status of delete request.
	 */
	public boolean deleteSequentialRingLocServicesRequest(String tn)
			throws MissingCredentialsException, HttpXsiException,
			XsiRequestException {
		checkCredentials();
		String url = urlGenerator.generateSequentialRingDeleteUrl(tn);
		return httpRetriever.delete(url, username, password);
	}

	/*
	 * Gets unavailable phones for CallCenter services.
	 */
	private CallCenterUnavailableCodesData getCallCenterUnavailableCodeRequest(
			UserProfileData userProfile) throws XsiException {
		checkCredentials();
		String url = urlGenerator
				.generateCallCenterUnavailableCodeUrl(userProfile);
		Reader httpResult = httpRetriever.get(url, username, password);
		return xsiParser.parseCallCenterUnavailableCodeXmlResponse(httpResult);
	}

	/**
	 * Gets full information about the user's BroadWorks CallCenter services.
	 * 
	 * @throws {@link XsiException} if unsuccessful request.
	 * @return {@link CallCenterData} for the user's CallCenter services.
	 */
	public CallCenterData getCallCenterServicesRequest(
			UserProfileData userProfile) throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateCallCenterServiceUrl();
		Reader httpResult = httpRetriever.get(url, username, password);
		// Call center data takes two requests. The unavailable codes are fetched only when the
		// first response parsed to a non-null object. If the second request fails, its exception
		// reaches the caller even though the first request succeeded.
		CallCenterData callCenterData = xsiParser
				.parseCallCenterServicesXmlResponse(httpResult);
		if (callCenterData != null) {
			callCenterData
					.setUnavailableCodesData(getCallCenterUnavailableCodeRequest(userProfile));
		}
		return callCenterData;
	}

	/**
	 * Sets the user's CallCenter services.
	 * 
	 * @param callCenterData
	 *            containing call center services information to be set.
	 * 
	 * @throws {@link XsiException} if unsuccessful request.
	 * 
	 */
	public void putCallCenterServicesRequest(CallCenterData callCenterData)
			throws XsiException {
		checkCredentials();
		String url = urlGenerator.generateCallCenterServiceUrl();
		String httpBody = xsiWriter.writeCallCenterServicesXml(callCenterData);
		Reader httpResult = httpRetriever.put(url, username, password, httpBody);
		checkXsiResponse(httpResult);
	}

	/**
	 * Downloads configuration file from the server
	 * 
	 * @param serverUrl
	 *            URL from which to download the xml configuration file to
	 * @param username
	 *            username of the account to use to contact the server
	 * @param password
	 *            password of the account to use to contact the server
	 * @return {@link HttpEntity} which holds the response.
	 */
	public HttpEntity downloadConfiguration(String serverUrl, String username,
			String password) throws XsiException {
		// No credential check is done here. The username and password parameters hide the fields,
		// so this request uses only the account the caller passes in.
		return httpRetriever.getConfigAsHttpEntity(serverUrl, username,
				password);
	}

	/*
	 * Checks for the user's credential.
	 */
	private void checkCredentials() throws MissingCredentialsException {
		// Every request method calls this first, so a missing username, password or domain fails
		// before any network traffic.
		if (!hasCredentialsAndDomain()) {
			throw new MissingCredentialsException();
		}
	}

	/*
	 * Checks whether all the necessary credentials are given.
	 */
	private boolean hasCredentialsAndDomain() {
		// TextUtils.isEmpty treats null and "" the same, so an empty credential counts as missing.
		return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)
				&& !TextUtils.isEmpty(domain);
	}

	/*
	 * Checks for XSI result response.
	 */
	private void checkXsiResponse(Reader httpResult) throws XsiException {
		// A null reader from the retriever is reported as a network problem before any parsing
		// starts. Write requests go through this check, while most read requests hand the reader
		// straight to their parser.
		if (httpResult == null) {
			throw new NetworkProblemException();
		}

		xsiParser.checkXsiResponse(httpResult);
	}
}
