/*
 * Shows the locally stored call log in a list that can be filtered by call type. Selecting the tab
 * shows a progress bar and clears the missed-call notification when there are new missed calls. It
 * then loads every entry from MTASDBAdapter on a background thread, stores the result in logs and
 * hands control back to the UI thread through uiHandler. There showList filters the entries by the
 * switcher bar's current filter and passes them to the nested adapter. A long press opens a themed
 * dialog of actions, which are handled by onSelectCallLogContextMenuItem. Database reads and
 * deletes both lock on mDbAdapter and wrap each access in open and close.
 */
package com.welmelin.android.common.tab;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.view.CallLogTypeSwitcherBar;
import com.belrito.android.mtas.MTASCallLog;
import com.belrito.android.mtas.MTASDBAdapter;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class LocalCallHistoryTab extends AbstractCallHistoryTab {
    private static final String TAG = LocalCallHistoryTab.class.getName();

    // Context menu commands
    private static final int COMMAND_MAKE_VOICE_CALL = 1000;
    private static final int COMMAND_MAKE_VIDEO_CALL = 1001;
    private static final int COMMAND_SHOW_CALL_LOG_DETAILS = 1002;
    private static final int COMMAND_CALL_LOG_DELETE = 1003;

    /**
     * Created when the view is constructed, so the loading thread's posts run on the UI thread
     * that built this tab.
     */
    private Handler uiHandler = new Handler();
    private ListView callLogListView = null;
    private CallLogLocalListAdapter callLogLocalListAdapter = null;
    private LinearLayout mProgressBarWidget = null;
    private TextView tv_loadingcallhistory;
    private CallLogTypeSwitcherBar callLogTypeSwitcherBar;
    /**
     * Shared by the loading thread and the delete path; it doubles as the lock object, so one
     * access cannot close the adapter while the other is still using it.
     */
    private MTASDBAdapter mDbAdapter = new MTASDBAdapter();
    /**
     * Written by the loading thread and read by showList on the UI thread. With FILTER_ALL the
     * adapter holds this same list instance rather than a copy.
     */
    private ArrayList<MTASCallLog> logs = new ArrayList<MTASCallLog>();

    /**
     * Both constructors set ctx and the listener before initView, because building the controls
     * registers callbacks that use them.
     */
    public LocalCallHistoryTab(Context context, CallLogTabFragment.OnShowCallLogContactCardListener listener) {
        super(context);
        this.ctx = context;
        this.showContactCardListener = listener;
        initView();
    }

    public LocalCallHistoryTab(Context context, CallLogTabFragment.OnShowCallLogContactCardListener listener,
            AttributeSet attrs) {
        super(context, attrs);
        this.ctx = context;
        this.showContactCardListener = listener;
        initView();
    }

    /**
     * Called from initView during construction, so an override must not depend on subclass fields,
     * which are not yet set at that point.
     */
    protected int onGetLayoutResId() {
        return R.layout.call_log_tab;
    }

    private void initView() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the layout to this view is what lets the findViewById calls below resolve the
        // switcher bar, the list and the progress widgets.
        li.inflate(onGetLayoutResId(), this, true);

        callLogTypeSwitcherBar = (CallLogTypeSwitcherBar) findViewById(R.id.call_log_type_switcher_bar);
        callLogTypeSwitcherBar.setListener(this);

        onInitControls();
    }

    protected void onInitControls() {
        callLogListView = (ListView) findViewById(R.id.callloglist);
        callLogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
                // hasContextMenu and the contextMenu field are inherited. While an action dialog
                // is present, a tap does not also open the contact card.
                if (!hasContextMenu()) {
                    MTASCallLog listDataEntry = (MTASCallLog) adapter.getItemAtPosition(position);
                    if (listDataEntry != null) {
                        showContactCardListener.onShowCallLogContactCard(LocalCallHistoryTab.this,
                                listDataEntry.toCallLogInfo());
                    }
                }
            }
        });

        callLogListView.setOnCreateContextMenuListener(this);

        View emptyCallLogs = findViewById(R.id.emptyCallLogs);
        // The list shows the emptyCallLogs view whenever the adapter reports zero entries,
        // including after filtering removes every row.
        callLogListView.setEmptyView(emptyCallLogs);

        tv_loadingcallhistory = (TextView) findViewById(R.id.loadingcallhistory);
        mProgressBarWidget = (LinearLayout) findViewById(R.id.loadingprogressbarwidget);
        // Hidden until onTabSelected posts showProgressBar.
        mProgressBarWidget.setVisibility(View.GONE);
    }

    public void onTabSelected() {
        Log.started(TAG, "onTabSelected()#started");

        // Posted rather than set directly. The hide posted later by the loading thread goes to the
        // same handler queue, so it always runs after this show.
        showProgressBar();

        if (ClientCommonApplication.getInstance().getNewMissedCallsCount() > 0) {
            ClientCommonApplication.getInstance().getAppNotificationManager().cancelMissedCallsNotification();
        }

        Thread loadingCallLogsThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Each load replaces logs with a fresh list from getAllCallLogs; nothing is
                // appended to the old contents.
                synchronized (mDbAdapter) {
                    mDbAdapter.open();
                    logs = mDbAdapter.getAllCallLogs();
                    mDbAdapter.close();
                }

                uiHandler.post(new Runnable() {
                    public void run() {
                        mProgressBarWidget.setVisibility(View.GONE);

                        // The filter is read when the load finishes, so a filter the user changed
                        // during loading is still applied.
                        showList(callLogTypeSwitcherBar.getCurrentFilter());
                    }
                });
            }
        }, "LocalCallHistoryLoadingThread");

        loadingCallLogsThread.start();

        Log.finished(TAG, "onTabSelected()#finished");
    }

    public void onTabUnselected() {
        // nothing to do

    }

    public void onClear() {
        // nothing to do

    }

    public void onRefresh() {
        // nothing to do

    }

    public void onChangeViewOrientation(int orientation) {
        // nothing to do

    }

    private void showProgressBar() {
        uiHandler.post(new Runnable() {
            public void run() {
                mProgressBarWidget.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Builds a new list for a single type, but reuses logs itself for FILTER_ALL. If logs is still
     * null, an empty list is shown. The first call creates the adapter; later calls swap its list
     * and notify the view.
     */
    private void showList(int type) {
        ArrayList<MTASCallLog> filteredLogs = new ArrayList<MTASCallLog>();

        if (logs != null) {

            // FILTER_ALL selects all call log types
            if (type == CallLogTypeSwitcherBar.FILTER_ALL) {
                filteredLogs = logs;
            } else {
                for (MTASCallLog call : logs) {
                    // Example: with a type filter of 32, only entries whose getType() returns 32
                    // are copied, keeping their order from the database.
                    if (call.getType() == type) {
                        filteredLogs.add(call);
                    }
                }
            }

        }

        if (callLogLocalListAdapter == null) {
            callLogLocalListAdapter = new CallLogLocalListAdapter(getContext(), filteredLogs);
            callLogListView.setAdapter(callLogLocalListAdapter);
        } else {
            // Assigning the nested adapter's private field is allowed because it is a nested class
            // of this one.
            callLogLocalListAdapter.calllogArrayList = filteredLogs;
            callLogLocalListAdapter.notifyDataSetChanged();
        }
    }

    AdapterView.AdapterContextMenuInfo info;

    /**
     * This called every time when a item is long pressed in the call log list.
     * This callback builds a custom context menu for the item, what we are currently
     * using.
     */
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {

        // Only create a context menu for items in the call log list
        if (view == callLogListView) {
            // Only adapter-backed menu info carries the row position needed to look up the
            // long-pressed entry.
            if (menuInfoIn instanceof AdapterView.AdapterContextMenuInfo) {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
                final MTASCallLog entry = (MTASCallLog) callLogListView.getItemAtPosition(adapterMenuInfo.position);
                if (entry != null) {
                    ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
                    String number = entry.getNumber();
                    // Call actions are offered only for a non-null number that isGlobalPhoneNumber
                    // accepts, and video also requires a video licence. An entry with a null
                    // number therefore gets just the details and remove items.
                    if (number != null && PhoneNumberUtils.isGlobalPhoneNumber(number)) {
                        items.add(new DialogListItem(ctx.getString(R.string.contextmenu_voicecall),
                                COMMAND_MAKE_VOICE_CALL));

                        if (LicenseManager.getInstance().isVideoLicensed()) {
                            items.add(new DialogListItem(ctx.getString(R.string.contextmenu_videocall),
                                    COMMAND_MAKE_VIDEO_CALL));
                        }
                    }

                    items.add(new DialogListItem(ctx.getString(R.string.contextmenu_call_log_details),
                            COMMAND_SHOW_CALL_LOG_DETAILS));
                    items.add(new DialogListItem(ctx.getString(R.string.remove), COMMAND_CALL_LOG_DELETE));

                    final DialogListAdapter adapter = new DialogListAdapter(ctx, items);

                    ListView list = new ListView(ctx);
                    list.setDivider(getResources().getDrawable(R.color.listitem_divider_color));
                    list.setDividerHeight(1);
                    list.setCacheColorHint(getResources().getColor(R.color.listview_background));
                    list.setAdapter(adapter);

                    ThemedAlertDialog.Builder menuBuilder = new ThemedAlertDialog.Builder(ctx);
                    menuBuilder.setTitle(entry.getName()).setContentView(list).setCancelable(true)
                            .setCanceledOnTouchOutside(true);

                    // Stored in the inherited contextMenu field so that hasContextMenu and
                    // dismissContextMenu can see it.
                    contextMenu = menuBuilder.build();

                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            int action = adapter.getItem(position).getCommand();
                            // The dialog is dismissed before the action runs, so it is gone before
                            // a call starts or the list reloads.
                            dismissContextMenu();
                            onSelectCallLogContextMenuItem(entry, action);
                        }
                    });

                    contextMenu.show();
                }
            }
        }
    }

    /**
     * Runs on the thread that delivered the dialog click. A delete does its database work there
     * and then calls onTabSelected, which reloads all entries and re-applies the current filter.
     */
    public void onSelectCallLogContextMenuItem(final MTASCallLog entry, int action) {
        CallHelper helper = new CallHelper(getContext());
        switch (action) {
            case COMMAND_MAKE_VOICE_CALL: {
                // Voice calls use the outgoing call option from CallSettings, as the row's call
                // button does; video calls take only the number.
                int callOption = CallSettings.getInstance().getOutgoingCallOption();
                helper.makeVoiceCall(entry.getNumber(), callOption);
                break;
            }
            case COMMAND_MAKE_VIDEO_CALL:
                helper.makeVideoCall(entry.getNumber());
                break;
            case COMMAND_SHOW_CALL_LOG_DETAILS:
                showContactCardListener.onShowCallLogContactCard(this, entry.toCallLogInfo());
                break;
            case COMMAND_CALL_LOG_DELETE:
                synchronized (mDbAdapter) {
                    mDbAdapter.open();
                    mDbAdapter.deleteCallLog(entry.getId());
                    mDbAdapter.close();
                }
                onTabSelected();
                break;
            default:
                break;

        }
    }

    /**
     * Static nested adapter, so it keeps its own Context and holds no reference to the tab. The
     * three type icons are loaded once in the constructor and shared by every row.
     */
    public static class CallLogLocalListAdapter extends BaseAdapter {
        private Drawable missedCallsDrawable;
        private Drawable placedCallsDrawable;
        private Drawable receivedCallsDrawable;
        private LayoutInflater mInflater;
        private ArrayList<MTASCallLog> calllogArrayList;
        private Context ctx;

        public CallLogLocalListAdapter(Context context, ArrayList<MTASCallLog> results) {
            this.ctx = context;
            calllogArrayList = results;
            mInflater = LayoutInflater.from(context);
            missedCallsDrawable = context.getResources().getDrawable(R.drawable.missed);
            placedCallsDrawable = context.getResources().getDrawable(R.drawable.outgoing);
            receivedCallsDrawable = context.getResources().getDrawable(R.drawable.incoming);
        }

        public int getCount() {
            // Assumes a non-null list; showList always passes one.
            return calllogArrayList.size();
        }

        public Object getItem(int position) {
            return calllogArrayList.get(position);
        }

        public long getItemId(int position) {
            // Uses the row position as the id, so ids are not stable across reloads or filter
            // changes.
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated once and store a ViewHolder in their tag. Recycled rows reuse
            // those cached child views and are rebound below.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.call_log_entry, null);

                holder = new ViewHolder();
                holder.nameTextView = (TextView) convertView.findViewById(R.id.call_log_name_text_view);
                holder.numberTextView = (TextView) convertView.findViewById(R.id.call_log_number_text_view);
                holder.dateTextView = (TextView) convertView.findViewById(R.id.call_log_date_text_view);
                holder.callLogTypeImageView = (ImageView) convertView.findViewById(R.id.call_log_type_image_view);
                holder.buttonCallVoice = (ImageButton) convertView.findViewById(R.id.buttonCallVoice);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.nameTextView.setText(calllogArrayList.get(position).getName());
            holder.numberTextView.setText(calllogArrayList.get(position).getNumber());
            holder.dateTextView.setText(calllogArrayList.get(position).getTime());

            MTASCallLog callLog = calllogArrayList.get(position);

            // 32 = missed, 128 = placed, anything else is shown as received
            if (callLog.getType() == 32) {
                holder.callLogTypeImageView.setImageDrawable(missedCallsDrawable);
            } else if (callLog.getType() == 128) {
                holder.callLogTypeImageView.setImageDrawable(placedCallsDrawable);
            } else {
                holder.callLogTypeImageView.setImageDrawable(receivedCallsDrawable);
            }

            // The listener is set again on every bind, so a recycled button dials the number for
            // its current position. It reads calllogArrayList when clicked, so it uses whatever
            // list is set at that moment.
            holder.buttonCallVoice.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CallHelper helper = new CallHelper(ctx);
                    int callOption = CallSettings.getInstance().getOutgoingCallOption();
                    helper.makeVoiceCall(calllogArrayList.get(position).getNumber(), callOption);
                }
            });

            return convertView;
        }

        static class ViewHolder {
            ImageView callLogTypeImageView;
            TextView nameTextView;
            TextView numberTextView;
            TextView dateTextView;
            ImageButton buttonCallVoice;
        }

    }

    /**
     * Updates the loading text and the switcher bar. It notifies the adapter so visible rows are
     * rebound with the new resources.
     */
    public void onLanguageChanged() {
        tv_loadingcallhistory.setText(R.string.loadingcallhistory);

        if (callLogLocalListAdapter != null) {
            callLogLocalListAdapter.notifyDataSetChanged();
        }

        callLogTypeSwitcherBar.onLanguageChanged();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false tells the caller this tab handles no options menu items.
        return false;
    }

    @Override
    public void onFilterChanged(int oldFilter, int newFilter) {
        // Re-filters the entries already in logs without reading the database again; oldFilter is
        // not used.
        showList(newFilter);
    }

}
