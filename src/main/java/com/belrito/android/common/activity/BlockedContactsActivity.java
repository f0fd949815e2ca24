/*
 * Lists the contacts blocked in the SIP simple manager and lets the user call, video call, unblock
 * or view each one. The list is loaded in onCreate. The activity registers with the XMPP contact
 * manager for changes and unregisters in onDestroy. On each change it reloads the blocked list
 * into the adapter on the UI thread. A tap opens the contact details, and a long press builds a
 * context menu whose item IDs are handled in onSelectContactMenuItem.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrito.android.common.adapter.BlockedContactsAdapter;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.listener.OnContactDataChangedEventListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.sipsimple.SipSimpleManager;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.welmelin.android.common.tab.ContactTabBase;
import com.welmelin.android.common.ui.setting.CallSettings;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class BlockedContactsActivity extends ActivityBase implements View.OnCreateContextMenuListener, AdapterView.OnItemClickListener,
        OnContactDataChangedEventListener {

    private ListView blockedContactsListview;

    private BlockedContactsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blocked_contacts_layout);

        blockedContactsListview = (ListView) findViewById(R.id.blockedContactsListView);

        // A snapshot taken once; later the list changes only through onContactDataChanged, and
        // onRefresh only redraws.
        ArrayList<AbstractContact> list = SipSimpleManager.getInstance().getBlockedContacts();

        adapter = new BlockedContactsAdapter(this, list);
        blockedContactsListview.setAdapter(adapter);

        blockedContactsListview.setOnCreateContextMenuListener(this);
        blockedContactsListview.setOnItemClickListener(this);

        // Registration is tied to the activity's lifetime and paired with the removal in
        // onDestroy.
        ClientCommonApplication.getInstance().getXmppContactManager().addContactModificationListener(this);
    }

    @Override
    protected void onDestroy() {
        ClientCommonApplication.getInstance().getXmppContactManager().removeContactModificationListener(this);
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {
        // The menu is built only for long presses on list rows; the position in
        // AdapterContextMenuInfo selects the contact.
        if (view == blockedContactsListview && menuInfoIn instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
            Object contact = blockedContactsListview.getItemAtPosition(adapterMenuInfo.position);
            if (contact instanceof AbstractContact && contact != null) {
                    onCreateContactContextMenu(menu, (AbstractContact) contact);
            }
        }

    }

    private void onCreateContactContextMenu(ContextMenu menu, AbstractContact contact) {

        menu.setHeaderTitle(contact.getDisplayName());

        // Item IDs CONTACT_COMMAND_CALL, CONTACT_COMMAND_VIDEO_CALL, CONTACT_COMMAND_UNBLOCK_CONTACT
        // and CONTACT_COMMAND_CONTACT_CARD must match the cases in onSelectContactMenuItem.
        menu.add(Menu.NONE, ContactTabBase.CONTACT_COMMAND_CALL, Menu.NONE, R.string.contextmenu_voicecall);

        // adding the video call only if video is licensed
        if (LicenseManager.getInstance().isVideoLicensed()) {
            // The video item appears only when video is licensed, and it is disabled when the
            // contact has no SIP URI; the voice item is always added.
            menu.add(Menu.NONE, ContactTabBase.CONTACT_COMMAND_VIDEO_CALL, Menu.NONE, R.string.contextmenu_videocall)
                    .setEnabled(!TextUtils.isEmpty(contact.getSipUri()));
        }

        menu.add(Menu.NONE, ContactTabBase.CONTACT_COMMAND_UNBLOCK_CONTACT, Menu.NONE, R.string.contextmenu_unblock);

        // Add view contact menu item
        menu.add(Menu.NONE, ContactTabBase.CONTACT_COMMAND_CONTACT_CARD, Menu.NONE, R.string.contact_details);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Returns true only for menu items raised from a list row; otherwise it returns false.
        boolean ret = false;

        ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();

        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The cast relies on the adapter being filled with AbstractContact items from the
            // blocked list.
            AbstractContact contact = (AbstractContact) blockedContactsListview.getItemAtPosition(adapterMenuInfo.position);

            onSelectContactMenuItem(item, contact);
            ret = true;
        }

        return ret;
    }

    private void onSelectContactMenuItem(MenuItem item, AbstractContact contact) {

        CallHelper callHelper = new CallHelper(this);
        switch (item.getItemId()) {

        case ContactTabBase.CONTACT_COMMAND_CALL:
            int outgoingCallOption = CallSettings.getInstance().getOutgoingCallOption();
            // A voice call uses the outgoing call option from settings; a video call uses only the
            // SIP URI.
            callHelper.makeVoiceCall(contact.getSipUri(), outgoingCallOption);
            break;
        case ContactTabBase.CONTACT_COMMAND_VIDEO_CALL:
            callHelper.makeVideoCall(contact.getSipUri());
            break;
        case ContactTabBase.CONTACT_COMMAND_CONTACT_CARD:
            viewContactDetail(contact);
            break;
        case ContactTabBase.CONTACT_COMMAND_UNBLOCK_CONTACT:
            // The progress dialog is shown first, and then the unblock request is sent with the
            // contact's SIP URI; the list itself is not changed here.
            ProgressActivity.showProgressDialog(this);
            ClientCommonApplication.getInstance().getSipSimpleManager().unblockContact(contact.getSipUri());
           
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Object object = (adapterView.getItemAtPosition(position));
        // A null item is ignored; an item that is not an AbstractContact would fail this cast.
        AbstractContact contact = (AbstractContact) object;
        if (contact != null) {
            viewContactDetail(contact);
        }

    }

    private void viewContactDetail(AbstractContact contact) {
        // View contact detail
        ViewContactActivity.showViewContactActivity(this, contact);
    }

    /**
     * Redraws from the adapter's current data without reloading it; after onClear the adapter is
     * null, so this does nothing.
     */
    public void onRefresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Detaching the adapter turns both onRefresh and onContactDataChanged into no-ops, since each
     * checks the adapter for null.
     */
    public void onClear() {
        adapter = null;
        blockedContactsListview.setAdapter(null);
    }

    @Override
    public void onContactDataChanged() {
        if (adapter != null) {
            // The callback can arrive on any thread, so the reload and the adapter update are
            // posted to the UI thread; the list is read fresh each time.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<AbstractContact> list = SipSimpleManager.getInstance().getBlockedContacts();
                    adapter.updateContacts(list);
                }
            });
        }

    }

    @Override
    public void onAddressBookLoaded() {
        
    }
}
