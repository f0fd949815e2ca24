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
import com.welmelin.android.common.util.ContextUtils;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Fragment that displays contents of the overflow menu container for dialpad related actions
 */

public class DialpadOverflowFragment extends ListFragment {

    /**
     * Overflow menu command keys.
     */
    public static final int ACTIVITY_REQUESTCODE_CALL_PULL        = 0;
    /**
     * These codes are stored in the list items and handed back unchanged to the host when an item
     * is clicked.
     */
    public static final int ACTIVITY_REQUESTCODE_CALL_PARK_RETRIEVE        = 1;
    /** The host activity structured into an interface that defines abstract methods
     * that must be implemented by the activity
     */
    private OnDialpadOverflowEventListener ownerActivity = null;

    /** Container Activity must implement this interface */
    public interface OnDialpadOverflowEventListener {
        /**
         * Handler for user action on one of the items listed in the overflow menu by triggering a
         * command specific event
         * @param command the command identifier
         */
        public void onDialpadOverflowEvent(int command);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a clearer message if the host does not implement the
            // listener. Item clicks rely on ownerActivity being set here.
            ownerActivity = (OnDialpadOverflowEventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDialpadOverflowEventListener");
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The default ListFragment view is kept because getListView() in onViewCreated depends on
        // it.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        int insets = ContextUtils.translateDimensionToPixels(getActivity(), R.dimen.offsetSmall);
        getListView().setPadding(insets, 0, insets, 0);

        // initialize and set adapter and list items
        List<DialogListItem> items = new ArrayList<DialogListItem>();
        // Call pull needs SIP and the call pull setting. Call park retrieve needs the setting and
        // the call park feature access codes. Either item, both or neither may appear, so the list
        // can be empty.
        boolean callPullItemEnabled = 
                ClientCommonApplication.getInstance().isSipEnabled() && 
                ClientCommonApplication.getInstance().getUCConfiguration().isCallPullEnabled();
        if (callPullItemEnabled) {
            items.add(new DialogListItem(getString(R.string.btn_call_pull_call_value),
                    ACTIVITY_REQUESTCODE_CALL_PULL, true));
        }
        boolean callParkItemsEnabled =
                ClientCommonApplication.getInstance().getUCConfiguration().isCallParkEnabled() &&
                ClientCommonApplication.getInstance().getFeatureAccessCodes().hasCallParkFACs();
        if (callParkItemsEnabled) {
            items.add(new DialogListItem(getString(R.string.btn_call_retrieve_call_value), 
                    ACTIVITY_REQUESTCODE_CALL_PARK_RETRIEVE, true));
        }

        final OverflowListAdapter adapter = new OverflowListAdapter(getActivity(), items);
        getListView().setDivider(getResources().getDrawable(R.color.overflow_divider_color));
        getListView().setDividerHeight(1);
        getListView().setCacheColorHint(getResources().getColor(android.R.color.transparent));
        // A transparent selector suppresses the pressed highlight on rows.
        getListView().setSelector(android.R.color.transparent);
        setListAdapter(adapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            /*
             * (non-Javadoc)
             * @see
             * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView
             * , android.view.View, int, long)
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The command is read from the item rather than taken from the position. When call
                // pull is hidden, position 0 is call park retrieve.
                int command = adapter.getItem(position).getCommand();
                ownerActivity.onDialpadOverflowEvent(command);
            }
        });
        adapter.notifyDataSetChanged();

        super.onViewCreated(view, savedInstanceState);
    }
}
