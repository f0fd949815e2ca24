/*
 * Builds the XML request bodies as strings. Each public method calls open, which starts a new
 * StringBuilder with the XML declaration and a root element in NAMESPACE. It then appends child
 * elements through add, which skips null values and escapes the text. Finally it calls close with
 * the same root name, so the start and end tags match. Entries of the ring lists go through
 * writeRingLocation. No state is kept between calls, so one instance can build any number of
 * bodies.
 */
package com.belrito.android.xsilibrary.writer;

import com.belrito.android.xsilibrary.Constants;
import com.belrito.android.xsilibrary.XsiServiceName;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceGreetingsData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceMailData;
import com.belrito.android.xsilibrary.core.CallCenterData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.SequentialRingData;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SimRingLocData;

/**
 * Writes the XML bodies of the XSI requests, with the element names XsiParser reads. Elements
 * whose value is null are left out.
 */
public class XsiWriter {

	/**
	 * open writes this as the default namespace on every root element; the child elements have no
	 * prefix, so they belong to the same namespace.
	 */
	public static final String NAMESPACE = "http://schema.belrito.com/xsi";

	/**
	 * The root is the setting's service name. Each setting gets the elements it has: a number
	 * (forwardToPhoneNumber, or remoteOfficeNumber for remote office) for CALLCONFIG_MSG_CALLFWDALWAYS
	 * to CALLCONFIG_MSG_REMOTEOFFICE, ring splash for CALLCONFIG_MSG_DONOTDISTURB and
	 * CALLCONFIG_MSG_CALLFWDALWAYS, the number of rings for CALLCONFIG_MSG_CALLFWDNOANSWER.
	 */
	public String writeCallForwardServicesXml(int type, CallForwardData data) {
		// The same root string must be passed to close at the end, or the end tag would not match
		// the start tag.
		String root = XsiServiceName.getNameForType(type);
		// add only handles objects, so boolean and int values from the data are boxed and written
		// through toString, e.g. "true" or "3".
		StringBuilder xml = open(root);
		add(xml, "active", data.isActive());
		// This relies on the numeric order of the Constants values: every type from CALLFWDALWAYS
		// to CALLFWDNOTREACHABLE inclusive gets a forwardToPhoneNumber. emptyToNull turns an empty
		// number into null, so the element is left out rather than written empty.
		if (type >= Constants.CALLCONFIG_MSG_CALLFWDALWAYS && type <= Constants.CALLCONFIG_MSG_CALLFWDNOTREACHABLE) {
			add(xml, "forwardToPhoneNumber", emptyToNull(data.getForwardNumber()));
		} else if (type == Constants.CALLCONFIG_MSG_REMOTEOFFICE) {
			// Remote office sends the same forward number from the data, but under a different
			// element name.
			add(xml, "remoteOfficeNumber", emptyToNull(data.getForwardNumber()));
		}
		// These two types are the only ones that send ringSplash.
		if (type == Constants.CALLCONFIG_MSG_DONOTDISTURB || type == Constants.CALLCONFIG_MSG_CALLFWDALWAYS) {
			add(xml, "ringSplash", data.isRingSplashEnabled());
		}
		if (type == Constants.CALLCONFIG_MSG_CALLFWDNOANSWER) {
			// Only the no-answer type carries a ring count. For example, 3 rings gives
			// <numberOfRings>3</numberOfRings>.
			add(xml, "numberOfRings", data.getNbRings());
		}
		return close(xml, root);
	}

	public String writeBroadWorksAnywhereServicesXml(BroadWorksAnywhereData data) {
		StringBuilder xml = open(XsiServiceName.BROAD_WORKS_ANYWHERE);
		add(xml, "alertAllLocationsForClickToDialCalls", data.shouldAlertAllLocations());
		return close(xml, XsiServiceName.BROAD_WORKS_ANYWHERE);
	}

	public String writeBroadWorksAnywhereLocServicesXml(BroadWorksAnywhereLocData data) {
		// This root is a literal rather than a name from XsiServiceName, so close must receive the
		// same local variable.
		String root = "BroadWorksAnywhereLocation";
		StringBuilder xml = open(root);
		add(xml, "phoneNumber", data.getTelephoneNumber());
		add(xml, "description", data.getDescription());
		add(xml, "active", data.isActive());
		add(xml, "broadworksCallControl", data.hasCallControl());
		add(xml, "useDiversionInhibitor", data.useDiversionInhibitor());
		add(xml, "answerConfirmationRequired", data.hasAnswerConfirmation());
		return close(xml, root);
	}

	public String writeBroadWorksMobilityServicesXml(BroadWorksMobilityData data) {
		StringBuilder xml = open(XsiServiceName.BROAD_WORKS_MOBILITY);
		add(xml, "active", data.isActive());
		add(xml, "phonesToRing", data.getPhonesToRing());
		add(xml, "mobilePhoneNumber", data.getMobilePhoneNumber());
		add(xml, "alertClickToDialCalls", data.toAlertClickToDialCalls());
		add(xml, "alertGroupPagingCalls", data.toAlertGroupPagingCalls());
		add(xml, "broadworksCallControl", data.hasCallControl());
		add(xml, "useDiversionInhibitor", data.toUseDiversionInhibitor());
		add(xml, "answerConfirmationRequired", data.hasAnswerConfirmation());
		return close(xml, XsiServiceName.BROAD_WORKS_MOBILITY);
	}

