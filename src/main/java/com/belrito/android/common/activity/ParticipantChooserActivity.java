/*
 * Builds the selectable participant list and returns the user's choice. onCreate first leaves at
 * once if XMPP is disconnected. It then gathers bare addresses of people already in the chat and
 * passes them to initBuddyList, which fills mBuddies. Next it wires the list, the search field and
 * the OK and Cancel buttons. mBuddies holds every row and its selection state. mFilteredBuddies is
 * what the list currently shows and what click positions index into. onClick reads the selection
 * back from mBuddies, not from the filtered list.
 */
package com.belrito.android.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.belrito.android.xmpp.ParticipantAdapter;
import com.belrito.android.xmpp.ParticipantData;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.ResUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Lets the user tick buddies for a group chat and returns their JIDs in SELECTED_BUDDIES_EXTRA.
 * Buddies already in the chat (IN_CHAT_BUDDIES, or the partner of the one-to-one chat given as
 * SESSION_ID_EXTRA) are marked and cannot be ticked; the one-to-one partner is returned too, so the
 * new group includes them.
 */
public class ParticipantChooserActivity extends ActivityBase implements View.OnClickListener {

    public static final String SESSION_ID_EXTRA = "SESSION_ID_EXTRA";
    public static final String IN_CHAT_BUDDIES = "IN_CHAT_BUDDIES";
    public static final String SELECTED_BUDDIES_EXTRA = "SELECTED_BUDDIES_EXTRA";

    private EditText mSearchField;
    private ArrayList<ParticipantData> mBuddies = new ArrayList<ParticipantData>();
    /**
     * Starts as the same list, so click positions match rows before any search has run.
     */
    private ArrayList<ParticipantData> mFilteredBuddies = mBuddies;
    private ParticipantAdapter mAdapter;
    private String mSessionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an XMPP connection no contacts can be listed; return stops the rest of onCreate
        // after finish.
        if (!ClientCommonApplication.getInstance().isXmppConnected()) {
            Toast.makeText(this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mSessionId = getIntent().getStringExtra(SESSION_ID_EXTRA);
        ArrayList<String> inChat = new ArrayList<String>();
        ArrayList<String> occupants = getIntent().getStringArrayListExtra(IN_CHAT_BUDDIES);
        if (occupants != null) {
            for (String occupant : occupants) {
                // Strips the resource part, for example "alice@host/phone" becomes "alice@host",
                // so entries can be compared with contact URIs in initBuddyList.
                inChat.add(StringUtils.parseBareAddress(occupant));
            }
        }
        if (!TextUtils.isEmpty(mSessionId)) {
            inChat.add(StringUtils.parseBareAddress(mSessionId));
        }
        initBuddyList(inChat);
        // With no contacts there is nothing to choose; the activity closes before any layout is
        // set.
        if (mBuddies.isEmpty()) {
            Toast.makeText(this, R.string.group_chat_no_buddies_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setContentView(R.layout.participant_chooser);
        getSupportActionBar().setTitle(R.string.add_participants);
        mAdapter = new ParticipantAdapter(this, mBuddies, true);
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // After a search the adapter shows mFilteredBuddies, so the position must be
                // looked up there, not in mBuddies.
                ParticipantData buddy = mFilteredBuddies.get(position);
                // Rows already in the chat were preselected in initBuddyList and cannot be
                // unticked.
                if (!buddy.isInChat()) {
                    buddy.setSelected(!buddy.isSelected());
                    // Only the tapped row's view is refreshed, not the whole list.
                    mAdapter.updateBuddySelection(view);
                }
            }
        });
        findViewById(R.id.participants_ok).setOnClickListener(this);
        findViewById(R.id.participants_cancel).setOnClickListener(this);

        mSearchField = (EditText) findViewById(R.id.search_buddies);
        mSearchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString().trim();
                // An empty or all-space query restores the full list. Otherwise the contact
                // manager searches a read-only view of mBuddies, so it cannot change the master
                // list.
                mFilteredBuddies = TextUtils.isEmpty(query) ? mBuddies : ClientCommonApplication.getInstance()
                        .getXmppContactManager().searchParticipants(query, Collections.unmodifiableList(mBuddies));
                mAdapter.update(mFilteredBuddies, query);
            }
        });
    }

    /**
     * One row per contact; an address-book entry stands for its first roster JID (or a temporary
     * contact for its first JID), as in SingleChatChooserActivity.
     */
    private void initBuddyList(ArrayList<String> inChat) {
        XMPPContactManager contactManager = ClientCommonApplication.getInstance().getXmppContactManager();
        ArrayList<String> added = new ArrayList<String>();
        // Iterates a copy, so changes to the manager's collection during the loop do not affect
        // it.
        for (AbstractContact contact : new ArrayList<AbstractContact>(contactManager.getContacts())) {
            XMPPContact xmppContact = null;
            String name = contact.getDisplayName();
            if (contact instanceof ExtendedContact) {
                ArrayList<String> jids = ((ExtendedContact) contact).getJidList();
                // The first JID that matches a roster contact wins; later JIDs are ignored.
                for (String jid : jids) {
                    xmppContact = contactManager.findContactByXmppUri(jid);
                    if (xmppContact != null) {
                        break;
                    }
                }
                // An address-book entry with no JIDs leaves xmppContact null and is skipped below.
                if (xmppContact == null && !jids.isEmpty()) {
                    xmppContact = contactManager.createTempXmppContact((ExtendedContact) contact);
                }
            } else if (contact instanceof XMPPContact) {
                xmppContact = (XMPPContact) contact;
            }
            // Contacts with no XMPP identity are skipped. Repeated URIs are also skipped, so an
            // address-book entry and a roster contact for the same JID give one row, whichever
            // comes first.
            if (xmppContact == null || added.contains(xmppContact.getUri())) {
                continue;
            }
            added.add(xmppContact.getUri());
            ParticipantData data = new ParticipantData(xmppContact.getUri(), ResUtils.getXMPPStatusResId(xmppContact),
                    TextUtils.isEmpty(name) ? xmppContact.getDisplayName() : name);
            if (inChat.contains(xmppContact.getUri())) {
                data.setInChat(true);
                // Marked selected as well, so existing members show as ticked.
                data.setSelected(true);
            }
            mBuddies.add(data);
        }
    }

    @Override
    public void onClick(View v) {
        // Hides the keyboard for either button before the activity closes or shows a toast.
        ContextUtils.hideSoftInput(this, mSearchField);
        if (v.getId() == R.id.participants_ok) {
            ArrayList<String> selected = new ArrayList<String>();
            for (ParticipantData buddy : mBuddies) {
                // Existing members are excluded, so the result holds only new picks, and the empty
                // check below counts only those.
                if (buddy.isSelected() && !buddy.isInChat()) {
                    selected.add(buddy.getContactUri());
                }
            }
            // With nothing new picked, the activity stays open; the return skips finish.
            if (selected.isEmpty()) {
                Toast.makeText(this, R.string.no_participants, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!TextUtils.isEmpty(mSessionId)) {
                // The one-to-one partner is added after the empty check, so they alone never count
                // as a selection.
                selected.add(StringUtils.parseBareAddress(mSessionId));
            }
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(SELECTED_BUDDIES_EXTRA, selected));
        } else {
            // Any other clicked view, meaning Cancel, returns no data.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
