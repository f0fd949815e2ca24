/*
 * Supplies rows for a list of group chat participants taken from ParticipantData. The useCheckBox
 * flag picks one of two row layouts for the adapter's whole life. One is a selection row with a
 * checkbox and an in-chat marker; the other is a participant row with a role badge and role text.
 * Rows are recycled through a Holder stored in each view's tag. Avatars come from the SIP SIMPLE
 * contact when SIP SIMPLE is enabled, and from XmppAvatarManager otherwise. Names are highlighted
 * with the search string passed to update, when it is not empty.
 */
package com.belrito.android.xmpp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.contacts.avatars.XmppAvatarManager;
import com.belrito.android.common.view.utils.TextHighlighter;
import com.belrito.android.sipsimple.SipSimpleContact;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Adapter for the group chat participants
 */
public class ParticipantAdapter extends BaseAdapter
{
    private Context                 mContext;
    /**
     * The list reference is kept as given, so later changes to the caller's list appear on the
     * next redraw.
     */
    private List<ParticipantData>   mParticipants;
    /**
     * Fixed at construction. getView reuses any convertView by its tag and assumes it was inflated
     * from the same layout.
     */
    private boolean                 mUseCheckBox;
    private XmppAvatarManager       xmppAvatarManager;
    /**
     * Null until update is called, which leaves names unhighlighted.
     */
    private String                  mSearchStr;
    private TextHighlighter         textHighlighter;
    private LayoutInflater          layoutInflater;

    public ParticipantAdapter(Context context, List<ParticipantData> participants, boolean useCheckBox)
    {
        mContext = context;
        mUseCheckBox = useCheckBox;
        mParticipants = participants;
        xmppAvatarManager = ClientCommonApplication.getInstance().getXmppAvatarManager();
        textHighlighter = new TextHighlighter(context);
        layoutInflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Holder holder;

        // A new Holder leaves the other layout's fields null: checkbox rows have no role views,
        // and participant rows have no checkbox or in-chat view.
        if (convertView == null)
        {
            holder = new Holder();
            if (mUseCheckBox)
            {
                convertView = layoutInflater.inflate(R.layout.chat_add_participant_item, parent,
                        false);
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.buddy_selected);
                holder.isInChat = (TextView) convertView.findViewById(R.id.is_in_chat);
            }
            else
            {
                convertView = layoutInflater.inflate(R.layout.group_chat_participant_item, parent,
                        false);
                holder.contactRoleBadge = (ImageView) convertView
                        .findViewById(R.id.badge_contact_role);
                holder.contactrole = (TextView) convertView.findViewById(R.id.contactrole);
            }
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.presence = (ImageView) convertView.findViewById(R.id.presence);
            holder.contactname = (TextView) convertView.findViewById(R.id.contactname);

            convertView.setTag(holder);
        }
        else
        {
            holder = (Holder) convertView.getTag();
        }

        ParticipantData entity = mParticipants.get(position);
        String uri = entity.getContactUri();
        holder.avatar.setTag(uri);
        // The SIP SIMPLE path sets the avatar right away and falls back to the default avatar
        // image when the contact has none.
        if(ClientCommonApplication.getInstance().isSipSimpleEnabled()){
            SipSimpleContact sipSimpleContact  = 
                   ClientCommonApplication.getInstance().getSipSimpleManager().getSipSimpleContact(uri);
            Drawable avatarDrawable = sipSimpleContact.getAvatarDrawable();
            if(avatarDrawable != null){
                holder.avatar.setImageDrawable(avatarDrawable);
            }else
                holder.avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
            
        }else {
            xmppAvatarManager.displayImage(uri, holder.avatar);
        }
        
        // presenceId is used as a drawable resource id.
        holder.presence.setImageResource(entity.getPresenceId());

        populateNameField(holder, entity);

        if (mUseCheckBox)
        {
            // Shows the stored selection. updateBuddySelection toggles only the view, so the
            // caller updates ParticipantData through setSelected separately.
            holder.checkbox.setChecked(entity.isSelected());
            if (entity.isInChat())
                holder.isInChat.setVisibility(View.VISIBLE);
            else
                holder.isInChat.setVisibility(View.GONE);
        }
        else
        {
            // Guards against a Holder that came from the checkbox layout, where these views are
            // null.
            if (holder.contactRoleBadge != null && holder.contactrole != null)
            {
                String role = entity.getRole();
                // Owner is checked before moderator. The role string is shown as it is, and any
                // role matching neither test hides both the badge and the text.
                if (GroupChatBean.isRoleOwner(role))
                {
                    holder.contactRoleBadge.setImageResource(R.drawable.badge_owner);
                    holder.contactRoleBadge.setVisibility(View.VISIBLE);
                    holder.contactrole.setText(role);
                    holder.contactrole.setVisibility(View.VISIBLE);
                }
                else if (GroupChatBean.isRoleModerator(role))
                {
                    holder.contactRoleBadge.setImageResource(R.drawable.badge_moderator);
                    holder.contactRoleBadge.setVisibility(View.VISIBLE);
                    holder.contactrole.setText(role);
                    holder.contactrole.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.contactRoleBadge.setVisibility(View.GONE);
                    holder.contactrole.setVisibility(View.GONE);
                }
            }
        }
        return convertView;
    }

    /**
     * Requires a row inflated from the checkbox layout; the checkbox is looked up in the given
     * view, not through the Holder.
     */
    public void updateBuddySelection(View v)
    {
        CheckBox checkBox = (CheckBox) v.findViewById(R.id.buddy_selected);
        checkBox.setChecked(!checkBox.isChecked());
    }    
    /**
     * Swaps in the new list and search string, then asks the list to redraw every visible row.
     */
    public void update(ArrayList<ParticipantData> data, String searchStr)
    {
        mParticipants = data;
        mSearchStr = searchStr;

        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return mParticipants.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mParticipants.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids are not stable across update calls.
        return position;
    }

    /**
     * Highlighting is done by TextHighlighter against the current search string.
     */
    private void populateNameField(Holder holder, ParticipantData contact)
    {
        if (TextUtils.isEmpty(mSearchStr))
        {
            holder.contactname.setText(contact.getContactName());
        }
        else
        {
            holder.contactname.setText(textHighlighter.getHighlightedName(
                    contact.getContactName(), mSearchStr));
        }
    }

    private class Holder
    {
        ImageView   avatar;
        TextView    contactname;
        ImageView   presence;
        CheckBox    checkbox;
        ImageView   contactRoleBadge;
        TextView    contactrole;
        TextView    isInChat;
    }
}
