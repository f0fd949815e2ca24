/*
 * Shows the server call history as a filterable list, with a dial button on each row and a
 * long-press action dialog. onTabSelected shows the progress bar, clears the missed-calls
 * notification when there are new missed calls, and calls onRefresh. onRefresh downloads
 * CallLogData on a worker thread, then posts back through uiHandler to hide the bar and call
 * showList with the switcher bar's current filter. Filter changes redraw from the cached
 * callLogData without a new request. Deleting one entry or all logs runs on its own thread and
 * then calls onTabSelected to reload.
 */
package com.welmelin.android.common.tab;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateUtils;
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
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.ui.setting.XsiErrorToastUtil;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class CallHistoryTab extends AbstractCallHistoryTab {

	private static final String TAG = CallHistoryTab.class.getName();

	/**
	 * Handler() binds to the Looper of the thread that builds this view, so worker threads post
	 * every view change through it.
	 */
	private Handler uiHandler = new Handler();

	private ListView callLogListView = null;

	private TextView callLogsEmptyText;

	private CallLogTypeSwitcherBar callLogTypeSwitcherBar;

	private CallLogExListAdapter callLogExListAdapter = null;
	
	/**
	 * Starts as an empty CallLogData so showList has data before the first download. Each refresh
	 * replaces it from the worker thread, and the posted UI runnable reads it later.
	 */
	private CallLogData callLogData = new CallLogData();

	private TextView tv_loadingcallhistory;

	private LinearLayout mProgressBarWidget = null;

	public CallHistoryTab(Context context, CallLogTabFragment.OnShowCallLogContactCardListener listener) {
		super(context);
		ctx = context;
		showContactCardListener = listener;
		// ctx and the listener are assigned before initView, so they are set before any view
		// callback can fire.
		initView();

	}

	public CallHistoryTab(Context context, CallLogTabFragment.OnShowCallLogContactCardListener listener, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		showContactCardListener = listener;
		initView();
	}
	
	/**
	 * Subclasses may return another layout. It must contain every id that initView and
	 * onInitControls look up, because several of them are dereferenced right away.
	 */
	protected int onGetLayoutResId() {
		return R.layout.call_log_tab;
	}
	
	private void initView() {
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the inflated children become children of this view and the
		// findViewById calls below find them.
		li.inflate(onGetLayoutResId(), this, true);
		
		callLogsEmptyText = (TextView) findViewById(R.id.callLogsEmptyText);
		callLogTypeSwitcherBar = (CallLogTypeSwitcherBar) findViewById(R.id.call_log_type_switcher_bar);
		// This tab listens to the switcher bar, so filter changes arrive in onFilterChanged.
		callLogTypeSwitcherBar.setListener(this);

		onInitControls();
		
	}

	protected void onInitControls() {
		callLogListView = (ListView) findViewById(R.id.callloglist);
		callLogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
				// A tap opens the contact card only when hasContextMenu() returns false, and a
				// null item is skipped.
				if (!hasContextMenu()) {
					CallLogInfo listDataEntry = (CallLogInfo) adapter.getItemAtPosition(position);
					if (listDataEntry != null)
						showContactCardListener.onShowCallLogContactCard(CallHistoryTab.this, listDataEntry);
				}
			}
		});
		// A long press reaches onCreateContextMenu below.
		callLogListView.setOnCreateContextMenuListener(this);

		View emptyCallLogs = findViewById(R.id.emptyCallLogs);
		// The ListView shows emptyCallLogs whenever the adapter is empty, including before any
		// adapter is set.
		callLogListView.setEmptyView(emptyCallLogs);

		tv_loadingcallhistory = (TextView) findViewById(R.id.loadingcallhistory);

		mProgressBarWidget = (LinearLayout) findViewById(R.id.loadingprogressbarwidget);
		// Hidden until onTabSelected posts it visible.
		mProgressBarWidget.setVisibility(View.GONE);

	}

	public void onTabSelected() {
		Log.started(TAG,"onTabSelected()#started");
		showProgressBar();

		// The notification is cancelled only when the app reports at least one new missed call.
		if (ClientCommonApplication.getInstance().getNewMissedCallsCount() > 0) {
			ClientCommonApplication.getInstance().getAppNotificationManager().cancelMissedCallsNotification();
		}

		onRefresh();
		Log.finished(TAG,"onTabSelected()#finished");
	}

	public void onTabUnselected() {
	}

	private void showProgressBar() {
		// Posting lets this be called from worker threads, as the delete threads do through
		// onTabSelected.
		uiHandler.post(new Runnable() {
			public void run() {
				mProgressBarWidget.setVisibility(View.VISIBLE);
			}
		});
	}

	public void onClear() {
	}

	public void onRefresh() {

		// The request runs off the UI thread. On XsiException callLogData keeps its previous
		// value, and only the progress bar is hidden, so the list is not redrawn.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				ClientCommonApplication app = ClientCommonApplication.getInstance();
				try {
					callLogData = app.createXsiRequestManager().getCallLogServiceRequest();
					uiHandler.post(new Runnable() {
						public void run() {
							mProgressBarWidget.setVisibility(View.GONE);
							// Using the bar's current filter keeps the selected category across
							// refreshes.
							showList(callLogTypeSwitcherBar.getCurrentFilter());
						}
					});
				} catch (XsiException e) {
					// The error is reported from the worker thread with the application context,
					// then the bar is hidden on the UI thread.
					XsiErrorToastUtil.showToast(app, e);
					uiHandler.post(new Runnable() {
						public void run() {
							mProgressBarWidget.setVisibility(View.GONE);
						}
					});
				}
			}
		}, "XsiCallHistorDownloadThread");
		thread.start();
	}

	public void onChangeViewOrientation(int orientation) {
	}
	
	// type is the switcher bar filter: FILTER_MISSED, FILTER_PLACED, FILTER_RECEIVED, anything else all
	private void showList( int type) {
		ArrayList<CallLogInfo> ll = null;
		if (callLogData != null) { 

			if (type == CallLogTypeSwitcherBar.FILTER_MISSED) {
				ll = callLogData.getMissedCallLogs();
			} else if (type == CallLogTypeSwitcherBar.FILTER_PLACED) {
				ll = callLogData.getPlacedCallLogs();
			} else if (type == CallLogTypeSwitcherBar.FILTER_RECEIVED) {
				ll = callLogData.getReceivedCallLogs();
			} else {
				ll = callLogData.getAllCallLogs();
			}
		}
		// A null callLogData or a null category list becomes an empty list, so the adapter never
		// holds null. For example, with FILTER_MISSED and getMissedCallLogs() returning null, the
		// list stays empty and the empty view shows.
		if (ll == null)
			ll = new ArrayList<CallLogInfo>();
		

		// The adapter is created once. Later calls swap its list reference and notify, so the
		// ListView keeps the same adapter.
		if (callLogExListAdapter == null) {
			callLogExListAdapter = new CallLogExListAdapter(getContext(), ll);
			callLogListView.setAdapter(callLogExListAdapter);
		} else {
			callLogExListAdapter.calllogArrayList = ll;
			callLogExListAdapter.notifyDataSetChanged();
		}
	}


	AdapterView.AdapterContextMenuInfo info;

	public void onCreateContextMenu(
			ContextMenu menu,
			View view,
			ContextMenu.ContextMenuInfo menuInfoIn) {
		// Only long presses on this list that carry adapter menu info get a menu. Other views get
		// nothing.
		if ((view == callLogListView) && (menuInfoIn instanceof AdapterView.AdapterContextMenuInfo)) {
			view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoIn;

			final CallLogInfo entry = (CallLogInfo) callLogListView.getItemAtPosition(adapterMenuInfo.position);

			if (entry != null) {
				ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
				
				// Commands: CONTACT_COMMAND_CALL voice call, CONTACT_COMMAND_VIDEO_CALL video call,
				// CONTACT_COMMAND_CONTACT_CARD details, CONTACT_COMMAND_DELETE_LOGS remove
				final String number = entry.getNumber();
				// Voice and video are offered only for a non-null number that passes
				// isGlobalPhoneNumber, and video also needs isVideoLicensed(). Details and Remove
				// are always added, so an entry with a null number gets just those two items.
				if (number != null && PhoneNumberUtils.isGlobalPhoneNumber(number)) {
					items.add(new DialogListItem(ctx.getString(R.string.contextmenu_voicecall), CONTACT_COMMAND_CALL));
					if(LicenseManager.getInstance().isVideoLicensed())
						items.add(new DialogListItem(ctx.getString(R.string.contextmenu_videocall), CONTACT_COMMAND_VIDEO_CALL));
				}
				items.add(new DialogListItem(ctx.getString(R.string.contextmenu_call_log_details), CONTACT_COMMAND_CONTACT_CARD));
				items.add(new DialogListItem(ctx.getString(R.string.remove), CONTACT_COMMAND_DELETE_LOGS));

				final DialogListAdapter adapter = new DialogListAdapter(ctx, items);
				ListView list = new ListView(ctx);
				list.setDivider(getResources().getDrawable(R.color.listitem_divider_color));
				list.setDividerHeight(1);
				list.setCacheColorHint(getResources().getColor(R.color.listview_background));
				list.setAdapter(adapter);
				ThemedAlertDialog.Builder menuBuilder = new ThemedAlertDialog.Builder(ctx);
				menuBuilder.setTitle(entry.getName())
						   .setContentView(list)
						   .setCancelable(true)
						   .setCanceledOnTouchOutside(true);
				// The dialog is kept in the inherited contextMenu field so that
				// dismissContextMenu, which the fragment calls in onPause, can close it.
				contextMenu = menuBuilder.build();
				
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						int action = adapter.getItem(position).getCommand();
						// The dialog is closed before the action runs, so a command that opens
						// another screen or dialog does not leave it on top.
						dismissContextMenu();
						onSelectCallLogContextMenuItem(entry, action);
					}
				});
				contextMenu.show();
			}
		}
	}


	public void onSelectCallLogContextMenuItem(final CallLogInfo entry, final int action) {

		CallHelper helper = new CallHelper(getContext());

		switch (action) {
			case CONTACT_COMMAND_CALL:
				// Voice calls use the outgoing call option from CallSettings, the same as the
				// row's dial button.
				final int callOption = CallSettings.getInstance().getOutgoingCallOption();
				helper.makeVoiceCall(entry.getNumber(),callOption );
				break;
			case CONTACT_COMMAND_VIDEO_CALL:
				helper.makeVideoCall(entry.getNumber());
				break;
			case CONTACT_COMMAND_CONTACT_CARD:
				showContactCardListener.onShowCallLogContactCard(this, entry);
				break;

			case CONTACT_COMMAND_DELETE_LOGS:

				// An indeterminate progress dialog with an empty title is shown on the UI thread
				// before the deletion thread starts.
				final ProgressDialog progressDialog = ProgressDialog.show(ctx, "", ctx.getString(R.string.processing), true);

				new Thread() {
					public void run() {
						ClientCommonApplication app = ClientCommonApplication.getInstance();
						try {
							app.createXsiRequestManager().deleteUserCallLogRequest(entry);

						} catch (XsiException e) {
							XsiErrorToastUtil.showToast(app, e);
						}

						progressDialog.dismiss();
						// Whether or not the delete failed, the dialog is dismissed and
						// onTabSelected reloads the list. It can run here because showProgressBar
						// posts to uiHandler and onRefresh starts its own thread.
						onTabSelected();

					}

				}.start();

			default:
				break;
		}

	}

	/**
	 * Reapplies localized strings. notifyDataSetChanged rebinds the rows, so formatTime picks up
	 * the new locale's strings.
	 */
	public void onLanguageChanged() {
		if (callLogsEmptyText != null)
			callLogsEmptyText.setText(R.string.calllognull);

		if (tv_loadingcallhistory != null)
			tv_loadingcallhistory.setText(R.string.loadingcallhistory);
		if (callLogExListAdapter != null)
			callLogExListAdapter.notifyDataSetChanged();

		if (callLogTypeSwitcherBar != null)
			callLogTypeSwitcherBar.onLanguageChanged();
	}
	
	/**
	 * Returns true only for delete_all_logs, after showing a confirmation. Any other item returns
	 * false so other handlers can process it.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();

		if (id == R.id.delete_all_logs) {
		ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getContext());
		builder.setTitle(getContext().getString(R.string.delete_all_logs))
				.setMessage(getContext().getString(R.string.confirm_call_logs_delete))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// On OK, deleteCallLogRequest runs on a named thread. Afterward the list
						// reloads and both dialogs are dismissed, even if the request threw.
						final ProgressDialog progressDialog = ProgressDialog.show(ctx, "", ctx.getString(R.string.processing), true);
						new Thread("Delete Call logs thread") {
							public void run() {
								ClientCommonApplication app = ClientCommonApplication.getInstance();
								try {
									app.createXsiRequestManager().deleteCallLogRequest();
								} catch (XsiException e2) {
									XsiErrorToastUtil.showToast(app, e2);
								}
								onTabSelected();
								dialog.dismiss();
								progressDialog.dismiss();
							}

						}.start();
					}
				});

		// Cancel only closes the dialog. Nothing is deleted.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		ThemedAlertDialog dialog = builder.build();
		dialog.show();
        return true;
		}
		return false;
    }
	
	/**
	 * oldFilter is ignored. The list is redrawn from the cached data without a network request.
	 */
	public void onFilterChanged(int oldFilter, int newFilter) {
		showList(newFilter);
	}
	
	/**
	 * Binds CallLogInfo entries to call_log_entry rows, reusing recycled row views through a
	 * ViewHolder stored as the view's tag.
	 */
	public static class CallLogExListAdapter extends BaseAdapter {

		private Context ctx;
		private LayoutInflater mInflater;
		private ArrayList<CallLogInfo> calllogArrayList;
		private Drawable missedCallsDrawable;
		private Drawable placedCallsDrawable;
		private Drawable receivedCallsDrawable;
		/**
		 * When false, every row hides its voice-call layout. When true, visibility depends on the
		 * row's number.
		 */
		private boolean showCallOption = true;
		

		public CallLogExListAdapter(Context context, ArrayList<CallLogInfo> results) {
			ctx = context;
			calllogArrayList = results;
			mInflater = LayoutInflater.from(context);
			// The three icons are loaded once per adapter and shared by every row.
			missedCallsDrawable = context.getResources().getDrawable(R.drawable.missed);
			placedCallsDrawable = context.getResources().getDrawable(R.drawable.outgoing);
			receivedCallsDrawable = context.getResources().getDrawable(R.drawable.incoming);

		}

		@Override
		public int getCount() {
			return calllogArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return calllogArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A fresh row is inflated and its children are cached in a ViewHolder tag. A recycled
			// row reads them back instead of searching again.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.call_log_entry, null);
				holder = new ViewHolder();
				holder.nameTextView = (TextView) convertView.findViewById(R.id.call_log_name_text_view);
				holder.numberTextView = (TextView) convertView.findViewById(R.id.call_log_number_text_view);
				holder.dateTextView = (TextView) convertView.findViewById(R.id.call_log_date_text_view);
				holder.callLogTypeImageView = (ImageView) convertView.findViewById(R.id.call_log_type_image_view);
				holder.voiceCallLayout = (LinearLayout) convertView.findViewById(R.id.voiceCallLayout);
				holder.buttonCallVoice = (ImageButton) convertView.findViewById(R.id.buttonCallVoice);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final CallLogInfo callLogInfo = calllogArrayList.get(position);
			holder.nameTextView.setText(callLogInfo.getName());
			holder.numberTextView.setText(callLogInfo.getNumber());
			holder.dateTextView.setText(formatTime(callLogInfo.getTime()));

			CallLogInfo callLog = calllogArrayList.get(position);
			// Missed takes precedence over placed, and any other entry gets the received icon.
			if (callLog.isMissed()) {
				holder.callLogTypeImageView.setImageDrawable(missedCallsDrawable);
			} else if (callLog.isPlaced()) {
				holder.callLogTypeImageView.setImageDrawable(placedCallsDrawable);
			} else {
				holder.callLogTypeImageView.setImageDrawable(receivedCallsDrawable);
			}

			// The listener is replaced on every bind, so a recycled row dials the number of the
			// entry now at this position.
			holder.buttonCallVoice.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CallHelper helper = new CallHelper(ctx);
					final int callOption = CallSettings.getInstance().getOutgoingCallOption();
							helper.makeVoiceCall(callLogInfo.getNumber(),callOption);
				}
			});

			// Every branch sets visibility explicitly, so a recycled row never keeps the previous
			// entry's state.
			if (!showCallOption)
				holder.voiceCallLayout.setVisibility(View.GONE);
			else {
				final String number = callLogInfo.getNumber();
				if (number != null && PhoneNumberUtils.isGlobalPhoneNumber(number))
					holder.voiceCallLayout.setVisibility(View.VISIBLE);
				else
					holder.voiceCallLayout.setVisibility(View.GONE);
			}

			return convertView;
		}

		public void showCallOption(boolean showCallOption) {
			this.showCallOption = showCallOption;
		}

		static class ViewHolder {
			TextView nameTextView;
			TextView numberTextView;
			TextView dateTextView;
			ImageView callLogTypeImageView;
			LinearLayout voiceCallLayout;
			ImageButton buttonCallVoice;
		}
		
		/**
		 * Returns an empty string for a null date. A date from today uses calllog_title_today with
		 * the formatted time, and any other date uses calllog_title_not_today with date and time.
		 * If formatting with arguments throws, the plain resource string is used instead.
		 */
		private String formatTime(Date date) {
			StringBuilder builder = new StringBuilder();
			if (date != null) {
				long time = date.getTime();
				// DateUtils.isToday compares against the current date in the device's default time
				// zone.
				if (DateUtils.isToday(time)) {
					String todayMessage;
					try {
						todayMessage = ctx.getString(R.string.calllog_title_today,
								DateFormat.getTimeInstance().format(date));
					} catch(Exception e) {
						todayMessage = ctx.getString(R.string.calllog_title_today);
					}
					builder.append(todayMessage);
				} else {
					String notTodayMessage;
					try {
						notTodayMessage = ctx.getString(R.string.calllog_title_not_today,
								DateFormat.getDateInstance().format(date),
								DateFormat.getTimeInstance().format(date));
					} catch (Exception e) {
						notTodayMessage = ctx.getString(R.string.calllog_title_not_today);
					}
					builder.append(notTodayMessage);
				}
			}
			return builder.toString();
		}
		
	}

	
}
