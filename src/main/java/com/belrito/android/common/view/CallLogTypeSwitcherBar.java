/*
 * Inflates four buttons from a layout and tags each with its filter value. A click reads the tag
 * back and passes it to setCurrentFilter, which marks the matching button selected and disabled,
 * enables the rest, and reports the old and new values to the listener. onLanguageChanged resets
 * all four labels from string resources, so they can be refreshed after a language switch.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.view.listener.OnFilterChangeEventListener;

import org.belrito.android.R;

/**
 * A row of four call log filters with exactly one selected, as in FilterSwitcherBar. The values
 * are the call log types: missed 32, received 64, placed 128, and 16 for all types.
 */
public class CallLogTypeSwitcherBar extends LinearLayout implements View.OnClickListener, OnLanguageChangedListener
{
    public final static int FILTER_ALL = 16;

    public final static int FILTER_MISSED = 32;

    public final static int FILTER_RECEIVED = 64;

    public final static int FILTER_PLACED = 128;

    private int currentFilter = FILTER_ALL;

    private Button btnAll;

    private Button btnMissed;

    private Button btnReceived;

    private Button btnPlaced;

    private OnFilterChangeEventListener listener;

    public CallLogTypeSwitcherBar(Context context)
    {
        super(context);
        initView();
    }

    public CallLogTypeSwitcherBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    private void initView()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.call_log_type_switcher_bar, this, true);
        btnAll = initButton(R.id.btn_call_log_filter_all, FILTER_ALL);
        btnMissed = initButton(R.id.btn_call_log_filter_missed, FILTER_MISSED);
        btnReceived = initButton(R.id.btn_call_log_filter_received, FILTER_RECEIVED);
        btnPlaced = initButton(R.id.btn_call_log_filter_placed, FILTER_PLACED);
        onLanguageChanged();
        // Runs in the constructor, before setListener can be called, so this first selection to
        // FILTER_ALL reaches no listener.
        setCurrentFilter(currentFilter);
    }

    private Button initButton(int id, int filter)
    {
        Button button = (Button) findViewById(id);
        // The tag carries the filter value that setCurrentFilter and onClick read back, and it
        // must stay an Integer for their casts.
        button.setTag(filter);
        button.setOnClickListener(this);
        return button;
    }

    @Override
    public void onLanguageChanged()
    {
        btnAll.setText(R.string.all);
        btnMissed.setText(R.string.call_log_filter_missed);
        btnReceived.setText(R.string.call_log_filter_received);
        btnPlaced.setText(R.string.call_log_filter_placed);
    }

    /**
     * The selected button is disabled, so tapping it again does nothing. The listener is told
     * of every change.
     */
    public void setCurrentFilter(int filter)
    {
        int oldFilter = currentFilter;
        currentFilter = filter;
        for (Button button : new Button[] { btnAll, btnMissed, btnReceived, btnPlaced })
        {
            // The tag is unboxed, so the comparison is by value; a filter that matches no tag
            // leaves all four buttons unselected and enabled.
            boolean selected = (Integer) button.getTag() == filter;
            button.setSelected(selected);
            button.setEnabled(!selected);
        }
        if (listener != null)
        {
            // This also fires when the value does not change, e.g. calling setCurrentFilter(32)
            // twice gives onFilterChanged(32, 32); a click cannot cause that because the selected
            // button is disabled.
            listener.onFilterChanged(oldFilter, currentFilter);
        }
    }

    public int getCurrentFilter()
    {
        return currentFilter;
    }

    @Override
    public void onClick(View v)
    {
        setCurrentFilter((Integer) v.getTag());
    }

    public void setListener(OnFilterChangeEventListener listener)
    {
        this.listener = listener;
    }
}
