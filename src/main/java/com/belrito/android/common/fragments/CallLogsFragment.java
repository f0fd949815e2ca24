/*
 * Loads the call history from the server and shows it as a list, passing a tapped entry's number
 * to the hosting activity through ContactChooserListener. onActivityCreated styles the list and
 * starts CallLogsDownloadTask. The task fetches the data through an XSI request manager on a
 * background thread. On the UI thread, success installs a CallHistoryTab.CallLogExListAdapter,
 * while a null result installs an empty adapter with an error message. The adapter field stays
 * null until a download succeeds, and onListItemClick reads items from it.
 */
package com.belrito.android.common.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.belrito.android.common.listener.ContactChooserListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.tab.CallHistoryTab;
import com.welmelin.android.common.tab.TabAdapter;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The CallLogsFragment fragment contains a list view of the call logs.
 */
public class CallLogsFragment extends ListFragment implements TabAdapter {

  /** The adapter. */
  private CallHistoryTab.CallLogExListAdapter adapter;
  
  /*
   * (non-Javadoc)
   * 
   * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // This text applies to an empty result. The failure branch of the task replaces it with a
    // different message.
    this.setEmptyText(getString(R.string.calllognull));
    getListView().setDivider(getResources().getDrawable(R.color.listitem_divider_color));
    getListView().setDividerHeight(1);
    getListView().setCacheColorHint(getResources().getColor(R.color.listview_background));
    // Each call to onActivityCreated starts a fresh download. Nothing here caches earlier results.
    new CallLogsDownloadTask().execute();
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.support.v4.app.ListFragment#onListItemClick(android.widget. ListView,
   * android.view.View, int, long)
   */
  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    Log.i("FragmentComplexList", "Item clicked: " + id);
    // The position indexes the adapter installed by onPostExecute.
    CallLogInfo log = (CallLogInfo) adapter.getItem(position);
    String sipUri=log.getNumber();
    // A null or empty number gives a toast instead of a callback.
    if (!TextUtils.isEmpty(sipUri)) {
      ((ContactChooserListener) getActivity()).onContactNumberChosen(sipUri);
    } else {
      BackgroundToast.show(getActivity(), getString(R.string.call_log_has_no_number));
    }
  }

  /**
   * The tab callbacks do nothing, and the list is not reloaded when the tab is selected or
   * refreshed.
   */
  @Override
  public void onTabSelected() {}

  @Override
  public void onTabUnselected() {}

  @Override
  public void onClear() {}

  @Override
  public void onRefresh() {}

  @Override
  public void onChangeViewOrientation(final int orientation) {}

  /**
   * The Class CallLogsDownloadTask does the task of downloading existing call logs from the
   * server.
   */
  private class CallLogsDownloadTask extends AsyncTask<Void, Void, CallLogData> {

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected CallLogData doInBackground(Void... params) {

      // The value stays null when the request throws an XsiException, and null sends onPostExecute
      // to its error branch.
      CallLogData data = null;

      ClientCommonApplication application = ClientCommonApplication.getInstance();

      try {
        // This runs on the AsyncTask worker thread, keeping the network request off the UI thread.
        data = application.createXsiRequestManager().getCallLogServiceRequest();
      } catch (XsiException e) {
      }
      return data;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object )
     */
    @Override
    protected void onPostExecute(CallLogData result) {
      // The download can finish after the fragment is detached or the activity is closing. In that
      // case getActivity is null or finishing, and nothing is touched.
      if (getActivity() != null && !getActivity().isFinishing()) {
        if (result != null) {
          // display download result response to user
          adapter = new CallHistoryTab.CallLogExListAdapter(getActivity(), result.getAllCallLogs());
          // Call options are off in this adapter. Taps are handled by onListItemClick, which hands
          // the number to the activity.
          adapter.showCallOption(false);
          setListAdapter(adapter);
        } else {
          // An empty adapter is set so the list shows the failure text set next, rather than the
          // default text.
          setListAdapter(new EmptyListAdapter());
          setEmptyText(getString(R.string.cant_obtain_call_logs));
        }

      }
    }
  }

  
}
