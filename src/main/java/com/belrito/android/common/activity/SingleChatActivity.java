/*
 * Shows a one-to-one XMPP conversation on top of ChatActivity. applyChatBean switches the current
 * conversation, reloads its history from MockMSRPChatManager into the list adapter, and refreshes
 * the contact name and presence icon. Outgoing text goes through XMPPSendMessageTask. It captures
 * currentChatBean before running, creates the Smack Chat on first use, sends the text and records
 * it, and re-enables the send button itself only when sending fails. Typing state goes out through
 * xmppManager and, once a Chat exists, also as chat-type messages carrying composing or active
 * extensions. The options menu and its item handler both use getPriorityNumberForXmppContact to
 * decide whether calls are offered and which number is dialled.
 */
package com.belrito.android.common.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.belrito.android.common.adapter.XMPPChatHistoryAdapter;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.ActivePacketExtension;
import com.belrito.android.xmpp.ComposingPacketExtension;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.HtmlUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.util.SmileyHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;

public class SingleChatActivity extends ChatActivity {
    private static final String TAG = Log.getTagClient(SingleChatActivity.class);
    /**
     * Filled from xmppManager in onInitData, and filled again in applyChatBean when a bean without
     * a Smack Chat arrives while this is still null.
     */
    private ChatManager xmppChatManager = null;
    /**
     * Bound in initView. updateContactPresenceStatus sets its image from the contact's XMPP
     * status.
     */
    protected ImageView presenceImageView;

