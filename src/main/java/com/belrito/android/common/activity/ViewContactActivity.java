/*
 * Shows the details of one contact, which may be an address-book ExtendedContact, an XMPP roster
 * contact or a SIP SIMPLE contact, and lets the user call, chat, subscribe, mark it as a favorite,
 * edit or remove it. An intent extra carries a key that initContact resolves to a contact bean,
 * and the activity finishes if no contact is found or the user is logged out. After that, initView
 * inflates the layout, binds the views, registers for contact-change callbacks and fills the
 * fields. updateLayout switches rows between view and edit mode through the shared editMode flag.
 * Edits and directory refreshes are uploaded through ContactTask, and removal runs on
 * ContactManageTask.
 */
package com.belrito.android.common.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.contacts.avatars.XmppAvatarManager;
import com.belrito.android.common.listener.OnContactDataChangedEventListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.task.ContactTask;
import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.sipsimple.SipSimpleContact;
import com.belrito.android.sipsimple.SipSimplePresence;
import com.belrito.android.sipsimple.SipSimpleUserPresenceState;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.GeoLocation;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.EditFailedException;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ViewContactActivity extends ActivityBase implements View.OnClickListener, OnContactDataChangedEventListener {
  /**
   * Key for the contact to show. It holds an address-book id as a decimal string, an XMPP URI or a
   * SIP SIMPLE URI. showViewContactActivity writes it and handleIntent reads it.
   */
  public final static String EXTRA_CONTACT_ID = "com.belrito.android.common.activity.EXTRA_CONTACT_ID";

  /**
   * Log tag, also used as the prefix of ContactManageTask's tag.
   */
  private final String TAG = Log.getTagUI(ViewContactActivity.class);

  /**
   * True while the name and the extended fields appear as EditTexts. updateLayout,
   * onPrepareOptionsMenu and onBackPressed read it; Back first leaves edit mode and only a second
   * press leaves the activity.
   */
  private boolean editMode = false;
  private TextView tv_phoneno, nametxt, freetxt, other, chat_id, chat_link, location_text, weburl, conf_phone, conf_pin1,
      conf_pin2, home_phone, work_phone, mobile_phone, ext_phone;
  private EditText displayname_edit, weburl_edit, conf_phone_edit, conf_pin1_edit, conf_pin2_edit, home_phone_edit;
  /**
   * The avatar view's tag holds the XMPP URI while that URI's avatar is requested, and is reset to
   * null when a default or conference image is shown instead.
   */
  private ImageView avatar;
  private ImageView imgstatus;
  private Button unblock_button, ok_button, cancel_button;
  private ImageButton chat_room, btnchat, addToImBuddiesButton;
  /**
   * Only ContactManageTask.onPreExecute assigns this; dismissProgressDialog closes it from
   * onPostExecute and from onDestroy.
   */
  private ProgressDialog progressDialog;
  /**
   * Row containers whose visibility updateLayout sets per contact type and mode. The LinearLayouts
   * below hold each row's action buttons and are toggled on their own, so in edit mode a row can
   * show its value without its call buttons.
   */
  private RelativeLayout mobile_layout, work_layout, conf_layout, home_layout, extension_layout, room_layout,
      weburl_layout, chat_layout;
  private LinearLayout conf_buttons, home_buttons, mobile_buttons, work_buttons, ext_buttons, edit_buttons,
      chat_buttons, add_to_im_buddies_layout;
  /**
   * Loads avatar images into views by XMPP URI. It is fetched in onCreate, before any contact is
   * displayed.
   */
  private XmppAvatarManager xmppAvatarManager;
  /**
   * Created during construction on the main thread, so onContactDataChanged can post UI refreshes
   * to it whichever thread delivers the change event.
   */
  private Handler handler = new Handler();
  /**
   * used for adding a contact into buddy list
   */
  private ContactTask contactTask;

  /** represents the contact which's detail is displayed. */
  private AbstractContact contact;

  protected ListView contactListView;

  /**
   * Voice and video buttons for each number kind. All of them share callButtonClickListener, which
   * tells them apart by object identity.
   */
  private ImageButton voice_call_conf, voice_call_home, voice_call_work, voice_call_mobile, voice_call_ext,
      video_call_conf, video_call_home, video_call_work, video_call_mobile, video_call_ext;

  /** Represents "Add to favorites" command in context menu */
  public static final int CONTACT_COMMAND_ADD_FAVORITE = 1018;

  /** Represents "Remove from favorites" command in context menu */
  public static final int CONTACT_COMMAND_REMOVE_FAVORITE = 1019;

  /** Represents "Subscribe" command in context menu */
  public static final int CONTACT_COMMAND_SUBSCRIBE = 1014;

  /** Represents "Unsubscribe" command in context menu */
  public static final int CONTACT_COMMAND_UNSUBSCRIBE = 1015;

  /** Represents "Edit" command in context menu */
  public static final int CONTACT_COMMAND_EDIT = 1016;

  /** Represents "Contact Card" command in context menu */
  public static final int CONTACT_COMMAND_CONTACT_CARD = 1013;

  /** Represents "Remove" command in context menu */
  public static final int CONTACT_COMMAND_REMOVE = 1005;

  /** Represents "Chat" command in context menu */
  public static final int CONTACT_COMMAND_CHAT = 1002;

  /** Represents "Delete Logs" command in context menu */
  public static final int CONTACT_COMMAND_DELETE_LOGS = 1017;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // No layout is set here. setContentView happens only in initView once a contact resolves, so a
    // failed lookup finishes without inflating any view.
    super.onCreate(savedInstanceState);
    getSupportActionBar().setTitle(R.string.contact_details);

    // Fetched before handleIntent, because a successful lookup immediately runs initContactData,
    // which uses the avatar manager.
    xmppAvatarManager = ClientCommonApplication.getInstance().getXmppAvatarManager();

    handleIntent(getIntent());
  }

  /**
   * Shared by onCreate and onNewIntent. A missing or empty key, or a logged-out session, finishes
   * the activity instead of showing an empty card.
   */
  private void handleIntent(Intent intent) {
    String contactId = intent.getStringExtra(EXTRA_CONTACT_ID);

    if (ClientCommonApplication.getInstance().isLoggedIn() && !TextUtils.isEmpty(contactId)) {
      initContact(contactId);
    }
    else {
      finish();
    }
  }

  /**
   * Resolves the key in order. With XMPP enabled it is first taken as an XMPP URI, then as a
   * numeric address-book id. When parsing or that lookup throws (for example "alice@host" fails
   * Integer.parseInt), the chat list is scanned and a contact is built from the matching
   * participant. A numeric key whose id lookup returns null does not reach the scan. With only SIP
   * SIMPLE enabled, the key is looked up as a SIP SIMPLE contact.
   */
  private void initContact(String contactId) {
    if (ClientCommonApplication.getInstance().isXmppEnabled()) {
      contact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(contactId);
      if (contact == null) {
        try {
          int id = Integer.parseInt(contactId);
          contact = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getContactById(id);
        } catch (Exception e) {
          // from chat list
          for (ChatBean chatBean : MockMSRPChatManager.getInstance().getChatListInstance()) {
            // Group chats match when the key is one of the occupant JIDs. The inner break leaves
            // only the occupant loop, so the null check that follows is what ends the outer scan.
            if (chatBean instanceof GroupChatBean) {
              for (String jid : ((GroupChatBean) chatBean).getOccupants()) {
                if (jid.equals(contactId)) {
                  contact = ClientCommonApplication.getInstance().getXmppContactManager().createContactFromParticipant(contactId);
                  break;
                }
              }
              if (contact != null) break;
            }
            else {
              // One-to-one chats match when their session id equals the key.
              if (chatBean.getSessionId().equals(contactId)) {
                contact = ClientCommonApplication.getInstance().getXmppContactManager().createContactFromParticipant(contactId);
                break;
              }
            }
          }
        }
      }
    }
    else if (ClientCommonApplication.getInstance().isSipSimpleEnabled()) {
      contact = ClientCommonApplication.getInstance().getSipSimpleManager().getSipSimpleContact(contactId);
    }

    // Every branch above can leave contact null, including the case where neither XMPP nor SIP
    // SIMPLE is enabled. The card is only built once a contact exists.
    if (contact == null) {
      finish();
      return;
    }

    initView();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // setIntent keeps getIntent in step with the newest request. The activity then resolves the
    // new key and, on success, inflates and fills the layout again.
    setIntent(intent);

    handleIntent(intent);
  }

  private void initView() {
    // The order matters: onInitControls must bind the view fields before onInitData reads and
    // fills them.
    setContentView(R.layout.xmppbuddy_contact);

    onInitControls();
    onInitData();
  }

  @Override
  public void onBackPressed() {
    // In edit mode, Back discards the edits by returning to view mode, because view mode clears
    // the EditTexts. Otherwise the fields are cleared and the activity closes.
    if (editMode) {
      setEditMode(false);
    }
    else {
      // clear the shown data when quitting the contact detail activity
      onClear();

      super.onBackPressed();
    }
  }

  /**
   * Sets visibility only, never field text. The add-to-buddies row is hidden first, so each branch
   * only has to show it when it applies. Address-book contacts have their own routine. Roster,
   * participant and SIP SIMPLE contacts show only the name, status, chat, room and work rows, and
   * the work row carries their SIP URI.
   */
  private void updateLayout() {
    add_to_im_buddies_layout.setVisibility(View.GONE);
    if (contact instanceof ExtendedContact) {
      updateExtendedContactLayout((ExtendedContact) contact);
    }
    // Hide the XMPP business contact detail fields for SipSimple or XMPP contact (participant)
    else {
      conf_layout.setVisibility(View.GONE);
      home_layout.setVisibility(View.GONE);
      extension_layout.setVisibility(View.GONE);
      mobile_layout.setVisibility(View.GONE);
      weburl_layout.setVisibility(View.GONE);
      imgstatus.setVisibility(View.VISIBLE);

      // For these contacts the work row shows the SIP URI, so the row is hidden when the contact
      // has none.
      if (TextUtils.isEmpty(contact.getSipUri())) {
        work_layout.setVisibility(View.GONE);
      }
      else {
        work_layout.setVisibility(View.VISIBLE);
        work_buttons.setVisibility(View.VISIBLE);
      }

      // list type 1: blocked contact
      if (contact instanceof SipSimpleContact && ((SipSimpleContact) contact).getContactListType() == 1) {
        chat_layout.setVisibility(View.GONE);
        chat_id.setVisibility(View.GONE);

        room_layout.setVisibility(View.GONE);
        // Blocked SIP SIMPLE contacts lose the chat and room rows and get an Unblock button in
        // their place.
        unblock_button.setVisibility(View.VISIBLE);
      }
      else if (contact instanceof XMPPContact) {
        XMPPContact xmppContact = (XMPPContact) contact;
        chat_layout.setVisibility(View.VISIBLE);
        chat_id.setVisibility(View.VISIBLE);

        // Determine if ROOM layout should be shown
        if (TextUtils.isEmpty(xmppContact.getMyRoomId())) {
          room_layout.setVisibility(View.GONE);
        }
        else {
          room_layout.setVisibility(View.VISIBLE);
        }

        // The add-to-buddies row and its label appear only in view mode, and only for a contact
        // the roster lookup cannot find, such as one built from a chat participant.
        if (!editMode && ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(xmppContact.getUri()) == null) {
          add_to_im_buddies_layout.setVisibility(View.VISIBLE);
          other.setVisibility(View.VISIBLE);
        }

        unblock_button.setVisibility(View.GONE);
      }

      if (editMode) {  //edit mode
        nametxt.setVisibility(View.GONE);
        String text = contact.getName();
        // The EditText is seeded from the contact name only on the switch into edit mode, while it
        // is still hidden. Later refreshes, such as those from onContactDataChanged, therefore
        // keep what the user has typed.
        if (displayname_edit.getVisibility() != View.VISIBLE) {
          displayname_edit.setVisibility(View.VISIBLE);
          displayname_edit.setText(text);
          displayname_edit.requestFocus();
          InputMethodManager imm = (InputMethodManager) displayname_edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

          // Set cursor position at the end of text content.
          if (text != null) {
            displayname_edit.setSelection(text.length());
          }
        }

        // In edit mode the chat, work-call and room actions are hidden, so OK and Cancel are the
        // only actions on screen.
        chat_buttons.setVisibility(View.GONE);
        work_buttons.setVisibility(View.GONE);
        room_layout.setVisibility(View.GONE);

        edit_buttons.setVisibility(View.VISIBLE);
      }
      else {  //view mode
        edit_buttons.setVisibility(View.GONE);
        chat_buttons.setVisibility(View.VISIBLE);


        nametxt.setVisibility(View.VISIBLE);
        displayname_edit.setVisibility(View.GONE);
        // Emptying the field here makes the next switch into edit mode copy the contact name
        // again.
        displayname_edit.setText("");
      }
    }
  }

  /**
   * Only the first JID links the entry to XMPP. If the roster has no contact for it, a temporary
   * XMPP contact is requested instead. xmppContact stays null when the JID list is empty or
   * neither call yields a contact, and that null decides whether the status icon and the chat and
   * room rows show.
   */
  private void updateExtendedContactLayout(ExtendedContact contact) {
    XMPPContact xmppContact = null;
    if (!contact.getJidList().isEmpty()) {
      xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(contact.getJidList().get(0));
      // if not found the corresponding xmpp contact, check if there is a temp one which was already created before
      if (xmppContact == null) {
        xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().createTempXmppContact(contact);
      }
    }

    // The label and Unblock button start hidden. The label is shown again only together with the
    // add-to-buddies row.
    other.setVisibility(View.GONE);
    unblock_button.setVisibility(View.GONE);


    if (xmppContact == null) {
      imgstatus.setVisibility(View.GONE);
      chat_layout.setVisibility(View.GONE);
      chat_id.setVisibility(View.GONE);

      room_layout.setVisibility(View.GONE);
    }
    else {
      imgstatus.setVisibility(View.VISIBLE);

      chat_layout.setVisibility(View.VISIBLE);
      chat_id.setVisibility(View.VISIBLE);

      if (TextUtils.isEmpty(xmppContact.getMyRoomId())) {
        room_layout.setVisibility(View.GONE);
      }
      else {
        room_layout.setVisibility(View.VISIBLE);
      }

      if (!editMode && ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(xmppContact.getUri()) == null) {
        add_to_im_buddies_layout.setVisibility(View.VISIBLE);
        other.setVisibility(View.VISIBLE);
      }
    }


    // The work, extension and mobile rows follow their lists in both modes, since these values
    // stay read-only while editing. Their call buttons are toggled later according to the mode.
    if (contact.getWorkPhoneList().isEmpty()) {
      work_layout.setVisibility(View.GONE);
    }
    else {
      work_layout.setVisibility(View.VISIBLE);
    }

    if (contact.getExtNumberList().isEmpty()) {
      extension_layout.setVisibility(View.GONE);
    }
    else {
      extension_layout.setVisibility(View.VISIBLE);
    }

    if (contact.getMobilePhoneList().isEmpty()) {
      mobile_layout.setVisibility(View.GONE);
    }
    else {
      mobile_layout.setVisibility(View.VISIBLE);
    }

    // In edit mode, the name, conference number, both PINs, home phone and web address become
    // editable. The conference, home and web rows show even when empty, so the user can add
    // values. Every call button is hidden.
    if (editMode) {     //Edit mode
      nametxt.setVisibility(View.GONE);
      String text = contact.getName();
      if (displayname_edit.getVisibility() != View.VISIBLE) {
        displayname_edit.setVisibility(View.VISIBLE);
        displayname_edit.setText(text);
      }

      conf_layout.setVisibility(View.VISIBLE);
      home_layout.setVisibility(View.VISIBLE);
      weburl_layout.setVisibility(View.VISIBLE);

      conf_buttons.setVisibility(View.GONE);
      home_buttons.setVisibility(View.GONE);
      work_buttons.setVisibility(View.GONE);
      mobile_buttons.setVisibility(View.GONE);
      ext_buttons.setVisibility(View.GONE);

      room_layout.setVisibility(View.GONE);
      chat_buttons.setVisibility(View.GONE);
      edit_buttons.setVisibility(View.VISIBLE);

      conf_phone.setVisibility(View.GONE);
      // Each EditText copies its TextView only on the switch into edit mode. While it is visible
      // it keeps the user's input across re-layouts.
      if (conf_phone_edit.getVisibility() != View.VISIBLE) {
        conf_phone_edit.setText(conf_phone.getText());
      }
      conf_phone_edit.setVisibility(View.VISIBLE);

      conf_pin1.setVisibility(View.GONE);
      if (conf_pin1_edit.getVisibility() != View.VISIBLE) {
        conf_pin1_edit.setText(conf_pin1.getText());
      }
      conf_pin1_edit.setVisibility(View.VISIBLE);

      conf_pin2.setVisibility(View.GONE);
      if (conf_pin2_edit.getVisibility() != View.VISIBLE) {
        conf_pin2_edit.setText(conf_pin2.getText());
      }
      conf_pin2_edit.setVisibility(View.VISIBLE);

      home_phone.setVisibility(View.GONE);
      if (home_phone_edit.getVisibility() != View.VISIBLE) {
        home_phone_edit.setText(home_phone.getText());
      }
      home_phone_edit.setVisibility(View.VISIBLE);

      weburl.setVisibility(View.GONE);
      if (weburl_edit.getVisibility() != View.VISIBLE) {
        weburl_edit.setText(weburl.getText());
      }
      weburl_edit.setVisibility(View.VISIBLE);
    }
    else {  //View mode
      // In view mode, the conference and home rows, with their call buttons, show only when the
      // matching list has an entry.
      if (!contact.getConfNumberList().isEmpty()) {
        conf_layout.setVisibility(View.VISIBLE);
        conf_buttons.setVisibility(View.VISIBLE);
      }
      else {
        conf_layout.setVisibility(View.GONE);
      }

      if (!contact.getHomePhoneList().isEmpty()) {
        home_layout.setVisibility(View.VISIBLE);
        home_buttons.setVisibility(View.VISIBLE);
      }
      else {
        home_layout.setVisibility(View.GONE);
      }

      // These call buttons are only made visible here. The rows were already hidden above when
      // their lists are empty, so the buttons never appear on an empty row.
      if (!contact.getWorkPhoneList().isEmpty()) {
        work_buttons.setVisibility(View.VISIBLE);
      }

      if (!contact.getMobilePhoneList().isEmpty()) {
        mobile_buttons.setVisibility(View.VISIBLE);
      }

      if (!contact.getExtNumberList().isEmpty()) {
        ext_buttons.setVisibility(View.VISIBLE);
      }

      if (xmppContact != null) {
        chat_buttons.setVisibility(View.VISIBLE);
      }

      if (!TextUtils.isEmpty(contact.getWeb())) {
        weburl_layout.setVisibility(View.VISIBLE);
      }
      else {
        weburl_layout.setVisibility(View.GONE);
      }

      edit_buttons.setVisibility(View.GONE);

      nametxt.setVisibility(View.VISIBLE);
      displayname_edit.setVisibility(View.GONE);
      // Clearing each EditText on leaving edit mode makes the next edit session copy fresh values
      // from the displayed TextViews.
      displayname_edit.setText("");

      conf_phone.setVisibility(View.VISIBLE);
      conf_phone_edit.setVisibility(View.GONE);
      conf_phone_edit.setText("");

      conf_pin1.setVisibility(View.VISIBLE);
      conf_pin1_edit.setVisibility(View.GONE);
      conf_pin1_edit.setText("");

      conf_pin2.setVisibility(View.VISIBLE);
      conf_pin2_edit.setVisibility(View.GONE);
      conf_pin2_edit.setText("");

      home_phone.setVisibility(View.VISIBLE);
      home_phone_edit.setVisibility(View.GONE);
      home_phone_edit.setText("");

      weburl.setVisibility(View.VISIBLE);
      weburl_edit.setVisibility(View.GONE);
      weburl_edit.setText("");
    }
  }

  /**
   * Applies the new mode through updateLayout. On entering edit mode it then focuses the name
   * field, toggles the soft keyboard and puts the cursor after the existing text; for "Anna" the
   * selection index is 4.
   */
  private void setEditMode(boolean flag) {
    editMode = flag;
    updateLayout();
    if (flag) {
      displayname_edit.requestFocus();
      InputMethodManager imm = (InputMethodManager) displayname_edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

      // Set cursor position at the end of text content.
      String text = displayname_edit.getText().toString();
      if (!TextUtils.isEmpty(text)) {
        displayname_edit.setSelection(text.length());
      }
    }
  }

  /**
   * Binds every view from the inflated layout and wires the listeners. Call buttons go to
   * callButtonClickListener and the other buttons to this activity's onClick. It also registers
   * the activity for contact-modification callbacks, and onDestroy removes that registration.
   */
  protected void onInitControls() {
    Log.started(TAG, "onInitControls()#started");

    conf_layout = (RelativeLayout) findViewById(R.id.conf_layout);
    home_layout = (RelativeLayout) findViewById(R.id.home_layout);
    work_layout = (RelativeLayout) findViewById(R.id.work_layout);
    mobile_layout = (RelativeLayout) findViewById(R.id.mobile_layout);
    room_layout = (RelativeLayout) findViewById(R.id.room_layout);
    extension_layout = (RelativeLayout) findViewById(R.id.extension_layout);
    weburl_layout = (RelativeLayout) findViewById(R.id.weburl_layout);
    chat_layout = (RelativeLayout) findViewById(R.id.chat_layout);
    unblock_button = (Button) findViewById(R.id.unblock_button);
    unblock_button.setOnClickListener(this);

    conf_buttons = (LinearLayout) findViewById(R.id.conf_buttons);
    home_buttons = (LinearLayout) findViewById(R.id.home_buttons);
    work_buttons = (LinearLayout) findViewById(R.id.work_buttons);
    mobile_buttons = (LinearLayout) findViewById(R.id.mobile_buttons);
    ext_buttons = (LinearLayout) findViewById(R.id.extension_buttons);
    chat_buttons = (LinearLayout) findViewById(R.id.chat_button);
    edit_buttons = (LinearLayout) findViewById(R.id.edit_buttons);
    add_to_im_buddies_layout = (LinearLayout) findViewById(R.id.add_to_im_buddies_layout);

    avatar = (ImageView) findViewById(R.id.avatar);
    imgstatus = (ImageView) findViewById(R.id.pre_icon);
    tv_phoneno = (TextView) findViewById(R.id.phoneno);
    other = (TextView) findViewById(R.id.other);
    chat_id = (TextView) findViewById(R.id.chat_id);
    chat_link = (TextView) findViewById(R.id.chat_link);
    nametxt = (TextView) findViewById(R.id.name_view);
    location_text = (TextView) findViewById(R.id.location_text);
    freetxt = (TextView) findViewById(R.id.free_text);
    conf_phone = (TextView) findViewById(R.id.conf_phone);
    conf_pin1 = (TextView) findViewById(R.id.conf_pin1);
    conf_pin2 = (TextView) findViewById(R.id.conf_pin2);
    home_phone = (TextView) findViewById(R.id.home_phone);
    work_phone = (TextView) findViewById(R.id.work_phone);
    mobile_phone = (TextView) findViewById(R.id.mobile_phone);
    ext_phone = (TextView) findViewById(R.id.extension_phone);
    weburl = (TextView) findViewById(R.id.weburl);

    //edit texts
    displayname_edit = (EditText) findViewById(R.id.displayname_edit);
    conf_phone_edit = (EditText) findViewById(R.id.conf_phone_edit);
    conf_pin1_edit = (EditText) findViewById(R.id.conf_pin1_edit);
    conf_pin2_edit = (EditText) findViewById(R.id.conf_pin2_edit);
    home_phone_edit = (EditText) findViewById(R.id.home_phone_edit);
    weburl_edit = (EditText) findViewById(R.id.weburl_edit);

    // call buttons
    voice_call_conf = (ImageButton) findViewById(R.id.voice_call_conf);
    voice_call_conf.setOnClickListener(callButtonClickListener);
    video_call_conf = (ImageButton) findViewById(R.id.video_call_conf);
    video_call_conf.setOnClickListener(callButtonClickListener);
    voice_call_home = (ImageButton) findViewById(R.id.voice_call_home);
    voice_call_home.setOnClickListener(callButtonClickListener);
    video_call_home = (ImageButton) findViewById(R.id.video_call_home);
    video_call_home.setOnClickListener(callButtonClickListener);
    voice_call_work = (ImageButton) findViewById(R.id.voice_call_work);
    voice_call_work.setOnClickListener(callButtonClickListener);
    video_call_work = (ImageButton) findViewById(R.id.video_call_work);
    video_call_work.setOnClickListener(callButtonClickListener);
    voice_call_mobile = (ImageButton) findViewById(R.id.voice_call_mobile);
    voice_call_mobile.setOnClickListener(callButtonClickListener);
    video_call_mobile = (ImageButton) findViewById(R.id.video_call_mobile);
    video_call_mobile.setOnClickListener(callButtonClickListener);
    voice_call_ext = (ImageButton) findViewById(R.id.voice_call_extension);
    voice_call_ext.setOnClickListener(callButtonClickListener);
    video_call_ext = (ImageButton) findViewById(R.id.video_call_extension);
    video_call_ext.setOnClickListener(callButtonClickListener);


    chat_room = (ImageButton) findViewById(R.id.chat_room);
    chat_room.setOnClickListener(this);
    btnchat = (ImageButton) findViewById(R.id.chat);
    btnchat.setOnClickListener(this);

    // used for adding a contact to IM buddy list.
    addToImBuddiesButton = (ImageButton) findViewById(R.id.addtoimbuddies);
    addToImBuddiesButton.setOnClickListener(this);

    ok_button = (Button) findViewById(R.id.ok_button);
    ok_button.setOnClickListener(this);
    cancel_button = (Button) findViewById(R.id.cancel_button);
    cancel_button.setOnClickListener(this);

    // Listen to contact data changes
    ClientCommonApplication.getInstance().getXmppContactManager().addContactModificationListener(this);

    Log.finished(TAG, "onInitControls()#finished");
  }

  /**
   * Fills the fields at once on the calling thread. For address-book contacts it also refreshes
   * the options menu, so the favorite item matches the contact, and starts a background directory
   * lookup.
   */
  public void onInitData() {
    Log.started(TAG, "onInitData()#started");

    initContactData();

    if (contact instanceof ExtendedContact) {
      // runOnUiThread runs the Runnable immediately when called from the main thread, and
      // otherwise queues it.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          supportInvalidateOptionsMenu();
        }

      });
    }

    // We only load directory from ExtendedContact
    if (contact instanceof ExtendedContact) {
      // A plain Thread that is not tied to the activity lifecycle. syncDirectoryData therefore
      // posts its upload back to the main thread instead of touching views itself.
      new Thread() {
        @Override
        public void run() {
          syncDirectoryData();
        }

      }.start();
    }

    Log.finished(TAG, "onInitData()#finished");
  }

  /**
   * Writes text, avatar and status icon for the current contact. It starts with updateLayout, so
   * visibility matches editMode before any value is set. The type branches store the status
   * drawable in resId; a value of 0 or less falls back to the offline icon at the end.
   */
  private void initContactData() {
    Log.started(TAG, "initContactData#started");
    updateLayout();

    String contactName = contact.getDisplayName();
    // A display name of "null null" is treated like a missing one, and the later branches pick a
    // fallback.
    if (!TextUtils.isEmpty(contactName) && !contactName.equals("null null")) {
      nametxt.setText(contactName);
    }

    int resId = 0;

    if (contact instanceof XMPPContact) {
      XMPPContact xmppContact = (XMPPContact) contact;
      String freetextvalue = "";
      if (xmppContact.isOffline()) {
        imgstatus.setImageResource(R.drawable.status_offline);
      }

      // This result replaces the offline icon set just above whenever it is positive, in the
      // presence-icon step at the end.
      resId = ResUtils.getXMPPStatusResId(xmppContact);

      String id = xmppContact.getUri();
      // The URI is put on the view as its tag before the avatar is requested. Branches that show a
      // default image reset the tag to null.
      avatar.setTag(id);
      xmppAvatarManager.displayImage(id, avatar);

      if (!TextUtils.isEmpty(xmppContact.getNote())) {
        freetextvalue = xmppContact.getNote();
      }

      freetxt.setText(freetextvalue);
      String sipUri = xmppContact.getSipUri();
      String chatlinkvalue = id;
      chat_link.setText(chatlinkvalue);

      // A roster contact without a display name is titled with its XMPP URI.
      if (TextUtils.isEmpty(contactName)) {
        contactName = xmppContact.getUri();
        nametxt.setText(contactName);
      }

      if (!TextUtils.isEmpty(sipUri)) {
        // The work row shows the SIP URI in the form SipSimpleUtils.stripSipUri returns. It is
        // emptied when there is no URI, so a value from an earlier bean does not stay.
        work_phone.setText(SipSimpleUtils.stripSipUri(sipUri));
      }
      else {
        work_phone.setText("");
      }
    }
    else if (contact instanceof SipSimpleContact) {
      SipSimpleContact sipSimpleContact = (SipSimpleContact) contact;
      SipSimplePresence presence = sipSimpleContact.getPresence();
      String freetextvalue = "";
      // list type 1: blocked contact
      if (sipSimpleContact.getContactListType() == 1) {
        freetextvalue = getString(R.string.blocked);

        imgstatus.setImageResource(R.drawable.status_blocked);
        resId = R.drawable.status_blocked;

        avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
      }
      else {
        if (sipSimpleContact.isOffline()) {
          imgstatus.setImageResource(R.drawable.status_offline);
        }

        // The status text and the presence note are joined with " - ". For example, a mode text
        // "Away" and a note "In a meeting" give "Away - In a meeting". If the mode text is empty,
        // only the note shows.
        if (presence != null) {
          String text = ResUtils.getSipSimpleStatusText(this, presence.getPresenceMode());
          resId = ResUtils.getSipSimpleStatusResId(SipSimpleUserPresenceState.searchByAssociatedText(presence.getPresenceMode()).getAssociatedText());
          freetextvalue = TextUtils.isEmpty(text) ? "" : text;
          if (!TextUtils.isEmpty(presence.getFreeText())) {
            freetextvalue = TextUtils.isEmpty(freetextvalue) ? presence.getFreeText() : freetextvalue + " - " + presence.getFreeText();
          }
        }
        else {
          // A contact with no presence is shown with the offline icon and the offline status text.
          resId = ResUtils.getSipSimpleStatusResId(SipSimpleUserPresenceState.OFFLINE.getAssociatedText());
          freetextvalue = ResUtils.getSipSimpleStatusText(this, SipSimpleUserPresenceState.OFFLINE.getAssociatedText());
        }

        Drawable drawable = sipSimpleContact.getAvatarDrawable();
        if (drawable != null) {
          avatar.setImageDrawable(drawable);
        }
        else {
          avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
        }
      }

      freetxt.setText(freetextvalue);
      String sipUri = sipSimpleContact.getSipUri();
      String chatlinkvalue = sipSimpleContact.getUri();
      chat_link.setText(chatlinkvalue);

      if (TextUtils.isEmpty(contactName)) {
        contactName = sipSimpleContact.getUri();
        nametxt.setText(contactName);
      }

      if (!TextUtils.isEmpty(sipUri)) {
        work_phone.setText(SipSimpleUtils.stripSipUri(sipUri));
      }
      else {
        work_phone.setText("");
      }
    }
    else if (contact instanceof ExtendedContact) {
      ExtendedContact extContact = (ExtendedContact) contact;
      List<String> jidList = extContact.getJidList();
      XMPPContact xmppContact = null;

      // Uses the same first-JID rule as updateExtendedContactLayout, so the layout and the data
      // agree on whether an XMPP identity exists.
      if (jidList.size() > 0) {
        // find the corresponding xmpp contact
        xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(jidList.get(0));
        // if not found the corresponding xmpp contact, check if there is a temp one which was already created before
        if (xmppContact == null) {
          xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().createTempXmppContact(extContact);
        }
      }

      String freetextvalue = "";
      if (xmppContact != null) {
        // The location is reset to empty when there is no geolocation, so a place from an earlier
        // refresh does not linger.
        String location = "";
        GeoLocation loc = xmppContact.getLatestGeolocation();
        if (loc != null) {
          location = loc.getDisplayString();
        }
        location_text.setText(location);

        if (xmppContact.isOffline()) {
          imgstatus.setImageResource(R.drawable.status_offline);
        }

        resId = ResUtils.getXMPPStatusResId(xmppContact);

        String id = xmppContact.getUri();
        avatar.setTag(id);
        xmppAvatarManager.displayImage(id, avatar);

        if (!TextUtils.isEmpty(xmppContact.getNote())) {
          freetextvalue = xmppContact.getNote();
        }

        String chatlinkvalue = xmppContact.getUri();
        chat_link.setText(chatlinkvalue);
      }
      else {
        // Without an XMPP identity the status is offline. The avatar is the conference image when
        // a conference number exists, and otherwise the default avatar. The chat link shows the
        // first JID, if any.
        resId = R.drawable.status_offline;
        avatar.setTag(null); // revert avatar tag to default avatar
        if (!extContact.getConfNumberList().isEmpty()) {
          avatar.setImageResource(R.drawable.avatar_conference);
        }
        else {
          avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
        }

        if (extContact.getJidList().isEmpty()) {
          chat_link.setText("");
        }
        else {
          chat_link.setText(extContact.getJidList().get(0));
        }
      }

      freetxt.setText(freetextvalue);

      // Name fallback order: the first JID, then the first conference number, then the first
      // non-empty home phone, then the first non-empty SIP phone passed through
      // ContactUtils.getContactUri. If none of these applies, the value read from getDisplayName
      // at the start is shown.
      String checkName = extContact.getDisplayName();
      if (!TextUtils.isEmpty(checkName) && !checkName.equals("null null")) {
        nametxt.setText(checkName);

      }
      // try using number as contact name
      else {
        if (((ExtendedContact) contact).getJidList().size() > 0 && ((ExtendedContact) contact).getJidList().get(0) != null) {
          contactName = ((ExtendedContact) contact).getJidList().get(0);
        }
        else if (((ExtendedContact) contact).getConfNumberList().size() > 0 && ((ExtendedContact) contact).getConfNumberList().get(0) != null) {
          Communication con = ((ExtendedContact) contact).getConfNumberList().get(0);
          contactName = con.getNumber();
        }
        else if (((ExtendedContact) contact).getHomePhoneList().size() > 0
            && !TextUtils.isEmpty(((ExtendedContact) contact).getHomePhoneList().get(0).getNumber())) {
          contactName = ((ExtendedContact) contact).getHomePhoneList().get(0).getNumber();
        }
        else if (((ExtendedContact) contact).getSipPhoneList().size() > 0
            && !TextUtils.isEmpty(((ExtendedContact) contact).getSipPhoneList().get(0).getNumber())) {
          String sipUrl = ((ExtendedContact) contact).getSipPhoneList().get(0).getNumber();
          contactName = ContactUtils.getContactUri(sipUrl);
        }
        nametxt.setText(contactName);
      }

      // Only the first entry of each list is shown. Empty lists clear the TextView, so values from
      // an earlier bean do not stay after onContactDataChanged refills the card. Edit mode also
      // copies these TextViews into its fields.
      if (!extContact.getConfNumberList().isEmpty()) {
        Communication com = extContact.getConfNumberList().get(0);
        conf_phone.setText(com.getNumber());
        conf_pin1.setText(com.getPinOne());
        conf_pin2.setText(com.getPinTwo());
      }
      else {
        conf_phone.setText("");
        conf_pin1.setText("");
        conf_pin2.setText("");
      }

      if (!extContact.getHomePhoneList().isEmpty()) {
        String homePhoneNo = extContact.getHomePhoneList().get(0).getNumber();
        home_phone.setText(homePhoneNo);
      }
      else {
        home_phone.setText("");
      }

      if (!extContact.getWorkPhoneList().isEmpty()) {
        String wpNo = extContact.getWorkPhoneList().get(0).getNumber();
        work_phone.setText(wpNo);
      }
      else {
        work_phone.setText("");
      }

      if (!extContact.getMobilePhoneList().isEmpty()) {
        String mpNo = extContact.getMobilePhoneList().get(0).getNumber();
        mobile_phone.setText(mpNo);
      }
      else {
        mobile_phone.setText("");
      }

      if (!extContact.getExtNumberList().isEmpty()) {
        String extPhoneNo = extContact.getExtNumberList().get(0).getNumber();
        ext_phone.setText(extPhoneNo);
      }
      else {
        ext_phone.setText("");
      }

      String weburlvalue = extContact.getWeb();
      weburl.setText(weburlvalue);
    }
    else {
      // Contact types not handled above get the offline status, the default avatar and an empty
      // chat link.
      resId = R.drawable.status_offline;
      avatar.setTag(null); // revert avatar tag to default avatar
      avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());

      String chatlinkvalue = "";
      chat_link.setText(chatlinkvalue);
    }

    // Update presence icon
    if (resId > 0) {
      imgstatus.setImageResource(resId);
    }
    else {
      imgstatus.setImageResource(R.drawable.status_offline);

    }

    // Hide/Show video call options depending on LicenseManager
    if (LicenseManager.getInstance().isVideoLicensed()) {
      video_call_conf.setVisibility(View.VISIBLE);
      video_call_home.setVisibility(View.VISIBLE);
      video_call_work.setVisibility(View.VISIBLE);
      video_call_mobile.setVisibility(View.VISIBLE);
      video_call_ext.setVisibility(View.VISIBLE);
    }
    else {
      video_call_conf.setVisibility(View.GONE);
      video_call_home.setVisibility(View.GONE);
      video_call_work.setVisibility(View.GONE);
      video_call_mobile.setVisibility(View.GONE);
      video_call_ext.setVisibility(View.GONE);
    }

    Log.finished(TAG, "initContactData#finished");
  }

  /**
   * Handles every button except the call buttons. The first JID of an address-book contact, or a
   * roster contact's URI, is worked out first for the chat and room actions. The chat, room and
   * cancel branches return early; the others reach the final log.
   */
  @Override
  public void onClick(View view) {
    Log.started(TAG, "onClick()#started   view=" + view);
    ClientCommonApplication app = ClientCommonApplication.getInstance();

    String jid = null;
    if (contact instanceof ExtendedContact) {
      ArrayList<String> list = ((ExtendedContact) contact).getJidList();
      if (!list.isEmpty()) {
        jid = list.get(0);
      }
    }
    else if (contact instanceof XMPPContact) {
      jid = ((XMPPContact) contact).getUri();
    }

    if (view == btnchat) {
      Log.i(TAG, "onClick()#btnchat");
      Log.d(TAG, "Here we start initializing the XMPP chat window");

      // A live XMPP connection takes precedence. An address-book contact is mapped to its roster
      // or temporary XMPP contact, and any other contact is opened directly as an XMPP chat.
      // Otherwise a SIP SIMPLE connection opens a SIP SIMPLE chat, and with neither connection
      // only a toast appears.
      if (app.isXmppConnected()) {
        if (contact instanceof ExtendedContact) {
          XMPPContact xmppContact = app.getXmppContactManager().findContactByXmppUri(jid);
          // if not found the corresponding xmpp contact, check if there is a temp one which was already created before
          if (xmppContact == null) {
            xmppContact = app.getXmppContactManager().createTempXmppContact((ExtendedContact) contact);
          }

          onCreateChat(xmppContact);
        }
        else {
          // Launch one to one chat window
          onCreateChat((XMPPContact) contact);
        }
      }
      else if (app.isSipSimpleConnected()) {
        onCreateSipSimpleChat((SipSimpleContact) contact);
      }
      else {
        Toast.makeText(this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
      }
      return;
    }
    else if (view == addToImBuddiesButton) {
      // Checks in order: whether the URI is already in the roster, whether it is the configured
      // XMPP user name compared case-insensitively, and then how to add it. A roster-type contact
      // is uploaded through ContactTask when the address book allows it. An address-book contact
      // is added through a temporary XMPP contact. Anything else only shows a schema-error toast.
      String uri;
      if (contact instanceof XMPPContact) {
        uri = ((XMPPContact) contact).getUri();
      }
      else if (contact instanceof ExtendedContact) {
        uri = ((ExtendedContact) contact).getJidList().get(0);
      }
      else {
        return;
      }

      AbstractContact contactInIMBuddyList = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(uri);
      if (contactInIMBuddyList != null) {
        String str;
        try {
          // The message with the URI is tried first. Any exception falls back to the plain
          // message.
          str = getString(R.string.search_exists, uri);
        } catch (Exception e) {
          str = getString(R.string.search_exists);
        }
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
        return;
      }

      if (ClientCommonApplication.getInstance().isXmppEnabled()) {
        UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
        String configUri = config.getXmppUserName();

        // A user cannot add their own account, matched here against the configured XMPP user name.
        if (uri.equalsIgnoreCase(configUri)) {
          Toast.makeText(this, getString(R.string.contactownerremind), Toast.LENGTH_SHORT).show();
          return;
        }
      }

      if (contact instanceof XMPPContact && ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().canUploadAddressBook()) {
        contactTask = new ContactTask(this, uri, null);
        contactTask.execute();
      }
      else if (contact instanceof ExtendedContact) {
        XMPPContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().createTempXmppContact((ExtendedContact) contact);
        ClientCommonApplication.getInstance().getXmppManager().addEntryFromAddressbook(xmppContact);
      }
      else {
        BackgroundToast.show(ClientCommonApplication.getInstance(), ClientCommonApplication.getInstance().getString(R.string.address_book_schema_error));
      }

    }
    else if (view == chat_room) {
      if (app.isXmppConnected()) {
        XMPPContact xmppContact;
        if (contact instanceof ExtendedContact) {
          xmppContact = app.getXmppContactManager().findContactByXmppUri(jid);
        }
        else {
          xmppContact = (XMPPContact) contact;
        }
        // Joins the room whose id the contact publishes through getMyRoomId. The room row only
        // shows when that id is non-empty.
        app.getXmppManager().joinGroupChat(xmppContact.getMyRoomId());
      }
      else {
        Toast.makeText(this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
      }
      return;
    }
    else if (view == ok_button) {
      ContextUtils.hideSoftInput(this, getCurrentFocus());
      // The values are read before setEditMode(false), because view mode empties these EditTexts.
      String nameValue = displayname_edit.getText().toString();
      String weburlValue = weburl_edit.getText().toString();
      String conf_values = conf_phone_edit.getText().toString();
      String pin1Value = conf_pin1_edit.getText().toString();
      String pin2Value = conf_pin2_edit.getText().toString();
      String homePhoneValue = home_phone_edit.getText().toString();

      // A new ExtendedContact is built instead of changing the shown bean. The uploaded contact
      // carries the form values plus the fields copied below, and the displayed card only changes
      // when fresh data arrives through onContactDataChanged.
      ExtendedContact newContact = new ExtendedContact();
      // SIP SIMPLE contacts can only be renamed. The manager's editContact handles it, and the
      // return skips the length check and the upload below.
      if (contact instanceof SipSimpleContact) {
        setEditMode(false);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        ClientCommonApplication.getInstance().getSipSimpleManager().editContact(((SipSimpleContact) contact).getUri(), nameValue);
        return;
      }
      else if (contact instanceof ExtendedContact) {
        ExtendedContact extContact = (ExtendedContact) contact;
        // Fields the form does not edit are copied from the current contact, so the upload keeps
        // them: id, default number, favorite flag, address, email, first JID, both name parts, and
        // the first work and mobile numbers.
        newContact.setId(extContact.getId());

        newContact.setDefaultNumber(extContact.getDefaultNumber());
        newContact.setFavorite(extContact.isFavorite());
        newContact.setAddress(extContact.getAddress());
        newContact.setEmail(extContact.getEmail());
        if (!extContact.getJidList().isEmpty()) {
          String jidAddress = extContact.getJidList().get(0);
          newContact.addJid(jidAddress);
        }
        newContact.setFirstName(extContact.getFirstName());
        newContact.setLastName(extContact.getLastName());

        if (!extContact.getWorkPhoneList().isEmpty()) {
          Communication workPhone = extContact.getWorkPhoneList().get(0);
          newContact.addWorkPhone(workPhone);
        }

        if (!extContact.getMobilePhoneList().isEmpty()) {
          Communication mobilePhone = extContact.getMobilePhoneList().get(0);
          newContact.addMobilePhone(mobilePhone);
        }
      }
      else if (contact instanceof XMPPContact) {
        String contactUri = ((XMPPContact) contact).getUri();
      }

      // Names longer than 100 characters are rejected before leaving edit mode, so a 101-character
      // name shows a toast and the user's text stays in place.
      if (nameValue.length() > 100) {
        Toast.makeText(this, getString(R.string.contactdisplaynametoolong), Toast.LENGTH_SHORT).show();
        return;
      }

      if (newContact != null) {
        newContact.setName(nameValue);
        newContact.setWeb(weburlValue);

        // An empty home-phone or conference field adds no entry, so clearing the field drops that
        // number from the uploaded contact. The PINs are stored only together with a conference
        // number.
        if (!TextUtils.isEmpty(homePhoneValue)) {
          newContact.createHomePhone(homePhoneValue);
        }
        if (!TextUtils.isEmpty(conf_values)) {
          newContact.createConfNumber(conf_values, pin1Value, pin2Value);
        }
      }

      // Changing back to view mode
      setEditMode(false);
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

      // Uploading depends on the address book allowing it. Otherwise a schema-error toast is shown
      // and the edits are not uploaded.
      if (ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().canUploadAddressBook()) {
        contactTask = new ContactTask(this, newContact);
        contactTask.execute();
      }
      else {
        BackgroundToast.show(ClientCommonApplication.getInstance(), ClientCommonApplication.getInstance().getString(R.string.address_book_schema_error));
      }
    }
    else if (view == cancel_button) {
      // Cancel discards the edits: view mode clears the EditTexts, and the next edit copies the
      // shown values again.
      setEditMode(false);
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      return;
    }
    else if (view == unblock_button) {
      // Shows the shared progress screen and then asks the SIP SIMPLE manager to unblock the
      // contact by its SIP URI.
      ProgressActivity.showProgressDialog(this);
      ClientCommonApplication.getInstance().getSipSimpleManager().unblockContact(contact.getSipUri());
    }
    Log.finished(TAG, "onClick()#finished");
  }

  private void onCreateChat(XMPPContact xmppContact) {
    // A chat screen opens only when the chat manager returns a chat bean for the contact. The
    // contact's URI goes in the EXTRA_FROM extra.
    ChatBean chatBean = MockMSRPChatManager.getInstance().retrieveContactChat(xmppContact, null);
    if (chatBean != null) {
      Intent intent = new Intent(this, SingleChatActivity.class);
      intent.putExtra("com.belrito.android.common.activity.EXTRA_FROM", xmppContact.getUri());
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      startActivity(intent);
    }
  }

  private void onCreateSipSimpleChat(SipSimpleContact sipSimpleContact) {
    // The bean is built from the activity's contact while the extra uses the argument's URI.
    // onClick passes the activity's contact, so both refer to the same contact.
    ChatBean chatBean = MockMSRPChatManager.getInstance().createSipSimpleChatBean((SipSimpleContact) this.contact);
    if (chatBean != null) {
      Intent intent = new Intent(this, SipSimpleChatActivity.class);
      intent.putExtra("com.belrito.android.common.activity.EXTRA_FROM", sipSimpleContact.getUri());
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      startActivity(intent);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // used for including menu items
    MenuInflater inflater = getMenuInflater();
    // The menu is inflated in full here. onPrepareOptionsMenu then removes or retitles items for
    // the current contact and runs again after each supportInvalidateOptionsMenu.
    inflater.inflate(R.menu.contactcard, menu);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    //Hide favorite option if this type of contact is not ExtendedContact.
    if (contact instanceof ExtendedContact && !editMode) {
      MenuItem menuItem = menu.findItem(R.id.favorite);
      if (menuItem != null) {
        boolean isFavorite = ((ExtendedContact) contact).isFavorite();
        if (isFavorite) {
          menuItem.setIcon(R.drawable.action_contactcard_favorite_on);
          menuItem.setTitle(R.string.remove_from_favorites);
        }
        else {
          menuItem.setIcon(R.drawable.action_contactcard_favorite_off);
          menuItem.setTitle(R.string.add_to_favorites);
        }
      }
    }
    else {
      MenuItem menuItem = menu.findItem(R.id.favorite);
      if (menuItem != null) {
        menu.removeItem(R.id.favorite);
      }

      menuItem = menu.findItem(R.id.edit);
      if (menuItem != null) {
        menu.removeItem(R.id.edit);
      }
    }

    // Subscribe/un-subscribe titles are only set when chat is licensed
    if (LicenseManager.getInstance().isChatLicensed()) {
      // Subscribe/un-subscribe menu.
      if (contact instanceof XMPPContact) {
        MenuItem menuItem = menu.findItem(R.id.subscribe);
        if (menuItem != null) {
          XMPPContact xmppContact = (XMPPContact) contact;
          if (xmppContact.isSubscribed()) {
            // already subscribed
            menuItem.setTitle(R.string.contextmenu_unsubscribe);
          }
          else {
            menuItem.setTitle(R.string.contextmenu_subscribe);
          }
        }
      }
      else if (contact instanceof ExtendedContact) {
        MenuItem menuItem = menu.findItem(R.id.subscribe);
        if (menuItem != null) {
          ExtendedContact extendedContact = (ExtendedContact) contact;
          List<String> jidList = extendedContact.getJidList();
          if (jidList.size() > 0) {
            // find the corresponding xmpp contact
            XMPPContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(jidList.get(0));
            if (xmppContact != null && xmppContact.isSubscribed()) {
              menuItem.setTitle(R.string.contextmenu_unsubscribe);
            }
            else {
              menuItem.setTitle(R.string.contextmenu_subscribe);
            }
          }
          else {
            // there is no xmpp id for this contact, hide subscribe/unsubscribe menu item
            menu.removeItem(R.id.subscribe);
          }
        }
      }
    }

    // A roster-type contact the roster lookup cannot find, such as a chat participant, cannot be
    // edited or removed from here.
    if (contact instanceof XMPPContact) {
      XMPPContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(((XMPPContact) contact).getUri());
      if (xmppContact == null) {
        // contact has not been added in the addressbook, no edit and remove for this contact
        MenuItem menuItem = menu.findItem(R.id.edit);
        if (menuItem != null) {
          menu.removeItem(R.id.edit);
        }

        menuItem = menu.findItem(R.id.remove);
        if (menuItem != null) {
          menu.removeItem(R.id.remove);
        }
      }
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Favorite acts only with a live XMPP connection and an address-book contact. Subscribe
    // targets the roster URI or the first JID. Remove asks for confirmation and then runs
    // ContactManageTask. Edit enters edit mode. The return value is true only for favorite and
    // remove.
    Log.started(TAG, "onOptionsItemSelected()#started   item=" + item);
    super.onOptionsItemSelected(item);

    boolean ret = false;

    // Favorite toggle
    if (item.getItemId() == R.id.favorite) {
      ret = true;
      if (ClientCommonApplication.getInstance().isXmppConnected() && contact instanceof ExtendedContact) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        ExtendedContact extendedContact = (ExtendedContact) contact;
        Addressbook addy = app.getXmppContactManager().getAddressbook();
        Group favoriteGroup = addy.getFavorites();
        boolean isFavorite = extendedContact.isFavorite();
        // The flag is flipped before the group is changed and the menu refreshed. For example, a
        // favorite contact becomes false, leaves the favorites group, and its item then reads "add
        // to favorites".
        extendedContact.setFavorite(!isFavorite);
        if (isFavorite) {
          favoriteGroup.removeContact(extendedContact);
        }
        else {
          favoriteGroup.addContact(extendedContact);
        }

        supportInvalidateOptionsMenu();

        // Update Group
        app.getXmppManager().editGroup(favoriteGroup, addy);
        // The group change is sent through editGroup, and listeners are notified. This includes
        // this activity's onContactDataChanged, which reloads the bean.
        app.getXmppContactManager().notifyContactDataChanged();
      }
    }
    // Subscribe/un-subscribe
    else if (item.getItemId() == R.id.subscribe) {
      if (contact instanceof XMPPContact) {
        XMPPContact xmppContact = (XMPPContact) contact;
        if (xmppContact.isSubscribed()) {
          // already subscribed
          ClientCommonApplication.getInstance().getXmppManager().sendUnSubscribe(((XMPPContact) contact).getUri());
        }
        else {
          // A roster contact that is not subscribed gets a subscribe request for its URI. An
          // already subscribed one gets an unsubscribe request.
          ClientCommonApplication.getInstance().getXmppManager().sendSubscribe(((XMPPContact) contact).getUri());
        }
      }
      else if (contact instanceof ExtendedContact) {
        ExtendedContact extendedContact = (ExtendedContact) contact;
        List<String> jidList = extendedContact.getJidList();
        if (jidList.size() > 0) {
          String uri = jidList.get(0);
          // find the corresponding xmpp contact
          XMPPContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(uri);
          // Without a matching roster contact, the first JID is sent a subscribe request.
          if (xmppContact != null && xmppContact.isSubscribed()) {
            ClientCommonApplication.getInstance().getXmppManager().sendUnSubscribe(uri);
          }
          else {
            ClientCommonApplication.getInstance().getXmppManager().sendSubscribe(uri);
          }
        }
      }
    }
    // Remove the contact
    if (item.getItemId() == R.id.remove) {
      // Removal is only queued from the confirmation button. Cancel just closes the dialog.
      ThemedAlertDialog rmdialog = new ThemedAlertDialog.Builder(this).setMessage(R.string.deletecontactremind)
          .setTitle(R.string.contact_delete)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
              dialog.dismiss();
              new ContactManageTask(CONTACT_COMMAND_REMOVE).execute();
            }
          })
          .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
              dialog.dismiss();
            }
          }).build();
      rmdialog.show();

      ret = true;
    }
    else if (item.getItemId() == R.id.edit) {
      if (!editMode) {
        setEditMode(true);
      }
    }

    return ret;
  }

  @Override
  public synchronized void onContactDataChanged() {
    // Synchronized because both listener callbacks and onAddressBookLoaded call it. It looks for
    // the newest bean: a roster contact maps to the first address-book entry with that JID, or
    // else to the roster entry; an address-book contact is found by id; a SIP SIMPLE contact by
    // SIP URI. A found bean replaces contact, so a roster contact becomes its address-book entry
    // once one exists. If nothing is found, the old bean stays on screen.
    Log.started(TAG, "onContactDataChanged()#started");

    // look up the latest data of the displayed contact and replace the current bean with it
    AbstractContact dataContact = null;
    boolean favoriteChanged = false;
    if (contact instanceof XMPPContact) {
      List<ExtendedContact> matchContacts = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getContactsByJid(((XMPPContact) contact).getUri());
      if (matchContacts != null) {
        dataContact = matchContacts.get(0);
      }
      else {
        // contact in XMPP contact manager
        dataContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(((XMPPContact) contact).getUri());
      }
    }
    else if (contact instanceof ExtendedContact) {
      dataContact = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getContactById(((ExtendedContact) contact).getId());
    }
    else if (contact instanceof SipSimpleContact) {
      dataContact = ClientCommonApplication.getInstance().getSipSimpleManager().getSipSimpleContact(((SipSimpleContact) contact).getSipUri());
    }

    if (dataContact != null) {
      if (contact instanceof ExtendedContact && dataContact instanceof ExtendedContact) {
        // The favorite change can only be detected between two address-book beans. Only that
        // change makes the posted refresh rebuild the menu.
        favoriteChanged = ((ExtendedContact) contact).isFavorite() != ((ExtendedContact) dataContact).isFavorite();
      }

      // The field is replaced on the calling thread before the refresh is posted. The Runnable
      // reads contact when it runs on the main thread.
      contact = dataContact;
      final boolean finalFavoriteChanged = favoriteChanged;
      handler.post(new Runnable() {

        @Override
        public void run() {
          Log.started(TAG, "onContactDataChanged()#run()#started");
          initContactData();

          if (finalFavoriteChanged) {
            supportInvalidateOptionsMenu();
          }

          Log.finished(TAG, "onContactDataChanged()#run()#finished");
        }
      });
    }

    Log.finished(TAG, "onContactDataChanged()#finished");
  }

  /**
   * Dismiss progress dialog which its existence is present
   */
  private void dismissProgressDialog() {
    // Does nothing when no dialog was created or when it has already closed.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  /**
   * Empties the shown text, hides the keyboard for the name field's window and finishes the
   * activity. onBackPressed uses it on the way out.
   */
  public void onClear() {
    nametxt.setText("");
    location_text.setText("");
    freetxt.setText("");
    chat_link.setText("");
    weburl.setText("");

    displayname_edit.setText("");
    weburl_edit.setText("");

    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(displayname_edit.getWindowToken(), 0);

    finish();
  }

  @Override
  protected void onDestroy() {
    // Removes the listener added in onInitControls. It then closes the progress dialogs of
    // ContactManageTask and, if one was started, ContactTask.
    ClientCommonApplication.getInstance().getXmppContactManager().removeContactModificationListener(this);
    dismissProgressDialog();
    if (contactTask != null) {
      contactTask.dismissDialog();
    }
    super.onDestroy();
  }

  @Override
  public void onAddressBookLoaded() {
    // A finished address-book load is handled like a data change, so the shown contact is looked
    // up again against the loaded data.
    onContactDataChanged();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Leaving the app logged out closes this card on the next resume.
    if (!ClientCommonApplication.getInstance().isLoggedIn()) {
      finish();
      return;
    }

    // These labels are set again on every resume.
    tv_phoneno.setText(R.string.phone_number);
    chat_id.setText(R.string.chat_id);
  }

  /**
   * Runs contact commands off the main thread, behind a modal dialog stored in the activity's
   * progressDialog. Only CONTACT_COMMAND_REMOVE does work in doInBackground; any other type
   * returns false. onPostExecute also handles results for CONTACT_COMMAND_EDIT.
   */
  protected class ContactManageTask extends AsyncTask<Void, Void, Boolean> {

    private final String TAG = ViewContactActivity.this.TAG + Log.getTagUI(ContactManageTask.class);
    private final int type;

    public ContactManageTask(int type) {
      super();
      this.type = type;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      // The dialog is only shown while the activity is not finishing.
      if (ViewContactActivity.this != null && !ViewContactActivity.this.isFinishing()) {
        String message = ViewContactActivity.this.getString(R.string.processing);
        progressDialog = ProgressDialog.show(ViewContactActivity.this, "", message, true);
      }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      Log.started(TAG, "doInBackground()#started");
      boolean ret = false;

      // A roster contact is deleted from the server and its chats are closed. An address-book
      // contact with a JID does the same for its first JID and then waits for the roster to drop
      // it. It is then removed from the local address book and through XMPPConnector, and
      // listeners are notified. A SIP SIMPLE contact is deleted by SIP URI and its chats closed.
      if (type == CONTACT_COMMAND_REMOVE) {
        if (contact instanceof XMPPContact) {
          // Deleting from the XMPP roster
          ClientCommonApplication.getInstance().getXmppContactManager().deleteContactFromServer(ViewContactActivity.this, ((XMPPContact) contact).getUri());
          // Delete any chats
          MockMSRPChatManager.getInstance().closeContactChat(((XMPPContact) contact).getUri());
        }
        else if (contact instanceof ExtendedContact) {
          ExtendedContact extendedContact = (ExtendedContact) contact;
          // remove from server
          if (!extendedContact.getJidList().isEmpty()) {
            String xmppUri = extendedContact.getJidList().get(0);
            // Deleting from the XMPP roster
            ClientCommonApplication.getInstance().getXmppContactManager().deleteContactFromServer(ViewContactActivity.this, xmppUri);
            // Delete any chats
            MockMSRPChatManager.getInstance().closeContactChat(xmppUri);

            // Wait until the contact is gone from the roster.
            int time = 0;
            // Polls every 5 s for at most 60 s. For example, if the roster drops the entry after 7
            // s, the loop sleeps twice (10 s) before going on. If it never drops, the check at
            // 60000 ms breaks after 12 sleeps. An interrupt is ignored, and the counter still
            // advances by 5000.
            while (ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(xmppUri) != null) {
              if (time >= 60 * 1000) { // wait for maximum 60 seconds
                break;
              }

              try {
                Thread.sleep(5 * 1000);
              } catch (InterruptedException e) {
              }

              time += 5 * 1000;
            }
          }

          // remove from addressbook
          ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().removeContact(extendedContact);
          XMPPConnector.getInstance(ViewContactActivity.this).removeExtendedContact(extendedContact, ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook());
          ClientCommonApplication.getInstance().getXmppContactManager().notifyContactDataChanged();
        }
        else if (contact instanceof SipSimpleContact) {
          ClientCommonApplication.getInstance().getSipSimpleManager().deleteSipSimpleContact(((SipSimpleContact) contact).getSipUri());
          // Delete any chats
          MockMSRPChatManager.getInstance().closeContactChat(((SipSimpleContact) contact).getUri());
        }
        // The result is true once the removal calls have been issued. Only an exception from them
        // would keep it from being returned.
        ret = true;
      }
      else {
        Log.finished(TAG, "doInBackground()#finished");
      }

      return ret;
    }

    @Override
    protected void onPostExecute(Boolean b) {
      Log.started(TAG, "onPostExecute()#started");
      // The dialog is closed before the finishing check, so it is also closed when the activity is
      // finishing.
      dismissProgressDialog();
      if (ViewContactActivity.this != null && !ViewContactActivity.this.isFinishing()) {
        // An edit result shows a rename-failure toast, or on success updates the name and hides
        // the keyboard.
        if (type == CONTACT_COMMAND_EDIT) {
          if (!b) {
            Toast.makeText(ViewContactActivity.this, R.string.renamefailure, Toast.LENGTH_SHORT).show();
          }
          else {
            nametxt.setText(contact.getDisplayName());
            ContextUtils.hideSoftInput(ViewContactActivity.this, getCurrentFocus());
          }
          return;
        }
        else if (type == CONTACT_COMMAND_REMOVE) {
          // A failed removal leaves the card open with a toast. A successful one clears edit mode
          // and closes the card.
          if (!b) {
            Toast.makeText(ViewContactActivity.this, R.string.removecontactfailure, Toast.LENGTH_SHORT).show();
            return;
          }
          else {
            editMode = false;
            finish();
          }
        }
        Log.finished(TAG, "onPostExecute()#finished");
      }
    }
  }

  /**
   * Builds the EXTRA_CONTACT_ID key. Address-book contacts use their id, so id 42 becomes "42",
   * which initContact parses. A roster contact uses the id of its first address-book entry with
   * the same JID, or its URI when none exists. A SIP SIMPLE contact uses its URI. A null contact
   * starts nothing. Other types start with no key, which makes handleIntent finish.
   */
  public static void showViewContactActivity(Context ctx, AbstractContact contact) {
    if (contact != null) {
      Intent intent = new Intent(ctx, ViewContactActivity.class);
      if (contact instanceof ExtendedContact) {
        intent.putExtra(EXTRA_CONTACT_ID, "" + contact.getId());
      }
      else if (contact instanceof XMPPContact) {
        XMPPContact xmppContact = (XMPPContact) contact;
        ArrayList<ExtendedContact> contacts = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getContactsByJid(xmppContact.getUri());
        if (contacts == null || contacts.isEmpty()) {
          intent.putExtra(EXTRA_CONTACT_ID, xmppContact.getUri());
        }
        else {
          intent.putExtra(EXTRA_CONTACT_ID, "" + contacts.get(0).getId());
        }
      }
      else if (contact instanceof SipSimpleContact) {
        intent.putExtra(EXTRA_CONTACT_ID, ((SipSimpleContact) contact).getUri());
      }
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      ctx.startActivity(intent);
    }
  }

  private void syncDirectoryData() {
    boolean toUpdate = false; //mark any info changed
    // Runs on the background thread started by onInitData. It copies the scalar fields and the
    // first entry of each number list into newExtContact, then queries the directory by the first
    // JID or, failing that, by the first home number. An XsiException leaves toUpdate false, so a
    // failed lookup uploads nothing.
    ExtendedContact extContact = (ExtendedContact) contact;

    // defines a new extend contact for later update
    ExtendedContact newExtContact = new ExtendedContact();
    newExtContact.setId(extContact.getId());
    newExtContact.setDefaultNumber(extContact.getDefaultNumber());
    newExtContact.setFavorite(extContact.isFavorite());
    newExtContact.setName(extContact.getName());
    newExtContact.setAddress(extContact.getAddress());
    newExtContact.setEmail(extContact.getEmail());
    newExtContact.setWeb(extContact.getWeb());

    if (!extContact.getJidList().isEmpty()) {
      newExtContact.addJid(extContact.getJidList().get(0));
    }
    newExtContact.setFirstName(extContact.getFirstName());
    newExtContact.setLastName(extContact.getLastName());

    if (!extContact.getWorkPhoneList().isEmpty()) {
      Communication workPhone = extContact.getWorkPhoneList().get(0);
      newExtContact.addWorkPhone(workPhone);
    }

    if (!extContact.getMobilePhoneList().isEmpty()) {
      Communication mobilePhone = extContact.getMobilePhoneList().get(0);
      newExtContact.addMobilePhone(mobilePhone);
    }

    if (!extContact.getHomePhoneList().isEmpty()) {
      Communication homePhone = extContact.getHomePhoneList().get(0);
      newExtContact.addHomePhone(homePhone);
    }

    if (!extContact.getExtNumberList().isEmpty()) {
      Communication extNumber = extContact.getExtNumberList().get(0);
      newExtContact.addExtPhone(extNumber);
    }

    if (!extContact.getSipPhoneList().isEmpty()) {
      Communication sipPhone = extContact.getSipPhoneList().get(0);
      newExtContact.addSipPhone(sipPhone);
    }

    if (!extContact.getConfNumberList().isEmpty()) {
      Communication confNumber = extContact.getConfNumberList().get(0);
      newExtContact.addConfNumber(confNumber);
    }

    ClientCommonApplication app = ClientCommonApplication.getInstance();
    XsiRequestManager xsiRequestManager = app.createXsiRequestManager();

    if (!newExtContact.getJidList().isEmpty()) {
      ContactsData contactData;
      try {
        // The JID is passed to the directory as an email address.
        contactData = xsiRequestManager.getContactInfoByEmail(newExtContact.getJidList().get(0));
        toUpdate = populateContactInformation(toUpdate, newExtContact, contactData);
      } catch (XsiException e1) {
      }
    }
    else if (!newExtContact.getHomePhoneList().isEmpty()) {
      ContactsData contactData;
      try {
        contactData = xsiRequestManager.getContactInfoByNumber(newExtContact.getHomePhoneList().get(0).getNumber());
        toUpdate = populateContactInformation(toUpdate, newExtContact, contactData);
      } catch (XsiException e) {
      }
    }

    // Uploads only when the directory changed something and the address book allows uploads.
    if (toUpdate && app.getXmppContactManager().getAddressbook().canUploadAddressBook()) {
      runOnUiThread(new Runnable() {

        @Override
        public void run() {
          // The AsyncTask is created and executed on the main thread, which the runOnUiThread post
          // ensures.
          contactTask = new ContactTask(ViewContactActivity.this, newExtContact);
          contactTask.execute();
        }
      });
    }
  }

  /**
   * Merges the first enterprise entry into newExtContact and returns true if any field changed, or
   * else the incoming toUpdate. Names are replaced when non-null and different. A number is added
   * when the list is empty. It is replaced at index 0 only when the stored number does not contain
   * the directory value: stored "+15550100" with directory "5550100" is kept. A failed edit leaves
   * that field and the flag unchanged.
   */
  private boolean populateContactInformation(boolean toUpdate, ExtendedContact newExtContact,
      ContactsData contactData) {
    if (contactData != null) {
      ArrayList<ContactInfo> entContacts = contactData.getEnterpriseContacts();
      // Only the first enterprise entry is used. An empty result changes nothing.
      if (!entContacts.isEmpty()) {
        ContactInfo info = entContacts.get(0);
        if (info.getFirstName() != null) {
          if (!info.getFirstName().equals(newExtContact.getFirstName())) {
            toUpdate = true;
            newExtContact.setFirstName(info.getFirstName());
          }
        }

        if (info.getLastName() != null) {
          if (!info.getLastName().equals(newExtContact.getLastName())) {
            toUpdate = true;
            newExtContact.setLastName(info.getLastName());
          }
        }

        if (!TextUtils.isEmpty(info.getNumber())) {
          if (newExtContact.getWorkPhoneList().isEmpty()) {
            newExtContact.createWorkPhone(info.getNumber());
            toUpdate = true;
          }
          else if (!newExtContact.getWorkPhoneList().get(0).getNumber().contains(info.getNumber())) {
            try {
              newExtContact.editWorkPhone(0, info.getNumber());
              toUpdate = true;
            } catch (EditFailedException e) {
            }
          }
        }


        if (!TextUtils.isEmpty(info.getExtension())) {
          if (newExtContact.getExtNumberList().isEmpty()) {
            newExtContact.createExtension(info.getExtension());
            toUpdate = true;
          }
          else if (!newExtContact.getExtNumberList().get(0).getNumber().contains(info.getExtension())) {
            try {
              newExtContact.editExtPhone(0, info.getExtension());
              toUpdate = true;
            } catch (EditFailedException e) {
            }
          }
        }

        if (!TextUtils.isEmpty(info.getMobile())) {
          if (newExtContact.getMobilePhoneList().isEmpty()) {
            newExtContact.createMobilePhone(info.getMobile());
            toUpdate = true;
          }
          else if (!newExtContact.getMobilePhoneList().get(0).getNumber().contains(info.getMobile())) {
            try {
              newExtContact.editMobilePhone(0, info.getMobile());
              toUpdate = true;
            } catch (EditFailedException e) {
            }
          }
        }
      }
    }
    return toUpdate;
  }

  private View.OnClickListener callButtonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Picks voice or video from the button that fired. Address-book contacts dial the first
      // entry of the matching list in its getNumberToBeDialed form, falling back to the SIP URI
      // when that list is empty. All other contacts dial their SIP URI.
      CallHelper callHelper = new CallHelper(ViewContactActivity.this);

      // Retrieve corresponding number
      boolean isVideoCall = false;
      ArrayList<Communication> numberList = null;
      String number = null;

      if (v == video_call_conf
          || v == video_call_ext
          || v == video_call_home
          || v == video_call_mobile
          || v == video_call_work) {
        isVideoCall = true;
      }

      if (contact instanceof ExtendedContact) {
        if (v == voice_call_conf
            || v == video_call_conf) {
          numberList = ((ExtendedContact) contact).getConfNumberList();
        }
        else if (v == voice_call_ext
            || v == video_call_ext) {
          numberList = ((ExtendedContact) contact).getExtNumberList();
        }
        else if (v == voice_call_home
            || v == video_call_home) {
          numberList = ((ExtendedContact) contact).getHomePhoneList();
        }
        else if (v == voice_call_mobile
            || v == video_call_mobile) {
          numberList = ((ExtendedContact) contact).getMobilePhoneList();
        }
        else if (v == voice_call_work
            || v == video_call_work) {
          numberList = ((ExtendedContact) contact).getWorkPhoneList();
        }

        if (numberList != null && !numberList.isEmpty()) {
          number = numberList.get(0).getNumberToBeDialed();
        }
        else {
          number = contact.getSipUri();
        }
      }
      else {
        // XMPP and SIP-SIMPLE contacts are called by their SIP URI
        number = contact.getSipUri();
      }

      if (isVideoCall) {
        callHelper.makeVideoCall(number);
      }
      else {
        // Voice calls also pass the outgoing call option from CallSettings. Video calls take only
        // the number.
        int callOption = CallSettings.getInstance().getOutgoingCallOption();
        callHelper.makeVoiceCall(number, callOption);
      }
    }
  };
}
