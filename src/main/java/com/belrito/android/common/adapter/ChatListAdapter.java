/*
 * Supplies chat list rows from a private copy of the chat manager's list. The constructor copies
 * the list once, unsorted. Each notifyDataSetChanged sorts the manager's chats and copies the list
 * again, and getView reads only from that copy. getView picks the avatar, presence icon and title
 * according to the chat kind: one-to-one XMPP, SIP SIMPLE, or the rest, which are shown as
 * conferences. Message, time and unread count come from ChatBean for every kind.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.chat.SipSimpleChatBean;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.view.utils.SmileyImageGetter;
import com.belrito.android.sipsimple.SipSimpleContact;
import com.belrito.android.sipsimple.SipSimplePresence;
import com.belrito.android.xmpp.XMPPContact;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.util.SmileyHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Rows of the chat list: avatar, presence, title, last message, time and unread count. The rows are
 * a copy of the chat manager's own list, taken at each refresh after sorting it (unread first, then
 * newest), since other threads change that list between refreshes.
 */
public class ChatListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The live list passed in; it is read only when a refresh copies it.
     */
    private final List<ChatBean> source;
    private List<ChatBean> list;
    private final LayoutInflater layoutInflater;
    private final SmileyImageGetter smileyImageGetter;

    private static class Holder {
        ImageView avatar;
        ImageView presence;
        TextView title;
        TextView lastMessage;
        TextView time;
        TextView unread;
    }

    public ChatListAdapter(Context context, List<ChatBean> list) {
        this.context = context;
        this.source = list;
        this.list = new ArrayList<ChatBean>(list);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        smileyImageGetter = new SmileyImageGetter(context);
    }

    @Override
    public void notifyDataSetChanged() {
        // Sorting must come before the copy; copying first would keep the old order until the next
        // refresh.
        MockMSRPChatManager.getInstance().sortChats();
        list = new ArrayList<ChatBean>(source);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Holder holder;
        if (view == null) {
            view = layoutInflater.inflate(R.layout.chat_list_item, parent, false);
            holder = new Holder();
            holder.avatar = (ImageView) view.findViewById(R.id.avatar);
            holder.presence = (ImageView) view.findViewById(R.id.presenceicon);
            holder.title = (TextView) view.findViewById(R.id.chat_title);
            holder.lastMessage = (TextView) view.findViewById(R.id.chat_last_message);
            holder.time = (TextView) view.findViewById(R.id.chat_time);
            holder.unread = (TextView) view.findViewById(R.id.chat_unread_count);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        ChatBean chatBean = list.get(position);
        String title = chatBean.getTitle();
        // Cleared on every bind because only one-to-one rows set a tag, and a recycled row could
        // still carry another contact's URI.
        holder.avatar.setTag(null);
        // Reset on every bind since rows are recycled and all branches below set an icon.
        holder.presence.setVisibility(View.VISIBLE);
        if (chatBean instanceof SingleChatBean) {
            XMPPContact contact = ((SingleChatBean) chatBean).getContact();
            title = contact.getDisplayName();
            holder.avatar.setTag(contact.getUri());
            // The avatar is loaded by the XMPP avatar manager, keyed by the contact URI also
            // stored in the tag.
            ClientCommonApplication.getInstance().getXmppAvatarManager().displayImage(contact.getUri(), holder.avatar);
            holder.presence.setImageResource(ResUtils.getXMPPStatusResId(contact));
        } else if (chatBean instanceof SipSimpleChatBean) {
            SipSimpleContact contact = ((SipSimpleChatBean) chatBean).getContact();
            title = contact.getDisplayName();
            holder.avatar.setImageDrawable(contact.getAvatarDrawable() != null ? contact.getAvatarDrawable()
                    : AvatarUtils.getDefaultAvatarImage());
            SipSimplePresence presence = contact.getPresence();
            // With no presence, an empty mode string is passed to pick the status icon.
            holder.presence.setImageResource(ResUtils.getSipSimpleStatusResId(presence != null ? presence.getPresenceMode() : ""));
        } else {
            if (chatBean instanceof GroupChatBean) {
                // Chats that are none of the three known kinds keep the title from getTitle.
                title = ((GroupChatBean) chatBean).getRoomName(context);
            }
            holder.avatar.setImageResource(R.drawable.avatar_conference);
            // A group chat shows whether its room is joined.
            boolean joined = chatBean instanceof GroupChatBean && ((GroupChatBean) chatBean).getXmppRoom().getChat() != null
                    && ((GroupChatBean) chatBean).getXmppRoom().getChat().isJoined();
            holder.presence.setImageResource(joined ? R.drawable.status_available : R.drawable.status_offline);
        }
        holder.title.setText(title);

        String lastMessage = chatBean.getLastMessage();
        // An empty message clears the line; otherwise the text is turned into HTML with smiley
        // images.
        holder.lastMessage.setText(TextUtils.isEmpty(lastMessage) ? ""
                : Html.fromHtml(SmileyHelper.strToHtml(lastMessage), smileyImageGetter, null));
        // formatSameDayTime shows only the time for a message from today and only the date for an
        // older one.
        holder.time.setText(chatBean.getLastMessageTime() == null ? "" : android.text.format.DateUtils.formatSameDayTime(
                chatBean.getLastMessageTime().getTime(), System.currentTimeMillis(), DateFormat.SHORT, DateFormat.SHORT));
        int unread = chatBean.getNewMessageCount();
        // The count is hidden at zero; the text is still set so a recycled row never shows an old
        // number.
        holder.unread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        holder.unread.setText(String.valueOf(unread));
        return view;
    }
}
