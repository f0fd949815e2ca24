/*
 * Base for call history tab views: a LinearLayout that also reacts to context menu creation,
 * language changes and filter changes, and leaves option item handling to subclasses. It holds a
 * themed dialog used as a context menu, which subclasses can check and close through the two
 * helpers.
 */
package com.welmelin.android.common.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.view.listener.OnFilterChangeEventListener;
import com.welmelin.android.common.widget.ThemedAlertDialog;

public abstract class AbstractCallHistoryTab extends LinearLayout implements View.OnCreateContextMenuListener, OnLanguageChangedListener, OnFilterChangeEventListener, TabAdapter {

	/**
	 * Command ids for context menu entries, numbered in a row from 1000.
	 */
	public static final int CONTACT_COMMAND_CALL = 1000;
	public static final int CONTACT_COMMAND_VIDEO_CALL = 1001;
	public static final int CONTACT_COMMAND_CONTACT_CARD = 1002;
	public static final int CONTACT_COMMAND_DELETE_LOGS = 1003;

	protected CallLogTabFragment.OnShowCallLogContactCardListener showContactCardListener;
	
	protected Context ctx;

	protected ThemedAlertDialog contextMenu;
	
	public AbstractCallHistoryTab(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AbstractCallHistoryTab(Context context) {
		super(context);
	}

	abstract boolean onOptionsItemSelected(MenuItem item);
	
	/**
	 * True only when a dialog is set and on screen; a null field gives false, not an exception.
	 */
	protected boolean hasContextMenu() {
		return contextMenu != null && contextMenu.isShowing();
	}
	
	protected void dismissContextMenu() {
		// The guard makes this do nothing when no dialog exists or it is already hidden.
		if (hasContextMenu()) {
			contextMenu.dismiss();
		}
	}
}
