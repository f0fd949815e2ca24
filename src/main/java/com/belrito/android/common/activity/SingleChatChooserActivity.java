/*
 * Lets the user pick one contact to start a chat with, and returns its URI in SELECTED_BUDDY_EXTRA
 * with RESULT_OK. onCreate gathers candidates: XMPP contacts when XMPP is connected, and SIP
 * SIMPLE contacts only otherwise. The screen closes with a toast if neither service is connected
 * or no contacts are found. initBuddieList turns the candidates into ParticipantData rows in
 * mBuddies. Each change to the search text starts a SearchBuddieTask, which narrows mBuddies and
 * swaps in mFilteredBuddies, the list the click handler indexes.
 */
package com.belrito.android.common.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.belrito.android.sipsimple.SipSimpleContact;
import com.belrito.android.sipsimple.SipSimplePresence;
import com.belrito.android.xmpp.ParticipantAdapter;
import com.belrito.android.xmpp.ParticipantData;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.ResUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class SingleChatChooserActivity extends ActivityBase {

    public static final String SELECTED_BUDDY_EXTRA = "SELECTED_BUDDY_EXTRA";

    private EditText mSearchField;
    /**
     * Rows currently shown. Click positions index into this, so it must match what the adapter was
     * last given. It starts as the very same list as mBuddies.
     */
    private ArrayList<ParticipantData> mFilteredBuddies;
    private ArrayList<ParticipantData> mBuddies;
    private ParticipantAdapter mAdapter;

    /**
     * Latest search. It is cancelled and replaced on each text change.
     */
    private SearchBuddieTask searchBuddieTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check for connection for both XMPP and SIP
        boolean xmppConnected = ClientCommonApplication.getInstance().isXmppConnected();
        boolean sipSimpleConnected = ClientCommonApplication.getInstance().isSipSimpleConnected();
        // With neither service connected, the activity finishes before any layout is set.
        if (!xmppConnected && !sipSimpleConnected) {
            Toast.makeText(this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            List<AbstractContact> contacts = new ArrayList<AbstractContact>();

            // handle XMPP contacts
            if (xmppConnected) {
                List<AbstractContact> allXmppContacts = Collections.unmodifiableList(ClientCommonApplication.getInstance().getXmppContactManager()
                        .getContacts());
                for (AbstractContact contact : allXmppContacts) {
                    // A clustered contact contributes at most one entry: the contact for the first
                    // of its JIDs the manager knows, or a temporary contact built from it.
                    // Clustered contacts with an empty JID list are skipped. Example: JIDs [a, b]
                    // where only b is known, so b's contact is added.
                    if (contact instanceof ExtendedContact) {
                        // this is a clustered UC contact
                        // get all JIDs and find the XMPP contacts for them
                        // and add those to this user's contacts
                        ArrayList<String> jids = ((ExtendedContact)contact).getJidList();
                        if (jids.isEmpty() == false) {
                            // this is a clustered UC contact + ONLY ONE handler for it
                            AbstractContact xmppContact = null;
                            for (String jid : jids) {
                                xmppContact = ClientCommonApplication.getInstance().getXmppContactManager()
                                        .findContactByXmppUri(jid);
                                if (xmppContact != null) {
                                    break; // one handler is enough
                                }
                            }
                            if (xmppContact == null) {
                                xmppContact = ClientCommonApplication.getInstance().getXmppContactManager()
                                        .createTempXmppContact((ExtendedContact)contact);
                            }
                            if (xmppContact != null) {
                                contacts.add(xmppContact);
                            }
                        }
                    } else {
                        // this is an unclustered XMPP contact
                        contacts.add(contact);
                    }
                }
            }
            // handle SIP contacts
            else if (sipSimpleConnected) {
                // SIP SIMPLE contacts are used only when XMPP is down. With both services
                // connected, only XMPP contacts are listed.
                contacts.addAll(ClientCommonApplication.getInstance().getSipSimpleManager().getSipSimpleContacts());
            }

            // no contacts found; finish
            if (contacts.size() == 0) {
                Toast.makeText(this, R.string.group_chat_no_buddies_found, Toast.LENGTH_SHORT).show();
                finish();
            }

            // otherwise keep on
            else {
                setContentView(R.layout.create_single_chat);
                getSupportActionBar().setTitle(R.string.start_new_chat);
                initBuddieList(contacts);
                initSearchField();

                // The adapter starts on the full mBuddies list. Searches later replace its
                // contents through update.
                mAdapter = new ParticipantAdapter(this, mBuddies, false);
                ListView listView = (ListView)findViewById(R.id.list);
                listView.setAdapter(mAdapter);

                // return the selected buddy to the caller
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent();
                        // The position refers to mFilteredBuddies, the list last handed to the
                        // adapter, so it matches the visible filtered row.
                        intent.putExtra(SELECTED_BUDDY_EXTRA, mFilteredBuddies.get(position).getContactUri());
                        setResult(RESULT_OK, intent);
                        // hide the keyboard
                        ContextUtils.hideSoftInput(SingleChatChooserActivity.this, mSearchField);
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Each text change cancels the pending search and starts a new one with the trimmed text. A
     * cancelled AsyncTask does not run onPostExecute, so an older search cannot overwrite newer
     * results.
     */
    private void initSearchField() {
        TextWatcher searchRoomTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchBuddieTask != null) {
                    searchBuddieTask.cancel(true);
                }

                searchBuddieTask = new SearchBuddieTask();
                searchBuddieTask.execute(mSearchField.getText().toString().trim());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        mSearchField = (EditText)findViewById(R.id.search_buddies);
        if (mSearchField != null) {
            mSearchField.addTextChangedListener(searchRoomTextWatcher);
        }
    }

    /**
     * mFilteredBuddies aliases mBuddies, so clicks before any search index the full list. A
     * contact that is not SipSimpleContact is cast to XMPPContact. SIP rows take their status from
     * the presence mode, or from "" when there is no presence. XMPP rows prefer the display name
     * of the first address-book entry for the JID.
     */
    private void initBuddieList(List<AbstractContact> contacts) {
        mBuddies = new ArrayList<ParticipantData>();
        mFilteredBuddies = mBuddies;

        for (AbstractContact contact : contacts) {
            int xmppStatusResId;
            String contactJid;
            String displayName;

            if (contact instanceof SipSimpleContact) {
                SipSimpleContact sipSimpleContact = (SipSimpleContact)contact;
                SipSimplePresence presence = sipSimpleContact.getPresence();
                if (presence != null) {
                    xmppStatusResId = ResUtils.getSipSimpleStatusResId(presence.getPresenceMode());
                } else {
                    xmppStatusResId = ResUtils.getSipSimpleStatusResId("");
                }

                contactJid = sipSimpleContact.getUri();
                displayName = sipSimpleContact.getDisplayName();
            }

            // otherwise it's XMPP
            else {
                XMPPContact xmppContact = (XMPPContact)contact;
                xmppStatusResId = ResUtils.getXMPPStatusResId(xmppContact);

                contactJid = xmppContact.getUri();
                ArrayList<ExtendedContact> result = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook()
                        .getContactsByJid(xmppContact.getUri());
                if (result != null && !result.isEmpty()) {
                    displayName = result.get(0).getDisplayName();
                } else {
                    displayName = xmppContact.getDisplayName();
                }
            }

            mBuddies.add(new ParticipantData(contactJid, xmppStatusResId, displayName));
        }
    }

    private class SearchBuddieTask extends AsyncTask<String, Void, ArrayList<ParticipantData>> {

        @Override
        protected ArrayList<ParticipantData> doInBackground(String... params) {
            ArrayList<ParticipantData> result;
            // An empty query returns mBuddies itself, which restores the full list. Otherwise
            // searchParticipants gets a read-only view of mBuddies.
            if (!TextUtils.isEmpty(params[0])) {
                result = ClientCommonApplication.getInstance().getXmppContactManager()
                        .searchParticipants(params[0], Collections.unmodifiableList(mBuddies));
            } else {
                result = mBuddies;
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<ParticipantData> result) {
            mFilteredBuddies = result;
            // The adapter receives the field's current text along with the rows it must show.
            mAdapter.update(result, mSearchField.getText().toString());
        }
    }
}
