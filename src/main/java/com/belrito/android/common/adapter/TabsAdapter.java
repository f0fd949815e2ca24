package com.belrito.android.common.adapter;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Pages of a ViewPager kept in step with the action bar tabs of the same tags. The activity adds
 * a page here first and then its action bar tab, so page index and tab position match.
 */
public class TabsAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    private final FragmentActivity activity;
    private final ActionBar actionBar;
    private final ViewPager viewPager;
    // tag -> page fragment, in page order
    private final LinkedHashMap<String, Fragment> tabs = new LinkedHashMap<String, Fragment>();
    private final ArrayList<Fragment> pages = new ArrayList<Fragment>();
    private String initialTag;

    public TabsAdapter(FragmentActivity activity, ActionBar actionBar, ViewPager viewPager) {
        super(activity.getSupportFragmentManager());
        this.activity = activity;
        this.actionBar = actionBar;
        this.viewPager = viewPager;
        viewPager.setAdapter(this);
    }

    /**
     * Creates the page's fragment at once (or takes the one the fragment manager restored), so
     * the tab listener finds it when the action bar selects the new tab.
     */
    public void addTab(String tag, Drawable icon, Class<?> fragmentClass) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + viewPager.getId() + ":" + pages.size());
        if (fragment == null) {
            fragment = Fragment.instantiate(activity, fragmentClass.getName());
        }
        tabs.put(tag, fragment);
        pages.add(fragment);
        notifyDataSetChanged();
    }

    public void setInitialTab(String tag) {
        initialTag = tag;
    }

    /** Links pager and action bar and shows the initial tab; called once all tabs are added. */
    public void setListeners() {
        viewPager.addOnPageChangeListener(this);
        if (initialTag != null) {
            setCurrentTab(initialTag);
        }
    }

    public LinkedHashMap<String, Fragment> getTabs() {
        return tabs;
    }

    public Fragment getItemByTag(String tag) {
        return tabs.get(tag);
    }

    public ActionBar.Tab getTabByTag(String tag) {
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            ActionBar.Tab tab = actionBar.getTabAt(i);
            if (tag != null && tag.equals(tab.getTag())) {
                return tab;
            }
        }
        return null;
    }

    public void setCurrentTab(String tag) {
        ActionBar.Tab tab = getTabByTag(tag);
        if (tab != null) {
            actionBar.selectTab(tab);
        }
    }

    public void setCurrentItem(int position) {
        viewPager.setCurrentItem(position);
    }

    @Override
    public Fragment getItem(int position) {
        return position >= 0 && position < pages.size() ? pages.get(position) : null;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public void onPageSelected(int position) {
        if (position < actionBar.getTabCount()) {
            actionBar.setSelectedNavigationItem(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
