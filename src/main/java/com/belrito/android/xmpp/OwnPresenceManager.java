/*
 * Holds the user's own presence status code and message. It publishes changes through the SIP
 * SIMPLE manager when that is enabled, or through the XMPP manager otherwise, and tells every
 * registered listener after each change. changePresence makes a lasting change. In-call and idle
 * are temporary overlays sent through publishTempPresence, and notifyNormal undoes them by
 * reloading the stored status from the active manager and republishing it as temporary. Incoming
 * presence, remote in-call and connection events only update the fields and notify, without
 * publishing. The status starts offline and is filled from the managers when a connection exists
 * at construction, on restore or on updateOwnPresence.
 */
package com.belrito.android.xmpp;

import com.belrito.android.sipsimple.SipSimpleManager;
import com.belrito.android.utils.BackgroundToast;
import com.welmelin.android.common.util.StatusUtils;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.ContactStatus;
import org.jivesoftware.smack.packet.Presence;

/**
 * This class tracks the user's own presence status. It allows to
 * add/remove presence listeners
 */
public class OwnPresenceManager
{
    /**
     * Listeners are called in the order they were added. Adding the same listener twice makes it
     * run twice, and remove drops one occurrence. They are iterated with for-each, so a listener
     * must not add or remove listeners from inside onPresenceChanged.
     */
    private ArrayList<OwnPresenceChangedListener> presenceListeners;
    private String                                message;
    private int                                   status;
    private ClientCommonApplication app;

    public OwnPresenceManager()
    {   
        app = ClientCommonApplication.getInstance();
        presenceListeners = new ArrayList<OwnPresenceChangedListener>();
        // CONTACT_STATUS_OFFLINE is the value isOffline() checks, so the manager reads as offline
        // until a stored presence is loaded.
        status = ContactStatus.CONTACT_STATUS_OFFLINE;
        message = "";
        // Without a connection the fields stay offline with an empty message.
        if (app.isXmppConnected() || app.isSipSimpleConnected())
            populatePresenceFromPreference();

    }

    public void notifyNormal()
    {
        // Does nothing while invisible (CONTACT_STATUS_INVISIBLE) or offline
        // (CONTACT_STATUS_OFFLINE). Otherwise it reloads the stored presence and publishes it again
        // as temporary presence, undoing in-call or idle.
        if (status != ContactStatus.CONTACT_STATUS_INVISIBLE && status != ContactStatus.CONTACT_STATUS_OFFLINE
                && (app.isXmppConnected() || app.isSipSimpleConnected()))
        {
            // Reloads the stored status and message, notifying listeners, and only then publishes
            // them. The publish below therefore sends the reloaded values, not the in-call or away
            // overlay.
            updateOwnPresence();
            publishTempPresence(status, message);

        }
    }
    
    /**
     * There is no connection check here: publishTempPresence skips sending when nothing is
     * connected, but the fields and listeners are still updated.
     */
    public void notifyInCall()
    {
        if (status != ContactStatus.CONTACT_STATUS_INVISIBLE && status != ContactStatus.CONTACT_STATUS_OFFLINE)
        {
            if(app.isSipSimpleEnabled()){
                // With SIP SIMPLE the in-call status is CONTACT_STATUS_BUSY with a fixed text.
                // Otherwise it is CONTACT_STATUS_IN_CALL and keeps the current message. isBusy()
                // counts both values.
                changeTempPresence(ContactStatus.CONTACT_STATUS_BUSY, app.getString(R.string.incall_status));
            }else{
                changeTempPresence(ContactStatus.CONTACT_STATUS_IN_CALL, message);
            }
        }
    }
    
    /**
     * Acts only when XMPP is connected, even though notifyNormal would also accept a SIP SIMPLE
     * connection.
     */
    public void notifyInCallNormal()
    {
        if (app.isXmppConnected()){
            notifyNormal();
        }
    }
    
    /**
     * Sets busy locally and notifies listeners without publishing, and without the invisible or
     * offline guard used by notifyInCall.
     */
    public void notifyRemoteInCall(){
        status = ContactStatus.CONTACT_STATUS_BUSY;
        message = app.getString(R.string.incall_status);
        for (OwnPresenceChangedListener listner : presenceListeners)
        {
            listner.onPresenceChanged();
        }
    }

    public void notifyIdle()
    {
        if (status != ContactStatus.CONTACT_STATUS_INVISIBLE && status != ContactStatus.CONTACT_STATUS_OFFLINE)
        {        
            // CONTACT_STATUS_AWAY is the value isAway() checks. The current message is kept.
            changeTempPresence(ContactStatus.CONTACT_STATUS_AWAY, message);    
        }        
    }
    
    public void addOwnPresenceChangedListener(OwnPresenceChangedListener listner)
    {
        presenceListeners.add(listner);
    }

    public void removeOwnPresenceChangedListener(OwnPresenceChangedListener listner)
    {
        presenceListeners.remove(listner);
    }

    /**
     * Publishes first, then stores and notifies. The fields change even when publishPresence only
     * shows the not-available toast.
     */
    public void changePresence(int status, String message)
    {     
        publishPresence(status, message);       
        this.status = status;
        this.message = message;
        for (OwnPresenceChangedListener listner : presenceListeners)
        {
            listner.onPresenceChanged();
        }
    }

