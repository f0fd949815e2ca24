package com.belrito.android.common.view.listener;

/**
 * Told when a filter bar's selection changes.
 */
public interface OnFilterChangeEventListener {

	void onFilterChanged(int oldFilter, int newFilter);
}
