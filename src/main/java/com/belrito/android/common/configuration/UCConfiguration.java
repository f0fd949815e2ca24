/*
 * Holds the login configuration as plain fields. Each field has a setter that stores the value
 * unchecked, and many have a getter that returns it unchanged. The getters at the end compute
 * answers instead of returning one field. They combine two fields (the transfer kinds, MSRP chat,
 * credentials), parse a stored string (the emergency warning flag), match text ignoring case, or
 * search the emergency number list. Readers see whatever the most recent setter call stored, and
 * Java defaults where no setter has run.
 */
package com.belrito.android.common.configuration;

import java.util.ArrayList;

/**
 * The configuration downloaded at login, as filled by UCConfigurationParser. Values the parser
 * sets under one name and the code reads under another share one field (see the derived getters
 * at the end).
 */
public class UCConfiguration {

    /**
     * Until its setter runs, each field holds the Java default of false, 0 or null. Only chatType,
     * gpsLocationUpdateInterval, registerPort, roomHistorySize and xmppRegisterPort are
     * initialized here, so a reader that runs before the matching setter sees the others as off,
     * zero or null.
     */
    private boolean addCallogToBuddiesEnabled;
    private boolean alwaysAskShown;
    /**
     * Null until setAudioCodecsArray runs. The setter keeps the caller's list object, and
     * getAudioCodecsArray returns that same object, so a change made through either reference
     * shows through both.
     */
    private ArrayList<String> audioCodecsArray;
    private boolean audioEnabled;
    private boolean autodetectMyRoomConference;
    private boolean autoSubscribeEnabled;
    private String avatarDocContentType;
    private String avatarDocName;
    private String avatarDocRoot;
    /**
     * The broadworksAnywhere flags come as separate Shown and Default fields with nothing tying
     * each pair together. A Default can be true while its Shown is false, and the reader decides
     * what that combination means.
     */
    private boolean broadworksAnywhereAnswerConfirmationDefault;
    private boolean broadworksAnywhereAnswerConfirmationShown;
    private boolean broadworksAnywhereCallControlDefault;
    private boolean broadworksAnywhereCallControlShown;
    private boolean broadworksAnywhereDescriptionShown;
    private boolean broadworksAnywhereDiversionInhibitorDefault;
    private boolean broadworksAnywhereDiversionInhibitorShown;
    private boolean broadworksAnywhereMandatory;
    private boolean broadworksAnywhereShown;
    /**
     * The broadworksMobility group has only Shown fields, with no Default fields to pair them
     * with.
     */
    private boolean broadworksMobilityAnswerConfirmationShown;
    private boolean broadworksMobilityCallControlShown;
    private boolean broadworksMobilityClickToDialCallsShown;
    private boolean broadworksMobilityDiversionInhibitorShown;
    private boolean broadworksMobilityGroupPagingCallsShown;
    private boolean broadworksMobilityPhonesToRingShown;
    private boolean broadworksMobilityShown;
    private boolean callBackShown;
    private boolean callForwardingAlwaysShown;
    private boolean callForwardingBusyShown;
    private boolean callForwardingNoAnswerShown;
    private boolean callForwardingNotReachableShown;
    private boolean callingLineIdDeliveryBlockingShown;
    private boolean callLogsEnabled;
    /**
     * Kept as raw text. Only isLocalCallLogsType interprets it, by matching "local" in any case.
     */
    private String callLogsType;
    private boolean callParkEnabled;
    private boolean callPullEnabled;
    private boolean callRecordingEnabled;
    private boolean callsCircuitSwitchedEnabled;
    private boolean callThroughShown;
    private boolean chatEnabled;
    /**
     * Starts as an empty string rather than null, so getChatType returns a string before
     * setChatType runs. A later setChatType(null) still stores null, and isMSRPChat copes with
     * that because the literal is the receiver of the comparison.
     */
    private String chatType = "";
    private boolean conferenceEnabled;
    private String conferenceServiceUri;
    private boolean confirmationDialogEnabled;
    private boolean confirmationDialogRecurring;
    private boolean connectedLineIdentificationPresentationShown;
    private boolean connectedLineIdentificationRestrictionShown;
    private String connectType;
    private boolean createProjectRooms;
    private boolean defaultCallTypeShown;
    private String dialingBehavior;
    private boolean dnsEnabled;
    private String domain;
    private boolean doNotDisturbShown;
    /**
     * Null until set. isEmergencyNumberFromConfig treats null as "no numbers" and returns false
     * instead of failing.
     */
    private ArrayList<String> emergencyNumbersArray;
    private boolean extendedCallControlEnabled;
    private boolean extendedCallControlWindowEnabled;
    /**
     * Starts at 120000 and keeps that value unless setGpsLocationUpdateInterval replaces it.
     */
    private long gpsLocationUpdateInterval = 120000;
    private boolean groupChatEnabled;
    private String iariRef;
    private String icsiRef;
    /**
     * The keep-alive values and localPort below are 0 until set. No setter here rejects zero or
     * negative values.
     */
    private int keepAliveInterval;
    private int keepAliveTimeout;
    private int localPort;
    private boolean mobileShown;
    private int msrpTimeout;
    private String myRoomConferenceTitle;
    private String myRoomDefaultBridge;
    private boolean myRoomEnabled;
    /**
     * Read only through isMyRoomAudioOnly, which compares it with "audio" ignoring case.
     */
    private String myRoomMediaType;
    private String myRoomType;
    private String name;
    private boolean paniEnabled;
    private String phoneNumber;
    private String presRulesDocName;
    private String presRulesDocRoot;
    private boolean preventDuplicationEnabled;
    private boolean projectRoomsEnabled;
    private String proxyHost;
    private String realm;
    private int proxyPort;
    private boolean querySubscribeEnabled;
    private boolean rcsTelUri;
    private String recordName;
    private String registerHost;
    /**
     * Defaults to 5060, the standard SIP port, until setRegisterPort replaces it.
     */
    private int registerPort = 5060;
    private boolean remoteOfficeShown;
    private String resouceListBlockListName;
    private String resouceListDocName;
    private String resouceListDocRoot;
    private String resouceListRosterListName;
    private String resource;
    private String resourceListRevokeListName;
    private String rlsListDocRoot;
    private String rlstListDocName;
    private String rlsUri;
    /**
     * Set explicitly to 0, which is also what an unset int would hold. getRoomHistorySize returns
     * it as stored, so a negative value passes straight through.
     */
    private int roomHistorySize = 0;
    private boolean roomsEnabled;
    private boolean saslAuthenticationEnabled;
    private boolean securityClassificationEnabled;
    private boolean securityLevelEnabled;
    private boolean selfSignedCertificateEnabled;
    /**
     * Kept as the raw string. shouldShowWarningDialogForEmergencyDialing parses it on every call.
     */
    private String showWarningDialogState;
    /**
     * Read only by isMSRPChat, together with chatType.
     */
    private String simpleChatType;
    private boolean simultaneousRingPersonalShown;
    /**
     * Checked together with sipUserName by hasSipCredentials. Neither field is checked when set.
     */
    private String sipPassword;
    private String sipUserAgent;
    private String sipUserName;
    private boolean srvAuthenticationEnabled;
    private boolean sslAuthenticationEnabled;
    private String tags;
    private boolean transferEnabled;
    private boolean transferToCircuitSwitchEnabled;
    /**
     * Has an effect only while transferEnabled is true, because both transfer-kind getters test
     * that flag first.
     */
    private String transferType;
    private boolean useDomainForSSLValidation;
    private boolean useMultipleResources;
    private ArrayList<String> videoCodecsArray;
    /**
     * Read back through isVideoConfigEnabled. No isVideoEnabled getter exists.
     */
    private boolean videoEnabled;
    private String voicemailCenterNumber;
    private boolean voipShown;
    private boolean welcomeDialogEnabled;
    private int where;
    private String xdmRoot;
    private boolean xmppChatRecordingEnabled;
    private String xmppDomain;
    private String xmppPassword;
    /**
     * Defaults to 5222, the standard XMPP client port, until setXmppRegisterPort replaces it.
     */
    private int xmppRegisterPort = 5222;
    private String xmppSecurityLevel;
    private String xmppUserName;
    private boolean xsiCacheEnabled;
    private String xsiRoot;