    /**
     * When XMPP is disconnected, only a toast is shown and the current chat stays as it was.
     * Otherwise a bean that is a different object from currentChatBean becomes current: the draft
     * is cleared and its history is loaded. The adapter is refilled, or created on first use. The
     * list then scrolls to the end, presence is refreshed, the unread counter is reset and the
     * manager is told which chat is active. Passing the same bean again only redraws the list.
     */
    @Override
    protected void applyChatBean(ChatBean chat) {
        Log.started(TAG, "setChatBean()#started");

        if (ClientCommonApplication.getInstance().isXmppConnected() == false) {
            Toast.makeText(this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
        }

        else {
            // A bean with no Smack Chat yet will need one created on first send, so the chat
            // manager is made available here.
            if (chat != null && chat.getChat() == null) {
                if (xmppChatManager == null) {
                    xmppChatManager = xmppManager.getChatManager();
                }
            }

            // Reference comparison: a different bean object for the same conversation still counts
            // as a switch and reloads the history.
            if (currentChatBean != chat) {
                currentChatBean = chat;
                // clean the typing data
                editMessage.setText("");

                List<DBMessage> chatHistory = MockMSRPChatManager.getInstance().getChatHistory(chat);

                if (chatHistoryAdapter != null) {
                    chatHistoryAdapter.replaceStory(chatHistory, false);
                    chatHistoryAdapter.setChatBean(currentChatBean);
                    chatHistoryAdapter.notifyDataSetChanged();
                    handler.sendEmptyMessage(0);
                }

                else {
                    chatHistoryAdapter = new XMPPChatHistoryAdapter(this, chatHistory, false);
                    chatHistoryAdapter.setChatBean(currentChatBean);
                    chatlistView.setAdapter(chatHistoryAdapter);
                }

                // Selecting position getCount(), one past the last row, scrolls the list to the
                // newest message.
                chatlistView.setSelection(chatHistoryAdapter.getCount());
                updateContactPresenceStatus();
                chat.clearNewMessageCount();
                // The current chat is stored before notifyChatChanged runs, so listeners reacting
                // to the change already see the new chat.
                MockMSRPChatManager.getInstance().setCurrentChat(currentChatBean);
                MockMSRPChatManager.getInstance().notifyChatChanged(null);
            }

            else {
                if (chatHistoryAdapter != null) {
                    chatHistoryAdapter.notifyDataSetChanged();
                }
            }

            Log.finished(TAG, "setChatBean()#finished");
        }
    }

    /**
     * Sets contact presence status icon.
     */
    @Override
    protected void updateContactPresenceStatus() {
        Log.started(TAG, "setContactPresenceStatus()#started");

        // Casts the current bean to SingleChatBean, then sets both the title name and the presence
        // icon from its contact.
        if (currentChatBean != null) {
            SingleChatBean singleChat = (SingleChatBean)currentChatBean;
            tvdisplayname.setText(singleChat.getContact().getDisplayName());
            XMPPContact contact = singleChat.getContact();
            presenceImageView.setImageResource(ResUtils.getXMPPStatusResId(contact));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.chat_view_single;
    }

    @Override
    public List<DBMessage> getChatBeanMessages() {
        // History is fetched again from the manager on each call, not cached here.
        return MockMSRPChatManager.getInstance().getChatHistory(currentChatBean);
    }

    @Override
    public void initView() {
        super.initView();
        // The icon view must be bound before updateContactPresenceStatus runs, so this follows
        // super.initView and precedes the refresh.
        presenceImageView = (ImageView)findViewById(R.id.presenceicon);
        updateContactPresenceStatus();
    }

    @Override
    public void onContactChanged(AbstractContact contact) {
        Log.started(TAG, "onContactChanged()#started   contact=" + contact);

        if (currentChatBean != null) {
            SingleChatBean singleChat = (SingleChatBean)currentChatBean;
            if (contact instanceof XMPPContact) {
                // Only an update for the contact of the open chat is applied. The URIs are
                // compared, and on a match the new object replaces the bean's contact. Message 1
                // is then posted to the inherited handler.
                if (((XMPPContact)contact).getUri().equals(singleChat.getContact().getUri())) {
                    singleChat.setContact((XMPPContact)contact);
                    handler.sendEmptyMessage(1);
                }
            }
        }

        Log.finished(TAG, "onContactChanged()#finished");
    }

    @Override
    public void onInitData() {
        super.onInitData();
        // Fetched after the base class has initialised its data, since xmppManager is read here.
        xmppChatManager = xmppManager.getChatManager();
    }

    /**
     * Clears sentTyping and tells xmppManager that composing stopped. If a Smack Chat exists, it
     * also sends a chat message to the session id carrying an ActivePacketExtension. An exception
     * from the xmppManager call is logged and does not stop the second send.
     */
    @Override
    protected void sendCanceledNotification() {
        if (currentChatBean != null) {
            Log.d(TAG, "sendCanceledNotification");
            sentTyping = false;
            try {
                xmppManager.sendCanceledNotification(currentChatBean.getSessionId());
            } catch (Exception e) {
                Log.e(Log.getTagClient(getClass()), "", e);
            }

            if (currentChatBean.getChat() != null) {
                org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message();
                m.setTo(currentChatBean.getSessionId());
                m.setType(org.jivesoftware.smack.packet.Message.Type.chat);
                m.addExtension(new ActivePacketExtension());

                try {
                    currentChatBean.getChat().sendMessage(m);
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Sets sentTyping and reports composing through xmppManager. It also sends a composing
     * extension if a Chat exists. Then it replaces the typing timeout thread with a new one
     * stamped with the current time. The previous thread is flagged canceled first, so each call
     * restarts the timeout from now.
     */
    @Override
    protected void sendTypingNotification() {
        if (currentChatBean != null) {
            Log.d(TAG, "sentTypingNotification");
            sentTyping = true;
            try {
                xmppManager.sendComposingNotification(currentChatBean.getSessionId());
            } catch (Exception e) {
                Log.e(Log.getTagClient(getClass()), "", e);
            }

            if (typingTimoutThread != null) {
                typingTimoutThread.canceled = true;
            }

            if (currentChatBean.getChat() != null) {
                org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message();
                m.setTo(currentChatBean.getSessionId());
                m.setType(org.jivesoftware.smack.packet.Message.Type.chat);
                m.addExtension(new ComposingPacketExtension());

                try {
                    currentChatBean.getChat().sendMessage(m);
                } catch (Exception e) {}
            }

            typingTimoutThread = new TypingTimoutThread(System.currentTimeMillis());
            typingTimoutThread.start();
        }
    }

    @Override
    protected void onTypingNotification() {
        // Reads currentChatBean without a null check, so this expects a chat to be open.
        if (currentChatBean.getChat() != null) {
            SingleChatBean chatBean = (SingleChatBean)currentChatBean;
            String text;
            try {
                // Formats the typing line with the contact's display name. If that throws, for
                // example on a missing contact, the resource without the name is used.
                text = getString(R.string.contact_is_typing, chatBean.getContact().getDisplayName());
            } catch (Exception e) {
                text = getString(R.string.contact_is_typing);
            }

            isTypingTextView.setText(Html.fromHtml("<i>" + text + "</i>"));
            isTypingTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void updateChatTitle() {
        updateContactPresenceStatus();
    }

    @Override
    public void onDataChangedInUi(DBMessage msg) {
        // Refreshes presence before the base class processes the message.
        updateContactPresenceStatus();
        super.onDataChangedInUi(msg);
    }

    @Override
    public void onClick(View v) {
        if (v == btnSend) {
            // Sending is refused with a toast when XMPP is disconnected or the field is empty. The
            // smiley panel is closed in every case.
            removeSmileysLayout();

            // Connection lost
            if (ClientCommonApplication.getInstance().isXmppConnected() == false) {
                Toast.makeText(this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
                return;
            }

            String msg = editMessage.getText().toString();
            if (TextUtils.isEmpty(msg)) {
                Toast.makeText(this, getString(R.string.chat_send_message_null), Toast.LENGTH_SHORT).show();
                return;
            }

            if (currentChatBean != null) {
                // The editable is copied into a SpannableStringBuilder, so the background task
                // works on a snapshot that keeps its smiley spans while the field stays live.
                new XMPPSendMessageTask().execute(new SpannableStringBuilder(editMessage.getText()));
            }
        }

        else {
            super.onClick(v);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Call items are shown only when a contact is known for the session JID and a dialable
        // number is found. Video additionally needs a video licence. Add-participants stays only
        // when rooms are enabled and the bean is a SingleChatBean. View-participants and
        // leave-chat are always removed here.
        boolean resu = super.onPrepareOptionsMenu(menu);

        String xmppUri = currentChatBean.getSessionId();
        XMPPContact contact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(xmppUri);

        // find the priority number
        String uri = getPriorityNumberForXmppContact(xmppUri, contact);

        // Example: the contact exists but has no SIP URI and no address-book entry, so uri is
        // empty and both call items are removed.
        boolean isCallable = !(contact == null || TextUtils.isEmpty(uri));

        // if the contact is not callable, don't show the call items
        MenuItem voice = menu.findItem(R.id.action_call_voice);
        if (voice != null && !isCallable) {
            menu.removeItem(R.id.action_call_voice);
        }

        MenuItem video = menu.findItem(R.id.action_call_video);
        if (video != null && (!isCallable || !LicenseManager.getInstance().isVideoLicensed())) {
            menu.removeItem(R.id.action_call_video);
        }

        // adding participants is kept only when rooms are enabled
        boolean removeAddParticipants = true;
        if (ClientCommonApplication.getInstance().getUCConfiguration().areRoomsEnabled()) {
            if (currentChatBean instanceof SingleChatBean) {
                removeAddParticipants = false;
            }
        }

        if (removeAddParticipants) {
            if (menu.findItem(R.id.action_participants_add) != null) {
                menu.removeItem(R.id.action_participants_add);
            }
        }

        if (menu.findItem(R.id.action_participants_view) != null) {
            menu.removeItem(R.id.action_participants_view);
        }

        if (menu.findItem(R.id.leave_chat) != null) {
            menu.removeItem(R.id.leave_chat);
        }

        return resu;
    }

    /**
     * Returns "" when contact is null. Otherwise it starts from the contact's SIP URI. If the
     * address book holds any ExtendedContact for the JID, the first match's priority number
     * replaces that URI, even when the priority number is empty. Example: SIP URI present and an
     * entry with a priority number, so the priority number is returned.
     */
    private String getPriorityNumberForXmppContact(String xmppUri, XMPPContact contact) {
        String uri = "";
        if (contact != null) {
            // get first sip uri and find if there's a priority number for some of the connected xmpp contacts
            uri = contact.getSipUri();
            ArrayList<ExtendedContact> result = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook()
                    .getContactsByJid(xmppUri);
            if (result != null && !result.isEmpty()) {
                String priorityNumber = result.get(0).getPriorityNumber();
                uri = priorityNumber;
            }
        }
        return uri;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The number is looked up again here instead of reusing the one from menu preparation, so
        // it reflects contact changes since then.
        String xmppUri = currentChatBean.getSessionId();
        XMPPContact contact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(xmppUri);
        String uri = getPriorityNumberForXmppContact(xmppUri, contact);

        if (menuItem.getItemId() == R.id.action_call_voice) {
            CallHelper callHelper = new CallHelper(this);
            // A voice call uses the user's outgoing call option. A video call takes only the
            // number.
            int call_option = CallSettings.getInstance().getOutgoingCallOption();
            callHelper.makeVoiceCall(uri, call_option);
        }
        else if (menuItem.getItemId() == R.id.action_call_video) {
            CallHelper callHelper = new CallHelper(this);
            callHelper.makeVideoCall(uri);
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Sends one message off the UI thread and stores it in history. A null result means nothing
     * was recorded.
     */
    private class XMPPSendMessageTask extends AsyncTask<Editable, Void, DBMessage> {
        private ChatBean chatBean;

        @Override
        protected void onPreExecute() {
            // Captured on the UI thread before the background work, so switching chats mid-send
            // cannot redirect the message. The send button stays disabled to block a second send
            // of the same text.
            chatBean = currentChatBean;
            btnSend.setEnabled(false);
        }

        @Override
        protected DBMessage doInBackground(Editable... params) {
            Log.started(TAG, "XMPPSendMessageTask.doInBackground()#started");
            Chat chat = null;
            // The first send creates the Smack Chat and stores it in the bean, which also lets
            // typing notifications go out as chat messages. If creation fails, null reaches
            // onPostExecute, which keeps the input.
            if (chatBean.getChat() == null) {
                // The contact's URI is the chat partner. xmppMessageListener will receive replies
                // on this Chat.
                chat = xmppManager.createChat(((SingleChatBean) chatBean).getContact().getUri(), xmppMessageListener);
                if (chat == null) {
                    Log.e(TAG, "Cannot create chat");
                    return null;
                }
                // The Chat is stored on the captured bean, not on whatever chat is current now.
                chatBean.setChat(chat);
            }

            else {
                chat = chatBean.getChat();
            }

            // params[0] is the snapshot copied in onClick.
            Editable message = params[0];
            String text = message.toString();
            // replace smiley drawable resource id to text signal
            try {
                // The HTML form carries the spans that SmileyHelper.filterHtml reads. filterFont
                // then strips font markup and the result is trimmed. Any exception falls back to
                // the plain text.
                String htmlText = Html.toHtml(message);
                text = SmileyHelper.filterHtml(htmlText);
                text = HtmlUtils.filterFont(text).trim();
            } catch (Exception e) {
                text = message.toString();
            }

            // If sending throws, null is returned and the text is neither recorded as the last
            // message nor stored in history.
            try {
                chat.sendMessage(text);
            } catch (Exception e) {
                Log.e(Log.getTagClient(getClass()), "", e);
                return null;
            }

            // Last-message fields are set only after a successful send. The record is stored under
            // the session id as not received.
            chatBean.setLastMessage(text);
            chatBean.setLastMessageTime(new Date());
            return addChatRecordNoNotify(chatBean.getSessionId(), false, text);
        }

        @Override
        protected void onPostExecute(DBMessage result) {
            Log.started(TAG, "XMPPSendMessageTask.onPostExecute()#started");
            if (result == null) {
                btnSend.setEnabled(true);
                Log.finished(TAG, "XMPPSendMessageTask.onPostExecute()#finished");
                return;
            }
            editMessage.setText("");
            onDataChangedInUi(result);
            Log.finished(TAG, "XMPPSendMessageTask.onPostExecute()#finished");
        }

        private DBMessage addChatRecordNoNotify(String toUserUri, boolean isReceived, String msgSent) {
            Log.started(TAG, "addChatRecordNoNotify()#started isReceived=" + isReceived);
            // Stores the record through the manager without raising its change notification.
            // onPostExecute refreshes the UI itself.
            return MockMSRPChatManager.getInstance().addChatRecordNoNotify(toUserUri, isReceived, msgSent);
        }
    }

    /**
     * Only request PICK_GROUP_CHAT_PARTICIPANTS with RESULT_OK is handled. The chosen buddies start a group chat with an
     * empty room name, and this screen closes even if that was refused for lack of a connection.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // listens for a group chat create intent incoming from the buddy chooser screen
        if (requestCode == PICK_GROUP_CHAT_PARTICIPANTS && resultCode == RESULT_OK) {
            ArrayList<String> selectedBuddies = data.getStringArrayListExtra("SELECTED_BUDDIES_EXTRA");
            onAddGroupChat("", selectedBuddies);

            // finish this activity
            finish();
        }
    }

    /**
     * Creates the group chat through the application's XMPP manager with the given room name and
     * participant list. When disconnected, it only shows a toast.
     */
    protected void onAddGroupChat(String room, ArrayList<String> participants) {
        if (ClientCommonApplication.getInstance().isXmppConnected() == false) {
            Toast.makeText(this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
        }

        else {
            ClientCommonApplication.getInstance().getXmppManager().createGroupChat(room, participants);
        }
    }
}
