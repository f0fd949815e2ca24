/*
 * Shows the details of one directory, local or other contact passed in as a serialized ContactInfo
 * extra, and lets the user call it, text it, add it to the native phone book or add it as an IM
 * buddy over XMPP or SIP SIMPLE. Control runs from onCreate or onNewIntent into handleIntent,
 * which either finishes the activity or stores the contact and builds the screen through initView.
 * initView sets the layout, binds the views in onInitControls and fills them in onInitData. That
 * order matters because the controls only exist once the layout is set, and onInitData reads the
 * contact held in listDataEntry. Button taps arrive in onClick, which compares the tapped view
 * against the bound fields and reads the same stored contact. The activity closes itself when the
 * application reports no login, both when an intent arrives and on each resume.
 */
package com.belrito.android.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.contacts.avatars.ContactAvatarManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.task.ContactTask;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.PhoneBookUtils;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * This class represents Directory contact details.
 */
public class ViewDirectoryContactActivity extends ActivityBase implements View.OnClickListener {

    /**
     * Intent extra holding the {@link ContactInfo} to display.
     */
    public static final String EXTRA_CONTACT_INFO = "com.belrito.android.common.activity.EXTRA_CONTACT_INFO";

    private final String TAG = Log.getTagUI(ViewDirectoryContactActivity.class);

    private TextView nametxt;
    private TextView numberTextView;
    private TextView mobile_phoneno;
    private TextView extension_phonelink;
    private TextView number_phonelink;
    private TextView mobile_phonelink;
    private ImageButton mobileBtnVoiceCall;
    private ImageButton mobileBtnVideoCall;
    private ImageButton extensionBtnVoiceCall;
    private ImageButton extensionBtnVideoCall;
    private ImageButton numberBtnVoiceCall;
    private ImageButton numberBtnVideoCall;
    private ImageButton sendSmsMmsButton;
    private ImageButton addToContactsButton;
    private ImageButton addToImBuddiesButton;
    private View mobileLayout;
    private View extensionLayout;
    private View numberLayout;
    private View sendSmsMmsLayout;
    private View addToContactsLayout;
    private TextView tv_sendSmsMms;
    private TextView tv_addToContact;
    private TextView tv_addToImBuddies;
    private TextView tv_other;
    private ImageView directoryIcon;

    /**
     * Contact currently on screen; it is set only by initContact and read by onInitData and every
     * click branch, so it must be set before the layout is built.
     */
    private ContactInfo listDataEntry;

    /**
     * Most recent add-to-buddies task, kept so onDestroy can dismiss its dialog; it stays null
     * until the IM buddy button starts one.
     */
    private ContactTask contactTask;

    private LinearLayout contactcardlayout;

    /**
     * Avatar loader from the application, fetched in onCreate and used only for local contacts in
     * onInitData.
     */
    private ContactAvatarManager imageManager;

