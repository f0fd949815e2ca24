package com.belrito.android.xsilibrary.http;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.xsilibrary.R;
import com.belrito.android.xsilibrary.XsiServiceName;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceBridgeData;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.UserProfileData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Generates URLs for the different supported XSI services.
 */
public class URLGenerator {
	private Context ctx;
	private String domainWithActions;
	private String username;
	private String plainDomain;
	
	/**
	 * Creates a new URL generator using the given actions path (or the default one when empty) from the provided strings containing a domain and username.
	 * Creating the URLGenerator will append the XSI actions path to the domain unless it already contains it.  
	 *
	 * @param ctx the context for the application
	 * @param username the xsi username 
	 * @param domain the domain containing the XSI actions
	 * @param actionsPath the XSI actions path, or empty to use the default one
	 */
	public URLGenerator(Context ctx, String username, String domain, String actionsPath){
		this.ctx = ctx;
		this.username = username;
		plainDomain = domain;
		
		String actionsPathToUse;
		// A null or empty actions path falls back to the resource default, which is used without
		// any slash normalisation.
		if (TextUtils.isEmpty(actionsPath)) {
			actionsPathToUse = ctx.getString(R.string.default_actions_path);
		} else {
			// The actions path is given a leading and trailing slash, so "a/b" becomes "/a/b/".
			// Concatenation in the next steps relies on both slashes.
			if (!actionsPath.startsWith("/")) {
				actionsPath = "/" + actionsPath;
			}
			actionsPathToUse = actionsPath.endsWith("/")?actionsPath:actionsPath + "/";
		}
		// The meet-me URLs join plainDomain directly with server-supplied URIs, so everything from
		// the XSI actions marker onward is cut off. For example, "h/com.belrito.xsi-actions/x"
		// becomes "h".
		if (plainDomain != null && plainDomain.contains("/com.belrito.xsi-actions")){
			plainDomain = plainDomain.substring(0, plainDomain.indexOf("/com.belrito.xsi-actions"));
		}
		// This starts from the unstripped domain, so a domain that already holds the actions path
		// keeps it and is not given a second copy.
		domainWithActions = domain;
		// With a null domain, domainWithActions stays null, and StringBuilder.append then writes
		// the text "null" at the start of every user URL.
		if (domainWithActions != null) {
			// Only the exact suffix "/user/" is removed, so the user path added per request is not
			// doubled. A domain ending in "/user" with no trailing slash is left as is.
			if(domainWithActions.endsWith("/user/")){
				domainWithActions = domainWithActions.substring(0, domainWithActions.length() - ("/user/").length());
			}
			// The actions path found anywhere in the domain stops it from being appended. The
			// match includes the leading and trailing slash added above.
			if (!domainWithActions.contains(actionsPathToUse)) {
				domainWithActions = domainWithActions + actionsPathToUse;
			}
			String xsiVersion = ctx.getString(R.string.default_xsi_version);
			// Only an exact suffix match stops the version from being appended again.
			if (!domainWithActions.endsWith(xsiVersion)) {
				domainWithActions = domainWithActions + xsiVersion;
			}
		}
	}
	
	/**
	 * Returns a string contains the enterprise string builder.
	 * @return a string builder with the enterprise URL.
	 */
	public StringBuilder generateEnterpriseUrlStringBuilder() {
		StringBuilder strBuilder = generateDefaultUrlStringBuilder(getDirectoriesPath());
		// The trailing "?" lets callers append query parameters directly, without a separator.
		strBuilder.append("Enterprise?");

		return strBuilder;
	}

	/**
	 * Generates an IMRN URL.
	 * @param callingPartyNuber the callingPartyNuber
	 * @param calledPartyNumber the calledPartyNumber
	 * @return the URL
	 */
	public String generateImrnUrl(String callingPartyNuber, String calledPartyNumber) {
		StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getImrnPath());
		// Both party numbers are form-encoded, so a leading "+" arrives as "%2B" and is not read
		// as a space.
		finalUrlStringBuilder.append("?callingPartyAddress=").append(encodeString(callingPartyNuber));
		finalUrlStringBuilder.append("&calledPartyAddress=").append(encodeString(calledPartyNumber));
		finalUrlStringBuilder.append("&eventType=Orig");

