/*
 * Hosts a tabbed contact picker that is opened during a call and returns the chosen destination to
 * the activity that started it. onCreate builds one pager page and one icon-only action bar tab
 * per enabled source, using overridable getters for layouts, strings, icons and fragment classes.
 * A fragment reports a pick through onContactNumberChosen, and the current call state then decides
 * what happens. With no call the activity cancels. A conference returns at once. Otherwise a
 * dialog of transfer and conference options, filtered by configuration, chooses the result. Each
 * result carries EXTRA_NUMBER plus a "TRANSFER_EXTRA" code and finishes the activity.
 */
package com.belrito.android.common.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.adapter.TabsAdapter;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.fragments.BuddiesFragment;
import com.belrito.android.common.fragments.CallLogsFragment;
import com.belrito.android.common.fragments.ContactsFragment;
import com.belrito.android.common.fragments.DialpadFragment;
import com.belrito.android.common.listener.ContactChooserListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.tab.TabAdapter;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class IncallContactChooserActivity extends ActivityBase implements ContactChooserListener{
	private static final String TAG = Log.getTagUI(IncallContactChooserActivity.class);
	/**
	 * Command codes for the option dialog rows; the item click handler switches on them. They are
	 * separate from the 1 to 3 "TRANSFER_EXTRA" codes put in the result Intent.
	 */
	static final int CALLOPTION_ITEM_TRANSFER_ATTENDED = 2000;
    static final int CALLOPTION_ITEM_TRANSFER_UNATTENDED = 2001;
    static final int CALLOPTION_ITEM_CONFERENCE = 2002;       
    /**
     * Key under which every successful result Intent carries the chosen destination address.
     */
    public static final String EXTRA_NUMBER = "extra_number";
	
	private ViewPager viewPager;
	private TabsAdapter tabsAdapter;
    /**
     * Assumed toast height in dp; showTabTitleToast scales it by screen density, so density 3.0
     * gives 144 px.
     */
    private static final int ESTIMATED_TOAST_HEIGHT_DIPS = 48;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "[videocall] IncallCont onCreate");
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.btn_call_add_call_value);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		viewPager = (ViewPager) findViewById(getViewPagerId());
		viewPager.setBackgroundResource(android.R.color.white);
		// Creates at most four tabs, so a limit of 3 pages on each side keeps every tab's fragment
		// alive while swiping.
		viewPager.setOffscreenPageLimit(3);
		tabsAdapter = new TabsAdapter(this, actionBar, viewPager);
		
		//tabs
		if (ClientCommonApplication.getInstance().isXmppEnabled() || ClientCommonApplication.getInstance().isSipSimpleEnabled()) {
			createTab("buddies", getBuddiesTabStringId(), getResources().getDrawable(getBuddiesDrawableId()), getBuddiesFragmentClass());
		}
		createTab("contacts", getContactsTabStringId(), getResources().getDrawable(getContactsDrawableId()), getContactsFragmentClass());
		createTab("dialpad", getDialpadTabStringId(), getResources().getDrawable(getDialpadDrawableId()), getDialpadFragmentClass());														
		if (LicenseManager.getInstance().isCallogsLicensed()) {
			createTab("call_logs", getCallLogsTabStringId(), getResources().getDrawable(getCallLogsDrawableId()), getCallLogsFragmentClass());
		}
		
        // Restores the tab whose tag onSaveInstanceState stored under "tab"; this runs after every
        // createTab call, so all tabs are already added.
        if (savedInstanceState != null) {
            final String tabTag = savedInstanceState.getString("tab");
            tabsAdapter.setInitialTab(tabTag);
        }
        tabsAdapter.setListeners();
	}

	@SuppressLint("InflateParams")
	private void createTab(String tag, final int tabNameResId, Drawable drawable, final Class fragment){
		tabsAdapter.addTab(tag, drawable, fragment);
		
		// Inflated without a parent, so no layout params come from the XML; they are set
		// explicitly just below.
		RelativeLayout tabRL = (RelativeLayout) ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tabcontent, null);
		ImageView tabIcon = (ImageView)tabRL.findViewById(R.id.tab_icon);
		tabIcon.setImageDrawable(drawable);
	    tabRL.setLayoutParams(new ActionBar.LayoutParams ( ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

		final ActionBar.Tab tab = getSupportActionBar().newTab().setTag(tag).setCustomView(tabRL).setTabListener(new TabSwitchListener<Fragment>()); 
		tab.getCustomView().setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				showTabTitleToast(v, getString(tabNameResId));
				return true;
			}
		});
		// The custom view handles taps itself, so a tap must select the tab explicitly.
		tab.getCustomView().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getSupportActionBar().selectTab(tab);
			}
		});
		getSupportActionBar().addTab(tab);		
	}
	
    /**
     * Shows the text as a short toast next to the view and returns true, or returns false and
     * shows nothing for null or empty text. The x offset is measured from the screen centre
     * because of CENTER_HORIZONTAL. For example, on a 1080 px screen a 270 px view at x 0 has its
     * centre at 135, giving an offset of 135 - 540 = -405.
     */
    private static boolean showTabTitleToast(View view, CharSequence cheatSheet) {
        if (TextUtils.isEmpty(cheatSheet)) {
            return false;
        }

        final int screenWidth;
        final boolean onTop;

        // Show along the top; follow action buttons
        final int[] screenPos = new int[2]; // origin is device display
        final Rect displayFrame = new Rect(); // includes decorations (e.g. status bar)
        view.getLocationOnScreen(screenPos);
        view.getWindowVisibleDisplayFrame(displayFrame);

        final Context context = view.getContext();
        final int viewWidth = view.getWidth();
        final int viewHeight = view.getHeight();
        final int viewCenterX = screenPos[0] + viewWidth / 2;

        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;

        int estimatedToastHeight = (int) (ESTIMATED_TOAST_HEIGHT_DIPS * metrics.density);

        Toast tab_title_toast = Toast.makeText(context, cheatSheet, Toast.LENGTH_SHORT);

        // There is room above the view only if its top is at least one toast height below the
        // screen top. At density 3.0 a view at y 120 is under 144, so the toast goes below the
        // view.
        onTop = screenPos[1] < estimatedToastHeight; 

        // Gravity TOP counts from the window's visible frame, so displayFrame.top (such as the
        // status bar) is subtracted from the screen y. The toast then sits either just below the
        // view's bottom or one estimated toast height above its top.
        if (onTop) {
            // Show below the view
            tab_title_toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    viewCenterX - screenWidth / 2,
                    screenPos[1] - displayFrame.top + viewHeight);
        } else {
            // Show above the view
            tab_title_toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    viewCenterX - screenWidth / 2,
                    screenPos[1] - displayFrame.top - estimatedToastHeight);
        }

        tab_title_toast.show();
        return true;
    }

    @Override
    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the selected tab's tag, the String set in createTab, for onCreate to restore.
        outState.putString("tab", (String)getSupportActionBar().getSelectedTab().getTag());
    }

    @Override
	protected void onPause() {
		// Hides the soft keyboard on the pager's window before the activity leaves the foreground.
		ContextUtils.hideSoftInput(this, viewPager);
		super.onPause();
	}
    
	@Override
	public void onContactNumberChosen(String destAddress) {
		Call currentCall = ClientCommonApplication.getInstance().getSipCallManager().getCurrentCall();
		if(currentCall == null){
			setResult(RESULT_CANCELED);
			finish();
		}
		else if(currentCall.isConference()){
			returnConference(destAddress);
		}
		else{
			createCallOptionsDialog(destAddress);
		}
	}
	
	/**
	 * The three return methods differ only in the "TRANSFER_EXTRA" code: 1 for talk first, 2 for
	 * direct transfer, 3 for conference. Each one sets RESULT_OK and finishes the activity.
	 */
	private void returnTalkFirst(String destAddress){
		
		Intent intent = new Intent();
	    intent.putExtra(EXTRA_NUMBER, destAddress);
		intent.putExtra("TRANSFER_EXTRA", 1);
		setResult(RESULT_OK, intent);
		finish();
		
		Log.d("incall","[lookup] getActivity " + toString());
	}
	
	private void returnDirectTransfer(String destAddress){
		
		Intent intent = new Intent();
        intent.putExtra(EXTRA_NUMBER, destAddress);
        intent.putExtra("TRANSFER_EXTRA", 2);
		setResult(RESULT_OK, intent);
		finish();
		
		Log.d("incall","[lookup] getActivity " + toString());
	}
	
	private void returnConference(String destAddress){
		
		Intent intent = new Intent();
        intent.putExtra(EXTRA_NUMBER, destAddress);
        intent.putExtra("TRANSFER_EXTRA", 3);		
		setResult(RESULT_OK, intent);
		finish();
		
		Log.d("incall","[lookup] getActivity " + toString());
	}
	
	/**
	 * When background calls exist, only blind transfer is offered; if that is disabled, the method
	 * returns with no dialog and the activity stays open. Otherwise up to three rows follow the
	 * configuration flags. For example, talk-first on, blind transfer off and conference on gives
	 * the rows attended transfer and conference, in that order. If all flags are off, the dialog
	 * still shows with no rows.
	 */
	private void createCallOptionsDialog(final String destAddress) {

		final ArrayList<DialogListItem> dialogItems = new ArrayList<DialogListItem>();

		boolean hasBackgroundCalls = ClientCommonApplication.getInstance().getSipCallManager().hasBackgroundCalls();
		ClientCommonApplication.getInstance().getSipCallManager().hasBackgroundConference();

		boolean talkFirstEnabled = ClientCommonApplication.getInstance().getUCConfiguration().isTalkFirstTransferEnabled();
		boolean transferEnabled = ClientCommonApplication.getInstance().getUCConfiguration().isBlindTransferEnabled();                           
		boolean conferenceEnabled = ClientCommonApplication.getInstance().getUCConfiguration().isConferenceEnabled();


		if (hasBackgroundCalls) {
			if (!transferEnabled) {
				return;
			}
			dialogItems.add(new DialogListItem(getString(getTransferStringId()), CALLOPTION_ITEM_TRANSFER_UNATTENDED));
		} else {
			if (talkFirstEnabled) {
				dialogItems.add(new DialogListItem(getString(getTalkFirstStringId()), CALLOPTION_ITEM_TRANSFER_ATTENDED));
			}            
			if (transferEnabled) {
				dialogItems.add(new DialogListItem(getString(getTransferStringId()), CALLOPTION_ITEM_TRANSFER_UNATTENDED));
			}
			if (conferenceEnabled) {
				dialogItems.add(new DialogListItem(getString(getConferenceStringId()), CALLOPTION_ITEM_CONFERENCE));
			}            
		}

		final DialogListAdapter adapter = new DialogListAdapter(this, dialogItems);

		final ListView list = new ListView(this);
		list.setDivider(getResources().getDrawable(R.color.listitem_divider_color));
		list.setDividerHeight(1);
		list.setCacheColorHint(getResources().getColor(R.color.listview_background));
		list.setAdapter(adapter);

		final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);

		builder.setTitle(R.string.btn_call_add_call_value)
		.setContentView(list)
		.setCancelable(true)
		.setCanceledOnTouchOutside(true);

		// Built before the click listener is attached, so the handler can capture the dialog and
		// dismiss it after choosing a result.
		final ThemedAlertDialog dialog = builder.build();

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

				// Reads the command from the adapter row at the clicked position; rows keep the
				// order in which they were added to dialogItems.
				final int command = adapter.getItem(position).getCommand();

				switch(command) {
				case CALLOPTION_ITEM_TRANSFER_ATTENDED:
					returnTalkFirst(destAddress);
					break;
				case CALLOPTION_ITEM_TRANSFER_UNATTENDED:                       
					returnDirectTransfer(destAddress);
					break;
				case CALLOPTION_ITEM_CONFERENCE:
					returnConference(destAddress);
					break;
				default:
					break;
				}
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	
	/**
	 * These protected getters feed onCreate, createTab and the option dialog, so a subclass can
	 * swap any string, layout, icon or fragment class without touching that logic.
	 */
	protected int getTalkFirstStringId() {
    	return R.string.talk_and_transfer;
    }
    protected int getTransferStringId() {
    	return R.string.transfer;
    }
    protected int getConferenceStringId() {
    	return R.string.conference;
    }
    
	/**
	 * onCreate casts the view found by getViewPagerId in this layout to ViewPager, so the layout
	 * must contain one with that ID.
	 */
	protected int getLayoutId() {
	    return R.layout.fragment_tabs_pager;
	}
	protected int getViewPagerId() {
	    return R.id.pager;
	}
	protected int getBuddiesTabStringId() {
	    return R.string.buddies;
	}
	protected int getContactsTabStringId() {
	    return R.string.tabname_contact;
	}
	protected int getDialpadTabStringId() {
	    return R.string.tabname_call;
	}
	protected int getCallLogsTabStringId() {
	    return R.string.tabname_history;
	}
	protected int getBuddiesDrawableId() {
			return R.drawable.tab_buddies;        
	}
	protected int getContactsDrawableId() {
		return R.drawable.tab_contacts;        
	}
	protected int getDialpadDrawableId() {
	    return R.drawable.tab_dialpad;        
	}
	protected int getCallLogsDrawableId() {
	    return R.drawable.tab_calllog;        
	}
	protected Class<?> getBuddiesFragmentClass() {
	    return BuddiesFragment.class;
	}
	protected Class<?> getContactsFragmentClass() {
	    return ContactsFragment.class;
	}
	protected Class<?> getDialpadFragmentClass() {
	    return DialpadFragment.class;
	}
	protected Class<?> getCallLogsFragmentClass() {
	    return CallLogsFragment.class;
	}
	/**
	 * On selection, moves the pager to the tab's position and calls onTabSelected on the fragment
	 * the adapter returns there, if it is non-null. The cast requires each such fragment to
	 * implement TabAdapter. Unselect and reselect do nothing.
	 */
	public final class TabSwitchListener<T extends Fragment> implements ActionBar.TabListener {

        @Override
        public void  onTabSelected(final ActionBar.Tab tab, final FragmentTransaction ft) {
            tabsAdapter.setCurrentItem(tab.getPosition());
            TabAdapter selectedFragment = (TabAdapter) tabsAdapter.getItem(tab.getPosition());
            if(selectedFragment != null) {
                selectedFragment.onTabSelected();            	
            }
        }

        @Override
        public void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
        }

        @Override
        public void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
        }        
    }
}
