package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * Holds one entry per feature id. The fields are volatile, so swapping a whole entry is seen by
 * other threads. Writes to an entry's own fields do not get that guarantee.
 */
public class CallSettingsData {

	/**
	 * Null until setServiceNames is called. Both license getters call contains on it, so set it
	 * first.
	 */
	private ArrayList<String>	serviceNames;
	
	/**
	 * Each entry starts as not enabled, not supported, with null data. It is an inner class, so
	 * each entry keeps a reference to its owner.
	 */
	class CallSettingsDataEntry {
		public boolean	bEnabled;
		
		public boolean	bSupported;

		public Object data;
	}
	
	/**
	 * Every id starts with its own entry, so getFeature never returns null for ids 200 to 220.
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
		// The cases are not in numeric order. A new feature needs a field, a case here and a
		// matching case in setFeature.
		switch (capabilityID) {
			case 200:
				return dnd;
			case 201:
				return callFwdAlways;
			case 202:
				return callFwdNoAnswer;
			case 203:
				return callFwdBusy;
			case 204:
				return callFwdNotReachable;
			case 205:
				return remoteOffice;
			case 206:
				return callingIdBlocking;
			case 207:
				return broadworksAnywhere;
			case 208:
				return broadworksMobility;
			case 211:
				return simRinging;
			case 219:
				return voiceGreetings;
			case 220:
				return voiceMessages;
			case 213:
				return voiceManage;
			case 214:
				return voiceThirdParty;
			case 212: 
			    return seqRing;
			case 215:
                return callCenter;			    
			case 216:
                return basicCallLogs;
            case 217:
                return enhancedCallLogs;
            case 218:
                return callRecording;
            case 210:
                return license19;
            case 209: 
                return broadworksImrn;
				
		}
		return null;
	}
	/**
	 * Ids without a case are ignored. A null entry is stored as given, and later getters for that
	 * id then dereference null.
	 */
	public void setFeature(int capabilityID, CallSettingsDataEntry feature) {
		switch (capabilityID) {
			case 200:
				dnd = feature;
				break;
			case 201:
				callFwdAlways = feature;
				break;
			case 202:
				callFwdNoAnswer = feature;
				break;
			case 203:
				callFwdBusy = feature;
				break;
			case 204:
				callFwdNotReachable = feature;
				break;
			case 205:
				remoteOffice = feature;
				break;
			case 206:
				callingIdBlocking = feature;
				break;
			case 207:
				broadworksAnywhere = feature;
				break;
			case 208:
				broadworksMobility = feature;
				break;
			case 211:
				simRinging = feature;
				break;
			case 219:
				voiceGreetings = feature;
				break;			    
			case 220:
				voiceMessages = feature;
				break;
			case 213:
				voiceManage = feature;
				break;
			case 214:
				voiceThirdParty = feature;
				break;
			case 212: 
				seqRing = feature;
			    break;
			case 215:
                callCenter = feature; 
                break;
			case 216:
			    basicCallLogs = feature; 
                break;
			case 217:
			    enhancedCallLogs = feature;
			    break;
			case 218:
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
	 * Any id with no entry makes getFeature return null, so this and the accessors below throw
	 * NullPointerException.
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
		if (capabilityID == 213) {
			// Support flows one way only. Setting 219 or 220 directly leaves 213 unchanged, and
			// the enabled flag is never passed on.
			getFeature(219).bSupported = enabled;
			getFeature(220).bSupported = enabled;
		}
	}
	
	public Object getFeatureData(int capabilityID) {
		return getFeature(capabilityID).data;
	}
	public void setFeatureData(int capabilityID, Object data) {
		getFeature(capabilityID).data = data;
	}

    public void setServiceNames(ArrayList<String> serviceNames) {
        this.serviceNames = serviceNames;
    }

    /**
     * Video beats audio, and audio beats the plain license. "Client License 17" counts as video.
     * Matches are exact and case-sensitive. A list holding both the Audio and the Video names
     * yields the video tag. With no match the result is null.
     */
    public String getBroadTouchMobileLicense() {
        
        String licenseEntry = null;
        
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
     * Same priority and matching rules as the mobile lookup, using the Tablet service names.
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
        // Shows only some entries, and null data prints as "null".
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
