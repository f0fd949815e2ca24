/*
 * Feeds a ListView with a flat list of rows built from contacts, optionally preceded by a
 * favorites section, or with search matches highlighted in the names. getCount and getItem map
 * each row position onto either a section title string or a contact. getView then switches on that
 * item's runtime type to bind a title row or one of three contact renderings, all sharing one
 * contact layout and a ViewHolder kept in the view's tag. Presence, avatars and XMPP contact
 * lookups come from the application singleton at bind time, and the updateContacts methods swap
 * the data and trigger a redraw.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.contacts.avatars.XmppAvatarManager;
import com.belrito.android.common.view.utils.TextHighlighter;
import com.belrito.android.sipsimple.SipSimpleContact;
import com.belrito.android.sipsimple.SipSimplePresence;
import com.belrito.android.sipsimple.SipSimpleUserPresenceState;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.util.ResUtils;

import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ContactListAdapter extends BaseAdapter {

    private Context context;
    private List<AbstractContact> list;
    /**
     * Null in search mode; when non-null, getCount and getItem add section title rows around the
     * contact list.
     */
    private Group favorites;
    /**
     * Empty or null shows names plain; any other value makes populateNameField highlight it in
     * each name.
     */
    private String searchStr;
    private XmppAvatarManager xmppAvatarManager;
    private TextHighlighter textHighlighter;
    private LayoutInflater layoutInflater;
    /**
     * Loaded once in the constructor, and the same Drawable instance is set on the free-text view
     * of every favorite row.
     */
    private Drawable favoriteIcon;
    private int favoriteIconPadding;

    /**
     * One holder type serves both layouts: title rows fill only title, while contact rows fill the
     * other four fields.
     */
    private static class ViewHolder {
        TextView title;
        ImageView presenceIcon;
        ImageView avatar;
        TextView name;
        TextView freeText;
    }

    /**
     * Favorites mode: the search string is empty, so names are never highlighted.
     */
    public ContactListAdapter(Context context, List<AbstractContact> list, Group favorites) {
        this(context, list, favorites, "");
    }

    /**
     * Search mode: there is no favorites group, so no section title rows are added.
     */
    public ContactListAdapter(Context context, List<AbstractContact> list, String searchStr) {
        this(context, list, null, searchStr);
    }

    private ContactListAdapter(Context context, List<AbstractContact> list, Group favorites, String searchStr) {
        this.list = list;
        this.context = context;
        this.favorites = favorites;
        this.searchStr = searchStr;
        xmppAvatarManager = ClientCommonApplication.getInstance().getXmppAvatarManager();
        textHighlighter = new TextHighlighter(context);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        favoriteIcon = context.getResources().getDrawable(R.drawable.favorite_buddy_list);
        favoriteIconPadding = context.getResources().getDimensionPixelOffset(R.dimen.offsetSmall);
    }

    /**
     * Titles are Strings and get type 0, contacts get type 1; with getViewTypeCount returning 2,
     * the ListView only hands a recycled title view to a title position, which the ViewHolder
     * casts in getTitleView and the contact views rely on.
     */
    public int getItemViewType(int position) {
        Object o = this.getItem(position);
        return (o instanceof String) ? 0 : 1;
    }

    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        int count = list.size();
        // An empty contact list yields no rows at all, even when favorites has contacts, so no
        // section titles stand alone.
        if (count == 0) {
            return count;
        }
        // Favorites mode adds the all-contacts title; a non-empty favorites group also adds its
        // own title plus one row per favorite. Example: 5 contacts and 2 favorites give 5 + 1 + 2
        // + 1 = 9 rows.
        if (favorites != null) {
            count++;
            if (!favorites.getContacts().isEmpty()) {
                count += favorites.getContacts().size() + 1;
            }
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        if (favorites == null) {
            return list.get(position);
        }
        // With an empty favorites group, row 0 is the all-contacts title and list rows shift by
        // one. Otherwise the order is: favorites title, favorites, all-contacts title, list. With
        // 2 favorites and 5 contacts (9 rows), positions 1 and 2 are favorites, position 9 - 5 - 1
        // = 3 is the all-contacts title, and position 4 maps to list index 4 - 2 - 2 = 0.
        if (favorites.getContacts().isEmpty()) {
            // all contacts
            return position == 0 ? context.getString(R.string.all_contacts) : list.get(position - 1);
        }
        // favorites
        return position == 0 ? context.getString(R.string.favorites) : (position < favorites.getContacts().size() + 1
            ? favorites.getContacts().get(position - 1) : (position == getCount() - list.size() - 1
                ? context.getString(R.string.all_contacts) : list.get(position - favorites.getContacts().size() - 2)));
    }

    @Override
    public long getItemId(int position) {
        // The row position is the id, so an item's id changes whenever rows before it are added or
        // removed.
        return position;
    }

    public void updateContacts(List<AbstractContact> contactList, Group favorites) {
        updateContacts(contactList, favorites, "");
    }

    public void updateContacts(List<AbstractContact> contactList) {
        updateContacts(contactList, null, "");
    }

    public void updateContacts(List<AbstractContact> contactList, String searchStr) {
        updateContacts(contactList, null, searchStr);
    }

    /**
     * Keeps the given list reference rather than copying it, then asks the view to re-query
     * getCount and getItem. The public overloads set at most one of favorites and searchStr; the
     * single-argument form clears both.
     */
    private void updateContacts(List<AbstractContact> contactList, Group favorites, String searchStr) {
        list = contactList;
        this.favorites = favorites;
        this.searchStr = searchStr;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Object o = getItem(position);
        // Any item that is not a String, XMPPContact or SipSimpleContact is cast to
        // ExtendedContact, so the list is expected to hold only these contact kinds.
        return o instanceof String ? getTitleView(view, parent, (String) o)
            : o instanceof XMPPContact ? getXMPPContactView(view, parent, (XMPPContact) o) : o instanceof SipSimpleContact
                ? getSipSimpleContactView(view, parent, (SipSimpleContact) o) : getExtendedContactView(view, parent, (ExtendedContact) o);
    }

    /**
     * A recycled view reaching this method is always a title layout, because getItemViewType keeps
     * titles apart from contacts.
     */
    private View getTitleView(View view, ViewGroup parent, String title) {
        ViewHolder holder;
        if (view == null) {
            view = layoutInflater.inflate(R.layout.addressbook_item_title, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.title);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.title.setText(title);
        return view;
    }

    /**
     * An ExtendedContact with at least one JID gets an XMPP avatar and presence through
     * getXMPPContact; otherwise it gets a default or conference avatar and no presence icon. This
     * is the only contact kind that can show the favorite marker.
     */
    private View getExtendedContactView(View view, ViewGroup parent, ExtendedContact contact) {
        ViewHolder holder;
        if (view == null) {
            view = layoutInflater.inflate(R.layout.contact_info_layout_raw, parent, false);
            holder = createViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        populateNameField(holder, contact);
        populateFavoritesIcon(holder, contact.isFavorite());
        XMPPContact xmppContact = getXMPPContact(contact);
        if (xmppContact == null) {
            populateNonXMPPContact(holder, contact);
        } else {
            populateXMPPContact(holder, xmppContact);
        }
        return view;
    }

    private View getXMPPContactView(View view, ViewGroup parent, XMPPContact contact) {
        ViewHolder holder;
        if (view == null) {
            view = layoutInflater.inflate(R.layout.contact_info_layout_raw, parent, false);
            holder = createViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        populateNameField(holder, contact);
        populateFavoritesIcon(holder, false);
        populateXMPPContact(holder, contact);
        return view;
    }

    /**
     * SIP SIMPLE contacts take their avatar drawable from the contact itself instead of the XMPP
     * avatar manager, and never show the favorite marker.
     */
    private View getSipSimpleContactView(View view, ViewGroup parent, SipSimpleContact contact) {
        ViewHolder holder;
        if (view == null) {
            view = layoutInflater.inflate(R.layout.contact_info_layout_raw, parent, false);
            holder = createViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        populateSimpleContactAvatar(holder, contact);
        populateNameField(holder, contact);
        populateFavoritesIcon(holder, false);
        populateSimpleContactFreeTextAndPresence(holder, contact);
        return view;
    }

    private ViewHolder createViewHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.presenceIcon = (ImageView) view.findViewById(R.id.presenceicon);
        holder.freeText = (TextView) view.findViewById(R.id.presencemessage);
        holder.avatar = (ImageView) view.findViewById(R.id.avatar);
        holder.name = (TextView) view.findViewById(R.id.contactname);
        return holder;
    }

    /**
     * Both branches set the drawable and the padding, because a recycled contact row may still
     * carry the marker from a favorite it showed before.
     */
    private void populateFavoritesIcon(ViewHolder holder, boolean isFavorite) {
        if (isFavorite) {
            holder.freeText.setCompoundDrawablesWithIntrinsicBounds(favoriteIcon, null, null, null);
            holder.freeText.setCompoundDrawablePadding(favoriteIconPadding);
        } else {
            holder.freeText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            holder.freeText.setCompoundDrawablePadding(0);
        }
    }

    private void populateNameField(ViewHolder holder, AbstractContact contact) {
        if (TextUtils.isEmpty(searchStr)) {
            holder.name.setText(contact.getDisplayName());
        } else {
            holder.name.setText(textHighlighter.getHighlightedName(contact.getDisplayName(), searchStr));
        }
    }

    private void populateXMPPContact(ViewHolder holder, XMPPContact xmppContact) {
        String xmppUri = xmppContact.getUri();
        // The avatar view is tagged with the URI before displayImage loads into it;
        // populateNonXMPPContact resets this tag to null when the row is reused.
        holder.avatar.setTag(xmppUri);
        xmppAvatarManager.displayImage(xmppUri, holder.avatar);
        holder.presenceIcon.setVisibility(View.VISIBLE);
        // While XMPP is disconnected, every contact is drawn as offline or requested and its note
        // is cleared. The offline icon needs both a subscription and an entry in the contact
        // manager; otherwise the requested icon is used.
        if (xmppContact.isOffline() || !ClientCommonApplication.getInstance().isXmppConnected()) {
            holder.freeText.setText("");
            if (xmppContact.isSubscribed() && ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(xmppContact.getUri()) != null) {
                holder.presenceIcon.setImageResource(R.drawable.status_offline);
            } else {
                holder.presenceIcon.setImageResource(R.drawable.status_requested);
            }
        } else {
            holder.freeText.setText(xmppContact.getNote());
            holder.presenceIcon.setImageResource(ResUtils.getXMPPStatusResId(xmppContact));
        }
    }

    private void populateNonXMPPContact(ViewHolder holder, ExtendedContact contact) {
        holder.avatar.setTag(null);
        // Contacts with conference numbers get the conference avatar. The presence icon is made
        // INVISIBLE rather than GONE, so it keeps its space in the layout.
        if (!contact.getConfNumberList().isEmpty()) {
            holder.avatar.setImageResource(R.drawable.avatar_conference);
        } else {
            holder.avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
        }
        holder.freeText.setText("");
        holder.presenceIcon.setVisibility(View.INVISIBLE);
    }

    private void populateSimpleContactAvatar(ViewHolder holder, SipSimpleContact contact) {
        if (contact.getAvatarDrawable() == null) {
            holder.avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
        } else {
            holder.avatar.setImageDrawable(contact.getAvatarDrawable());
        }
    }

    private void populateSimpleContactFreeTextAndPresence(ViewHolder holder, SipSimpleContact contact) {
        SipSimplePresence presenceStatus = contact.getPresence();
        holder.presenceIcon.setVisibility(View.VISIBLE);
        // A row counts as offline when there is no presence, its mode text maps to OFFLINE, or the
        // SIP SIMPLE connection is down. Otherwise the free text comes from the presence, and the
        // icon is chosen from the associated text of the mapped state.
        if (presenceStatus == null || SipSimpleUserPresenceState.searchByAssociatedText(presenceStatus.getPresenceMode()) == SipSimpleUserPresenceState.OFFLINE ||
            !ClientCommonApplication.getInstance().isSipSimpleConnected()) {
            holder.freeText.setText("");
            holder.presenceIcon.setImageResource(R.drawable.status_offline);
        } else {
            String presenceFreeText = presenceStatus.getFreeText();
            holder.freeText.setText(presenceFreeText);
            holder.presenceIcon.setImageResource(ResUtils.getSipSimpleStatusResId(
                SipSimpleUserPresenceState.searchByAssociatedText(presenceStatus.getPresenceMode()).getAssociatedText()));
        }
    }

    private XMPPContact getXMPPContact(ExtendedContact contact) {
        // Only the first JID is consulted. A JID unknown to the contact manager still yields a
        // contact through createTempXmppContact, so null is returned only for an empty JID list.
        if (!contact.getJidList().isEmpty()) {
            String xmppUri = contact.getJidList().get(0);
            XMPPContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(xmppUri);
            if (xmppContact == null) {
                return ClientCommonApplication.getInstance().getXmppContactManager().createTempXmppContact(contact);
            }
            return xmppContact;
        } else {
            return null;
        }
    }

}
