/*
 * Binds a list of HostedRoom entries to list rows. Each row shows a display name, passed with the
 * current search text through TextHighlighter.getHighlightedName, and the room JID on a second
 * line. updateRooms swaps the room list and the search text together and redraws. getView reuses
 * recycled rows through a Holder stored in each row's tag.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrito.android.common.view.utils.TextHighlighter;

import java.util.ArrayList;

import org.belrito.android.R;
import org.jivesoftware.smackx.muc.HostedRoom;

/**
 * Rows of the room search: the room name, with the search text highlighted, and its JID.
 */
public class RoomListAdapter extends BaseAdapter {

    /**
     * Replaced as a whole by updateRooms and never edited in place here. getCount calls size() on
     * it, so it has to be non-null.
     */
    private ArrayList<HostedRoom> rooms;
    /**
     * Starts as an empty string, so rows bound before the first updateRooms still pass a string to
     * the highlighter.
     */
    private String searchStr = "";
    private final LayoutInflater layoutInflater;
    private final TextHighlighter textHighlighter;

    private static class Holder {
        TextView name;
        TextView jid;
    }

    public RoomListAdapter(Context context, ArrayList<HostedRoom> rooms) {
        this.rooms = rooms;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        textHighlighter = new TextHighlighter(context);
    }

    public void updateRooms(ArrayList<HostedRoom> rooms, String searchStr) {
        this.rooms = rooms;
        this.searchStr = searchStr;
        // Makes the list call getCount and getView again, so the new rooms and the new highlight
        // both appear.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rooms.size();
    }

    @Override
    public Object getItem(int position) {
        return rooms.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Holder holder;
        // A row is inflated only when the list has none to recycle. The Holder kept in its tag
        // spares the findViewById lookups on every later bind.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.room_list_item, parent, false);
            holder = new Holder();
            holder.name = (TextView) view.findViewById(R.id.room_name);
            holder.jid = (TextView) view.findViewById(R.id.room_jid);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        HostedRoom room = rooms.get(position);
        // A room with a null or empty name shows its JID on both lines, and the search text is
        // then highlighted inside the JID.
        String name = TextUtils.isEmpty(room.getName()) ? room.getJid() : room.getName();
        holder.name.setText(textHighlighter.getHighlightedName(name, searchStr));
        holder.jid.setText(room.getJid());
        return view;
    }
}
