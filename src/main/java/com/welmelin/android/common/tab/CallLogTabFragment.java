/*
 * Hosts the call history tab. Each onCreateView builds a LocalCallHistoryTab when the
 * configuration reports local call logs, otherwise a server-backed CallHistoryTab. Tab lifecycle,
 * refresh, orientation, language and menu events are forwarded to that view, each behind a null
 * check. Detail requests from either tab open ViewCallLogContactActivity with the chosen entry.
 */
package com.welmelin.android.common.tab;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.common.activity.ViewCallLogContactActivity;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.xsilibrary.core.CallLogInfo;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class CallLogTabFragment extends Fragment implements OnLanguageChangedListener, TabAdapter {

	/**
	 * Tabs call this to ask the fragment to show details for an entry.
	 */
	protected static interface OnShowCallLogContactCardListener {
		public void onShowCallLogContactCard(Object sender, CallLogInfo dataEntry);
	}

	private AbstractCallHistoryTab callHistoryTab = null;

	public CallLogTabFragment() {
		// Set in the constructor so the host calls onCreateOptionsMenu and onOptionsItemSelected
		// for this fragment.
		setHasOptionsMenu(true);
	}

	private OnShowCallLogContactCardListener onShowCallLogContactCardListener = new OnShowCallLogContactCardListener() {

		public void onShowCallLogContactCard(Object sender, CallLogInfo dataEntry) {
			if (dataEntry != null) 
			{
				Intent viewIntent = new Intent(getActivity(), ViewCallLogContactActivity.class);
				// The entry itself travels as an extra under this key, so CallLogInfo is carried
				// as a Serializable or Parcelable value.
				viewIntent.putExtra("com.belrito.android.common.activity.EXTRA_FROM", dataEntry);
				viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				getActivity().startActivity(viewIntent);
			}
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new tab instance is built on each view creation, so state kept in the old view is not
		// carried over.
		if (ClientCommonApplication.getInstance().getUCConfiguration().isLocalCallLogsType())
			callHistoryTab = new LocalCallHistoryTab(getActivity(), onShowCallLogContactCardListener);
		else
			callHistoryTab = new CallHistoryTab(getActivity(), onShowCallLogContactCardListener);
		return callHistoryTab;
	}

	@Override
	public void onPause() {
		// Closes any open action dialog before the fragment pauses.
		if(callHistoryTab != null)
				callHistoryTab.dismissContextMenu();
		super.onPause();
	}
	
	@Override
	public void onTabSelected() {
		if(callHistoryTab != null)
			callHistoryTab.onTabSelected();
	}

	@Override
	public void onTabUnselected() {
		
	}

	@Override
	public void onClear() {
		if(callHistoryTab != null)
			callHistoryTab.onClear();
	}

	@Override
	public void onRefresh() {
		if(callHistoryTab != null)
			callHistoryTab.onRefresh();
		
	}

	@Override
	public void onChangeViewOrientation(int orientation) {
		if(callHistoryTab != null)
			callHistoryTab.onChangeViewOrientation(orientation);
		
	}

	public void onLanguageChanged() {
		if (callHistoryTab != null)
			callHistoryTab.onLanguageChanged();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is inflated only for the server-backed tab, which handles delete_all_logs.
		if(callHistoryTab instanceof CallHistoryTab)
		inflater.inflate(R.menu.call_history_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false when no tab exists yet.
		return (callHistoryTab != null) ? callHistoryTab.onOptionsItemSelected(item) : false;
	}
}