	/**
	 * The whole service with its full list of numbers; a null list is written empty.
	 */
	public String writeSimultaneousRingServicesXml(SimRingData data) {
		StringBuilder xml = open(XsiServiceName.SIM_RING_PERSONAL);
		add(xml, "active", data.isEnabled());
		add(xml, "doNotRingIfOnCall", data.isDoNotRing());
		// The wrapper is written even when no entries follow. The entries are written in the order
		// the list returns them.
		xml.append("<simRingLocations>");
		if (data.getSimRingItems() != null) {
			for (SimRingLocData location : data.getSimRingItems()) {
				writeRingLocation(xml, "simRingLocation", location);
			}
		}
		xml.append("</simRingLocations>");
		return close(xml, XsiServiceName.SIM_RING_PERSONAL);
	}

	public String writeSequentialRingServicesXml(SequentialRingData data) {
		StringBuilder xml = open(XsiServiceName.SEQUENTIAL_RING);
		add(xml, "ringBaseLocationFirst", data.isRingBaseLocationFirst());
		add(xml, "baseLocationNumberOfRings", data.getBaseLocationNumberOfRings());
		add(xml, "continueIfBaseLocationIsBusy", data.isContinueIfBaseLocationIsBusy());
		add(xml, "callerMayStopSearch", data.isCallerMayStopSearch());
		xml.append("<locations>");
		// Each entry has the same inner elements as a simultaneous ring entry; only the wrapper
		// element name differs.
		for (SimRingLocData location : data.getLocations()) {
			writeRingLocation(xml, "location", location);
		}
		xml.append("</locations>");
		return close(xml, XsiServiceName.SEQUENTIAL_RING);
	}

	public String writeVoiceMessagingServiceRequest(BroadWorksVoiceMailData data) {
		StringBuilder xml = open(XsiServiceName.VOICE_MESSAGING);
		add(xml, "active", data.isActive());
		add(xml, "processing", data.getProcessing());
		add(xml, "voiceMessageDeliveryEmailAddress", data.getDeliveryEmailAddress());
		return close(xml, XsiServiceName.VOICE_MESSAGING);
	}

	public String writeVoiceGreetingsServiceRequest(BroadWorksVoiceGreetingsData data) {
		StringBuilder xml = open(XsiServiceName.GREETINGS);
		add(xml, "busyAnnouncementSelection", data.getBusyAnnouncementSelection());
		add(xml, "noAnswerAnnouncementSelection", data.getNoAnswerAnnouncementSelection());
		add(xml, "noAnswerNumberOfRings", data.getNoAnswerNumberOfRings());
		return close(xml, XsiServiceName.GREETINGS);
	}

	/**
	 * Chooses the level the user works at (the override of the assigned one).
	 */
	public String writeSecurityClassificationServiceXml(String level) {
		StringBuilder xml = open(XsiServiceName.SECURITY_CLASSIFICATION);
		add(xml, "overrideLevel", level);
		return close(xml, XsiServiceName.SECURITY_CLASSIFICATION);
	}

	public String writeCallCenterServicesXml(CallCenterData data) {
		String root = "CallCenter";
		StringBuilder xml = open(root);
		add(xml, "agentACDState", data.getAgentACDState());
		add(xml, "agentUnavailableCode", data.getAgentUnavailableCode());
		return close(xml, root);
	}

	/**
	 * A new meet-me room with the given title, starting at the given time.
	 */
	public String writeCreateMeetMeConferenceXml(String name, String date) {
		StringBuilder xml = open("Conference");
		add(xml, "title", name);
		add(xml, "startTime", date);
		return close(xml, "Conference");
	}

	/**
	 * A new start time for an inactive room, which makes it active again.
	 */
	public String writeActivateMeetMeConferenceXml(String date) {
		StringBuilder xml = open("Conference");
		add(xml, "startTime", date);
		return close(xml, "Conference");
	}

	/**
	 * The element name is appended without escaping, so callers pass only fixed names.
	 */
	private void writeRingLocation(StringBuilder xml, String element, SimRingLocData location) {
		xml.append('<').append(element).append('>');
		add(xml, "address", location.getAddress());
		add(xml, "answerConfirmationRequired", location.isAnswerConfirmationRequired());
		xml.append("</").append(element).append('>');
	}

	private StringBuilder open(String root) {
		// The declaration says UTF-8, but the result is a Java String, so whoever sends it has to
		// encode it as UTF-8 to match.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append('<').append(root).append(" xmlns=\"").append(NAMESPACE).append("\">");
		return xml;
	}

	private String close(StringBuilder xml, String root) {
		// This appends the end tag and returns the whole document.
		return xml.append("</").append(root).append('>').toString();
	}

	private void add(StringBuilder xml, String name, Object value) {
		// A null value gives no element at all, not an empty one.
		if (value != null) {
			xml.append('<').append(name).append('>').append(escape(value.toString()))
					.append("</").append(name).append('>');
		}
	}

	private static String emptyToNull(String value) {
		// Only null and zero-length strings become null. For example, "" is left out, while " "
		// (length 1) is still written.
		return value == null || value.length() == 0 ? null : value;
	}

	private static String escape(String value) {
		// "&" is replaced first so that the ampersands added by the later replacements are not
		// escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