    /**
     * Each setter stores exactly what it receives, with no trimming, range or null checks. A
     * second call simply overwrites the first.
     */
    public void setAddCallogToBuddiesEnabled(boolean addCallogToBuddiesEnabled) { this.addCallogToBuddiesEnabled = addCallogToBuddiesEnabled; }
    public void setAlwaysAskShown(boolean alwaysAskShown) { this.alwaysAskShown = alwaysAskShown; }
    public boolean isAlwaysAskShown() { return alwaysAskShown; }
    public void setAudioCodecsArray(ArrayList<String> audioCodecsArray) { this.audioCodecsArray = audioCodecsArray; }
    public void setAudioEnabled(boolean audioEnabled) { this.audioEnabled = audioEnabled; }
    public boolean isAudioEnabled() { return audioEnabled; }
    public void setAutodetectMyRoomConference(boolean autodetectMyRoomConference) { this.autodetectMyRoomConference = autodetectMyRoomConference; }
    public boolean shouldAutodetectMyRoomConference() { return autodetectMyRoomConference; }
    public void setAutoSubscribeEnabled(boolean autoSubscribeEnabled) { this.autoSubscribeEnabled = autoSubscribeEnabled; }
    public void setAvatarDocContentType(String avatarDocContentType) { this.avatarDocContentType = avatarDocContentType; }
    public void setAvatarDocName(String avatarDocName) { this.avatarDocName = avatarDocName; }
    public void setAvatarDocRoot(String avatarDocRoot) { this.avatarDocRoot = avatarDocRoot; }
    public void setBroadworksAnywhereAnswerConfirmationDefault(boolean broadworksAnywhereAnswerConfirmationDefault) { this.broadworksAnywhereAnswerConfirmationDefault = broadworksAnywhereAnswerConfirmationDefault; }
    /**
     * Default values are read through get-prefixed methods and Shown values through is-prefixed
     * ones. Both kinds return the stored boolean unchanged.
     */
    public boolean getBroadworksAnywhereAnswerConfirmationDefault() { return broadworksAnywhereAnswerConfirmationDefault; }
    public void setBroadworksAnywhereAnswerConfirmationShown(boolean broadworksAnywhereAnswerConfirmationShown) { this.broadworksAnywhereAnswerConfirmationShown = broadworksAnywhereAnswerConfirmationShown; }
    public boolean isBroadworksAnywhereAnswerConfirmationShown() { return broadworksAnywhereAnswerConfirmationShown; }
    public void setBroadworksAnywhereCallControlDefault(boolean broadworksAnywhereCallControlDefault) { this.broadworksAnywhereCallControlDefault = broadworksAnywhereCallControlDefault; }
    public boolean getBroadworksAnywhereCallControlDefault() { return broadworksAnywhereCallControlDefault; }
    public void setBroadworksAnywhereCallControlShown(boolean broadworksAnywhereCallControlShown) { this.broadworksAnywhereCallControlShown = broadworksAnywhereCallControlShown; }
    public boolean isBroadworksAnywhereCallControlShown() { return broadworksAnywhereCallControlShown; }
    public void setBroadworksAnywhereDescriptionShown(boolean broadworksAnywhereDescriptionShown) { this.broadworksAnywhereDescriptionShown = broadworksAnywhereDescriptionShown; }
    public boolean isBroadworksAnywhereDescriptionShown() { return broadworksAnywhereDescriptionShown; }
    public void setBroadworksAnywhereDiversionInhibitorDefault(boolean broadworksAnywhereDiversionInhibitorDefault) { this.broadworksAnywhereDiversionInhibitorDefault = broadworksAnywhereDiversionInhibitorDefault; }
    public boolean getBroadworksAnywhereDiversionInhibitorDefault() { return broadworksAnywhereDiversionInhibitorDefault; }
    public void setBroadworksAnywhereDiversionInhibitorShown(boolean broadworksAnywhereDiversionInhibitorShown) { this.broadworksAnywhereDiversionInhibitorShown = broadworksAnywhereDiversionInhibitorShown; }
    public boolean isBroadworksAnywhereDiversionInhibitorShown() { return broadworksAnywhereDiversionInhibitorShown; }
    public void setBroadworksAnywhereMandatory(boolean broadworksAnywhereMandatory) { this.broadworksAnywhereMandatory = broadworksAnywhereMandatory; }
    public boolean isBroadworksAnywhereMandatory() { return broadworksAnywhereMandatory; }
    public void setBroadworksAnywhereShown(boolean broadworksAnywhereShown) { this.broadworksAnywhereShown = broadworksAnywhereShown; }
    public boolean isBroadworksAnywhereShown() { return broadworksAnywhereShown; }
    public void setBroadworksMobilityAnswerConfirmationShown(boolean broadworksMobilityAnswerConfirmationShown) { this.broadworksMobilityAnswerConfirmationShown = broadworksMobilityAnswerConfirmationShown; }
    public boolean isBroadworksMobilityAnswerConfirmationShown() { return broadworksMobilityAnswerConfirmationShown; }
    public void setBroadworksMobilityCallControlShown(boolean broadworksMobilityCallControlShown) { this.broadworksMobilityCallControlShown = broadworksMobilityCallControlShown; }
    public boolean isBroadworksMobilityCallControlShown() { return broadworksMobilityCallControlShown; }
    public void setBroadworksMobilityClickToDialCallsShown(boolean broadworksMobilityClickToDialCallsShown) { this.broadworksMobilityClickToDialCallsShown = broadworksMobilityClickToDialCallsShown; }
    public boolean isBroadworksMobilityClickToDialCallsShown() { return broadworksMobilityClickToDialCallsShown; }
    public void setBroadworksMobilityDiversionInhibitorShown(boolean broadworksMobilityDiversionInhibitorShown) { this.broadworksMobilityDiversionInhibitorShown = broadworksMobilityDiversionInhibitorShown; }
    public boolean isBroadworksMobilityDiversionInhibitorShown() { return broadworksMobilityDiversionInhibitorShown; }
    public void setBroadworksMobilityGroupPagingCallsShown(boolean broadworksMobilityGroupPagingCallsShown) { this.broadworksMobilityGroupPagingCallsShown = broadworksMobilityGroupPagingCallsShown; }
    public boolean isBroadworksMobilityGroupPagingCallsShown() { return broadworksMobilityGroupPagingCallsShown; }
    public void setBroadworksMobilityPhonesToRingShown(boolean broadworksMobilityPhonesToRingShown) { this.broadworksMobilityPhonesToRingShown = broadworksMobilityPhonesToRingShown; }
    public boolean isBroadworksMobilityPhonesToRingShown() { return broadworksMobilityPhonesToRingShown; }
    public void setBroadworksMobilityShown(boolean broadworksMobilityShown) { this.broadworksMobilityShown = broadworksMobilityShown; }
    public boolean isBroadworksMobilityShown() { return broadworksMobilityShown; }
    public void setCallBackShown(boolean callBackShown) { this.callBackShown = callBackShown; }
    public boolean isCallBackShown() { return callBackShown; }
    public void setCallForwardingAlwaysShown(boolean callForwardingAlwaysShown) { this.callForwardingAlwaysShown = callForwardingAlwaysShown; }
    public boolean isCallForwardingAlwaysShown() { return callForwardingAlwaysShown; }
    public void setCallForwardingBusyShown(boolean callForwardingBusyShown) { this.callForwardingBusyShown = callForwardingBusyShown; }
    public boolean isCallForwardingBusyShown() { return callForwardingBusyShown; }
    public void setCallForwardingNoAnswerShown(boolean callForwardingNoAnswerShown) { this.callForwardingNoAnswerShown = callForwardingNoAnswerShown; }
    public boolean isCallForwardingNoAnswerShown() { return callForwardingNoAnswerShown; }
    public void setCallForwardingNotReachableShown(boolean callForwardingNotReachableShown) { this.callForwardingNotReachableShown = callForwardingNotReachableShown; }
    public boolean isCallForwardingNotReachableShown() { return callForwardingNotReachableShown; }
    public void setCallingLineIdDeliveryBlockingShown(boolean callingLineIdDeliveryBlockingShown) { this.callingLineIdDeliveryBlockingShown = callingLineIdDeliveryBlockingShown; }
    public boolean isCallingLineIdDeliveryBlockingShown() { return callingLineIdDeliveryBlockingShown; }
    public void setCallLogsEnabled(boolean callLogsEnabled) { this.callLogsEnabled = callLogsEnabled; }
    public boolean isCallLogsEnabled() { return callLogsEnabled; }
    public void setCallLogsType(String callLogsType) { this.callLogsType = callLogsType; }
    public void setCallParkEnabled(boolean callParkEnabled) { this.callParkEnabled = callParkEnabled; }
    public boolean isCallParkEnabled() { return callParkEnabled; }
    public void setCallPullEnabled(boolean callPullEnabled) { this.callPullEnabled = callPullEnabled; }
    public boolean isCallPullEnabled() { return callPullEnabled; }
    public void setCallRecordingEnabled(boolean callRecordingEnabled) { this.callRecordingEnabled = callRecordingEnabled; }
    public boolean isCallRecordingEnabled() { return callRecordingEnabled; }
    public void setCallsCircuitSwitchedEnabled(boolean callsCircuitSwitchedEnabled) { this.callsCircuitSwitchedEnabled = callsCircuitSwitchedEnabled; }
    public boolean isCallsCircuitSwitchedEnabled() { return callsCircuitSwitchedEnabled; }
    public void setCallThroughShown(boolean callThroughShown) { this.callThroughShown = callThroughShown; }
    public boolean isCallThroughShown() { return callThroughShown; }
    public void setChatEnabled(boolean chatEnabled) { this.chatEnabled = chatEnabled; }
    public boolean isChatEnabled() { return chatEnabled; }
    /**
     * Accepts null, which replaces the empty-string default. getChatType then returns null and
     * isMSRPChat returns false.
     */
    public void setChatType(String chatType) { this.chatType = chatType; }
    public String getChatType() { return chatType; }
    public void setConferenceEnabled(boolean conferenceEnabled) { this.conferenceEnabled = conferenceEnabled; }
    public boolean isConferenceEnabled() { return conferenceEnabled; }
    public void setConferenceServiceUri(String conferenceServiceUri) { this.conferenceServiceUri = conferenceServiceUri; }
    public String getConferenceServiceUri() { return conferenceServiceUri; }
    public void setConfirmationDialogEnabled(boolean confirmationDialogEnabled) { this.confirmationDialogEnabled = confirmationDialogEnabled; }
    public boolean isConfirmationDialogEnabled() { return confirmationDialogEnabled; }
    public void setConfirmationDialogRecurring(boolean confirmationDialogRecurring) { this.confirmationDialogRecurring = confirmationDialogRecurring; }
    public void setConnectedLineIdentificationPresentationShown(boolean connectedLineIdentificationPresentationShown) { this.connectedLineIdentificationPresentationShown = connectedLineIdentificationPresentationShown; }
    public boolean isConnectedLineIdentificationPresentationShown() { return connectedLineIdentificationPresentationShown; }
    public void setConnectedLineIdentificationRestrictionShown(boolean connectedLineIdentificationRestrictionShown) { this.connectedLineIdentificationRestrictionShown = connectedLineIdentificationRestrictionShown; }
    public boolean isConnectedLineIdentificationRestrictionShown() { return connectedLineIdentificationRestrictionShown; }
    public void setConnectType(String connectType) { this.connectType = connectType; }
    public void setCreateProjectRooms(boolean createProjectRooms) { this.createProjectRooms = createProjectRooms; }
    public void setDefaultCallTypeShown(boolean defaultCallTypeShown) { this.defaultCallTypeShown = defaultCallTypeShown; }
    public boolean isDefaultCallTypeShown() { return defaultCallTypeShown; }
    public void setDialingBehavior(String dialingBehavior) { this.dialingBehavior = dialingBehavior; }
    public String getDialingBehavior() { return dialingBehavior; }
    public void setDnsEnabled(boolean dnsEnabled) { this.dnsEnabled = dnsEnabled; }
    public void setDomain(String domain) { this.domain = domain; }
    /**
     * Null until setDomain runs.
     */
    public String getDomain() { return domain; }
    public void setDoNotDisturbShown(boolean doNotDisturbShown) { this.doNotDisturbShown = doNotDisturbShown; }
    public boolean isDoNotDisturbShown() { return doNotDisturbShown; }
    public void setEmergencyNumbersArray(ArrayList<String> emergencyNumbersArray) { this.emergencyNumbersArray = emergencyNumbersArray; }
    public void setExtendedCallControlEnabled(boolean extendedCallControlEnabled) { this.extendedCallControlEnabled = extendedCallControlEnabled; }
    public boolean isExtendedCallControlEnabled() { return extendedCallControlEnabled; }
    public void setExtendedCallControlWindowEnabled(boolean extendedCallControlWindowEnabled) { this.extendedCallControlWindowEnabled = extendedCallControlWindowEnabled; }
    public void setGpsLocationUpdateInterval(long gpsLocationUpdateInterval) { this.gpsLocationUpdateInterval = gpsLocationUpdateInterval; }
    /**
     * Returns 120000 until the setter has run.
     */
    public long getGpsLocationUpdateInterval() { return gpsLocationUpdateInterval; }
    public void setGroupChatEnabled(boolean groupChatEnabled) { this.groupChatEnabled = groupChatEnabled; }
    public void setIariRef(String iariRef) { this.iariRef = iariRef; }
    public void setIcsiRef(String icsiRef) { this.icsiRef = icsiRef; }
    public void setKeepAliveInterval(int keepAliveInterval) { this.keepAliveInterval = keepAliveInterval; }
    public void setKeepAliveTimeout(int keepAliveTimeout) { this.keepAliveTimeout = keepAliveTimeout; }
    public void setLocalPort(int localPort) { this.localPort = localPort; }
    public void setMobileShown(boolean mobileShown) { this.mobileShown = mobileShown; }
    public boolean isMobileShown() { return mobileShown; }
    /**
     * The upper-case MSRP setter and getter work on the plain msrpTimeout field, which is 0 until
     * set.
     */
    public void setMSRPTimeout(int msrpTimeout) { this.msrpTimeout = msrpTimeout; }
    public int getMSRPTimeout() { return msrpTimeout; }
    public void setMyRoomConferenceTitle(String myRoomConferenceTitle) { this.myRoomConferenceTitle = myRoomConferenceTitle; }
    public String getMyRoomConferenceTitle() { return myRoomConferenceTitle; }
    public void setMyRoomDefaultBridge(String myRoomDefaultBridge) { this.myRoomDefaultBridge = myRoomDefaultBridge; }
    public String getMyRoomDefaultBridge() { return myRoomDefaultBridge; }
    public void setMyRoomEnabled(boolean myRoomEnabled) { this.myRoomEnabled = myRoomEnabled; }
    public boolean isMyRoomEnabled() { return myRoomEnabled; }
    public void setMyRoomMediaType(String myRoomMediaType) { this.myRoomMediaType = myRoomMediaType; }
    public void setMyRoomType(String myRoomType) { this.myRoomType = myRoomType; }
    public void setName(String name) { this.name = name; }
    public void setPaniEnabled(boolean paniEnabled) { this.paniEnabled = paniEnabled; }
    public boolean isPaniEnabled() { return paniEnabled; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
    public String getPhoneNumber() { return phoneNumber; }
    public void setPresRulesDocName(String presRulesDocName) { this.presRulesDocName = presRulesDocName; }
    public void setPresRulesDocRoot(String presRulesDocRoot) { this.presRulesDocRoot = presRulesDocRoot; }
    public void setPreventDuplicationEnabled(boolean preventDuplicationEnabled) { this.preventDuplicationEnabled = preventDuplicationEnabled; }
    public boolean isPreventDuplicationEnabled() { return preventDuplicationEnabled; }
    public void setProjectRoomsEnabled(boolean projectRoomsEnabled) { this.projectRoomsEnabled = projectRoomsEnabled; }
    public boolean areProjectRoomsEnabled() { return projectRoomsEnabled; }
    public void setProxyHost(String proxyHost) { this.proxyHost = proxyHost; }
    public void setProxyPort(int proxyPort) { this.proxyPort = proxyPort; }
    public void setQuerySubscribeEnabled(boolean querySubscribeEnabled) { this.querySubscribeEnabled = querySubscribeEnabled; }
    public void setRcsTelUri(boolean rcsTelUri) { this.rcsTelUri = rcsTelUri; }
    public void setRecordName(String recordName) { this.recordName = recordName; }
    public void setRealm(String realm) { this.realm = realm; }
    public void setRegisterHost(String registerHost) { this.registerHost = registerHost; }
    /**
     * Replaces the 5060 default. Any int, including 0, is stored as given.
     */
    public void setRegisterPort(int registerPort) { this.registerPort = registerPort; }
    public void setRemoteOfficeShown(boolean remoteOfficeShown) { this.remoteOfficeShown = remoteOfficeShown; }
    public boolean isRemoteOfficeShown() { return remoteOfficeShown; }
    public void setResouceListBlockListName(String resouceListBlockListName) { this.resouceListBlockListName = resouceListBlockListName; }
    public void setResouceListDocName(String resouceListDocName) { this.resouceListDocName = resouceListDocName; }
    public void setResouceListDocRoot(String resouceListDocRoot) { this.resouceListDocRoot = resouceListDocRoot; }
    public void setResouceListRosterListName(String resouceListRosterListName) { this.resouceListRosterListName = resouceListRosterListName; }
    public void setResource(String resource) { this.resource = resource; }
    public String getResource() { return resource; }
    public void setResourceListRevokeListName(String resourceListRevokeListName) { this.resourceListRevokeListName = resourceListRevokeListName; }
    public void setRlsListDocRoot(String rlsListDocRoot) { this.rlsListDocRoot = rlsListDocRoot; }
    public void setRlstListDocName(String rlstListDocName) { this.rlstListDocName = rlstListDocName; }
    public void setRLSUri(String rlsUri) { this.rlsUri = rlsUri; }
    public void setRoomHistorySize(int roomHistorySize) { this.roomHistorySize = roomHistorySize; }
    public int getRoomHistorySize() { return roomHistorySize; }
    public void setRoomsEnabled(boolean roomsEnabled) { this.roomsEnabled = roomsEnabled; }
    public boolean areRoomsEnabled() { return roomsEnabled; }
    /**
     * Stored here and read back as isXmppSASLEnabled.
     */
    public void setSASLAuthenticationEnabled(boolean saslAuthenticationEnabled) { this.saslAuthenticationEnabled = saslAuthenticationEnabled; }
    public void setSecurityClassificationEnabled(boolean securityClassificationEnabled) { this.securityClassificationEnabled = securityClassificationEnabled; }
    public boolean isSecurityClassificationEnabled() { return securityClassificationEnabled; }
    public void setSecurityLevelEnabled(boolean securityLevelEnabled) { this.securityLevelEnabled = securityLevelEnabled; }
    public void setSelfSignedCertificateEnabled(boolean selfSignedCertificateEnabled) { this.selfSignedCertificateEnabled = selfSignedCertificateEnabled; }
    public boolean isSelfSignedCertificateEnabled() { return selfSignedCertificateEnabled; }
    /**
     * Any string is accepted here. Only a case-insensitive "true" later makes the warning show.
     */
    public void setShowWarningDialogState(String showWarningDialogState) { this.showWarningDialogState = showWarningDialogState; }
    public void setSimpleChatType(String simpleChatType) { this.simpleChatType = simpleChatType; }
    public void setSimultaneousRingPersonalShown(boolean simultaneousRingPersonalShown) { this.simultaneousRingPersonalShown = simultaneousRingPersonalShown; }
    public boolean isSimultaneousRingPersonalShown() { return simultaneousRingPersonalShown; }
    public void setSipPassword(String sipPassword) { this.sipPassword = sipPassword; }
    public void setSipUserAgent(String sipUserAgent) { this.sipUserAgent = sipUserAgent; }
    public void setSipUserName(String sipUserName) { this.sipUserName = sipUserName; }
    public String getSipUserName() { return sipUserName; }
    public void setSrvAuthenticationEnabled(boolean srvAuthenticationEnabled) { this.srvAuthenticationEnabled = srvAuthenticationEnabled; }
    /**
     * Read back as isXmppSSLEnabled.
     */
    public void setSSLAuthenticationEnabled(boolean sslAuthenticationEnabled) { this.sslAuthenticationEnabled = sslAuthenticationEnabled; }
    public void setTags(String tags) { this.tags = tags; }
    public void setTransferEnabled(boolean transferEnabled) { this.transferEnabled = transferEnabled; }
    public boolean isTransferEnabled() { return transferEnabled; }
    public void setTransferToCircuitSwitchEnabled(boolean transferToCircuitSwitchEnabled) { this.transferToCircuitSwitchEnabled = transferToCircuitSwitchEnabled; }
    public boolean isTransferToCircuitSwitchEnabled() { return transferToCircuitSwitchEnabled; }
    /**
     * Stored raw. The transfer getters ignore case when they compare it.
     */
    public void setTransferType(String transferType) { this.transferType = transferType; }
    public void setUseDomainForSSLValidation(boolean useDomainForSSLValidation) { this.useDomainForSSLValidation = useDomainForSSLValidation; }
    public boolean isUseDomainForSSLValidation() { return useDomainForSSLValidation; }
    public void setUseMultipleResources(boolean useMultipleResources) { this.useMultipleResources = useMultipleResources; }
    public void setVideoCodecsArray(ArrayList<String> videoCodecsArray) { this.videoCodecsArray = videoCodecsArray; }
    /**
     * Read back as isVideoConfigEnabled.
     */
    public void setVideoEnabled(boolean videoEnabled) { this.videoEnabled = videoEnabled; }
    public void setVoicemailCenterNumber(String voicemailCenterNumber) { this.voicemailCenterNumber = voicemailCenterNumber; }
    public String getVoicemailCenterNumber() { return voicemailCenterNumber; }
    public void setVoipShown(boolean voipShown) { this.voipShown = voipShown; }
    public boolean isVoipShown() { return voipShown; }
    public void setWelcomeDialogEnabled(boolean welcomeDialogEnabled) { this.welcomeDialogEnabled = welcomeDialogEnabled; }
    public boolean isWelcomeDialogEnabled() { return welcomeDialogEnabled; }
    public void setWhere(int where) { this.where = where; }
    public void setXdmRoot(String xdmRoot) { this.xdmRoot = xdmRoot; }
    public void setXmppChatRecordingEnabled(boolean xmppChatRecordingEnabled) { this.xmppChatRecordingEnabled = xmppChatRecordingEnabled; }
    public boolean isXmppChatRecordingEnabled() { return xmppChatRecordingEnabled; }
    public void setXmppDomain(String xmppDomain) { this.xmppDomain = xmppDomain; }
    public String getXmppDomain() { return xmppDomain; }
    /**
     * Written through setXMPPPassword and read through getXmppPassword; both use the xmppPassword
     * field.
     */
    public void setXMPPPassword(String xmppPassword) { this.xmppPassword = xmppPassword; }
    public String getXmppPassword() { return xmppPassword; }
    /**
     * Replaces the 5222 default.
     */
    public void setXmppRegisterPort(int xmppRegisterPort) { this.xmppRegisterPort = xmppRegisterPort; }
    public int getXmppRegisterPort() { return xmppRegisterPort; }
    public void setXmppSecurityLevel(String xmppSecurityLevel) { this.xmppSecurityLevel = xmppSecurityLevel; }
    public String getXmppSecurityLevel() { return xmppSecurityLevel; }
    /**
     * Works like the password pair: setXMPPUserName writes and getXmppUserName reads one field.
     */
    public void setXMPPUserName(String xmppUserName) { this.xmppUserName = xmppUserName; }
    public String getXmppUserName() { return xmppUserName; }
    public void setXsiCacheEnabled(boolean xsiCacheEnabled) { this.xsiCacheEnabled = xsiCacheEnabled; }
    public boolean isXsiCacheEnabled() { return xsiCacheEnabled; }
    public void setXsiRoot(String xsiRoot) { this.xsiRoot = xsiRoot; }
    public String getXsiRoot() { return xsiRoot; }

    /**
     * Returns the stored list itself, or null if it was never set, so callers must check for null
     * before iterating.
     */
    public ArrayList<String> getAudioCodecsArray() { return audioCodecsArray; }
    /**
     * Works the same way for the video codec list.
     */
    public ArrayList<String> getVideoCodecsArray() { return videoCodecsArray; }

    // Read under other names than the parser sets them.
    public boolean isVideoConfigEnabled() { return videoEnabled; }
    /**
     * For example, setSSLAuthenticationEnabled(true) makes isXmppSSLEnabled() return true. The
     * other three getters follow the same pattern for their set...Enabled calls.
     */
    public boolean isXmppSSLEnabled() { return sslAuthenticationEnabled; }
    public boolean isXmppSASLEnabled() { return saslAuthenticationEnabled; }
    public boolean isXmppSrvEnabled() { return srvAuthenticationEnabled; }
    public boolean isXmppSecurityLevelEnabled() { return securityLevelEnabled; }

    /**
     * Boolean.parseBoolean returns true only for "true" in any case. So "TRUE" shows the warning,
     * while "yes", "1", an empty string or null do not, and it never throws.
     */
    public boolean shouldShowWarningDialogForEmergencyDialing() {
        return Boolean.parseBoolean(showWarningDialogState);
    }

    /** Transfer type "blind" or "talk-first" offers only that kind; any other or none offers both. */
    public boolean isBlindTransferEnabled() {
        // Example: with transferEnabled true and transferType "Talk-First", this returns false.
        // With type null it returns true, because equalsIgnoreCase on the literal returns false
        // for null instead of throwing. With transferEnabled false it returns false whatever the
        // type.
        return transferEnabled && !"talk-first".equalsIgnoreCase(transferType);
    }

    /**
     * Mirrors the blind check. While transferEnabled is true, type "BLIND" gives false, and
     * "talk-first", null or any other text give true. So both transfer getters are true together
     * for every type except the two named ones.
     */
    public boolean isTalkFirstTransferEnabled() {
        return transferEnabled && !"blind".equalsIgnoreCase(transferType);
    }

    /**
     * Calling equalsIgnoreCase on the literal makes a null callLogsType return false rather than
     * throw.
     */
    public boolean isLocalCallLogsType() { return "local".equalsIgnoreCase(callLogsType); }

    public boolean isMSRPChat() {
        // chatType must equal "sipsimple" exactly, case included, while simpleChatType matches
        // "msrp" in any case. For example, "sipsimple" with "MSRP" gives true, but "SIPSIMPLE"
        // with "msrp" gives false. Null in either field gives false.
        return "sipsimple".equals(chatType) && "msrp".equalsIgnoreCase(simpleChatType);
    }

    /**
     * "Audio" counts as audio-only. Null or "video" give false.
     */
    public boolean isMyRoomAudioOnly() { return "audio".equalsIgnoreCase(myRoomMediaType); }

    public boolean isEmergencyNumberFromConfig(String number) {
        // Only the argument is trimmed, not the list entries. With an entry "112", the input " 112
        // " matches, but an entry stored as " 112" can never match any trimmed input. A null list
        // or a null number returns false without searching.
        return emergencyNumbersArray != null && number != null && emergencyNumbersArray.contains(number.trim());
    }

    /**
     * Both fields must be non-null with at least one character. A user name made only of spaces
     * counts as present, because isEmpty checks length alone.
     */
    public boolean hasSipCredentials() { return !isEmpty(sipUserName) && !isEmpty(sipPassword); }

    /**
     * Applies the same rule to the XMPP pair. For example, a set user name with a null password
     * gives false.
     */
    public boolean hasXmppCredentials() { return !isEmpty(xmppUserName) && !isEmpty(xmppPassword); }

    /**
     * True for null or length zero. The string is not trimmed first.
     */
    private static boolean isEmpty(String s) { return s == null || s.length() == 0; }
}
