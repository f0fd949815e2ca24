package com.welmelin.android.common.util;

import android.content.Context;
import android.content.res.Resources;

import com.belrito.android.sipsimple.SipSimpleUserPresenceState;
import com.belrito.android.xmpp.XMPPContact;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.ContactStatus;

/**
 * Utils related with resources access (strings, drawables, etc.)
 * 
 */
public class ResUtils {

    /**
     * Get the resource ID for a status image.
     * @param cStatus Status original string
     * @return Resource ID
     */
    public static int getStatusResId(String cStatus) {
        
        // Matching ignores case, and a null status throws. Unknown, available and chat show the
        // available image. Invisible, offline, unavailable and appear show offline. Busy, xa and
        // dnd show busy.
        int statusID = R.drawable.status_available;//default status is Available
        if(cStatus.equalsIgnoreCase("unknown"))
        {
            //keep the default
        }
        else if (cStatus.equalsIgnoreCase("away")) {
            statusID = R.drawable.status_away;
        } else if (cStatus.equalsIgnoreCase("busy")) {
            statusID = R.drawable.status_busy;
        } else if (cStatus.equalsIgnoreCase("invisible")) {
            statusID = R.drawable.status_offline;
        } else if (cStatus.equalsIgnoreCase("offline")) {
            statusID = R.drawable.status_offline;
        } else if (cStatus.equalsIgnoreCase("unavailable")) {
            statusID = R.drawable.status_offline;
        } else if (cStatus.equalsIgnoreCase("appear")) {
            statusID = R.drawable.status_offline;
        } else if (cStatus.equalsIgnoreCase("available")) {
            //complete
        } else if (cStatus.equalsIgnoreCase("xa")) {
            statusID = R.drawable.status_busy;
        } else if (cStatus.equalsIgnoreCase("dnd")) {
            statusID = R.drawable.status_busy;
        } else if (cStatus.equalsIgnoreCase("chat")) {
            //complete
        } else {
        	//draw nothing
            statusID=0;
        }
        return statusID;
    }

    public static String getResourceText(Context context, final String name) {
        // If the name is not a reference or does not resolve, the name itself is returned as the
        // text.
        int idx = getResourceId(context, name);
        if (idx > 0) {
            return context.getString(idx);
        }
        return name;
    }

    public static int getResourceId(Context context, final String name) {
        int idx = 0;
        // The name must have the form "@type/entry", so "@string/away" looks up entry "away" of
        // type "string" in this package. Any other number of '/' parts gives 0.
        if (name != null && name.length() > 1 && name.length()>0 && name.charAt(0) == '@') {
            String[] ss = name.substring(1).split("/");
            if (ss.length == 2) {
                Resources res = context.getResources();
                String packageName = context.getPackageName();
                // getIdentifier returns 0 when nothing is found, which callers read as "not
                // found".
                idx = res.getIdentifier(ss[1], ss[0], packageName);
            }
        }
        return idx;
    }
    /**
     * Get the resource ID for a status image from a status code.
     * 
     * @param nStatus
     *            : status code
     * @return
     */
    public static int getStatusResId(int nStatus) {
        // Unlisted codes, including CONTACT_STATUS_INVISIBLE, show the offline image. Meeting, dnd,
        // busy and in-call each have two codes that share one image.
        int nResourceId = R.drawable.status_offline;
        
        switch(nStatus)
        {
            //away
            case ContactStatus.CONTACT_STATUS_AWAY:
                nResourceId=R.drawable.status_away;
                break;
            
            //meeting
            case ContactStatus.CONTACT_STATUS_IN_MEETING_IM:
            case ContactStatus.CONTACT_STATUS_IN_MEETING:
                nResourceId=R.drawable.status_meeting;
                break;
            
            //dnd
            case ContactStatus.CONTACT_STATUS_DND_SELF:
            case ContactStatus.CONTACT_STATUS_DND_ALL: 
            	nResourceId=R.drawable.status_dnd;
            	break;
            	
            //busy
            case ContactStatus.CONTACT_STATUS_BUSY: 
            case ContactStatus.CONTACT_STATUS_BUSY_IM:            	
            	nResourceId=R.drawable.status_busy;
            	break;
            	
            //busy in call
            case ContactStatus.CONTACT_STATUS_IN_CALL_IM:
            case ContactStatus.CONTACT_STATUS_IN_CALL:            	
            	nResourceId=R.drawable.status_busy_in_call;
            	break;
            	
            //on desk
            case ContactStatus.CONTACT_STATUS_AT_DESC:
            	nResourceId=R.drawable.status_desk;
            	break;
            	
            //on mobile
            case ContactStatus.CONTACT_STATUS_ON_MOBILE:
            	nResourceId=R.drawable.status_on_mobile;
            	break;
            	
            //available
            case ContactStatus.CONTACT_STATUS_ONLINE:
                nResourceId=R.drawable.status_available;
                break;
        }
        
        return nResourceId;
    }
    
