/*
 * An ArrayAdapter that shows each item's text and reports every row's enabled state from its
 * DialogListItem.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Rows of a choice dialog, one text line per DialogListItem; disabled items can't be picked.
 */
public class DialogListAdapter extends ArrayAdapter<DialogListItem> {

    public DialogListAdapter(Context context, List<DialogListItem> items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled for each row, so disabled rows ignore
        // taps.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Also greys the recycled row's view to match the item's state.
        view.setEnabled(isEnabled(position));
        return view;
    }
}