    /**
     * Maps a received Presence onto the fields. A missing mode counts as available. A priority
     * that StatusUtils accepts is used directly as the status code; otherwise the code is derived
     * from the type name and the mode ordinal. The message is replaced by the presence's status
     * text, which may be null.
     */
    public void onOwnPresenceChanged(Presence presenceEvent)
    {
        int modeIndex;
        if (presenceEvent.getMode() == null)
        {
            modeIndex = Presence.Mode.available.ordinal();
        }
        else
        {
            modeIndex = presenceEvent.getMode().ordinal();
        }
        String type;
        if (presenceEvent.getType() == null)
        {
            type = null;
        }else {
            type = presenceEvent.getType().name();
        }
        message = presenceEvent.getStatus();
        if (StatusUtils.isSupportedPriority(presenceEvent.getPriority()))
            status = presenceEvent.getPriority();
        else
            status = StatusUtils.getXmppUserPresenceState(type, modeIndex);
        for (OwnPresenceChangedListener listner : presenceListeners)
        {
            listner.onPresenceChanged();
        }
    }

    /**
     * Same sequence as changePresence, but it sends temporary presence, which publishTempPresence
     * skips silently when nothing is connected.
     */
    private void changeTempPresence(int status, String message)
    {
        publishTempPresence(status, message);
        this.status = status;
        this.message = message;
        for (OwnPresenceChangedListener listner : presenceListeners)
        {
            listner.onPresenceChanged();
        }
    }

    public int getStatus()
    {
        return status;
    }

    public boolean isAway()
    {
        return status == ContactStatus.CONTACT_STATUS_AWAY;
    }

    /**
     * IdleStateManager only reports idle when this returns true.
     */
    public boolean isOnline()
    {
        return status == ContactStatus.CONTACT_STATUS_ONLINE || status == ContactStatus.CONTACT_STATUS_AT_DESC
                || status == ContactStatus.CONTACT_STATUS_ON_MOBILE;
    }

    public boolean isInvisible()
    {
        return status == ContactStatus.CONTACT_STATUS_INVISIBLE;
    }

    public boolean isOffline()
    {
        return status == ContactStatus.CONTACT_STATUS_OFFLINE;
    }
    
    /**
     * Both in-call forms that notifyInCall can set, BUSY and IN_CALL, are included here.
     */
    public boolean isBusy()
    {
        return status == ContactStatus.CONTACT_STATUS_BUSY || status == ContactStatus.CONTACT_STATUS_BUSY_IM 
            || status == ContactStatus.CONTACT_STATUS_DND_ALL || status == ContactStatus.CONTACT_STATUS_DND_SELF
            || status == ContactStatus.CONTACT_STATUS_IN_CALL || status == ContactStatus.CONTACT_STATUS_IN_CALL_IM
            || status == ContactStatus.CONTACT_STATUS_IN_MEETING || status == ContactStatus.CONTACT_STATUS_IN_MEETING_IM;
    }

    public String getMessage()
    {
        return message;
    }

    /**
     * Same body as updateOwnPresence: reload from the active manager, then notify.
     */
    public void onConnectionRestored()
    {
        populatePresenceFromPreference();

        for (OwnPresenceChangedListener listner : presenceListeners)
        {
            listner.onPresenceChanged();
        }
    }

    public void updateOwnPresence()
    {
        populatePresenceFromPreference();

        for (OwnPresenceChangedListener listner : presenceListeners)
        {
            listner.onPresenceChanged();
        }
    }

    /**
     * Only the status becomes offline; the last message is kept.
     */
    public void onConnectionLost()
    {
        status = ContactStatus.CONTACT_STATUS_OFFLINE;
        for (OwnPresenceChangedListener listner : presenceListeners)
        {
            listner.onPresenceChanged();
        }
    }

    /**
     * XMPP takes precedence when both XMPP and SIP SIMPLE are enabled. With neither enabled, the
     * fields are left unchanged.
     */
    private void populatePresenceFromPreference()
    {
        if (app.isXmppEnabled())
        {
            XmppManager xmppManager = app.getXmppManager();
            status = xmppManager.getCurrentUserStatus();
            message = xmppManager.getCurrentUserMessage();
        }
        else if(app.isSipSimpleEnabled())
        {
            SipSimpleManager sipSimpleManager = app.getSipSimpleManager();
            status = sipSimpleManager.getCurrentUserStatus();
            message = sipSimpleManager.getCurrentUserMessage();
        }
    }

    /**
     * Sends when XMPP is enabled or SIP SIMPLE is connected; otherwise it shows a toast and sends
     * nothing. Within the send branch, SIP SIMPLE being enabled picks the SIP manager over the
     * XMPP one.
     */
    private void publishPresence(int status, String message)
    {        
        if (app.isXmppEnabled() || app.isSipSimpleConnected())
        {
            if(app.isSipSimpleEnabled()){
                app.getSipSimpleManager().publishPresence(status, message);
            }else {
                app.getXmppManager().publishPresence(status, message);
            }            
                
        }
        else
        {
            if(app.isSipSimpleEnabled()){
                BackgroundToast.show(app, app.getString(R.string.sip_simple_not_available));
            }else {
                BackgroundToast.show(app,app.getString(R.string.xmpp_not_available));
            }            
        }
    }
    
    /**
     * Unlike publishPresence, it needs an actual connection and shows no toast when there is none.
     */
    private void publishTempPresence(int status, String message)
    {
        if (app.isXmppConnected() || app.isSipSimpleConnected())
        {
            if(app.isSipSimpleEnabled()){
                app.getSipSimpleManager().publishTempPresence(status, message);
            }else {
                app.getXmppManager().publishTempPresence(status, message);
            }            
        } 
    }

}
