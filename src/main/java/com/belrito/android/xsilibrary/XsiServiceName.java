/*
 * Translates between the call-configuration feature codes in Constants and two naming schemes.
 * getNameForType maps a code to a service name string, and getServiceCode maps a human-readable
 * feature name to a code through a lookup table. The two directions cover different subsets of
 * features, so a code reachable in one direction may not be reachable in the other.
 */
package com.belrito.android.xsilibrary;

import java.util.HashMap;

public class XsiServiceName {
    public static final String DO_NOT_DISTURB = "DoNotDisturb";
    public static final String CALL_FORWARDING_ALWAYS = "CallForwardingAlways";
    public static final String CALL_FORWARDING_NO_ANSWER = "CallForwardingNoAnswer";
    public static final String CALL_FORWARDING_BUSY = "CallForwardingBusy";
    public static final String CALL_FORWARDING_NOT_REACHABLE = "CallForwardingNotReachable";
    public static final String REMOTE_OFFICE = "RemoteOffice";
    public static final String CALLING_LINE_ID_DELIVERY_BLOCKING = "CallingLineIDDeliveryBlocking";
    public static final String BROAD_WORKS_ANYWHERE = "BroadWorksAnywhere";
    public static final String BROAD_WORKS_MOBILITY = "BroadWorksMobility";
    public static final String SIM_RING_PERSONAL = "SimultaneousRingPersonal";
    public static final String VOICE_MESSAGING = "VoiceMessaging";
    public static final String THIRD_PARTY_VOICE_MAIL_SUPPORT = "ThirdpartyVoiceMailSupport";
    public static final String SEQUENTIAL_RING = "SequentialRing";
	public static final String MEET_ME_CONFERENCE = "meetmeconference";
	public static final String SECURITY_CLASSIFICATION = "SecurityClassification";
	public static final String CALL_CENTER = "callcenter";
	public static final String FAC = "FAC";
	public static final String CALL_RECORDING = "CallRecording";
	public static final String GREETINGS = "Greetings";
	public static final String VOICE_MESSAGES = "VoiceMessagingMessages";
	public static final String UNKNOWN = "Unknown";

    /**
     * Built once as an anonymous HashMap subclass whose instance initializer fills it. It is
     * package-visible and mutable, so other classes in this package can change the lookups.
     * Several display names share a code: all three Call Center tiers map to 215.
     */
    static final HashMap<String, Integer> featureNames = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 2759054726481952459L;

		{ 
			 put("Do Not Disturb", Constants.CALLCONFIG_MSG_DONOTDISTURB);
			 put("Call Forwarding Always", Constants.CALLCONFIG_MSG_CALLFWDALWAYS);
			 put("Call Forwarding No Answer", Constants.CALLCONFIG_MSG_CALLFWDNOANSWER);
			 put("Call Forwarding Busy", Constants.CALLCONFIG_MSG_CALLFWDBUSY);
			 put("Call Forwarding Not Reachable", Constants.CALLCONFIG_MSG_CALLFWDNOTREACHABLE);
			 put("Remote Office", Constants.CALLCONFIG_MSG_REMOTEOFFICE);
			 put("Calling Line ID Delivery Blocking", Constants.CALLCONFIG_MSG_CALLINGIDBLOCKING);
			 put("BroadWorks Anywhere", Constants.CALLCONFIG_MSG_BROADWORKSANYWHERE);
			 put("BroadWorks Mobility", Constants.CALLCONFIG_MSG_BROADWORKSMOBILITY);
			 put("Simultaneous Ring Personal", Constants.CALLCONFIG_MSG_SIMRINGPERSONAL);
			 put("Third-Party Voice Mail Support", Constants.THIRD_PARTY_VOICE_MESSAGE_SUPPORT);
			 put("Voice Messaging User", Constants.CALLCONFIG_MSG_VOICE_MESSAGING);
			 put("Call Recording", Constants.CALLCONFIG_CALL_RECORDING);
			 put("Client License 19", Constants.CALLCONFIG_MSG_LICENSE19);
			 put("Sequential Ring", Constants.CALLCONFIG_MSG_SEQRING);
			 put("Call Center - Basic", Constants.CALLCONFIG_MSG_CALLCENTER);
			 put("Call Center - Standard", Constants.CALLCONFIG_MSG_CALLCENTER);
			 put("Call Center - Premium", Constants.CALLCONFIG_MSG_CALLCENTER);
			 put("Basic Call Logs", Constants.CALLCONFIG_MSG_BASICCALLLOGS);
			 put("Enhanced Call Logs", Constants.CALLCONFIG_MSG_ENHANCEDCALLLOGS);

        }
    };


    /**
     * Only eleven codes have a service name, and any other code falls through to "Unknown"; for
     * example, 213 yields "VoiceMessaging", 219 yields "Greetings", and 208 yields "Unknown".
     */
    public static String getNameForType(int type) {
		return (type == Constants.CALLCONFIG_MSG_DONOTDISTURB) ? DO_NOT_DISTURB :
			(type == Constants.CALLCONFIG_MSG_CALLFWDALWAYS) ? CALL_FORWARDING_ALWAYS :
			(type == Constants.CALLCONFIG_MSG_CALLFWDNOANSWER) ? CALL_FORWARDING_NO_ANSWER :
			(type == Constants.CALLCONFIG_MSG_CALLFWDBUSY) ? CALL_FORWARDING_BUSY :
			(type == Constants.CALLCONFIG_MSG_CALLFWDNOTREACHABLE) ? CALL_FORWARDING_NOT_REACHABLE:
			(type == Constants.CALLCONFIG_MSG_REMOTEOFFICE) ? REMOTE_OFFICE :
			(type == Constants.CALLCONFIG_MSG_CALLINGIDBLOCKING) ? CALLING_LINE_ID_DELIVERY_BLOCKING :
			(type == Constants.CALLCONFIG_MSG_VOICE_MESSAGING) ? VOICE_MESSAGING :
            (type == Constants.CALLCONFIG_MSG_VOICE_GREETINGS) ? GREETINGS :
            (type == Constants.CALLCONFIG_MSG_VOICE_MESSAGES) ? VOICE_MESSAGES :
            (type == Constants.THIRD_PARTY_VOICE_MESSAGE_SUPPORT) ? THIRD_PARTY_VOICE_MAIL_SUPPORT :
			UNKNOWN;
    }

    /**
     * Returns a service name code used in the protocol for the given service.
     * @param service feature name
     * @return the service code, or null if the feature is unknown
     */
    public static Integer getServiceCode(String service) {
        // Lookup is by exact, case-sensitive display name, e.g. "Call Center - Premium" gives 215
        // while "call center - premium" gives null.
        return featureNames.get(service);
    }
	
}
