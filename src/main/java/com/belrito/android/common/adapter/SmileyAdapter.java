/*
 * Fills a grid with one square ImageView per Smiley, showing its drawable. getItem returns the
 * Smiley itself, so a click handler can read its key. Cells are built in code rather than
 * inflated, and recycled cells keep their size and padding and only get a new image.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belrito.android.common.chat.Smiley;

import java.util.List;

import org.belrito.android.R;

/**
 * Cells of the smiley grid; getItem gives the Smiley.
 */
public class SmileyAdapter extends BaseAdapter {

    private final Context context;
    private final List<Smiley> smileys;
    private final int size;

    public SmileyAdapter(Context context, List<Smiley> smileys) {
        this.context = context;
        this.smileys = smileys;
        // The cast truncates the dimension before doubling it. For example, 24.6 px becomes 24,
        // giving 48 px cells.
        size = (int) context.getResources().getDimension(R.dimen.smiley_bounds) * 2;
    }

    @Override
    public int getCount() {
        return smileys.size();
    }

    @Override
    public Object getItem(int position) {
        return smileys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ImageView imageView = (ImageView) view;
        if (imageView == null) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // A quarter of the side on every edge leaves half the cell for the image. With 48 px
            // cells that is 12 px padding and 24 px for the drawable, which CENTER_INSIDE scales
            // down to fit but never enlarges.
            imageView.setPadding(size / 4, size / 4, size / 4, size / 4);
        }
        imageView.setImageResource(smileys.get(position).getDrawableResId());
        return imageView;
    }
}
