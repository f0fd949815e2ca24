/*
 * Adapts a list of SpinnerListItem entries into rows of a checkable text view, each row reading
 * its text and checked state from the item at its position; getCount and getItem use the same list
 * the adapter was built with.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

import org.belrito.android.R;

public class SpinnerListAdapter extends ArrayAdapter<SpinnerListItem> {

    private class Holder {
        CheckedTextView item;
    }

    private List<SpinnerListItem> items;

    public SpinnerListAdapter(Context context, List<SpinnerListItem> items) {
        super(context, R.layout.spinner_item_general, items);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the root's layout parameters from the XML are not
            // applied against the spinner.
            convertView = inflater.inflate(R.layout.spinner_item_general, null);
            holder.item = (CheckedTextView) convertView.findViewById(R.id.spinner_item_text);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        SpinnerListItem listItem = items.get(position);
        holder.item.setText(listItem.getText());
        // The checked state is set on every bind, because a recycled row still holds the state of
        // the item it showed before.
        holder.item.setChecked(listItem.isChecked());
        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SpinnerListItem getItem(int position) {
        return items.get(position);
    }

}
