/*
 * Supplies rows for contacts from directory searches and local lists. The list and search string
 * are held by reference and replaced through updateDirectoryList. getView fills recycled rows
 * through a ViewHolder: the name is shown with the search string highlighted, the default number
 * goes on the second line, and the avatar shows whether the contact came from the directory.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.view.utils.TextHighlighter;
import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.util.ArrayList;

import org.belrito.android.R;

/**
 * Rows of directory search results and local contacts: avatar, name with the search string
 * highlighted, and the default number. The list is kept by reference.
 */
public class DirectoryListAdapter extends BaseAdapter {

    private ArrayList<ContactInfo> list;
    private String searchStr;
    private TextHighlighter textHighlighter;
    private LayoutInflater layoutInflater;

    private static class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView number;
    }

    public DirectoryListAdapter(Context context, ArrayList<ContactInfo> list, String searchStr) {
        this.list = list;
        this.searchStr = searchStr;
        textHighlighter = new TextHighlighter(context);
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * The caller refreshes the view with notifyDataSetChanged.
     */
    public void updateDirectoryList(ArrayList<ContactInfo> list, String searchStr) {
        this.list = list;
        this.searchStr = searchStr;
    }

    @Override
    public int getCount() {
        // The list must not be null; an empty list gives an empty view.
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
        ViewHolder holder;
        if (view == null) {
            view = layoutInflater.inflate(R.layout.contact_info_layout_raw, parent, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) view.findViewById(R.id.avatar);
            holder.name = (TextView) view.findViewById(R.id.contactname);
            holder.number = (TextView) view.findViewById(R.id.presencemessage);
            // Hidden only when the row is first inflated, so recycled rows keep it hidden;
            // INVISIBLE keeps its space in the layout.
            view.findViewById(R.id.presenceicon).setVisibility(View.INVISIBLE);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        ContactInfo contact = list.get(position);
        // A contact without a name shows its number in the name line.
        String name = TextUtils.isEmpty(contact.getDisplayName()) ? contact.getDefaultNumber() : contact.getDisplayName();
        // The highlighted text is built from the name or the number, whichever is shown in the
        // name line.
        holder.name.setText(textHighlighter.getHighlightedName(name, searchStr));
        holder.number.setText(contact.getDefaultNumber());
        // Directory results get the directory avatar and every other contact gets the default one;
        // the avatar is set on every bind because rows are recycled.
        holder.avatar.setImageDrawable(contact.isDirectory() ? AvatarUtils.getDirectoryAvatarImage()
                : AvatarUtils.getDefaultAvatarImage());
        return view;
    }
}