    /**
     * Handle create.
     *
     * @param savedInstanceState Saved instance state.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.contact_details);

        imageManager = ClientCommonApplication.getInstance().getContactAvatarManager();
        // No layout is set before this call; handleIntent sets it only after it accepts the
        // contact, so a rejected intent finishes the activity without building any views.
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
        // The extra is read as Serializable and cast; a missing extra yields null, which the check
        // below turns into finish().
        ContactInfo contact = (ContactInfo) intent.getSerializableExtra(EXTRA_CONTACT_INFO);
        // Both a logged-in session and a contact are required; otherwise the screen closes instead
        // of showing empty data.
        if (ClientCommonApplication.getInstance().isLoggedIn() && null != contact) {
            initContact(contact);
        } else {
            finish();
        }
    }

    private void initContact(ContactInfo contact) {
        this.listDataEntry = contact;
        initView();
    }

    private void initView() {
        // setContentView must run first because onInitControls looks up views in this layout and
        // onInitData writes into them. Running this again from onNewIntent inflates a fresh layout
        // and rebinds every field.
        setContentView(onGetLayoutResId());
        onInitControls();
        onInitData();
    }

    protected void onInitControls() {
        Log.i(TAG, "onInitControls()#started");

        directoryIcon = (ImageView) findViewById(R.id.directory_icon);
        contactcardlayout = (LinearLayout) findViewById(R.id.directory_contactcard);
        sendSmsMmsLayout = findViewById(R.id.send_sms_mms_layout);
        mobileLayout = findViewById(R.id.mobileLayout);
        extensionLayout = findViewById(R.id.extensionLayout);
        numberLayout = findViewById(R.id.numberLayout);
        addToContactsLayout = findViewById(R.id.add_to_contacts_layout);
        nametxt = (TextView) findViewById(R.id.name);
        numberTextView = (TextView) findViewById(R.id.number_text);
        extension_phonelink = (TextView) findViewById(R.id.extension_phoneno_link);
        number_phonelink = (TextView) findViewById(R.id.number_phoneno_link);
        mobile_phonelink = (TextView) findViewById(R.id.phoneno_link);
        sendSmsMmsButton = (ImageButton) findViewById(R.id.send_sms_mms_button);
        mobileBtnVoiceCall = (ImageButton) findViewById(R.id.voice_call);
        mobileBtnVideoCall = (ImageButton) findViewById(R.id.video_call);
        extensionBtnVoiceCall = (ImageButton) findViewById(R.id.extension_voice_call);
        extensionBtnVideoCall = (ImageButton) findViewById(R.id.extension_video_call);
        numberBtnVoiceCall = (ImageButton) findViewById(R.id.number_voice_call);
        numberBtnVideoCall = (ImageButton) findViewById(R.id.number_video_call);
        addToContactsButton = (ImageButton) findViewById(R.id.addtocontact);
        addToImBuddiesButton = (ImageButton) findViewById(R.id.addtoimbuddies);
        mobile_phoneno = (TextView) findViewById(R.id.phoneno);
        tv_other = (TextView) findViewById(R.id.other);
        tv_sendSmsMms = (TextView) findViewById(R.id.send_sms_mms);
        tv_addToContact = (TextView) findViewById(R.id.add_to_contact);
        tv_addToImBuddies = (TextView) findViewById(R.id.add_to_im_buddies);

        // One listener serves all these views; onClick tells them apart by comparing references
        // with the fields bound above.
        mobileBtnVideoCall.setOnClickListener(this);
        mobileBtnVoiceCall.setOnClickListener(this);
        extensionBtnVoiceCall.setOnClickListener(this);
        extensionBtnVideoCall.setOnClickListener(this);
        numberBtnVoiceCall.setOnClickListener(this);
        numberBtnVideoCall.setOnClickListener(this);
        sendSmsMmsButton.setOnClickListener(this);
        addToContactsButton.setOnClickListener(this);
        addToImBuddiesButton.setOnClickListener(this);
        contactcardlayout.setOnClickListener(this);

        Log.i(TAG, "onInitControls()#finished");
    }

    /**
     * Loads data from list data entry into controls.
     */
    public void onInitData() {
        Log.i(TAG, "onInitData()#started");

        // The avatar, number label and add-to-contacts row depend on the contact's origin.
        // Directory entries get the directory avatar; local ones hide the label and the row and
        // load a picture keyed by their default number; any other entry gets the generic avatar.
        if (listDataEntry.isDirectory()) {
            numberTextView.setVisibility(View.VISIBLE);
            addToContactsLayout.setVisibility(View.VISIBLE);
            directoryIcon.setTag(null);
            directoryIcon.setImageDrawable(AvatarUtils.getDirectoryAvatarImage());
        } else if (listDataEntry.isLocal()) {
            numberTextView.setVisibility(View.GONE);
            addToContactsLayout.setVisibility(View.GONE);

            String contactPhoneNumber = listDataEntry.getDefaultNumber();
            // The view's tag is set to the same number handed to displayImage; the other branches
            // reset it to null because they set a fixed drawable.
            directoryIcon.setTag(contactPhoneNumber);
            imageManager.displayImage(contactPhoneNumber, directoryIcon);
        } else {
            numberTextView.setVisibility(View.VISIBLE);
            addToContactsLayout.setVisibility(View.VISIBLE);
            directoryIcon.setTag(null);
            directoryIcon.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
        }

        if (TextUtils.isEmpty(listDataEntry.getDisplayName())) {
            nametxt.setText("");
        } else {
            nametxt.setText(listDataEntry.getDisplayName());
        }

        // When mobile, extension and number are all empty, the mobile row is reused to show the
        // no-number text and SMS is hidden. Otherwise SMS is shown and each row appears only if
        // its own value is non-empty; for example, a contact with only an extension shows just the
        // extension row.
        if (TextUtils.isEmpty(listDataEntry.getNumber()) && TextUtils.isEmpty(listDataEntry.getMobile())
                && TextUtils.isEmpty(listDataEntry.getExtension())) {
            mobileLayout.setVisibility(View.VISIBLE);
            mobile_phonelink.setText(getString(R.string.no_number));
            sendSmsMmsLayout.setVisibility(View.GONE);
        } else {
            sendSmsMmsLayout.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(listDataEntry.getMobile())) {
                mobileLayout.setVisibility(View.GONE);
            } else {
                mobileLayout.setVisibility(View.VISIBLE);
                mobile_phonelink.setText(listDataEntry.getMobile());
            }

            if (TextUtils.isEmpty(listDataEntry.getExtension())) {
                extensionLayout.setVisibility(View.GONE);
            } else {
                extensionLayout.setVisibility(View.VISIBLE);
                extension_phonelink.setText(listDataEntry.getExtension());
            }

            if (TextUtils.isEmpty(listDataEntry.getNumber())) {
                numberLayout.setVisibility(View.GONE);
            } else {
                numberLayout.setVisibility(View.VISIBLE);
                number_phonelink.setText(listDataEntry.getNumber());
            }
        }

