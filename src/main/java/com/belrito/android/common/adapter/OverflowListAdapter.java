package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.belrito.android.R;

/**
 * Rows of an overflow menu. An item created disabled is drawn greyed out and cannot be tapped.
 */
public class OverflowListAdapter extends ArrayAdapter<DialogListItem> {

    public OverflowListAdapter(Context context, List<DialogListItem> items) {
        super(context, R.layout.overflow_list_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.overflow_list_item, parent, false);
        }
        DialogListItem item = getItem(position);
        TextView text = (TextView) convertView.findViewById(R.id.overflow_item_text);
        text.setText(item.getText());
        // Set on every bind because rows are recycled.
        text.setEnabled(item.isEnabled());
        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isEnabled();
    }
}