    public static int getStatusActionResId(int nStatus) {
    	 // This mirrors getStatusResId(int) with action_ drawables, so the two switches must be
    	 // kept in step.
    	 int nResourceId = R.drawable.action_status_offline;

         switch (nStatus) {
         // away
         case ContactStatus.CONTACT_STATUS_AWAY:
             nResourceId = R.drawable.action_status_away;
             break;

         // meeting
         case ContactStatus.CONTACT_STATUS_IN_MEETING_IM:
         case ContactStatus.CONTACT_STATUS_IN_MEETING:
             nResourceId = R.drawable.action_status_meeting;
             break;

         // dnd
         case ContactStatus.CONTACT_STATUS_DND_SELF:
         case ContactStatus.CONTACT_STATUS_DND_ALL:
             nResourceId = R.drawable.action_status_dnd;
             break;

         // busy
         case ContactStatus.CONTACT_STATUS_BUSY:
         case ContactStatus.CONTACT_STATUS_BUSY_IM:
             nResourceId = R.drawable.action_status_busy;
             break;

         // busy in call
         case ContactStatus.CONTACT_STATUS_IN_CALL_IM:
         case ContactStatus.CONTACT_STATUS_IN_CALL:
             nResourceId = R.drawable.action_status_busy_in_call;
             break;

         // on desk
         case ContactStatus.CONTACT_STATUS_AT_DESC:
             nResourceId = R.drawable.action_status_desk;
             break;

         // on mobile
         case ContactStatus.CONTACT_STATUS_ON_MOBILE:
             nResourceId = R.drawable.action_status_on_mobile;
             break;

         // available
         case ContactStatus.CONTACT_STATUS_ONLINE:
             nResourceId = R.drawable.action_status_available;
             break;
         }

        return nResourceId;
    }

    /**
     * Get the resource ID for an XMPP status image from an XMPPContact
     * 
     * @return Resource ID for the image corresponding with the XMPPContact's
     *         status
     * */
    public static int getXMPPStatusResId(XMPPContact xmppContact) {
        int resId = R.drawable.status_available;

        // A lost XMPP connection overrides everything. Next, a contact that is unsubscribed or
        // unknown to the contact manager shows as requested. Only after that is the presence code
        // used.
        if(!ClientCommonApplication.getInstance().isXmppConnected()) {
            resId = R.drawable.status_offline;
        } else {
            if (!xmppContact.isSubscribed()
                    || (ClientCommonApplication.getInstance().getXmppContactManager()
                            .findContactByXmppUri(xmppContact.getUri()) == null)) {
                resId = R.drawable.status_requested;
            } else {
                switch (xmppContact.getXmppPresenceState()) {
                // away
                case ContactStatus.CONTACT_STATUS_AWAY:
                    resId = R.drawable.status_away;
                    break;
    
                // meeting
                case ContactStatus.CONTACT_STATUS_IN_MEETING_IM:
                case ContactStatus.CONTACT_STATUS_IN_MEETING:
                    resId = R.drawable.status_meeting;
                    break;
    
                // dnd
                case ContactStatus.CONTACT_STATUS_DND_SELF:
                case ContactStatus.CONTACT_STATUS_DND_ALL:
                    resId = R.drawable.status_dnd;
                    break;
    
                // busy
                case ContactStatus.CONTACT_STATUS_BUSY:
                case ContactStatus.CONTACT_STATUS_BUSY_IM:
                    resId = R.drawable.status_busy;
                    break;
    
                // busy in call
                case ContactStatus.CONTACT_STATUS_IN_CALL_IM:
                case ContactStatus.CONTACT_STATUS_IN_CALL:
                    resId = R.drawable.status_busy_in_call;
                    break;
    
                // on desk
                case ContactStatus.CONTACT_STATUS_AT_DESC:
                    resId = R.drawable.status_desk;
                    break;
    
                // on mobile
                case ContactStatus.CONTACT_STATUS_ON_MOBILE:
                    resId = R.drawable.status_on_mobile;
                    break;
    
                // available
                case ContactStatus.CONTACT_STATUS_ONLINE:
                    resId = R.drawable.status_available;
                    break;
    
                //offline and all other cases
                default:
                    resId = R.drawable.status_offline;
                }
            }
        }
        return resId;
    }
    
    /**
     * Get the resource ID for a sip simple status image from an SIP SIMPLE UserPresenceStates
     * 
     * @returns Resource ID for the image corresponding with the SipSimpleUserPresenceStates's
     *         status
     * */
    public static int getSipSimpleStatusResId(String sstatus) {
        
        
        int resId = R.drawable.status_available;
        
        SipSimpleUserPresenceState state = SipSimpleUserPresenceState.searchByAssociatedText(sstatus);
        // States not listed here, including those handled by default, keep the available image
        // rather than offline.
        switch (state) {
        
        case ONLINE:
            resId = R.drawable.status_available;
             break;
        case OFFLINE:
        case UNKNOWN:
            resId = R.drawable.status_offline;
            break;
        case DND:
            resId= R.drawable.status_busy;
            break;
        case AWAY:
        case IDLE:
            resId = R.drawable.status_away;
            break;
        default:
            break;
        }
        
        
        return resId;

     }

