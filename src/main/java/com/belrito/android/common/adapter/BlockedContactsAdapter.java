/*
 * Supplies rows for a list of blocked contacts. The list is held by reference and replaced through
 * updateContacts, which refreshes the view. getView reuses recycled rows through a Holder kept in
 * the view tag and fills each row from its contact. Every row shows the blocked icon, whatever the
 * contact's presence.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.sipsimple.SipSimpleContact;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

import java.util.ArrayList;

import org.belrito.android.R;

/**
 * Rows of the blocked SIP SIMPLE contacts: avatar, name, SIP URI and the blocked icon.
 */
public class BlockedContactsAdapter extends BaseAdapter {

    /**
     * Not copied; changes the owner makes to this list show at the next refresh.
     */
    private ArrayList<AbstractContact> contacts;
    private final LayoutInflater layoutInflater;

    private static class Holder {
        ImageView avatar;
        ImageView presenceIcon;
        TextView name;
        TextView uri;
    }

    public BlockedContactsAdapter(Context context, ArrayList<AbstractContact> contacts) {
        this.contacts = contacts;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void updateContacts(ArrayList<AbstractContact> contacts) {
        this.contacts = contacts;
        // Tells the ListView to read the count and rows again from the new list.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow a contact when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Holder holder;
        if (view == null) {
            view = layoutInflater.inflate(R.layout.contact_info_layout_raw, parent, false);
            holder = new Holder();
            holder.avatar = (ImageView) view.findViewById(R.id.avatar);
            holder.presenceIcon = (ImageView) view.findViewById(R.id.presenceicon);
            holder.name = (TextView) view.findViewById(R.id.contactname);
            // The layout's presence-message line is reused to show the contact's SIP URI.
            holder.uri = (TextView) view.findViewById(R.id.presencemessage);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        AbstractContact contact = contacts.get(position);
        holder.name.setText(contact.getDisplayName());
        holder.uri.setText(SipSimpleUtils.partialStripSipUri(contact.getSipUri()));
        holder.presenceIcon.setImageResource(R.drawable.status_blocked);
        // The avatar is set on every bind, so a recycled row never keeps the previous contact's
        // picture; only SipSimpleContact can supply its own drawable.
        if (contact instanceof SipSimpleContact && ((SipSimpleContact) contact).getAvatarDrawable() != null) {
            holder.avatar.setImageDrawable(((SipSimpleContact) contact).getAvatarDrawable());
        } else {
            holder.avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
        }
        return view;
    }
}