        LinearLayout addToImBuddiesLayout = (LinearLayout) findViewById(R.id.add_to_im_buddies_layout);
        String impId = listDataEntry.getImpId();
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // The buddy row is shown only when the IM id is present, is not the literal Unknown, and
        // at least one enabled protocol does not know it yet: either XMPP is enabled and no
        // contact matches the id, or SIP SIMPLE is enabled and the id is not an existing contact.
        // For example, with only XMPP enabled and the id already in the roster, both negated terms
        // are true and the row is hidden.
        if (TextUtils.isEmpty(impId) || impId.equals("Unknown")
                || (!((app.isXmppEnabled()) && app.getXmppContactManager().findContactByXmppUri(impId) == null)
                && !(app.isSipSimpleEnabled() && !app.getSipSimpleManager().isExistingContact(impId)))) {
            addToImBuddiesLayout.setVisibility(View.GONE);
        } else {
            addToImBuddiesLayout.setVisibility(View.VISIBLE);
        }

        // Video buttons for all three numbers follow the license; voice buttons are left as the
        // layout defines them.
        if (LicenseManager.getInstance().isVideoLicensed()) {
            mobileBtnVideoCall.setVisibility(View.VISIBLE);
            extensionBtnVideoCall.setVisibility(View.VISIBLE);
            numberBtnVideoCall.setVisibility(View.VISIBLE);
        } else {
            mobileBtnVideoCall.setVisibility(View.GONE);
            extensionBtnVideoCall.setVisibility(View.GONE);
            numberBtnVideoCall.setVisibility(View.GONE);
        }
        Log.i(TAG, "onInitData()#finished");
    }

    /**
     * Returns layout identificator.
     *
     * @return Layout identificator.
     */
    protected int onGetLayoutResId() {
        return R.layout.directory_contact;
    }

    public void onClear() {
        this.finish();
    }

    @Override
    public void onClick(View view) {
        // A new CallHelper and the current outgoing call option are taken on every click, so
        // setting changes apply without reopening the screen.
        CallHelper callHelper = new CallHelper(this);
        int outgoingCallOption = CallSettings.getInstance().getOutgoingCallOption();

        if (view == mobileBtnVoiceCall) {
            // Voice calls pass the outgoing call option; the video calls below take only the
            // number.
            callHelper.makeVoiceCall(listDataEntry.getMobile(), outgoingCallOption);
        } else if (view == extensionBtnVoiceCall) {
            callHelper.makeVoiceCall(listDataEntry.getExtension(), outgoingCallOption);
        } else if (view == numberBtnVoiceCall) {
            callHelper.makeVoiceCall(listDataEntry.getNumber(), outgoingCallOption);
        } else if (view == mobileBtnVideoCall) {
            callHelper.makeVideoCall(listDataEntry.getMobile());
        } else if (view == extensionBtnVideoCall) {
            callHelper.makeVideoCall(listDataEntry.getExtension());
        } else if (view == numberBtnVideoCall) {
            callHelper.makeVideoCall(listDataEntry.getNumber());
        } else if (view == sendSmsMmsButton) {
            // SMS and add-to-contacts use the default number rather than the number of a specific
            // row.
            ContextUtils.sendSmsMms(this, listDataEntry.getDefaultNumber());
        } else if (view == addToContactsButton) {
            PhoneBookUtils.addToNativePhonebook(this, listDataEntry.getDefaultNumber(),
                    listDataEntry.getDisplayName(), listDataEntry.getEmailAddress());
        } else if (view == addToImBuddiesButton) {
            // The lookup checks SIP SIMPLE contacts first and falls back to the XMPP roster,
            // whichever protocol is enabled; a hit from either only shows a toast.
            String impId = listDataEntry.getImpId();

            AbstractContact contact;
            if (ClientCommonApplication.getInstance().getSipSimpleManager().isExistingContact(impId)) {
                contact = ClientCommonApplication.getInstance().getSipSimpleManager().getSipSimpleContact(impId);
            } else {
                contact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(impId);
            }
            if (null != contact) {
                String message;
                try {
                    // The message is formatted with the id; if formatting throws, the unformatted
                    // string is used instead.
                    message = getString(R.string.search_exists, impId);
                } catch (Exception ex) {
                    message = getString(R.string.search_exists);
                }

                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

            } else {
                String uri;

                if (ClientCommonApplication.getInstance().isXmppEnabled()) {
                    if (impId.indexOf("@") > 0) {
                        uri = impId;
                    } else {
                        String userName = ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName();
                        String domain = ClientCommonApplication.getInstance().getUCConfiguration().getXmppDomain();
                        if (!TextUtils.isEmpty(userName) && userName.indexOf("@") > -1) {
                            domain = userName.substring(userName.indexOf("@") + 1);
                        }
                        uri = getString(R.string.uri, impId, domain);
                    }

                    // Cannot add yourself to contacts
                    UCConfiguration conf = ClientCommonApplication.getInstance().getUCConfiguration();
                    String username = conf.getXmppUserName();
                    // The comparison is case-insensitive and is made against the raw configured
                    // XMPP user name.
                    if (uri.equalsIgnoreCase(username)) {
                        Toast.makeText(this, getString(R.string.contactownerremind), Toast.LENGTH_SHORT).show();
                        return;
                    }

                } else {
                    // Without XMPP, the id becomes a SIP uri and is checked against the own SIP
                    // uri built by the same rules, so an id of alice and an own uri of sip:alice@
                    // plus the configured domain compare equal.
                    uri = getSipUri(impId);
                    String ownUri = getOwnSipUri();
                    // Cannot add yourself to contacts
                    if (uri.equalsIgnoreCase(ownUri)) {
                        Toast.makeText(this, getString(R.string.contactownerremind), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // The task is started only when the address book allows upload; otherwise a
                // background toast reports a schema error and nothing is added.
                if (ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().canUploadAddressBook()) {
                    contactTask = new ContactTask(this, uri, listDataEntry.getDisplayName());
                    contactTask.execute();
                } else {
                    BackgroundToast.show(ClientCommonApplication.getInstance(), ClientCommonApplication.getInstance()
                            .getString(R.string.address_book_schema_error));
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The running task's dialog is dismissed here so it does not stay attached to a destroyed
        // activity.
        if (contactTask != null) {
            contactTask.dismissDialog();
        }
        super.onDestroy();
    }

    /**
     * Adds a sip: prefix when sip: appears nowhere in the id, and appends @ plus the configured
     * domain when no @ is present. For example, alice becomes sip:alice@ followed by the domain,
     * while sip:bob@host is returned unchanged.
     */
    private String getSipUri(String messagingId) {
        String sipUri = messagingId;

        if (!sipUri.contains("sip:")) {
            sipUri = "sip:" + sipUri;
        }

        if (!sipUri.contains("@")) {
            sipUri += "@" + ClientCommonApplication.getInstance().getUCConfiguration().getDomain();
        }

        return sipUri;
    }

    /**
     * Builds the user's own SIP uri from the configured SIP user name using the same two rules as
     * getSipUri, so both sides of the self-check are normalised alike.
     */
    private String getOwnSipUri() {
        String ownSipUri = ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName();

        if (!ownSipUri.contains("sip:")) {
            ownSipUri = "sip:" + ownSipUri;
        }

        if (!ownSipUri.contains("@")) {
            ownSipUri += "@" + ClientCommonApplication.getInstance().getUCConfiguration().getDomain();
        }

        return ownSipUri;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent replaces the stored one so later getIntent calls see it; the screen is
        // then rebuilt for the new contact or closed.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // onClear finishes the activity before the default back handling runs.
        onClear();
        super.onBackPressed();
    }

    @Override
    public void onResume() {

        super.onResume();
        // A logout while the screen was in the background closes it on return.
        if (!ClientCommonApplication.getInstance().isLoggedIn()) {
            finish();
        }
    }

}
