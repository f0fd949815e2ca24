/*
 * Integer codes for call-configuration features. XsiServiceName compares them by value to
 * translate between feature display names, service names and codes, so each value has to stay
 * distinct.
 */
package com.belrito.android.xsilibrary;

/**
 * Call Config response Feature Names
 *
 */
final public class Constants {

    public static final int CALLCONFIG_MSG_SUPPORTED = 0;
    /**
     * Feature codes run from 200 to 220 with 209 unassigned, while 401 and 402 form a separate
     * block.
     */
    public static final int CALLCONFIG_MSG_DONOTDISTURB = 200;
    public static final int CALLCONFIG_MSG_CALLFWDALWAYS = 201;
    public static final int CALLCONFIG_MSG_CALLFWDNOANSWER = 202;
    public static final int CALLCONFIG_MSG_CALLFWDBUSY = 203;
    public static final int CALLCONFIG_MSG_CALLFWDNOTREACHABLE = 204;
    public static final int CALLCONFIG_MSG_REMOTEOFFICE = 205;
    public static final int CALLCONFIG_MSG_CALLINGIDBLOCKING = 206;
    public static final int CALLCONFIG_MSG_BROADWORKSANYWHERE = 207;
    public static final int CALLCONFIG_MSG_BROADWORKSMOBILITY = 208;
    public static final int CALLCONFIG_MSG_LICENSE19 = 210;
    public static final int CALLCONFIG_MSG_SIMRINGPERSONAL = 211;
    public static final int CALLCONFIG_MSG_SEQRING = 212;
    public static final int CALLCONFIG_MSG_VOICE_MESSAGING = 213;
    public static final int THIRD_PARTY_VOICE_MESSAGE_SUPPORT = 214;
    public static final int CALLCONFIG_MSG_CALLCENTER = 215;
    public static final int CALLCONFIG_MSG_BASICCALLLOGS = 216;
    public static final int CALLCONFIG_MSG_ENHANCEDCALLLOGS = 217;
    public static final int CALLCONFIG_CALL_RECORDING = 218;
    public static final int CALLCONFIG_MSG_VOICE_GREETINGS = 219;
    public static final int CALLCONFIG_MSG_VOICE_MESSAGES = 220;

    public static final int CALLCONFIG_MSG_ACTIVESYNC = 401;
    public static final int CALLCONFIG_MSG_LDAP = 402;

}