		return finalUrlStringBuilder.toString();
	}
	
	/**
	 * Generates a newCall URL.
     * @param calledPartyNumber the phone number to make a call to
     * @param isBroadWorksMobilityFeatureSupported <code>true</code> if BroadWorks Mobility feature is
     * available for the user
     * @return the URL
	 */
    public String generateNewCallUrl(String calledPartyNumber, boolean isBroadWorksMobilityFeatureSupported) {
	    StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getNewCallPath());
		// The called number is form-encoded. The parameter name comes right after "?".
		finalUrlStringBuilder.append("?").append("address=").append(encodeString(calledPartyNumber));

        // The location parameter is added only when the mobility flag is true. Otherwise the
        // server receives the address alone.
        if (isBroadWorksMobilityFeatureSupported) {
            finalUrlStringBuilder.append("&location=").append("Mobility");
        }

		return finalUrlStringBuilder.toString();
    }
	
	/**
	 * Generate URL for retrieving supported services.
	 * @return the URL
	 */
	public String generateServicesUrl() {
		return generateDefaultUrlStringBuilder(getServicesPath()).toString();
	}

    /**
     * Generates access devices URL.
     * @return an URL for fetching access devices.
     */
    public String generateAccessDevicesUrl() {
        return generateDefaultUrlStringBuilder(getDevicePath()).toString();
    }
	
	/**
	 * Generate URL for retrieving reporting servers configuration.
	 * @return the URL
	 */
    public String generateReportingServersUrl () {
    	// Reporting servers are read under the directories path, not the services path.
    	return generateDefaultUrlStringBuilder(getDirectoriesPath()).append("ReportingServers").toString();
    }
    
    /**
     * Generates an URL for getting a {@link RemoteOfficeServiceData} object.
     * @return an URL for updating this service's data.
     */
    public String generateRemoteOfficeUrl() {
       return generateDefaultUrlStringBuilder(getServicesPath()).append("RemoteOffice").toString();
    }
    
    /**
     * Generates an URL for getting a {@link BroadWorksMobilityServiceData} object.
     * @return an URL for updating this service's data.
     */
    public String generateBroadWorksMobilityUrl() {
       return generateDefaultUrlStringBuilder(getServicesPath()).append("BroadWorksMobility").toString();
    }

	/*
	* Generates an URL for getting user voice messaging service data.
	* @return an URL for updating this service's data.
	*/
	public String generateVoiceMessagingUrl() {
		return generateDefaultUrlStringBuilder(getServicesPath()).append("VoiceMessaging").toString();
	}

    /**
     * Generates an URL for getting any containing particular voice messaging messages (all or by a
     * given id
     * @param messageId searched message ID or <code>null</code> for all messages
     * @return  an URL for getting any containing particular voice messaging messages (all or by a
     * given id
     */
	public String generateVoiceMessagingMessagesUrl(String messageId) {
        // This path is a literal with its own leading slash instead of a resource lookup. A null
        // messageId addresses the whole message collection.
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder("/VoiceMessagingMessages");
        if (messageId != null) {
            // messageId is appended without encoding.
            finalUrlStringBuilder.append("/").append(messageId);
        }
        return finalUrlStringBuilder.toString();
	}

    /**
     * Generates an URL for getting user voice messaging configuration data.
     * @return an URL for updating this service's data.
     */
    public String generateVoiceGreetingsUrl() {
        StringBuilder strBuilder = generateDefaultUrlStringBuilder(getServicesPath());
        // Greetings sit one level below the VoiceMessaging service.
        strBuilder.append("VoiceMessaging").append("/").append("Greetings");

        return strBuilder.toString();
    }
    
    /**
     * Generates an URL for getting a {@link SimultaneousRingPersonalCollectionOperationData} object.
     * @return an URL for updating this service's data.
     */
    public String generateSimRingPersonalUrl() {
       return generateDefaultUrlStringBuilder(getServicesPath()).append("SimultaneousRingPersonal").toString();
    }
    
    /**
     * Generates an URL for getting a {@link SimultaneousRingPersonalLocationOperationData} object.
     * @return an URL for updating this service's data.
     */
    public String generateSimultaneousRingLocDeleteUrl(String tn) {       
    	StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getServicesPath());
        finalUrlStringBuilder.append("SimultaneousRingPersonal");
        // tn is appended raw after "/Location/", so any reserved characters in it are passed
        // through unchanged.
        finalUrlStringBuilder.append("/Location/").append(tn);
        return finalUrlStringBuilder.toString();
    }
   
    /**
     * Generates an URL for getting a {@link BroadWorksAnywhereServicesData} object.
     * @return an URL for updating this service's data.
     */
    public String generateBroadWorksAnywhereServicesUrl() {
       return generateDefaultUrlStringBuilder(getServicesPath()).append("BroadWorksAnywhere").toString();
    }
    
    /**
     * Generates an URL for getting a {@link SecurityClassificationServiceData} object.
     * @return an URL for updating this service's data.
     */
    public String generateSecurityClassificationUrl() {
       return generateDefaultUrlStringBuilder(getServicesPath()).append("SecurityClassification").toString();
    }

    /**
     * Generates an URL for getting a {@link CallRecordingServiceData} object.
     * @return an URL for updating this service's data.
     */
    public String generateCallRecordingUrl() {
       return generateDefaultUrlStringBuilder(getServicesPath()).append("CallRecording").toString();
    }

	/**
	 * Generates an URL for getting a {@link FACData} object.
	 * @return an URL for the FAC request.
	 */
	public String generateFACUrl() {
		return generateDefaultUrlStringBuilder(getProfilePath()).append("FAC").toString();
	}

    /**
     * Generates call settings URL.
     * @return an URL for getting user Call Setting services.
     */
    public String generateCallSettingsSupportedServicesUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath()).toString();
    }

    /**
     * Generates an URL for getting a particular call setting service data for the logged-in user
     * @return an URL for updating this service's data.
     */
    public String generateCallSettingsServicesUrl(int settingId) {
        // The path segment is whatever name XsiServiceName maps to this settingId.
        return generateDefaultUrlStringBuilder(getServicesPath()).append(XsiServiceName.getNameForType(settingId)).toString();
    }
    
    /**
     * Generates an URL for getting a {@link UserProfileData} object.
     * @return the user profile.
     */
    public String generateProfileUrl(){
    	return generateDefaultUrlStringBuilder(getProfilePath()).toString();
    }
    
    /**
     * Generates an URL for adding user locations to the BroadWorks Anywhere
     * @param tn the location appended to the URL
     * @return an URL for adding user location to the BroadWorks Anywhere
     */
    public String generateBroadWorksAnywhereLocServicesUrl(String tn){
    	StringBuilder strBuilder = generateBroadWorksAnywhereLocStringBuilder();
    	// tn is appended without encoding, directly after "/Location/".
    	strBuilder.append(tn);
    	return strBuilder.toString();
    }

    /**
     * Generates an URL for basic call log operations when an id is provided within a URL.
     * @return base call log url.
     */
    public String generateBasicCallLogServiceUrl() {
        return generateDefaultUrlStringBuilder(getBasicCallLogPath()).toString();
    }

    /**
     * Generates a URL for deleting a existing basic call log row.
     * @param call info to build the url.
     * @return URL for deleting call with its id shed at the end.
     */
    public String generateBasicCallLogDeleteUrl(CallLogInfo call) {
    	StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getBasicCallLogPath());
        // "received" is checked before "missed", so a call flagged as both is treated as received.
        // Any call flagged as neither is treated as placed.
        if (call.isReceived()) {
            finalUrlStringBuilder.append("received");
        } else if (call.isMissed()) {
            finalUrlStringBuilder.append("missed");
        } else {
            finalUrlStringBuilder.append("placed");
        }
        finalUrlStringBuilder.append("/");
        // The id is appended as returned, without encoding.
        finalUrlStringBuilder.append(call.getId());
        return finalUrlStringBuilder.toString();
    }
    
    /**
     * Generates an URL for enhanced call log operations.
     * A query string allows to filter the results.
     * @return enhanced call log URL.
     */
    public String generateEnhancedCallLogServiceUrl() {
        return generateDefaultUrlStringBuilder(getEnhancedCallLogPath()).toString();
    }

    /**
     * Generates a URL for deleting all existing call log records filtered by a given type.
     * @param callType the call log type (64 received, 32 missed, 128 placed).
     * @return URL for deleting call log filtered by a given type.
     */
    public String generateEnhancedCallLogDeleteUrl(int callType) {
    	StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getEnhancedCallLogPath());
        // Any callType other than 64, 32 or 128 appends nothing. The result then equals the
        // enhanced call log base URL.
        if (64 == callType) {
            finalUrlStringBuilder.append("received");
        } else if (32 == callType) {
            finalUrlStringBuilder.append("missed");
        } else if (128 == callType) {
            finalUrlStringBuilder.append("placed");
        }
        return finalUrlStringBuilder.toString();
    }
    
    /**
     * Generates an URL for getting call location setting services.
     * @return the URL for getting Location settings
     */
    public String generateBroadWorksAnywhereLocServicesUrl() {
        StringBuilder finalUrlStringBuilder = generateBroadWorksAnywhereLocStringBuilder();
        return finalUrlStringBuilder.toString();
    }
    
    /**
     * Generates an URL for deleting which location.
     * @param location location to delete.
     * @return URL for deleting location.
     */
    public String generateBroadWorksAnywhereLocDeleteUrl(String location) {
    	StringBuilder finalUrlStringBuilder = generateBroadWorksAnywhereLocStringBuilder();
        // location is appended without encoding.
        finalUrlStringBuilder.append(location);
        return finalUrlStringBuilder.toString();
    }
    
    /**
     * Generates an URL for getting Sequential Ring service settings.
     * @return the URL for getting Sequential Ring settings
     */
    public String generateSequentialRingServicesUrl() {
    	return generateDefaultUrlStringBuilder(getServicesPath()).append("SequentialRing").toString();
    }

    /**
     * Generates an URL for deleting Sequential Ring users.
     * @param tn is the name of the call forwarding destination (possibly an outside number).
     * @return URL for deleting a call forwarding.
     */
    public String generateSequentialRingDeleteUrl(String tn) {  
    	// The destination is appended unencoded, in the same way as the simultaneous ring location
    	// URL.
    	return generateDefaultUrlStringBuilder(getServicesPath()).append("SequentialRing").append("/Location/")
        .append(tn).toString();
    }

    /**
     * Generates call center url.
     * @param userProfile the user's profile
     * @return URL for getting reason phone list.
     */
    public String generateCallCenterUnavailableCodeUrl(UserProfileData userProfile) {
        // This URL does not use the user-scoped builder. It uses the group path and the group id,
        // and the username is not included.
        final StringBuilder finalUrlStringBuilder = new StringBuilder();
        finalUrlStringBuilder.append(domainWithActions);
        finalUrlStringBuilder.append(getGroupPath());
        // The group id is encoded and the fixed call center suffix already ends with "?", so the
        // query parameter follows directly.
        finalUrlStringBuilder.append(encodeString(userProfile.getGroupId())).append("/services/callcenter/unavailablecodes?");

        // Add enterprise or service provider.
        if (userProfile.isEnterprise()) {
            finalUrlStringBuilder.append("enterpriseId=");
        } else {
            finalUrlStringBuilder.append("serviceproviderId=");
        }

        finalUrlStringBuilder.append(encodeString(userProfile.getServiceProvider()));

        return finalUrlStringBuilder.toString();
    }

	/**
	 * Generates a URL for a call center service.
	 * @return a string with the call center service
	 */
	public String generateCallCenterServiceUrl() {
		return generateDefaultUrlStringBuilder(getServicesPath())
				.append("callcenter")
				.toString();
	}
	
	/**
	 * Generates a URL for the path to the meet me conference.
	 * @return a string with the meet me conference path
	 */
	public String generateMeetMeConferencePath(){
		 return generateDefaultUrlStringBuilder(getServicesPath())
	        .append("meetmeconference")
	        .toString();
	}

	/**
	 * Generates an URL for  conference bridge server URL string.
	 * @return string with the conference meet me conference bridge
	 */
	public String generateMeetMeConferenceRoomUrl(MeetMeConferenceBridgeData conferenceBridgeData) {
	 	// The result is built on plainDomain, so neither the actions path nor the version is
	 	// included. The bridge URI must supply its own leading separator.
	 	return plainDomain + conferenceBridgeData.getBridgeUri();
	}

    /**
     * Constructs the meetMeConference room creation url
     * @param conferenceBridgeData the conference bridge to create the room for
     * @return the meet me conference creation URL
     */
    public String generateCreateMeetMeConferenceRoomUrl(MeetMeConferenceBridgeData conferenceBridgeData) {
        return plainDomain + conferenceBridgeData.getBridgeUri() + "/conference";
    }

    /**
     * Generates an URL for  an URL to receive details about a MeetMe conference room
     * @param conferenceRoom the room instance we want to receive details about
     * @return string with the specified URL
     */
    public String generateMeetMeConferenceRoomDetailsUrl(MeetMeConferenceRoomData conferenceRoom) {
        return plainDomain + conferenceRoom.getConferenceUri();
    }

    
    /**
     * Creates an URL to the BroadWorks location that ends with '/'.
     * @return the location StringBuilder.
     */
    private StringBuilder generateBroadWorksAnywhereLocStringBuilder() {
    	// The builder ends with "/Location/" so that callers can append a location directly. With
    	// nothing appended, it addresses the whole location list.
    	StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getServicesPath());
        finalUrlStringBuilder.append("BroadWorksAnywhere");
        finalUrlStringBuilder.append("/Location/");
        return finalUrlStringBuilder;
    }
    
    /**
	 * Generates the default URL string builder using the supported service name and the context path.
	 * @return the default URL
	 */
	private StringBuilder generateDefaultUrlStringBuilder(String urlType){
		StringBuilder defaultUrlStringBuilder = new StringBuilder();
		// Every user-scoped URL has the form domainWithActions + user path + username + urlType.
		// The username is appended without encoding.
		defaultUrlStringBuilder.append(domainWithActions).append(getUserPath()).append(username).append(urlType);
		return defaultUrlStringBuilder;
	}
	
	/**
	 * Encodes the provided string.
	 * @param string the string to be encoded
	 * @return the encoded string, empty string if there was an encoding error
	 */
	private String encodeString(String string) {
		// Only UnsupportedEncodingException is caught, and then an empty value is appended. UTF-8
		// is always available on Java platforms. A null input is not caught here. Spaces become
		// "+" and "+" becomes "%2B", so "+1 555" gives "%2B1+555".
		String encodedString = "";
		try {
			encodedString = URLEncoder.encode(string, "UTF-8");
		} catch (UnsupportedEncodingException ignore){}
		return encodedString;
	}

    /**
     * Each path getter reads its resource string on every call, so the generator keeps the context
     * for its whole lifetime.
     */
    private String getNewCallPath() {
        return ctx.getString(R.string.default_newcall_url);
    }

    private String getServicesPath() {
        return ctx.getString(R.string.default_services_url);
    }

    private String getDevicePath() {
        return ctx.getString(R.string.default_device_url);
    }

    private String getBasicCallLogPath() {
        return ctx.getString(R.string.default_basic_calllog_url);
    }

    private String getUserPath() {
        return ctx.getString(R.string.default_user_path);
    }

    private String getGroupPath() {
        return ctx.getString(R.string.default_group_path);
    }

    private String getEnhancedCallLogPath() {
        return ctx.getString(R.string.default_enhanced_calllog_url);
    }

    private String getImrnPath() {
        return ctx.getString(R.string.default_imrn_url);
    }

    private String getDirectoriesPath() {
        return ctx.getString(R.string.default_directories_url);
    }

	private String getProfilePath() {
		return ctx.getString(R.string.default_profile_url);
	}

}
