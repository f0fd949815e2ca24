/*
 * Shows the chat manager's chat list in a tab and routes user actions on it to the hosting
 * activity's ChatManagementListener or to the XMPP and SIP SIMPLE managers. A tap or the
 * long-press dialog opens a chat, but a group chat whose room is not joined is first sent to the
 * XMPP manager to join. Options menu items start chooser activities, whose results come back
 * through onActivityResult and end in onAddNewChat(String) or onAddGroupChat. Change callbacks
 * from the chat manager and the contact manager post a message to a handler that refreshes the
 * adapter. onClear undoes those registrations and nulls the adapter, and every refresh path checks
 * the adapter for null.
 */
package com.welmelin.android.common.tab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.ParticipantChooserActivity;
import com.belrito.android.common.activity.SearchRoomsActivity;
import com.belrito.android.common.activity.SingleChatChooserActivity;
import com.belrito.android.common.activity.ViewContactActivity;
import com.belrito.android.common.adapter.ChatListAdapter;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.chat.SipSimpleChatBean;
import com.belrito.android.common.listener.OnContactDataChangedEventListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.sipsimple.SipSimpleContact;
import com.belrito.android.sipsimple.SipSimplePresence;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.OnChatBeanDataChangedEventListener;
import com.belrito.android.xmpp.ParticipantAdapter;
import com.belrito.android.xmpp.ParticipantData;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.util.StringUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;
import com.welmelin.android.common.widget.ThemedAlertDialog.Builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class ChatTabFragment extends Fragment implements OnCreateContextMenuListener, OnContactDataChangedEventListener,
        OnLanguageChangedListener, OnChatBeanDataChangedEventListener, TabAdapter {
    private static final String TAG = Log.getTagUI(ChatTabFragment.class);

    public interface OnChatEventListener {
        void onChatEvent();
    }

    /**
     * Receives every open and create request from this tab; chats are not started by the fragment
     * itself.
     */
    private ChatManagementListener mChatManagementListener;

    protected ListView listView;
    protected ChatListAdapter chatListAdapter;
    /**
     * Dialog built on the last long-press and replaced on the next one; it is only checked through
     * hasContextMenu.
     */
    protected ThemedAlertDialog contextMenu;
    /**
     * Reset in onLanguageChanged so the empty-list message follows a language switch.
     */
    private TextView txt_chat_null;

    /**
     * The only message code the handler reacts to; both change callbacks post it instead of
     * touching the adapter directly.
     */
    private static final int ACTION_CHAT_BEAN_CHANGED = 0;

    // Context menu
    static final int CONTEXTMENU_ITEM_OPENCHAT = 2000;
    /**
     * The dialog built in onCreateContextMenu does not offer this command, but
     * onSelectChatMenuItem still handles it for callers that pass it.
     */
    static final int CONTEXTMENU_ITEM_REMOVECHAT = 2001;
    /**
     * The values 2000 to 2004 are command ids carried by DialogListItem rows; 2005 and 2006 below
     * are request codes, so the two sets do not overlap.
     */
    private static final int CONTEXTMENU_ITEM_LEAVECHAT = 2002;
    private static final int CONTEXTMENU_ITEM_CONTACTCARD = 2003;
    private static final int CONTEXTMENU_ITEM_CLOSE_CHAT = 2004;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the
     * fragment, so posting here runs the adapter refresh on that thread, whichever thread the
     * callback ran on.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_CHAT_BEAN_CHANGED:
                    // The adapter is null before onViewCreated and after onClear, so a message
                    // handled at those times is dropped.
                    if (chatListAdapter != null) {
                        chatListAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework never calls onCreateOptionsMenu or onPrepareOptionsMenu
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Casts the host, so any activity hosting this fragment must implement
        // ChatManagementListener or a ClassCastException is thrown here.
        mChatManagementListener = (ChatManagementListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This runs before chatListAdapter exists, so a chat change can arrive first; the
        // handler's null check covers that case.
        MockMSRPChatManager.getInstance().addChatModificationListener(this);

        View v = inflater.inflate(R.layout.chatlist_tab, container, false);
        listView = (ListView) v.findViewById(R.id.chat_tab_listview);

        txt_chat_null = (TextView) v.findViewById(R.id.txt_chat_null);

        View emptyView = v.findViewById(R.id.emptyChatList);
        // The list shows emptyView instead of rows whenever the adapter reports zero items.
        listView.setEmptyView(emptyView);
        return v;
    }

    // This event is triggered soon after onCreateView().
    // Any view setup should occur here.
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<ChatBean> list = MockMSRPChatManager.getInstance().getChatList();
        // The adapter is built once from the manager's list, and later changes are shown through
        // notifyDataSetChanged rather than by building a new adapter.
        chatListAdapter = new ChatListAdapter(getActivity(), list);
        listView.setAdapter(chatListAdapter);
        // A long-press on a row calls onCreateContextMenu below with an AdapterContextMenuInfo for
        // that row.
        listView.setOnCreateContextMenuListener(this);

        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView< ?> adapter, View v, int chooseItem, long id) {
                // Taps are ignored while the context dialog is on screen.
                if (!hasContextMenu()) {
                    ChatBean chatBean = (ChatBean) adapter.getItemAtPosition(chooseItem);

                    // A chat opens only while XMPP or SIP SIMPLE is connected; with neither
                    // connected, a connection-lost toast is shown and nothing else happens.
                    if (!ClientCommonApplication.getInstance().isXmppConnected()
                            && !ClientCommonApplication.getInstance().isSipSimpleConnected()) {
                        Toast.makeText(getActivity(), R.string.connectionlost, Toast.LENGTH_SHORT).show();
                    } else {
                        // A group chat opens only once its room is joined; otherwise the XMPP
                        // manager is asked to join by session id, and this tap opens nothing.
                        if (chatBean instanceof GroupChatBean) {
                            MultiUserChat room = ((GroupChatBean) chatBean).getXmppRoom().getChat();
                            if ((room != null) && room.isJoined()) {
                                mChatManagementListener.initiateChat(chatBean);
                            } else {
                                ClientCommonApplication.getInstance().getXmppManager()
                                        .joinGroupChat(((GroupChatBean) chatBean).getSessionId());
                            }
                        } else {
                            mChatManagementListener.initiateChat(chatBean);
                        }
                    }
                }
            }
        });
        // Registered after the adapter exists, so contact updates refresh rows through the
        // handler.
        ClientCommonApplication.getInstance().getXmppContactManager().addContactModificationListener(this);
    }

    @Override
    public void onPause() {
        // Closing the dialog here keeps it from outliving the visible fragment, and hasContextMenu
        // is false when the fragment resumes.
        dismissContextMenu();
        super.onPause();
    }

    @Override
    public void onTabSelected() {
        onRefresh();
    }

    @Override
    public void onTabUnselected() {
    }

    @Override
    public void onClear() {
        // Removes the listeners added in onCreateView and onViewCreated and clears the XMPP
        // manager's chat management listener. listView must already be inflated, so this call
        // belongs after onCreateView.
        MockMSRPChatManager.getInstance().removeChatModificationListener(this);
        ClientCommonApplication.getInstance().getXmppContactManager().removeContactModificationListener(this);
        ClientCommonApplication.getInstance().getXmppManager().removeChatManagementListener();

        chatListAdapter = null;
        listView.setAdapter(null);
    }

    @Override
    public void onRefresh() {
        if (chatListAdapter != null) {
            chatListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onChangeViewOrientation(int screen) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat_manager, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Group chat requires a license
        if (!LicenseManager.getInstance().isGroupChatLicensed()) {
            MenuItem menuItem = menu.findItem(R.id.new_chat_group);
            if (menuItem != null) {
                menu.removeItem(R.id.new_chat_group);
            }
        }
        
        // With project rooms off, the search item stays only when a personal room is enabled, and
        // it is retitled. For example, project rooms off and my room on gives a my-room item that
        // joins that room, while both off removes the item.
        if(!ClientCommonApplication.getInstance().getUCConfiguration().areProjectRoomsEnabled()){
            MenuItem menuItem = menu.findItem(R.id.search_chat_rooms);
            if(ClientCommonApplication.getInstance().getUCConfiguration().isMyRoomEnabled()){
                if(menuItem != null){
                    menuItem.setTitle(R.string.my_room);
                }
            }else{
                if (menuItem != null) {
                    menu.removeItem(R.id.search_chat_rooms);
                }
            }            
        }
        // new_chat_group can be removed by both the license check and this check; findItem comes
        // first so a second removal is skipped.
        if(!ClientCommonApplication.getInstance().getUCConfiguration().areRoomsEnabled()){
            MenuItem menuItem = menu.findItem(R.id.new_chat_group);
            if (menuItem != null) {
                menu.removeItem(R.id.new_chat_group);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Starts true and is set to false for search_chat_rooms and for unknown ids.
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == R.id.new_chat_single) {
            Intent intent = new Intent(getActivity(), SingleChatChooserActivity.class);
            // The result comes back in onActivityResult under this request code.
            startActivityForResult(intent, PICK_SINGLE_CHAT_PARTICIPANT);
        } else if (itemId == R.id.new_chat_group) {
            Intent intent = new Intent(getActivity(), ParticipantChooserActivity.class);
            startActivityForResult(intent, PICK_GROUP_CHAT_PARTICIPANTS);
        } else if (itemId == R.id.mark_all_read) {
            MockMSRPChatManager.getInstance().markAllChatsAsRead();
            // The chats are marked read in every case, but the notification manager and the rows
            // are updated only while the adapter exists.
            if (chatListAdapter != null) {
                ClientCommonApplication.getInstance().getAppNotificationManager().notifyMessageRead();
                chatListAdapter.notifyDataSetChanged();
            }
        } else if (itemId == R.id.search_chat_rooms) {
            // Project rooms open room search; otherwise the same item, retitled in
            // onPrepareOptionsMenu, joins the user's own room through the XMPP manager.
            if(ClientCommonApplication.getInstance().getUCConfiguration().areProjectRoomsEnabled()){
                startActivity(new Intent(getActivity(), SearchRoomsActivity.class));
            }else{
                String myroomId = MockMSRPChatManager.getInstance().getOwnRoomId();
                ClientCommonApplication.getInstance().getXmppManager().joinGroupChat(myroomId);
            }
            // False is returned even after acting, which lets the framework keep passing this item
            // to other handlers.
            handled = false;
         } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public void onLanguageChanged() {
        // Both views may be gone after onClear or before onCreateView, hence the null checks.
        if (txt_chat_null != null) {
            txt_chat_null.setText(R.string.txt_chat_null);
        }

        if (chatListAdapter != null) {
            chatListAdapter.notifyDataSetChanged();
        }
    }

    protected boolean hasContextMenu() {
        // True only while a built dialog is on screen; a dismissed or never-built dialog counts as
        // none.
        return (contextMenu != null && contextMenu.isShowing());
    }

    protected void dismissContextMenu() {
        if (hasContextMenu()) {
            contextMenu.dismiss();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, final View v, ContextMenuInfo menuInfo) {
        // Only long-presses on this tab's list that carry adapter info build a menu; the
        // framework's ContextMenu is left empty and a ThemedAlertDialog is shown instead.
        if (v == listView) {
            if (menuInfo instanceof AdapterContextMenuInfo) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                AdapterContextMenuInfo adapterMenuInfo = (AdapterContextMenuInfo) menuInfo;
                final ChatBean chatBean = (ChatBean) listView.getItemAtPosition(adapterMenuInfo.position);
                if (chatBean != null) {
                    // Open is offered for every chat, contact details only for single chats, leave
                    // only for a joined group room, and close only for SIP SIMPLE chats. For
                    // example, a group chat whose room is not joined gets only Open.
                    ArrayList<DialogListItem> items = new ArrayList<>();
                    items.add(new DialogListItem(getString(R.string.open_chat), CONTEXTMENU_ITEM_OPENCHAT));
                    if (chatBean instanceof SingleChatBean) {
                        items.add(new DialogListItem(getString(R.string.contact_details), CONTEXTMENU_ITEM_CONTACTCARD));
                    }
                    if (chatBean instanceof GroupChatBean) {
                        if ((((GroupChatBean) chatBean).getXmppRoom().getChat() != null)
                                && (((GroupChatBean) chatBean).getXmppRoom().getChat().isJoined())) {
                            items.add(new DialogListItem(getString(R.string.leave_chat), CONTEXTMENU_ITEM_LEAVECHAT));
                        }
                    }
                    if (chatBean instanceof SipSimpleChatBean) {
                        items.add(new DialogListItem(getString(R.string.close_chat), CONTEXTMENU_ITEM_CLOSE_CHAT));
                    }
                    final DialogListAdapter adapter = new DialogListAdapter(getActivity(), items);

                    ListView list = new ListView(getActivity());
                    // Styled to match the other lists, with a one-pixel divider.
                    list.setDivider(getResources().getDrawable(R.color.listitem_divider_color));
                    list.setDividerHeight(1);
                    list.setCacheColorHint(getResources().getColor(R.color.listview_background));
                    list.setAdapter(adapter);

                    final Builder builder = new Builder(getActivity());
                    builder.setTitle(R.string.chat).setContentView(list).setCancelable(true)
                            .setCanceledOnTouchOutside(true);

                    // Stored in the field before the listener is set, so dismissContextMenu inside
                    // the listener finds this dialog.
                    contextMenu = builder.build();

                    list.setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView< ?> adapter, View v, int chooseItem, long id) {
                            // The row's command id, not its position, picks the action, because
                            // the set of rows varies with the chat type.
                            int action = ((DialogListAdapter) adapter.getAdapter()).getItem(chooseItem).getCommand();

                            // The dialog is dismissed before the action runs, so it is gone before
                            // activities start or the list changes.
                            dismissContextMenu();
                            onSelectChatMenuItem(chatBean, action);
                        }
                    });
                    contextMenu.show();
                }
            }
        }
    }

    /**
     * Runs the command chosen in the dialog for the chat it was built for. Commands that cast rely
     * on the dialog offering them only for the matching type; CONTEXTMENU_ITEM_CONTACTCARD, for
     * example, casts to SingleChatBean and throws ClassCastException for any other bean.
     */
    protected void onSelectChatMenuItem(ChatBean chatBean, int item) {
        Log.started(TAG, "onSelectChatMenuItem()#started");
        switch (item) {
            case CONTEXTMENU_ITEM_OPENCHAT: {
                 // Same join-or-open rule as a list tap, but without the connection check.
                 if (chatBean instanceof GroupChatBean) {
                        if ((((GroupChatBean) chatBean).getXmppRoom().getChat() != null)
                                && (((GroupChatBean) chatBean).getXmppRoom().getChat().isJoined())) {
                        	mChatManagementListener.initiateChat(chatBean);
                        } else {
                            ClientCommonApplication.getInstance().getXmppManager()
                                    .joinGroupChat(((GroupChatBean) chatBean).getSessionId());

                        }
                    } else {
                    	mChatManagementListener.initiateChat(chatBean);
                    }
            }
                break;

            case CONTEXTMENU_ITEM_REMOVECHAT: {
                // A chat that is neither single nor group is left untouched.
                if (chatBean instanceof SingleChatBean) {
                    MockMSRPChatManager.getInstance().closeChat(chatBean);
                } else if (chatBean instanceof GroupChatBean) {
                    MockMSRPChatManager.getInstance().removeGroupChat(chatBean);
                }
            }
                break;

            case CONTEXTMENU_ITEM_LEAVECHAT: {
                MultiUserChat room = ((GroupChatBean) chatBean).getXmppRoom().getChat();
                if (room != null) {
                    if (room.isJoined()) {
                        ((GroupChatBean) chatBean).leaveRoom();
                    }
                }
                // Refreshes the rows directly instead of waiting for a change callback.
                chatListAdapter.notifyDataSetChanged();
            }
                break;

            case CONTEXTMENU_ITEM_CONTACTCARD: {
                SingleChatBean singleChatBean = (SingleChatBean) chatBean;
                ViewContactActivity.showViewContactActivity(getActivity(), singleChatBean.getContact());
            }
                break;

            case CONTEXTMENU_ITEM_CLOSE_CHAT: {
                // Closes the SIP SIMPLE chat in three places: the chat manager, the bean itself,
                // and the SIP SIMPLE manager by session id.
                MockMSRPChatManager.getInstance().closeChat(chatBean);
                ((SipSimpleChatBean) chatBean).closeChat();
                ClientCommonApplication.getInstance().getSipSimpleManager().closeChat(chatBean.getSessionId());
                chatListAdapter.notifyDataSetChanged();
            }
                break;
        }
        Log.finished(TAG, "onSelectChatMenuItem()#finished");
    }

    /**
     * Request codes for the two chooser activities, matched again in onActivityResult.
     */
    static final int PICK_GROUP_CHAT_PARTICIPANTS = 2005;
    static final int PICK_SINGLE_CHAT_PARTICIPANT = 2006;

    /**
     * Builds a chooser of contacts on the connected protocol and starts a chat with the one
     * tapped. When XMPP is connected only XMPP contacts are listed, even if SIP SIMPLE is also
     * connected; SIP SIMPLE contacts appear only when XMPP is down.
     */
    protected void onAddNewChat() {
        boolean isXMPPConnected = ClientCommonApplication.getInstance().isXmppConnected();
        boolean isSIPConnected = ClientCommonApplication.getInstance().isSipSimpleConnected();

        if (isXMPPConnected || isSIPConnected) {
            final List<AbstractContact> onlineContacts = new ArrayList<AbstractContact>();

            if (isXMPPConnected) {
                // The read-only wrapper keeps this loop from changing the manager's contact list.
                List<AbstractContact> contacts = Collections.unmodifiableList(ClientCommonApplication.getInstance()
                        .getXmppContactManager().getContacts());
                for (AbstractContact contact : contacts) {
                    // An extended contact adds one entry: the first of its jids that resolves to a
                    // known contact or yields a temporary one, after which break stops the loop.
                    // For example, with jids a and b where a resolves, only a's contact is added
                    // and b is never looked up.
                    if (contact instanceof ExtendedContact) {
                        ArrayList<String> jids = ((ExtendedContact) contact).getJidList();
                        if (!jids.isEmpty()) {
                            for (String jid : jids) {
                                XMPPContact xmppContact = ClientCommonApplication.getInstance()
                                        .getXmppContactManager().findContactByXmppUri(jid);
                                if (xmppContact == null) {
                                    xmppContact = ClientCommonApplication.getInstance().getXmppContactManager()
                                            .createTempXmppContact((ExtendedContact) contact);
                                }
                                if (xmppContact != null) {
                                    onlineContacts.add(xmppContact);
                                    break;
                                }
                            }
                        }

                    } else {
                        // Other contacts are added as they are; the loop below casts each non-SIP
                        // contact to XMPPContact.
                        onlineContacts.add(contact);
                    }
                }

            } else if (isSIPConnected) {
                onlineContacts.addAll(ClientCommonApplication.getInstance().getSipSimpleManager().getSipSimpleContacts());
            }



            // With no contacts found, a toast is shown and no dialog is built.
            if (onlineContacts.size() == 0) {
                Toast.makeText(
                        getActivity(),
                        R.string.group_chat_no_buddies_found,
                        Toast.LENGTH_SHORT).show();
            } else {
                // buddies is filled in the same order as onlineContacts, so a tapped row's
                // position indexes both lists.
                List<ParticipantData> buddies = new ArrayList<ParticipantData>();
                int presenceResId;
                for (AbstractContact contact : onlineContacts) {
                    String uri;
                    if (contact instanceof SipSimpleContact) {
                        SipSimpleContact sipSimpleContact = (SipSimpleContact) contact;
                        SipSimplePresence presence = sipSimpleContact.getPresence();
                        if (presence != null) {
                            presenceResId = ResUtils.getSipSimpleStatusResId(presence.getPresenceMode());
                        } else {
                            // A contact with no presence gets the status resource for an empty
                            // mode.
                            presenceResId = ResUtils.getSipSimpleStatusResId("");
                        }
                        uri = sipSimpleContact.getUri();
                    } else {
                        XMPPContact xmppContact = (XMPPContact) contact;
                        presenceResId = ResUtils.getXMPPStatusResId(xmppContact);
                        uri = xmppContact.getUri();
                    }

                    buddies.add(new ParticipantData(uri, presenceResId,
                            contact.getDisplayName()));
                }

                final ParticipantAdapter adapter = new ParticipantAdapter(getActivity(), buddies, false);

                ListView list = new ListView(getActivity());
                list.setDivider(getResources().getDrawable(R.color.listitem_divider_color));
                list.setDividerHeight(1);
                list.setCacheColorHint(getResources().getColor(R.color.listview_background));
                list.setAdapter(adapter);

                Builder builder = new Builder(getActivity());
                builder.setTitle(R.string.start_new_chat)
                        .setContentView(list)
                        .setNegativeButton(R.string.cancel, null);
                // Final so the row listener below can dismiss it.
                final ThemedAlertDialog dialog = builder.build();

                list.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView< ?> adapter, View v, int chooseItem, long id) {
                        dialog.dismiss();
                        // chooseItem indexes onlineContacts directly, which works because the
                        // adapter rows were built from it one for one.
                        AbstractContact contact = onlineContacts.get(chooseItem);

                        // The contact's runtime type decides whether an XMPP or a SIP SIMPLE chat
                        // is created.
                        if (contact instanceof XMPPContact) {
                        	mChatManagementListener.onCreateChat((XMPPContact) contact);
                        } else if (contact instanceof SipSimpleContact) {
                        	mChatManagementListener.onCreateSipSimpleChat((SipSimpleContact) contact);
                        }
                    }
                });

                dialog.show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.connectionlost, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resolves the id returned by the single-chat chooser: XMPP is tried when connected, and SIP
     * SIMPLE only otherwise. An empty id, an unknown contact or no connection does nothing and
     * shows no toast.
     */
    private void onAddNewChat(String jid) {
        if (!StringUtils.isEmpty(jid)) {
            boolean isXMPPConnected = ClientCommonApplication.getInstance().isXmppConnected();
            boolean isSIPConnected = ClientCommonApplication.getInstance().isSipSimpleConnected();

            if (isXMPPConnected) {
                XMPPContact selectedContact = ClientCommonApplication.getInstance().getXmppContactManager()
                        .findContactByXmppUri(jid);
                if (selectedContact != null) {
                	mChatManagementListener.onCreateChat(selectedContact);
                }

            } else if (isSIPConnected) {
                SipSimpleContact selectedContact = ClientCommonApplication.getInstance().getSipSimpleManager()
                        .getSipSimpleContact(jid);
                if (selectedContact != null) {
                	mChatManagementListener.onCreateSipSimpleChat(selectedContact);
                }
            }
        }
    }

    /**
     * The group chat is always created through the XMPP manager, so XMPP must be connected.
     */
    protected void onAddGroupChat(String subject, ArrayList<String> jidList) {
        if (!ClientCommonApplication.getInstance().isXmppConnected()) {
            Toast.makeText(getActivity(), R.string.connectionlost, Toast.LENGTH_SHORT).show();
        } else {
            ClientCommonApplication.getInstance().getXmppManager().createGroupChat(subject, jidList);
        }
    }

    @Override
    public void onContactDataChanged() {
        // Posts instead of refreshing here, so the adapter is touched only on the handler's
        // thread.
        handler.sendEmptyMessage(ACTION_CHAT_BEAN_CHANGED);
    }

    @Override
    public void onAddressBookLoaded() {
        // A finished address-book load is handled like any other contact change.
        onContactDataChanged();
    }

    @Override
    public void onChatBeanDataChanged(ChatBean newChatbean) {
        Log.d(TAG, "onChatBeanDataChanged#started");
        // Logs the bean's details only when one was passed; a null bean still triggers a refresh.
        if (newChatbean != null) {
            Log.d(TAG, "onChatBeanDataChanged#started. newChatbean=" + newChatbean.toString());
        }
        handler.sendEmptyMessage(ACTION_CHAT_BEAN_CHANGED);
        Log.d(TAG, "onChatBeanDataChanged#finished");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With RESULT_OK the chooser must return an Intent, because data is read without a null
        // check.
        if (requestCode == PICK_GROUP_CHAT_PARTICIPANTS) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> jidList = data.getStringArrayListExtra("SELECTED_BUDDIES_EXTRA");
                // Group chats made from the chooser get an empty subject.
                onAddGroupChat("", jidList);
            }
        } else if (requestCode == PICK_SINGLE_CHAT_PARTICIPANT) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing extra gives null here, which onAddNewChat(String) ignores after its
                // empty check.
                String jid = data.getStringExtra("SELECTED_BUDDY_EXTRA");
                onAddNewChat(jid);
            }

        }
    }
}
