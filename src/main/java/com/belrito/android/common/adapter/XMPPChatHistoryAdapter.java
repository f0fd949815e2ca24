/*
 * Shows a chat's stored messages as rows in time order, each with an avatar, a sender name,
 * rendered text with smiley images, and a time or delivery-status line. The list is kept sorted by
 * archived time, ascending. The constructor, replaceStory and addRecord all sort while holding the
 * list object's monitor, and addRecord either appends a message or replaces a SIP SIMPLE message
 * with the same archived time. getView inflates or reuses a row, and initChatView fills it as a
 * message this side did not receive, an incoming one or a system notice, looking the sender up
 * through the application's XMPP or SIP SIMPLE managers.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.view.utils.SmileyImageGetter;
import com.belrito.android.sipsimple.SipSimpleContact;
import com.belrito.android.sipsimple.SipSimpleMessage;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.database.DBMessage;
import com.welmelin.android.common.util.DateUtils;
import com.welmelin.android.common.util.SmileyHelper;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class XMPPChatHistoryAdapter extends BaseAdapter {

    /**
     * Read at bind time: delivery-status lines are shown only when this is false.
     */
    private boolean isGroupChat;
    /**
     * Held by reference, not copied; its monitor is the lock used by the constructor, replaceStory
     * and addRecord.
     */
    private List<DBMessage> messages;
    private final Context context;
    private LayoutInflater layoutInflater;
    private final SmileyImageGetter smileyImageGetter;
    /**
     * The four status drawables are loaded once and shared by all rows.
     */
    private Drawable messageSendingDrawable;
    private Drawable messageServerRejectedDrawable;
    private Drawable messageUserRejectedDrawable;
    private Drawable messageDeliveredDrawable;

    /**
     * layout is the row root itself; messageLayout and systemMessageView are toggled so that a row
     * shows either a normal message or a system notice.
     */
    class Holder {
        ImageView avatar;
        TextView timeTextView;
        TextView nameTextView;
        TextView messageTextView;
        TextView systemMessageView;
        LinearLayout layout;
        LinearLayout messageLayout;
    }

    public XMPPChatHistoryAdapter(final Context context, List<DBMessage> messages, boolean isGroupChat) {
        this.context = context;
        this.isGroupChat = isGroupChat;
        this.smileyImageGetter = new SmileyImageGetter(context);
        // Sorting under the list's own monitor keeps it consistent with addRecord calls that lock
        // the same list.
        synchronized (messages) {
            this.messages = messages;
            sort();
        }
        messageSendingDrawable = context.getResources().getDrawable(R.drawable.message_sending);
        messageServerRejectedDrawable = context.getResources().getDrawable(R.drawable.message_server_rejected);
        messageUserRejectedDrawable = context.getResources().getDrawable(R.drawable.message_user_rejected);
        messageDeliveredDrawable = context.getResources().getDrawable(R.drawable.message_delivered);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setChatBean(ChatBean chatBean) {
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        DBMessage dBMessage = (DBMessage) getItem(position);
        Holder holder;
        if (view == null) {
            view = layoutInflater.inflate(R.layout.chat_message_item, parent, false);
            holder = new Holder();
            holder.avatar = (ImageView) view.findViewById(R.id.avatar);
            holder.nameTextView = (TextView) view.findViewById(R.id.chat_participant_name);
            holder.timeTextView = (TextView) view.findViewById(R.id.chat_messageitem_time);
            holder.messageTextView = (TextView) view.findViewById(R.id.chat_messageitem_content);
            holder.layout = (LinearLayout) view;
            holder.messageLayout = (LinearLayout) view.findViewById(R.id.chat_messageitem_layout);
            holder.systemMessageView = (TextView) view.findViewById(R.id.system_message_view);
            view.setTag(holder);
            // long click copies the raw message text to the clipboard
            view.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // The holder is read from the clicked view and the text from messageTextView's
                    // tag, which initChatView sets to the unrendered message on every bind, so a
                    // recycled row copies the message it currently shows.
                    Holder holder = (Holder) v.getTag();
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    String content = (String) holder.messageTextView.getTag();
                    clipboard.setText(content.toString());
                    Toast.makeText(context, context.getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        } else {
            holder = (Holder) view.getTag();
        }
        initChatView(holder, dBMessage);
        return view;
    }

    /**
     * Each bind first resets what a recycled row may carry over, such as the time view's status
     * drawable, and then fills in the avatar, name, text and time.
     */
    private void initChatView(Holder holder, DBMessage dBMessage) {
        Log.d("XMPPChatHistory", "[simple] initViewData");
        String message = dBMessage.getMessage();
        // Smiley codes become HTML. "&nbsp;" is turned back into plain spaces before
        // Html.fromHtml, which resolves smiley images through smileyImageGetter.
        message = SmileyHelper.strToHtml(message).replace("&nbsp;", " ");
        Spanned styledResults = Html.fromHtml(message, smileyImageGetter, null);
        holder.messageTextView.setText(styledResults);
        // The tag keeps the raw message for the long-click copy, separate from the rendered text.
        holder.messageTextView.setTag(dBMessage.getMessage());
        holder.timeTextView.setCompoundDrawables(null, null, null, null);
        Date date = new Date(dBMessage.getArchivedTime());
        // A daysDiff of 0 selects a time-only format, both in the delivered status and in the
        // plain time line below.
        long daysDiff = DateUtils.daysDiffFromCurrentDate(date);
        StringBuilder timeText = new StringBuilder();
        boolean statusShown = false;
        // A message not marked received shows the user's own avatar and the sender name string.
        // Only in a one-to-one chat does a SipSimpleMessage get a status line in place of the
        // time.
        if (!dBMessage.isReceived()) {
            holder.layout.setBackgroundResource(R.color.chat_incoming_background_color);
            if (isGroupChat) {
                holder.messageLayout.setVisibility(View.VISIBLE);
                holder.systemMessageView.setVisibility(View.GONE);
            } else {
                if (dBMessage instanceof SipSimpleMessage) {
                    SipSimpleMessage msrpMessage = (SipSimpleMessage) dBMessage;
                    // The states are checked in order (sending, server rejection, user rejection,
                    // delivered), and the first true one picks the drawable and text.
                    if (msrpMessage.isSending()) {
                        holder.timeTextView.setCompoundDrawablesWithIntrinsicBounds(messageSendingDrawable, null, null, null);
                        holder.timeTextView.setText(R.string.message_sending);
                    } else if (msrpMessage.isRejectedFromServer()) {
                        holder.timeTextView.setCompoundDrawablesWithIntrinsicBounds(messageServerRejectedDrawable, null, null, null);
                        holder.timeTextView.setText(R.string.message_server_rejected);
                    } else if (msrpMessage.isRejectedFromUser()) {
                        holder.timeTextView.setCompoundDrawablesWithIntrinsicBounds(messageUserRejectedDrawable, null, null, null);
                        holder.timeTextView.setText(R.string.message_user_rejected);
                    } else if (msrpMessage.isDelivered()) {
                        holder.timeTextView.setCompoundDrawablesWithIntrinsicBounds(messageDeliveredDrawable, null, null, null);
                        if (daysDiff == 0) {
                            String textTime = "";
                            // If the string cannot be formatted with the time argument, the
                            // exception is caught and the string is fetched without arguments.
                            try {
                                textTime = context.getString(R.string.message_delivered_today, DateFormat.getTimeInstance().format(date));
                            } catch (Exception e) {
                                textTime = context.getString(R.string.message_delivered_today);
                            }
                            holder.timeTextView.setText(textTime);
                        } else {
                            String textDateTime = "";
                            try {
                                textDateTime = context.getString(R.string.message_delivered, DateFormat.getDateInstance().format(date), DateFormat.getTimeInstance().format(date));
                            } catch (Exception e) {
                                textDateTime = context.getString(R.string.message_delivered);
                            }
                            holder.timeTextView.setText(textDateTime);
                        }
                    }
                    // When any of the four states holds, statusShown stops the time text at the
                    // end from overwriting the status; a message in none of them gets the plain
                    // time.
                    statusShown = msrpMessage.isSending() || msrpMessage.isRejectedFromServer() || msrpMessage.isRejectedFromUser() || msrpMessage.isDelivered();
                }
            }
            ClientCommonApplication.getInstance().getOwnAvatarManager().setOwnAvatar(holder.avatar);
            holder.nameTextView.setText(R.string.chat_name_sender);
        } else {
            String xmppUri = dBMessage.getUserId();
            // System notices hide the message block, render their HTML in the separate view and
            // return early, so they get no avatar, name or time line.
            if (xmppUri.equals("system_messages_user_id")) {
                holder.layout.setBackgroundResource(R.color.chat_incoming_background_color);
                holder.messageLayout.setVisibility(View.GONE);
                holder.systemMessageView.setVisibility(View.VISIBLE);
                holder.systemMessageView.setText(Html.fromHtml(dBMessage.getMessage()));
                return;
            }
            if (isGroupChat) {
                holder.layout.setBackgroundResource(R.color.chat_outgoing_background_color);
                holder.messageLayout.setVisibility(View.VISIBLE);
                holder.systemMessageView.setVisibility(View.GONE);
            } else {
                holder.layout.setBackgroundResource(R.color.chat_outgoing_background_color);
                holder.messageLayout.setVisibility(View.VISIBLE);
                holder.systemMessageView.setVisibility(View.GONE);
            }
            // The XMPP lookup is used whenever XMPP is enabled, and SIP SIMPLE is tried only
            // otherwise. An unknown sender gets the default avatar, with its raw user id as the
            // name.
            if (ClientCommonApplication.getInstance().isXmppEnabled()) {
                XMPPContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(xmppUri);
                if (xmppContact != null) {
                    xmppUri = xmppContact.getUri();
                    holder.avatar.setTag(xmppUri);
                    ClientCommonApplication.getInstance().getXmppAvatarManager().displayImage(xmppUri, holder.avatar);
                    holder.nameTextView.setText(xmppContact.getDisplayName() + " ");
                } else {
                    holder.avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
                    holder.nameTextView.setText(xmppUri + " ");
                }
            } else if (ClientCommonApplication.getInstance().isSipSimpleEnabled()) {
                SipSimpleContact sContact = ClientCommonApplication.getInstance().getSipSimpleManager().getSipSimpleContact(xmppUri);
                if (sContact != null) {
                    Drawable avatarDrawable = sContact.getAvatarDrawable();
                    if (avatarDrawable != null) {
                        holder.avatar.setImageDrawable(avatarDrawable);
                    } else {
                        holder.avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
                    }
                    holder.nameTextView.setText(sContact.getDisplayName() + " ");
                } else {
                    holder.avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
                    holder.nameTextView.setText(xmppUri + " ");
                }
            }
        }

        // Example: a message archived on an earlier day reads as the date, a space, then the time,
        // while one from today shows the time alone.
        if (daysDiff == 0) {
            timeText.append(DateFormat.getTimeInstance().format(date));
        } else {
            timeText.append(DateFormat.getDateInstance().format(date));
            timeText.append(' ');
            timeText.append(DateFormat.getTimeInstance().format(date));
        }
        if (!statusShown) {
            holder.timeTextView.setText(timeText.toString());
        }
    }

    public void replaceStory(List<DBMessage> messages, boolean isGroupChat) {
        this.isGroupChat = isGroupChat;
        // The lock is the new list, the same one addRecord locks after the swap. The new list is
        // sorted while that lock is held.
        synchronized (messages) {
            this.messages = messages;
            sort();
        }
    }

    public void clearRecords() {
        // Empties the list object in place, and this is the same object the caller passed in.
        messages.clear();
    }

    /**
     * Example: with SIP SIMPLE messages archived at 100 and 200, a new SipSimpleMessage archived
     * at 200 replaces the stored one, found by searching from the end, instead of adding a row.
     * Any other kind of message is always appended, and the list is re-sorted either way.
     */
    public void addRecord(DBMessage dbMessage) {
        synchronized (messages) {
            boolean isNewMessage = true;
            if (dbMessage instanceof SipSimpleMessage) {
                for (int i = messages.size() - 1; i >= 0; i--) {
                    final DBMessage m = messages.get(i);
                    if (m != null && dbMessage.getArchivedTime() == m.getArchivedTime() && (m instanceof SipSimpleMessage)) {
                        messages.set(i, dbMessage);
                        isNewMessage = false;
                        break;
                    }
                }
            }
            if (isNewMessage) {
                messages.add(dbMessage);
            }
            sort();
        }
    }

    /**
     * Orders by archived time, ascending. Equal times compare as 0, and because Collections.sort
     * is stable they keep their list order, so an appended message stays after earlier ones with
     * the same time. When either side is null, the comparator returns -1.
     */
    private void sort() {
        Collections.sort(messages, new Comparator<DBMessage>() {
            @Override
            public int compare(DBMessage lhs, DBMessage rhs) {
                if (lhs == null || rhs == null) {
                    return -1;
                }
                if (lhs.getArchivedTime() > rhs.getArchivedTime()) {
                    return 1;
                }
                if (lhs.getArchivedTime() >= rhs.getArchivedTime()) {
                    return 0;
                }
                return -1;
            }
        });
    }
}
