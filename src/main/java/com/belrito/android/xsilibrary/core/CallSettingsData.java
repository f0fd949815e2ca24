/*
 * Keeps one mutable entry per call-settings feature, each carrying an enabled flag, a supported
 * flag and a free-form data object, and reaches them by integer capability id. getFeature maps an
 * id to its field through a switch, and every per-flag accessor routes through it, so only ids
 * listed there can be read or written. setFeature swaps a whole entry, while the flag and data
 * setters change the current entry in place. A separate list of service names, which must be set
 * before use, drives the two license lookups.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

import com.belrito.android.xsilibrary.Constants;

public class CallSettingsData {

	private ArrayList<String>	serviceNames;
	
	/**
	 * Inner (non-static) class, so outside code must create instances through an existing
	 * CallSettingsData, as outer.new CallSettingsDataEntry(); a new entry has both flags false and
	 * data null.
	 */
	class CallSettingsDataEntry {
		public boolean	bEnabled;
		
		public boolean	bSupported;

		/**
		 * Untyped payload; toString prints it as the number for the call-forwarding and
		 * remote-office entries, and a null payload prints as the text null.
		 */
		public Object data;
	}
	
	/**
	 * Every feature has its own entry created up front, so getFeature returns a non-null entry for
	 * a mapped id unless setFeature stored null. volatile makes a swapped-in entry visible to
	 * other threads, but writes to an entry's own fields are plain field writes.
	 */
	private volatile CallSettingsDataEntry dnd					= new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry callFwdAlways		= new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry callFwdNoAnswer		= new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry callFwdBusy			= new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry callFwdNotReachable	= new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry remoteOffice			= new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry callingIdBlocking	= new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry broadworksAnywhere	= new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry broadworksMobility	= new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry simRinging           = new CallSettingsDataEntry();

	private volatile CallSettingsDataEntry voiceManage			= new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry voiceGreetings		= new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry voiceMessages		= new CallSettingsDataEntry();
	
	private volatile CallSettingsDataEntry voiceThirdParty		= new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry callRecording		= new CallSettingsDataEntry();

	private volatile CallSettingsDataEntry license19            = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry seqRing              = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry callCenter	        = new CallSettingsDataEntry();
	
	private volatile CallSettingsDataEntry basicCallLogs	    = new CallSettingsDataEntry();
	private volatile CallSettingsDataEntry enhancedCallLogs	    = new CallSettingsDataEntry();
	
	private volatile CallSettingsDataEntry broadworksImrn       = new CallSettingsDataEntry();
	
	// Feature ids run from 200 to 220; unknown ids yield null.
	public CallSettingsDataEntry getFeature(int capabilityID) {
		switch (capabilityID) {
			case Constants.CALLCONFIG_MSG_DONOTDISTURB:
				return dnd;
			case Constants.CALLCONFIG_MSG_CALLFWDALWAYS:
				return callFwdAlways;
			case Constants.CALLCONFIG_MSG_CALLFWDNOANSWER:
				return callFwdNoAnswer;
			case Constants.CALLCONFIG_MSG_CALLFWDBUSY:
				return callFwdBusy;
			case Constants.CALLCONFIG_MSG_CALLFWDNOTREACHABLE:
				return callFwdNotReachable;
			case Constants.CALLCONFIG_MSG_REMOTEOFFICE:
				return remoteOffice;
			case Constants.CALLCONFIG_MSG_CALLINGIDBLOCKING:
				return callingIdBlocking;
			case Constants.CALLCONFIG_MSG_BROADWORKSANYWHERE:
				return broadworksAnywhere;
			case Constants.CALLCONFIG_MSG_BROADWORKSMOBILITY:
				return broadworksMobility;
			case Constants.CALLCONFIG_MSG_SIMRINGPERSONAL:
				return simRinging;
			case Constants.CALLCONFIG_MSG_VOICE_GREETINGS:
				return voiceGreetings;
			case Constants.CALLCONFIG_MSG_VOICE_MESSAGES:
				return voiceMessages;
			case Constants.CALLCONFIG_MSG_VOICE_MESSAGING:
				return voiceManage;
			case Constants.THIRD_PARTY_VOICE_MESSAGE_SUPPORT:
				return voiceThirdParty;
			case Constants.CALLCONFIG_MSG_SEQRING: 
			    return seqRing;
			case Constants.CALLCONFIG_MSG_CALLCENTER:
                return callCenter;			    
			case Constants.CALLCONFIG_MSG_BASICCALLLOGS:
                return basicCallLogs;
            case Constants.CALLCONFIG_MSG_ENHANCEDCALLLOGS:
                return enhancedCallLogs;
            case Constants.CALLCONFIG_CALL_RECORDING:
                return callRecording;
            // Ids 210 and 209 appear as literals rather than named constants, and they must stay
            // in step with the literal cases in setFeature.
            case 210:
                return license19;
            case 209: 
                return broadworksImrn;
				
		}
		return null;
	}
	/**
	 * Stores the caller's entry object itself rather than a copy, so later flag changes made
	 * through this class show up in the caller's object too. An id with no case is ignored
	 * silently, and passing null makes the later accessors for that id throw NullPointerException.
	 */
	public void setFeature(int capabilityID, CallSettingsDataEntry feature) {
		switch (capabilityID) {
			case Constants.CALLCONFIG_MSG_DONOTDISTURB:
				dnd = feature;
				break;
			case Constants.CALLCONFIG_MSG_CALLFWDALWAYS:
				callFwdAlways = feature;
				break;
			case Constants.CALLCONFIG_MSG_CALLFWDNOANSWER:
				callFwdNoAnswer = feature;
				break;
			case Constants.CALLCONFIG_MSG_CALLFWDBUSY:
				callFwdBusy = feature;
				break;
			case Constants.CALLCONFIG_MSG_CALLFWDNOTREACHABLE:
				callFwdNotReachable = feature;
				break;
			case Constants.CALLCONFIG_MSG_REMOTEOFFICE:
				remoteOffice = feature;
				break;
			case Constants.CALLCONFIG_MSG_CALLINGIDBLOCKING:
				callingIdBlocking = feature;
				break;
			case Constants.CALLCONFIG_MSG_BROADWORKSANYWHERE:
				broadworksAnywhere = feature;
				break;
			case Constants.CALLCONFIG_MSG_BROADWORKSMOBILITY:
				broadworksMobility = feature;
				break;
			case Constants.CALLCONFIG_MSG_SIMRINGPERSONAL:
				simRinging = feature;
				break;
			case Constants.CALLCONFIG_MSG_VOICE_GREETINGS:
				voiceGreetings = feature;
				break;			    
			case Constants.CALLCONFIG_MSG_VOICE_MESSAGES:
				voiceMessages = feature;
				break;
			case Constants.CALLCONFIG_MSG_VOICE_MESSAGING:
				voiceManage = feature;
				break;
			case Constants.THIRD_PARTY_VOICE_MESSAGE_SUPPORT:
				voiceThirdParty = feature;
				break;
			case Constants.CALLCONFIG_MSG_SEQRING: 
				seqRing = feature;
			    break;
			case Constants.CALLCONFIG_MSG_CALLCENTER:
                callCenter = feature; 
                break;
			case Constants.CALLCONFIG_MSG_BASICCALLLOGS:
			    basicCallLogs = feature; 
                break;
			case Constants.CALLCONFIG_MSG_ENHANCEDCALLLOGS:
			    enhancedCallLogs = feature;
			    break;
			case Constants.CALLCONFIG_CALL_RECORDING:
			    callRecording = feature;
			    break;
			case 210:
			    license19 = feature;
                break;
            case 209: 
                broadworksImrn = feature;
                break;                
		}
	}
	
	/**
	 * Each accessor below uses getFeature's result directly, so an id without a case in the switch
	 * throws NullPointerException instead of returning a default.
	 */
	public boolean isFeatureEnabled(int capabilityID) {
		return getFeature(capabilityID).bEnabled;
	}
	public void setFeatureEnabled(int capabilityID, boolean enabled) {
		getFeature(capabilityID).bEnabled = enabled;
	}

	public boolean isFeatureSupported(int capabilityID) {
		return getFeature(capabilityID).bSupported;
	}
	public void setFeatureSupported(int capabilityID, boolean enabled) {
		getFeature(capabilityID).bSupported = enabled;
		// Voice management support also covers greetings and messages
		if (capabilityID == Constants.CALLCONFIG_MSG_VOICE_MESSAGING) {
			// Support flows one way only. Setting CALLCONFIG_MSG_VOICE_GREETINGS or
			// CALLCONFIG_MSG_VOICE_MESSAGES directly leaves CALLCONFIG_MSG_VOICE_MESSAGING
			// unchanged, and the enabled flag is never passed on.
			getFeature(Constants.CALLCONFIG_MSG_VOICE_GREETINGS).bSupported = enabled;
			getFeature(Constants.CALLCONFIG_MSG_VOICE_MESSAGES).bSupported = enabled;
		}
	}
	
	/**
	 * Returns the stored object typed only as Object; the caller must know what type was put in
	 * with setFeatureData.
	 */
	public Object getFeatureData(int capabilityID) {
		return getFeature(capabilityID).data;
	}
	public void setFeatureData(int capabilityID, Object data) {
		getFeature(capabilityID).data = data;
	}

    /**
     * Stores the given list itself; the license lookups read it on every call, so they throw
     * NullPointerException if it was never set.
     */
    public void setServiceNames(ArrayList<String> serviceNames) {
        this.serviceNames = serviceNames;
    }

    /**
     * Checks names in priority order, video first, then audio, then the plain mobile name, and
     * returns a lower-case form of the first match, or null when none is present. Client License
     * 17 counts as the video tier. Example: a list holding both the audio and plain mobile names
     * returns the audio string, since that branch is reached first.
     */
    public String getBroadTouchMobileLicense() {
        
        String licenseEntry = null;
        
        // contains compares with equals, so the names must match exactly, including case and
        // spacing.
        if (serviceNames.contains("Client License 17") || serviceNames.contains("BroadTouch Business Communicator Mobile - Video")) {
            licenseEntry = "broadtouch business communicator mobile - video";
        }
        else if (serviceNames.contains("BroadTouch Business Communicator Mobile - Audio")) {
            licenseEntry = "broadtouch business communicator mobile - audio";
        }
        else if (serviceNames.contains("BroadTouch Business Communicator Mobile")) {
            licenseEntry = "broadtouch business communicator mobile";
        }
        
        return licenseEntry;
    }
    
    /**
     * Uses the same priority order as the mobile lookup, applied to the tablet names. Client
     * License 17 again yields the video tier, so a list holding only that name returns the tablet
     * video string here and the mobile video string there.
     */
    public String getBroadTouchTabletLicense() {
        
        String licenseEntry = null;
        
        if (serviceNames.contains("Client License 17") || serviceNames.contains("BroadTouch Business Communicator Tablet - Video")) {
            licenseEntry = "broadtouch business communicator tablet - video";
        }
        else if (serviceNames.contains("BroadTouch Business Communicator Tablet - Audio")) {
            licenseEntry = "broadtouch business communicator tablet - audio";
        }
        else if (serviceNames.contains("BroadTouch Business Communicator Tablet")) {
            licenseEntry = "broadtouch business communicator tablet";
        }
        
        return licenseEntry;
    }
    
    @Override
    public String toString() {
        // Covers only some entries and, for most, just the enabled flag; supported flags and
        // entries such as voiceGreetings, seqRing or callRecording do not appear.
        return "CallSettingsData [dndEnable=" + dnd.bEnabled +
                    ", callFwdAlwaysEnable=" + callFwdAlways.bEnabled + ", callFwdAlwaysTn=" + callFwdAlways.data +
                    ", callFwdNoAnswerEnable=" + callFwdNoAnswer.bEnabled + ", callFwdNoAnswerTn=" + callFwdNoAnswer.data +
                    ", callFwdBusyEnable=" + callFwdBusy.bEnabled + ", callFwdBusyTn=" + callFwdBusy.data +
                    ", callFwdNotReachableEnable=" + callFwdNotReachable.bEnabled + ", callFwdNotReachableTn=" + callFwdNotReachable.data +
                    ", remoteOfficeEnable=" + remoteOffice.bEnabled + ", remoteOffice-Tn=" + remoteOffice.data +
                    ", hideNumber=" + callingIdBlocking.bEnabled +
                    ", voiceManageEnable=" + voiceManage.bEnabled +
                    ", voiceThirdPartyEnable=" + voiceThirdParty.bEnabled +
                    ", broadworksAnywhere=" + broadworksAnywhere.bEnabled + 
                    ", broadworksMobility=" + broadworksMobility.bEnabled + 
                    ", broadworksImrn=" + broadworksImrn.bEnabled + 
                    ", license19=" + license19.bEnabled + 
                    "]";
    }
}
