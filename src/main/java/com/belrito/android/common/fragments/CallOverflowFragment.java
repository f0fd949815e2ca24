package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.adapter.OverflowListAdapter;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.sip.SipCallManager;
import com.welmelin.android.common.util.ContextUtils;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Fragment that implements the functions of call overflow menu.
 */
public class CallOverflowFragment extends ListFragment {

  /**
   * Callback interface implemented by the owner activity to receive the user's selection of an item in the
   * overflow list.
   */
  public interface OnCallOverflowEventListener {
    /**
     * Invoked when an item on the call overflow list is selected.
     * @param commandId Unique identifier of the overflow menu command.
     */
    void onCallOverflowEvent(int commandId);
  }

  /** Activity request code of action: Switch to keypad mode */
  public static final int ACTIVITY_REQUESTCODE_DIALPAD = 0;
  /** Activity request code of action: To voice only call */
  public static final int ACTIVITY_REQUESTCODE_VOICEONLY = 1;
  /** Activity request code of action: To make an additional (audio) call on top of the current call */
  public static final int ACTIVITY_REQUESTCODE_ADDCALL = 2;
  /** Activity request code of action: Transfer the current call */
  public static final int ACTIVITY_REQUESTCODE_TRANSFER = 3;
  /** Activity request code of action: Initiate call park */
  public static final int ACTIVITY_REQUESTCODE_CALL_PARK = 4;
  /** Activity request code of action: Transfer call to circuit switch */
  public static final int ACTIVITY_REQUESTCODE_CIRCUIT_SWITCH = 5;

  /** The parent activity that implements the OnCallOverflowEventListener to receive overflow menu selection events. */
  private OnCallOverflowEventListener ownerActivity = null;
  
  /**
   * The host activity must implement OnCallOverflowEventListener. If it does not, the
   * ClassCastException is rethrown naming the activity.
   */
  @Override
  public void onAttach(Activity activity) {
      super.onAttach(activity);
      try {
        ownerActivity =  (OnCallOverflowEventListener) activity;
      } catch (ClassCastException e) {
          throw new ClassCastException(activity.toString()
                  + " must implement OnCallOverflowEventListener");
      }
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
          Bundle savedInstanceState) {
      return super.onCreateView(inflater, container, savedInstanceState);
  }

  /**
   * Builds the menu in a fixed order. Keypad comes first and is always present. Voice-only and one
   * of Transfer or Add call follow, only for a video call. Then Call park, then circuit switch.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    SipCallManager sipCallManager = ClientCommonApplication.getInstance().getSipCallManager();
   
    //Set paddings of the list.
    int extra= ContextUtils.translateDimensionToPixels(getActivity(), R.dimen.offsetSmall);
    // Padding is horizontal only. The top and bottom stay at 0.
    getListView().setPadding(extra, 0, extra, 0);

    List<DialogListItem> list = new ArrayList<DialogListItem>();
    list.add(new DialogListItem(getString(R.string.btn_call_keypad_value), ACTIVITY_REQUESTCODE_DIALPAD, true));

    Call currentCall = sipCallManager.getCurrentCall();
    if (currentCall != null && currentCall.isVideo()) {
      list.add(new DialogListItem(getString(R.string.video_menu_title_voiceonly), ACTIVITY_REQUESTCODE_VOICEONLY, true));
      /*
       * Add either "Add Call" or "Transfer" to the menu if transfer or conference is enabled
       */
      boolean isTransferEnabled = ClientCommonApplication.getInstance().getUCConfiguration()
          .isTransferEnabled();
      boolean isConferenceEnabled = ClientCommonApplication.getInstance().getUCConfiguration()
          .isConferenceEnabled();

      // A single entry covers both transfer and conference. A transfer-talk-first call gets
      // Transfer, and any other call gets Add call.
      if (isTransferEnabled || isConferenceEnabled) {
        if (currentCall.isTransferTalkFirst()) {
          list.add(new DialogListItem(getString(R.string.transfer), ACTIVITY_REQUESTCODE_TRANSFER, true));
        } else {
          list.add(new DialogListItem(getString(R.string.btn_call_add_call_value), ACTIVITY_REQUESTCODE_ADDCALL, true));
        }
      }
    }

    boolean isCallParkEnabled;
    // Call park needs both the configuration flag and call park feature access codes.
    if (ClientCommonApplication.getInstance().getUCConfiguration().isCallParkEnabled()
        && ClientCommonApplication.getInstance().getFeatureAccessCodes().hasCallParkFACs()) {
      isCallParkEnabled = true;
    } else {
      isCallParkEnabled = false;
    }
    if (currentCall != null && isCallParkEnabled) {
      // The third argument is true for every other item. For park it is false while background
      // calls exist or while the current call is itself a FAC call.
      list.add(new DialogListItem(getString(R.string.btn_call_park_call_value), ACTIVITY_REQUESTCODE_CALL_PARK, 
          (!sipCallManager.hasBackgroundCalls() && !currentCall.isFAC())));
    }

    boolean isCircuitSwitchEnabled = ClientCommonApplication.getInstance().getUCConfiguration()
        .isTransferToCircuitSwitchEnabled();
    // Circuit switch depends only on configuration, so it appears even when there is no current
    // call.
    if (isCircuitSwitchEnabled) {
      list.add(new DialogListItem(getString(R.string.btn_call_circuit_switch_value), ACTIVITY_REQUESTCODE_CIRCUIT_SWITCH, true));
    }
    final OverflowListAdapter adapter = new OverflowListAdapter(getActivity(), list);

    getListView().setDivider(
        getResources().getDrawable(R.color.overflow_divider_color));
    getListView().setDividerHeight(1);
    getListView().setCacheColorHint(
            getResources().getColor(android.R.color.transparent));
    // A transparent selector draws no highlight on pressed rows.
    getListView().setSelector(android.R.color.transparent);
    setListAdapter(adapter);
    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view,
              int position, long id) {
          // The command passed on is the ACTIVITY_REQUESTCODE_* value given to the tapped item,
          // not its position. Listeners must switch on those constants.
          int command = adapter.getItem(position).getCommand();
          ownerActivity.onCallOverflowEvent(command);
      }
    });
    adapter.notifyDataSetChanged();

      super.onViewCreated(view, savedInstanceState);
  }
}
