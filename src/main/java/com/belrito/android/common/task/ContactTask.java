/*
 * Saves a contact in the background while a progress dialog covers the calling activity. With an
 * XMPP connection it assembles a new ExtendedContact from the given fields, enriches it from the
 * XSI directory by phone number and by address, merges in the stored entry found by address or id,
 * then updates and sorts the local address book, sends it to the server and notifies listeners.
 * Without XMPP but with SIP SIMPLE only the address and name are registered; with neither the task
 * reports failure. A toast appears and the activity closes only when adding a new contact.
 */
package com.belrito.android.common.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.util.ContactUtils;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * To add a contact
 */
public class ContactTask extends AsyncTask<Void, Void, Boolean>
{
    private static final String TAG = ContactTask.class.getSimpleName();
    private Activity parent;
    private String jid;
    private Group group;
    private String conferencePhone;
    private String displayName;
    private String homePhone;
    private String pin1;
    private String pin2;
    private String webUrl;
    /**
     * Zero means no stored entry is known; only the edit constructor sets it, which selects the
     * id-based merge when no address is given and suppresses the result toast.
     */
    private int contactID = 0;

    protected ProgressDialog progressDialog;

    /**
     * Constructor
     * 
     * @param parent
     *            The parent
     * @param extContact
     *            the contact to edit
     */
    public ContactTask(Activity parent, ExtendedContact extContact)
    {
        this.parent = parent;
        // Only the first address, home phone and conference entry of each list are taken; the
        // group stays null.
        if(!extContact.getJidList().isEmpty()){
            this.jid = extContact.getJidList().get(0);
        }
        this.displayName = extContact.getName();
        if(!extContact.getHomePhoneList().isEmpty()){
            this.homePhone = extContact.getHomePhoneList().get(0).getNumber();
        }
        if(!extContact.getConfNumberList().isEmpty()){
            Communication conf = extContact.getConfNumberList().get(0);
            this.conferencePhone = conf.getNumber();
            this.pin1 = conf.getPinOne();
            this.pin2 = conf.getPinTwo();
        }
        this.webUrl = extContact.getWeb();
        this.contactID = extContact.getId();
    }
    