    /**
     * Get the string ID for an XMPP status for a given XMPPContact object
     * 
     * @param context
     *            Activity context used to access resources
     * @param xmppContact
     *            The XMPPContact whose status we want
     * @return String resource ID corresponding with the given status
     */
    public static String getXMPPStatusText(Context context, XMPPContact xmppContact) {
        String statusText;

        // Unlike getXMPPStatusResId, the XMPP connection state is not checked here, so an
        // unsubscribed contact always shows the pending text.
        if (!xmppContact.isSubscribed()) { // If pending subscription
            statusText = context.getString(R.string.xmppcontactunsubscribed); // Set
                                                                              // status
                                                                              // to
                                                                              // "Pending..."
        } else {
            statusText = getXMPPStatusText(context, xmppContact.getXmppPresenceState());
        }

        return statusText;
    }

    /**
     * Get the string ID for an XMPP status for a given presence state code
     * 
     * @param context
     *            Activity context used to access resources
     * @param nStatus
     *            The presence state for the status we want
     * @return String resource ID corresponding with the presence state code
     */
    public static String getXMPPStatusText(Context context, int nStatus) {

        // Meeting, in-call and DND codes all collapse to "busy", and CONTACT_STATUS_ON_MOBILE and
        // CONTACT_STATUS_AT_DESC collapse to "available". CONTACT_STATUS_INVISIBLE is invisible,
        // and every other code reads as offline.
        String statusText = context.getString(R.string.offline);

        switch (nStatus) {

        /* Away */
        case ContactStatus.CONTACT_STATUS_AWAY:
            statusText = context.getString(R.string.away);
            break;

        /* Busy */
        case ContactStatus.CONTACT_STATUS_BUSY:
        case ContactStatus.CONTACT_STATUS_BUSY_IM:
        case ContactStatus.CONTACT_STATUS_IN_MEETING_IM: // meeting
        case ContactStatus.CONTACT_STATUS_IN_MEETING: // meeting_mobile
        case ContactStatus.CONTACT_STATUS_IN_CALL_IM: // inCall
        case ContactStatus.CONTACT_STATUS_IN_CALL: // inCall_mobile
        case ContactStatus.CONTACT_STATUS_DND_SELF: // DND
        case ContactStatus.CONTACT_STATUS_DND_ALL: // DND - mobile
            statusText = context.getString(R.string.busy);
            break;

        /* Invisible */
        case ContactStatus.CONTACT_STATUS_INVISIBLE:
            statusText = context.getString(R.string.invisible);
            break;

        /* Available */
        case ContactStatus.CONTACT_STATUS_ONLINE:
        case ContactStatus.CONTACT_STATUS_ON_MOBILE:
        case ContactStatus.CONTACT_STATUS_AT_DESC:
            statusText = context.getString(R.string.available);
            break;
        }

        return statusText;
    }

    /**
     * Get the status string for a SIP SIMPLE presence for given state.
     * 
     * @param context
     *            Activity context used to access resources
     * @param status
     *            Presence state text, or null for offline
     * @return String resource ID corresponding with the given status
     */
    public static String getSipSimpleStatusText(Context context, String status) {

        SipSimpleUserPresenceState stateToCheck;

        if (status == null) {
            // A null status is shown as offline.
            stateToCheck = SipSimpleUserPresenceState.OFFLINE;
        } else {

            stateToCheck = SipSimpleUserPresenceState.searchByAssociatedText(status);
        }

        final Resources resources = context.getResources();
        // This is the fallback when no array entry matches one of the state's associated texts.
        String statusText = stateToCheck.getAssociatedText();

        // The two arrays are parallel: value i maps to text i. statusTexts must be at least as
        // long as stateValues.
        String[] stateValues = resources.getStringArray(R.array.sip_simple_status_text_value);
        String[] statusTexts = resources.getStringArray(R.array.sip_simple_status_text);

        // Array order decides priority: the first value that matches any associated text, ignoring
        // case, wins.
        for (int index = 0; index < stateValues.length; index++) {
            String[] associatedText = stateToCheck.getAssociatedTexts();
            for (String string : associatedText) {
                if (string.equalsIgnoreCase(stateValues[index])) {
                    statusText = statusTexts[index];
                    // Setting index to the array length ends the outer loop once the inner break
                    // runs.
                    index = stateValues.length; // break outer loop
                    break;
                }
            }
        }

        return statusText;
    }

}
