/*
 * Compound view that inflates four filter buttons, tags each with an int constant and sends every
 * click through setCurrentFilter. For a known constant, setCurrentFilter selects the matching
 * button and disables it, so the active filter can't be clicked again, then reports the old and
 * new filter to an optional listener. The filter starts as buddies and is applied once during
 * construction, before any listener can be set, so that first change fires no callback.
 * disableBuddies hides the buddies button and moves the selection to all; onLanguageChanged
 * reloads the button labels from string resources.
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
import com.belrito.android.utils.Log;

import org.belrito.android.R;

public class FilterSwitcherBar extends LinearLayout implements View.OnClickListener, OnLanguageChangedListener
{
    @SuppressWarnings("unused")
    private final static String TAG = Log.getTagUI(FilterSwitcherBar.class);
    
    /**
     * The values are distinct powers of two, but only one is held at a time; the switch in
     * setCurrentFilter compares whole values, so a combined value such as 3 matches no case.
     */
    public final static int FILTER_ALL = 1;

    public final static int FILTER_GLOBAL = 2;

    public final static int FILTER_LOCAL = 4;
    
    public final static int FILTER_BUDDIES = 8;
    
    private int currentFilter = FILTER_BUDDIES;

    private Button btnContactBuddies;

    private Button btnContactAll;

    private Button btnContactGlobal;

    private Button btnContactLocal;
    
    private OnFilterChangeEventListener listener;

    public FilterSwitcherBar(Context context)
    {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.filter_switcher_bar, this, true);
        initView();
    }
    
    public FilterSwitcherBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.filter_switcher_bar, this, true);
        initView();
    }

    private void initView()
    {
        btnContactBuddies = (Button)findViewById(R.id.btn_contact_filter_buddies);
        // The tag holds the filter constant as a boxed Integer, which onClick casts back; a tag of
        // another type would throw ClassCastException there.
        btnContactBuddies.setTag(FILTER_BUDDIES);
        btnContactBuddies.setOnClickListener(this);
        
        btnContactAll = (Button)findViewById(R.id.btn_contact_filter_all);
        btnContactAll.setTag(FILTER_ALL);
        btnContactAll.setOnClickListener(this);
        
        btnContactGlobal = (Button)findViewById(R.id.btn_contact_filter_global);
        btnContactGlobal.setTag(FILTER_GLOBAL);
        btnContactGlobal.setOnClickListener(this);
        
        btnContactLocal = (Button)findViewById(R.id.btn_contact_filter_local);
        btnContactLocal.setTag(FILTER_LOCAL);
        btnContactLocal.setOnClickListener(this);
        
        setCurrentFilter(currentFilter);
    }

    @Override
    public void onLanguageChanged()
    {
        if (btnContactBuddies != null)
        {
            btnContactBuddies.setText(R.string.buddies);
        }
        
        if (btnContactAll != null)
        {
            btnContactAll.setText(R.string.all);
        }
        
        if (btnContactGlobal != null)
        {
            btnContactGlobal.setText(R.string.directory);
        }
        
        if (btnContactLocal != null)
        {
            btnContactLocal.setText(R.string.local);
        }
    }

    /**
     * Stores the new value, then syncs the buttons: the matching button is selected, the other
     * three are cleared, and each button's enabled state is set to the opposite of its selected
     * state. A value outside the four constants leaves the selection states as they were but still
     * updates currentFilter and notifies. The listener is called even when old and new are equal;
     * for example, setCurrentFilter(8) while already on 8 reports (8, 8).
     */
    public void setCurrentFilter(int filter)
    {
        int oldFilter = currentFilter;
        
        currentFilter = filter;
        switch (currentFilter)
        {
            case FILTER_ALL:
                btnContactAll.setSelected(true);
                btnContactLocal.setSelected(false);
                btnContactGlobal.setSelected(false);
                btnContactBuddies.setSelected(false);
                break;

            case FILTER_GLOBAL:
                btnContactAll.setSelected(false);
                btnContactLocal.setSelected(false);
                btnContactGlobal.setSelected(true);
                btnContactBuddies.setSelected(false);
                break;

            case FILTER_LOCAL:
                btnContactAll.setSelected(false);
                btnContactLocal.setSelected(true);
                btnContactGlobal.setSelected(false);
                btnContactBuddies.setSelected(false);
                break;
                
            case FILTER_BUDDIES:
                btnContactAll.setSelected(false);
                btnContactLocal.setSelected(false);
                btnContactGlobal.setSelected(false);
                btnContactBuddies.setSelected(true);
                break;
        }
        
        btnContactAll.setEnabled(!btnContactAll.isSelected());
        btnContactLocal.setEnabled(!btnContactLocal.isSelected());
        btnContactGlobal.setEnabled(!btnContactGlobal.isSelected());
        btnContactBuddies.setEnabled(!btnContactBuddies.isSelected());
        
        if (listener != null)
        {
            listener.onFilterChanged(oldFilter, currentFilter);
        }
    }
    
    public int getCurrentFilter()
    {
        return currentFilter;
    }
    
    /**
     * GONE lets the remaining buttons take the hidden one's space; switching to all afterwards
     * notifies the listener, for example with (8, 1) from the default filter.
     */
    public void disableBuddies()
    {
        btnContactBuddies.setVisibility(View.GONE);
        setCurrentFilter(FILTER_ALL);
    }
    
    @Override
    public void onClick(View v)
    {
        setCurrentFilter((Integer)v.getTag());
    }
    
    public void setListener(OnFilterChangeEventListener listener)
    {
        this.listener = listener;
    }
}
