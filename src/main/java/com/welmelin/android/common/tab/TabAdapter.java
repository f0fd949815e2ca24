package com.welmelin.android.common.tab;

/**
 * Implemented by every page of a TabsAdapter, so the hosting activity can tell it about tab
 * changes, logout, refreshes and orientation.
 */
public interface TabAdapter {
    void onTabSelected();

    void onTabUnselected();

    /** Called before logout, to drop what the tab holds. */
    void onClear();

    void onRefresh();

    void onChangeViewOrientation(int orientation);
}