    /**
     * Leaves contactID at zero, so the task is treated as adding a new contact.
     */
    public ContactTask(Activity parent, String jid, String displayName, String phone, String conferencePhone,
    		String pin1,String pin2,String webUrl,Group group)
    {
        this.parent = parent;
        this.jid = jid;
        this.group = group;
        this.displayName = displayName;
        this.conferencePhone = conferencePhone;
        this.homePhone = phone;
        this.pin1=pin1;
        this.pin2=pin2;
        this.webUrl=webUrl;
    }
    /**
     * Constructor
     * 
     * @param parent
     *            The parent
     * @param jid
     *            contact sip address
     */
    public ContactTask(Activity parent, String jid, String displayName)
    {
    	this(parent, jid, displayName, null, null, null, null, null, null);
    }


    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        // With no live activity no dialog is shown and progressDialog stays null, which
        // dismissDialog tolerates.
        if (parent != null && !parent.isFinishing())
        {
            String text = parent.getString(R.string.processing);
            progressDialog = ProgressDialog.show(parent, "", text, true);
        }
    }

    @Override
    protected Boolean doInBackground(Void... arg0)
    {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        if (app.isXmppConnected())
        {
            XMPPContactManager xmppContactManager = app.getXmppContactManager();
            Addressbook addressbook = xmppContactManager.getAddressbook();
            XmppManager xmpp = app.getXmppManager();
            // An empty address book is filled from the XMPP contacts first, so the lookups by
            // address and id below can find the stored entry.
            if(addressbook.getContactList().isEmpty()){
                xmppContactManager.initializeAddressBookFromXMPPContacts();
            }
            //prepare a new contact with all related information
            ExtendedContact contact = new ExtendedContact();
            if(!TextUtils.isEmpty(displayName)){
                contact.setName(this.displayName);
            }
            if(!TextUtils.isEmpty(webUrl)){
                contact.setWeb(this.webUrl);
            }
            //get the phone and email information from XSI
            XsiRequestManager xsiRm = app.createXsiRequestManager();
            // The directory is queried by phone and then by address, both filling the same
            // contact; a failed lookup just leaves the given fields.
            if(!TextUtils.isEmpty(homePhone)){
                contact.createHomePhone(this.homePhone);
                try{
                    ContactsData contactInfo = xsiRm.getContactInfoByNumber(this.homePhone);
                    ContactUtils.populateContactInformation(contact, contactInfo);
                }
                catch(XsiException e){
                    //failed to find contact by number, do nothing.
                }
            }
            if(!TextUtils.isEmpty(conferencePhone)){
                // Pins may be null, as the three-argument constructor passes none.
                contact.createConfNumber(conferencePhone, this.pin1, this.pin2);
            }
            if(!TextUtils.isEmpty(jid)){
                contact.addJid(jid);
                try{
                    ContactsData contactsInfo = xsiRm.getContactInfoByEmail(jid);
                    ContactUtils.populateContactInformation(contact, contactsInfo);
                }
                catch(XsiException e){
                    //failed to find contact by jid, do nothing.
                }
                //find the original contact for editing
                ArrayList<ExtendedContact> oldContacts = addressbook.getContactsByJid(jid);
                // Only the first entry with this address is merged; its id is reused, and its
                // other numbers, address, type, email, default number, favourite and active flags
                // carry over.
                if(oldContacts != null && oldContacts.size()>0){
                    ExtendedContact oldContact = oldContacts.get(0);
                    contact.setId(oldContact.getId());
                    for(Communication comms : oldContact.getOtherNumberList()){
                        contact.addOtherPhone(comms);
                    }
                    keepNumbers(contact, oldContact);
                    contact.setAddress(oldContact.getAddress());
                    contact.setType(oldContact.getType());
                    contact.setEmail(oldContact.getEmail());
                    contact.setDefaultNumber(oldContact.getDefaultNumber());
                    contact.setFavorite(oldContact.isFavorite());
                    contact.setActive(oldContact.isActive());
                }
            }
            else{
                //if comes from an empty contact
                if(contactID!=0){
                    // Without an address, the id from the edited contact locates the stored entry,
                    // and the same fields as in the address branch are carried over.
                    contact.setId(this.contactID);
                    ExtendedContact oldContact = addressbook.getContactById(this.contactID);
                    for(Communication comms : oldContact.getOtherNumberList()){
                        contact.addOtherPhone(comms);
                    }
                    keepNumbers(contact, oldContact);
                    contact.setAddress(oldContact.getAddress());
                    contact.setType(oldContact.getType());
                    contact.setEmail(oldContact.getEmail());
                    contact.setDefaultNumber(oldContact.getDefaultNumber());
                    contact.setFavorite(oldContact.isFavorite());
                    contact.setActive(oldContact.isActive());
                }
            }

            // The local book is updated and re-sorted before the server call, and listeners are
            // notified only after both.
            addressbook.updateContact(contact);
            addressbook.sortContacts();
            // save to the server
            xmpp.editExtendedContact(contact, addressbook);
            // update local information
            xmppContactManager.notifyContactDataChanged();
            // Replaced by the saved contact's display name so onPostExecute names the contact as
            // stored.
            displayName=contact.getDisplayName();
            return true;
        }
        else if(app.isSipSimpleConnected()){
            Log.d(TAG,jid+" "+displayName);
            // Only the address and name reach this path; phones, pins, web address and group are
            // not used.
            app.getSipSimpleManager().addSipSimpleContact(jid,displayName);
            return true;
        }
        else
        {
            // Neither connection is up, so a new contact gets the failure toast.
            return false;
        }
    }

    /**
     * The JIDs and the work, mobile, extension and SIP numbers are not edited here, so the old
     * entry's are kept where the directory lookups gave none.
     */
    private static void keepNumbers(ExtendedContact contact, ExtendedContact oldContact)
    {
        // Old addresses are appended every time, while each number list below is copied only when
        // the lookups left it empty; e.g. a directory match with a mobile number keeps that number
        // and ignores the stored mobile numbers.
        for(String oldJid : oldContact.getJidList()){
            contact.addJid(oldJid);
        }
        if(contact.getWorkPhoneList().isEmpty()){
            contact.getWorkPhoneList().addAll(oldContact.getWorkPhoneList());
        }
        if(contact.getMobilePhoneList().isEmpty()){
            contact.getMobilePhoneList().addAll(oldContact.getMobilePhoneList());
        }
        if(contact.getExtNumberList().isEmpty()){
            contact.getExtNumberList().addAll(oldContact.getExtNumberList());
        }
        if(contact.getSipPhoneList().isEmpty()){
            contact.getSipPhoneList().addAll(oldContact.getSipPhoneList());
        }
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // With no activity nothing is shown; no dialog can exist then, since onPreExecute only
        // shows one for a non-null activity.
        if(parent!=null)
        {
            dismissDialog();
            if (!isCancelled())
            {
                // The label falls back from name to address, conference number and home phone, and
                // stays empty when all are empty.
                String text = "";

                if (!TextUtils.isEmpty(displayName))
                {
                    text = displayName;
                }
                else if (!TextUtils.isEmpty(jid))
                {
                    text = jid;
                }
                else if (!TextUtils.isEmpty(conferencePhone))
                {
                    text = conferencePhone;
                }
                else if (!TextUtils.isEmpty(homePhone))
                {
                    text = homePhone;
                }

                // Edits of an existing contact end silently here: no toast, and the activity stays
                // open.
                if (contactID == 0)
                {
                    if (result)
                    {
                        String message;
                        // The message is formatted with the label; if formatting throws, the plain
                        // string is shown.
                        try
                        {
                            message = parent.getString(R.string.contact_addtrue, text);
                        }
                        catch (Exception e)
                        {
                            message = parent.getString(R.string.contact_addtrue);
                        }

                        Toast.makeText(parent, message, Toast.LENGTH_SHORT).show();
                        Log.d(TAG,ContactUtils.getContactIndenty(text));
                        // The activity closes only after a successful add; on failure the user
                        // stays on it.
                        parent.finish();
                    }
                    else
                    {
                        try
                        {
                            text = parent.getString(R.string.contact_addfalse, text);
                        }
                        catch (Exception e)
                        {
                            text = parent.getString(R.string.contact_addfalse);
                        }
                        Toast.makeText(parent, text, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Does nothing when no dialog was shown or it is already hidden.
     */
    public void dismissDialog()
    {
        if ((progressDialog != null) && (progressDialog.isShowing()))
        {
            progressDialog.dismiss();
        }
    }
}
