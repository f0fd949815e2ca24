/*
 * A form screen for adding one contact, with fields for a messaging id, display name, home and
 * conference numbers, two PINs and a web URL. When the messaging id field loses focus, its text is
 * completed in place: a default domain is added under XMPP, and a sip prefix and domain are added
 * under SIP SIMPLE. Pressing OK runs a chain of checks in onClick, each of which can stop with a
 * toast. These cover required fields, protocol state, characters, address form, own address,
 * duplicates and name length. If they all pass, a ContactTask gets the collected values and the
 * current group, and onDestroy later dismisses that task's dialog.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.task.ContactTask;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.StringUtils;
import com.welmelin.android.common.util.UsernameDomainItem;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ContactAddActivity extends ActivityBase implements
        View.OnClickListener {

    /**
     * Intent extra keys read in onCreate: the number prefills the messaging id field, not a phone
     * field, and the name prefills the display name.
     */
    public static final String EXTRA_NUMBER = "extra_number";
    public static final String EXTRA_NAME = "extra_name";
    private static final String TAG = "ContactAddActivity";

    /**
     * Display names longer than this are refused in onClick, so 100 characters pass and 101 show a
     * toast and keep the form open.
     */
    public static final int CONTACT_DISPLAYNAME_MAXLENGTH = 100;

    private Button spinnerGroup;
    private EditText editDisplayName;
    private EditText homeNumberEditText;
    private EditText confNumberEditText;
    private EditText pin1EditText;
    private EditText pin2EditText;
    private EditText webUrlEditText;
    private EditText editMessagingId;
    /**
     * Group handed to ContactTask on save; it may be null.
     */
    private Group currentGroup;
    /**
     * Kept so onDestroy can dismiss the task's dialog; it stays null until a save reaches
     * execute().
     */
    private ContactTask contactTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_add_dialog);
        getSupportActionBar().setTitle(R.string.addcontact);
        spinnerGroup = (Button) findViewById(R.id.spinnergroup);
        TextView tvgroup = (TextView) findViewById(R.id.group);
        editDisplayName = (EditText) findViewById(R.id.displayname);
        homeNumberEditText = (EditText) findViewById(R.id.homePhoneEditText);
        confNumberEditText = (EditText) findViewById(R.id.confNumberEditText);
        pin1EditText = (EditText) findViewById(R.id.pin1EditText);
        pin2EditText = (EditText) findViewById(R.id.pin2EditText);
        webUrlEditText = (EditText) findViewById(R.id.webUrlEditText);
        editMessagingId = (EditText) findViewById(R.id.chat_id);

        // The listener completes the typed id when focus leaves the field, so the user sees the
        // full address before pressing OK.
        setupMessagingIdLostFocusListener(editMessagingId);

        Button buttonok = (Button) findViewById(R.id.ok);
        Button buttonCancel = (Button) findViewById(R.id.cancel);

        // Button listeners
        buttonok.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);

        // The group selector and its label are hidden, so no group is picked on this screen.
        spinnerGroup.setVisibility(View.GONE);
        tvgroup.setVisibility(View.GONE);


        // The 'Extended' text should be displayed only when XMPP is enabled.
        if(ClientCommonApplication.getInstance().isSipSimpleEnabled()) {
            findViewById(R.id.extended).setVisibility(View.GONE);
        }

        String number = getIntent().getStringExtra(EXTRA_NUMBER);
        if(!TextUtils.isEmpty(number)) {

            editMessagingId.setText(number);

        }

        String name = getIntent().getStringExtra(EXTRA_NAME);
        if (!TextUtils.isEmpty(name)) {
            editDisplayName.setText(name);
        }


    }


    /**
     * On focus loss, the typed text is split by UsernameDomainItem and rebuilt in the field. With
     * SIP SIMPLE, a user part alice with no prefix and no domain becomes sip:alice and then
     * sip:alice@<configured domain>. A null field skips registration entirely.
     */
    private void setupMessagingIdLostFocusListener(final EditText editMessagingId) {
        if(editMessagingId != null) {
            View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // username stays null when the field gains focus, so the empty branch only
                    // logs; the text is rewritten only when focus is lost.
                    String username = null;
                    if (!hasFocus) {
                        username = editMessagingId.getText().toString();
                    }
                    if (TextUtils.isEmpty(username)) {
                        Log.i(TAG,"setupMessagingIdLostFocusListener()#onFocusChange()# " +
                                "   username is empty");
                    } else {
                        UsernameDomainItem usernameDomainItem = new UsernameDomainItem(username);
                        String userPart = usernameDomainItem.getUsername();

                        // XMPP is tested first, so it wins when both protocols report enabled.
                        if(ClientCommonApplication.getInstance().isXmppEnabled()) {
                            if (!usernameDomainItem.hasDomain()) {
                                addDefaultDomain(userPart);
                            }
                        } else if(ClientCommonApplication.getInstance().isSipSimpleEnabled()) {
                            if (!usernameDomainItem.hasPrefix()) {
                                userPart = addSipPrefix(userPart);
                            } else {
                                // An existing prefix is kept, and the field is rewritten from the
                                // parsed parts as prefix:user.
                                userPart = usernameDomainItem.getPrefix() + ":" + userPart;
                                editMessagingId.setText(userPart);
                            }
                            // userPart now carries the prefix, so the domain goes after it, giving
                            // prefix:user@domain.
                            if (!usernameDomainItem.hasDomain()) {
                                userPart = addDefaultSipDomain(userPart);
                            } else {
                                userPart = userPart + "@"+ usernameDomainItem.getDomain();
                                editMessagingId.setText(userPart);
                            }
                        }
                    }
                }

                private void addDefaultDomain(String userPart) {
                    String user = ClientCommonApplication.getInstance()
                            .getUCConfiguration().getXmppUserName();
                    String defaultXmppDomain = ClientCommonApplication.getInstance()
                            .getUCConfiguration().getXmppDomain();
                    if (!TextUtils.isEmpty(user) && user.indexOf("@") > -1) {
                        defaultXmppDomain = user.substring(user.indexOf("@") + 1);
                    }
                    String newUserName = userPart + "@" + defaultXmppDomain;
                    editMessagingId.setText(newUserName);
                }


                private String addSipPrefix(String userPart) {
                    String newUserName = "sip"+ ":" + userPart;
                    editMessagingId.setText(newUserName);
                    return newUserName;
                }

                // Unlike addSipPrefix, this uses the general configured domain rather than an XMPP
                // one.
                private String addDefaultSipDomain(String userPart) {
                    String defaultSipDomain = ClientCommonApplication.getInstance().getUCConfiguration().getDomain();
                    String newUserName = userPart + "@" + defaultSipDomain;
                    editMessagingId.setText(newUserName);
                    return newUserName;
                }
            };
            editMessagingId.setOnFocusChangeListener(onFocusChangeListener);
        }
    }
    /**
     * Adapter that shows each Group's name in both the closed spinner and its dropdown; the cast
     * relies on the framework's simple spinner layouts having a TextView as root.
     */
    public class GroupListAdapter extends ArrayAdapter<Group> {


        private List<Group> groups;
        public GroupListAdapter(Context context, List<Group> obj) {
            super(context, android.R.layout.simple_spinner_item, obj);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            groups = obj;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (view != null) {
                TextView tv = (TextView) view;

                // groups is the same list given to super, so adapter positions index it directly.
                Group group = groups.get(position);
                tv.setText(group.getName());
            }
            return view;
        }


        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            if (view != null) {
                TextView tv = (TextView) view;
                Group group = groups.get(position);
                tv.setText(group.getName());
            }
            return view;
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.cancel) {
            finish();
        } else if (v.getId() == R.id.ok) {
            ContextUtils.hideSoftInput(ContactAddActivity.this, editDisplayName);

            // The id is lowercased here, so the format checks, the own-address and duplicate
            // comparisons and the saved value all use lowercase.
            String messagingId = editMessagingId.getText().toString().toLowerCase();
            String homePhone = homeNumberEditText.getText().toString();
            String conferencePhone = confNumberEditText.getText().toString();
            String pin1 = pin1EditText.getText().toString();
            String pin2 = pin2EditText.getText().toString();
            String webUrl = webUrlEditText.getText().toString();

            // if all the three fields are empty
            if(TextUtils.isEmpty(messagingId) && TextUtils.isEmpty(conferencePhone)
                    && TextUtils.isEmpty(homePhone)) {
                // should remind user to input phone number
                Toast.makeText(this, getString(R.string.please_input_contact_phone), Toast.LENGTH_SHORT).show();
                return;
            }

            // Both flags are read once per click and decide every later branch.
            boolean isXmppEnabled = ClientCommonApplication.getInstance().isXmppEnabled();
            boolean isSip = ClientCommonApplication.getInstance().isSipSimpleEnabled();
            boolean isContactExist = false;

            // The checks below run only when a messaging id was entered; a contact with only phone
            // numbers skips straight to the name length check.
            if(!TextUtils.isEmpty(messagingId)) {

                if(isXmppEnabled) {
                    if(!ClientCommonApplication.getInstance().getXmppManager().hasConfirmedParams()) {
                        Toast.makeText(this, getString(R.string.xmppremind), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else if(!isSip) {

                    // With neither XMPP nor SIP SIMPLE enabled, no messaging id can be added. The
                    // message is formatted with the contact identity, or left unformatted if
                    // formatting throws.
                    String addFalse;
                    try {
                        addFalse = getString(R.string.contact_addfalse, ContactUtils.getContactIndenty(messagingId));
                    } catch (Exception e) {
                        addFalse = getString(R.string.contact_addfalse);
                    }
                    Toast.makeText(this, addFalse, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (currentGroup == null) {
                    currentGroup = null;
                }

                // The pattern lists allowed characters, and the ^ and $ anchors mean the whole id
                // must use only them. So "a b" fails on the space and "a.b@c" passes.
                Pattern nonValidPattern = Pattern.compile("^[A-Za-z0-9+=@:#$%^&._\\-*]+$");
                Matcher matcher = nonValidPattern.matcher(messagingId);
                boolean isContain = matcher.find();
                if (!isContain) {
                    Toast.makeText(this, getString(R.string.invalidcontactname), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Only an id with '@' after its first character must look like an e-mail address
                // or a SIP URI; '@' at index 0 is not examined here.
                if(messagingId.indexOf("@") > 0
                        && !StringUtils.isMatchEMail(messagingId)
                        && !StringUtils.isMatchSipUri(messagingId)) {
                    Toast.makeText(this, getString(R.string.invalidcontactname), Toast.LENGTH_SHORT).show();
                    return;
                }

                if(isXmppEnabled) {
                    // A bare XMPP id gets the same domain rule as the focus listener, formatted
                    // through the uri string resource with the id and the domain.
                    if (messagingId.indexOf("@") <= 0) {
                        String user = ClientCommonApplication.getInstance()
                                .getUCConfiguration().getXmppUserName();
                        String defaultXmppDomain = ClientCommonApplication.getInstance().getUCConfiguration()
                                .getXmppDomain();
                        if (!TextUtils.isEmpty(user) && user.indexOf("@") > -1) {
                            defaultXmppDomain = user.substring(user.indexOf("@") + 1);
                        }
                        messagingId = this.getString(R.string.uri,
                                messagingId, defaultXmppDomain);
                    }

                    UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
                    String username = config.getXmppUserName();

                    // Adding one's own account is refused, compared case-insensitively with the
                    // configured XMPP user name.
                    if(messagingId.equalsIgnoreCase(username)) {
                        Toast.makeText(this, getString(R.string.contactownerremind), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {

                    // Both the typed id and the own SIP user name go through getSipUri, so "alice"
                    // and "sip:alice@domain" compare as equal when the configured domain is
                    // "domain".
                    messagingId = this.getSipUri(messagingId);
                    String sipUri = this.getOwnSipUri();

                    if(messagingId.equalsIgnoreCase(sipUri)) {
                        Toast.makeText(this, getString(R.string.contactownerremind), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // The duplicate lookup uses the store of whichever protocol is enabled, with the
                // normalized id.
                if(isXmppEnabled && ClientCommonApplication.getInstance().getXmppContactManager().
                        findContactByXmppUri(messagingId) != null) {
                    isContactExist = true;
                } else if(isSip && ClientCommonApplication.getInstance().getSipSimpleManager().
                        isExistingContact(messagingId)) {
                    isContactExist = true;
                }

                if(isContactExist) {
                    String contactvalue;
                    try {
                        // The message shows the field's text rather than the normalized id, so the
                        // user sees what they typed, lowercased.
                        contactvalue = getString(R.string.search_exists, editMessagingId.getText().toString().toLowerCase());
                    } catch (Exception e) {
                        contactvalue = getString(R.string.search_exists);
                    }
                    Toast.makeText(this, contactvalue, Toast.LENGTH_SHORT).show();

                    return;
                }

            }


            // This limit also applies to contacts saved without a messaging id.
            String nameText = editDisplayName.getText().toString();

            if(nameText.length() > CONTACT_DISPLAYNAME_MAXLENGTH) {
                Toast.makeText(this,
                        getString(R.string.contactdisplaynametoolong), Toast.LENGTH_SHORT).show();
                return;
            }

            // The contact is saved only if the address book can be uploaded (SIP SIMPLE keeps no
            // address book). Otherwise a background toast is shown and the form stays open.
            if(isSip || ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook()
                    .canUploadAddressBook()) {
                // messagingId is the normalized form when one was entered, or an empty string when
                // only phone numbers were given.
                contactTask = new ContactTask(this, messagingId, nameText,
                        homePhone, conferencePhone, pin1, pin2, webUrl, currentGroup);
                contactTask.execute();
            }else {
                BackgroundToast.show(ClientCommonApplication.getInstance(),
                        ClientCommonApplication.getInstance().getString(
                                R.string.address_book_schema_error));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the task's dialog from outliving the activity window.
        if(contactTask != null) {
            contactTask.dismissDialog();
        }
        super.onDestroy();
    }

    private String getOwnSipUri() {
        UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
        String sipUri = config.getSipUserName();
        return getSipUri(sipUri);
    }

    private String getSipUri(String sipUri) {

        if(!sipUri.contains("sip:")) {
            sipUri = "sip:" + sipUri;
        }
        if(!sipUri.contains("@")) {
            sipUri += "@" + ClientCommonApplication.getInstance().getUCConfiguration().getDomain();
        }

        return sipUri;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The layout holds both a single-contact form and a phone book list; on each start this
        // screen shows the form and hides the list.
        findViewById(R.id.edit_single_contact).setVisibility(View.VISIBLE);
        findViewById(R.id.display_phone_book_list).setVisibility(View.GONE);
    }



}
