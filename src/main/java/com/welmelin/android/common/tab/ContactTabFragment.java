/*
 * Shows a contacts tab with two lists: a buddies list from SIP SIMPLE or XMPP, and a directory
 * list that merges local address-book matches with an asynchronous XSI directory search. The
 * filter bar switches between the lists through onFilterChanged. The action-bar SearchView stores
 * its text in mSearchViewText, which both searchBuddies and search read. Buddy data is read under
 * contactMutex and the UI changes are posted through uiHandler. Directory results come back
 * through onSearchCompleted and are applied only if they match the current query. A long press
 * opens a dialog menu whose commands go to base-class handlers, to CallHelper or to detail
 * activities.
 */
package com.welmelin.android.common.tab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.BlockedContactsActivity;
import com.belrito.android.common.activity.ContactAddActivity;
import com.belrito.android.common.activity.ViewContactActivity;
import com.belrito.android.common.activity.ViewDirectoryContactActivity;
import com.belrito.android.common.adapter.ContactListAdapter;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.adapter.DirectoryListAdapter;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.view.FilterSwitcherBar;
import com.belrito.android.common.view.listener.OnFilterChangeEventListener;
import com.belrito.android.sipsimple.SipSimpleContact;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.DirectoryContactsManager;
import com.belrito.android.xsilibrary.contact.DirectoryContactsSearchListener;
import com.belrito.android.xsilibrary.contact.LocalContactsManager;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.ui.setting.XsiErrorToastUtil;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.StringUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ContactTabFragment extends ContactTabBase implements SearchView.OnQueryTextListener,View.OnCreateContextMenuListener, OnLanguageChangedListener, OnFilterChangeEventListener,DirectoryContactsSearchListener {

	private static final String TAG = Log.getTagUI(ContactTabFragment.class);

	/**
	 * Implemented by the hosting activity; onAttach requires it, and onStartChat forwards chat
	 * requests to it.
	 */
	public interface OnStartChatEventListener {
	   public void onStartChatEvent(AbstractContact contact);
	}
	
	private ContactListAdapter adapter = null;
	private ListView contactListView;
	/**
	 * The progress and no-matches views are shared by both lists; showBuddies, showDirectory and
	 * the search paths each switch their visibility.
	 */
	private TextView directoryEmptyText, progressMessage,noMatchesMessage;
	private TextView contactsEmptyText;
	private RelativeLayout contactsLayout;
	private LinearLayout progressBarWidget;
	/**
	 * Bound to the looper of the thread that constructs the fragment; buddy refreshes and
	 * directory search callbacks post their UI work through it.
	 */
	private Handler uiHandler = new Handler();
	private RelativeLayout directoryLayout;
	private ListView directoryListView;
	private DirectoryListAdapter directoryListAdapter = null;
	private FilterSwitcherBar filterSwitcherBar;
	/**
	 * Holds the local and enterprise results for the current directory query; showList picks one
	 * part or the merged list by currentFilter.
	 */
	private ContactsData directoryData = new ContactsData();
	/**
	 * Guards the reads of the buddy list from the SIP SIMPLE or XMPP manager in refreshBuddyList
	 * and searchBuddies.
	 */
	private Object contactMutex = new Object();
	/**
	 * The last query that started a directory search; search compares against it to skip repeat
	 * searches, and onSearchFailed reports the failure under it.
	 */
	private String lastsearchstr = "";
	/**
	 * 0 selects all directory contacts, 1 enterprise only and 2 local only; onFilterChanged sets
	 * it by shifting the bar's filter id.
	 */
	int currentFilter = 0;
	/**
	 * True while a directory search is pending. showList withholds the no-matches message during
	 * that time, unless the filter is local-only.
	 */
	private boolean isDirectorySearched = false;
	private LocalContactsManager localContactsManager = LocalContactsManager.getInstance(ClientCommonApplication.getInstance());
	private DirectoryContactsManager directoryContactsManager = DirectoryContactsManager.getInstance();
	private OnStartChatEventListener ownerActivity = null;
    private SearchView mSearchView;
	 // Stores the current searchView text query
    private String mSearchViewText = "";

	@Override
	protected int onGetLayoutResId() {
		return R.layout.contactnogroup;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setHasOptionsMenu(true);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast fails fast at attach time, so onStartChat can later call the listener
			// without a type check.
			ownerActivity = (OnStartChatEventListener)activity;
		} 
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnChatEventListener");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(onGetLayoutResId(), container, false);
		
		filterSwitcherBar = (FilterSwitcherBar) v.findViewById(R.id.filterSwitcherBar);
		filterSwitcherBar.setListener(this);		
		progressBarWidget = (LinearLayout) v.findViewById(R.id.progressbarwidget);
		progressBarWidget.setVisibility(View.VISIBLE);
		progressMessage = (TextView) v.findViewById(R.id.progressmessage);
		progressMessage.setText(R.string.loadingcontacts);
		progressMessage.setVisibility(View.VISIBLE);
		noMatchesMessage = (TextView) v.findViewById(R.id.noMatchesMessage);
		noMatchesMessage.setVisibility(View.GONE);
		contactsLayout = (RelativeLayout) v.findViewById(R.id.contactsLayout);
		contactListView = (ListView) v.findViewById(R.id.contactListView);
		contactListView.setOnCreateContextMenuListener(this);
		// A tap opens the contact details, but only when no context menu dialog is showing.
		// Tapping while the dialog is up does nothing.
		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
			{
				hideKeyboard();
				if (!hasContextMenu())
				{
					Object object = adapter.getItemAtPosition(position);			
					if (object instanceof AbstractContact) 
					{
						AbstractContact contact = (AbstractContact) object;
						if(contact != null)
						   viewContactDetail(contact);
					}
				}
			}
		});
		
		directoryLayout = (RelativeLayout) v.findViewById(R.id.directoryLayout);
		directoryLayout.setVisibility(View.GONE);
		directoryListView = (ListView) v.findViewById(R.id.directoryListView);
		directoryListView.setOnCreateContextMenuListener(this);
		// Directory rows hold ContactInfo entries rather than AbstractContact, so they open the
		// directory contact screen instead.
		directoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
			{
				hideKeyboard();
				if (!hasContextMenu())
				{
				    Object object = adapter.getItemAtPosition(position);			
					if (object instanceof ContactInfo) {
					    ContactInfo listDataEntry = (ContactInfo) object;
						if(listDataEntry != null)
							viewDirectoryContactDetail(listDataEntry);
					}
				}
			}
		});
		
		View emptyContactView = v.findViewById(R.id.emptyContacts);
		// The empty views take over automatically when a list's adapter has no rows.
		// contactsEmptyText starts invisible until refreshBuddyList learns whether any buddies
		// exist.
		contactListView.setEmptyView(emptyContactView);
		View emptyDirectoryView = v.findViewById(R.id.emptyDirectory);
		directoryListView.setEmptyView(emptyDirectoryView);
		contactsEmptyText = (TextView) v.findViewById(R.id.contactsEmptyText);
		contactsEmptyText.setVisibility(View.INVISIBLE);
		directoryEmptyText = (TextView) v.findViewById(R.id.directoryEmptyText);
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    // With neither XMPP nor SIP SIMPLE enabled there is no buddy source, so the bar falls back
	    // to the directory filters.
	    if (!ClientCommonApplication.getInstance().isXmppEnabled() && !ClientCommonApplication.getInstance().isSipSimpleEnabled()) {
			filterSwitcherBar.disableBuddies();
			}
			else {
			// FILTER_BUDDIES selects the buddies list. Without XMPP and SIP SIMPLE, the buddies filter is
			// disabled instead.
			filterSwitcherBar.setCurrentFilter(FilterSwitcherBar.FILTER_BUDDIES);
		}
		// Posts the contact init message 100 ms after the view is created, before the base class
		// finishes its own view setup.
		contactHandler.sendEmptyMessageDelayed(ContactHandler.MESSAGE_TYPE_INITCONTACT, 100);
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onPause() {
		// mSearchView exists only after onCreateOptionsMenu has run, so each use here and below
		// first checks it for null.
		if (mSearchView != null) {
			hideKeyboard();
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mSearchView != null) {
			// Restores the stored query so the expanded or collapsed state of the search view
			// matches the list content after returning. Passing true also submits, which lands in
			// onQueryTextSubmit.
			if (!StringUtils.isEmpty(mSearchViewText)) {
				mSearchView.setQuery(mSearchViewText, true);
				mSearchView.setIconified(false);
			}
			else {
				mSearchView.setQuery("", true);
				mSearchView.setIconified(true);
			}
			hideKeyboard();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loads content once the activity exists, because the adapters are built with
		// getActivity().
		onRefresh();
	}
	
	private void viewContactDetail(AbstractContact contact) {
		ViewContactActivity.showViewContactActivity(getActivity(), contact);
	}
	
	private void viewDirectoryContactDetail(ContactInfo listDataEntry) {
		Intent viewIntent = new Intent(getActivity(), ViewDirectoryContactActivity.class);
		viewIntent.putExtra("com.belrito.android.common.activity.EXTRA_CONTACT_INFO", listDataEntry);
		viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(viewIntent);
	}
	/**
	 * Works only for ExtendedContact while XMPP is connected; otherwise the menu choice is
	 * silently ignored. It flips the contact's flag, moves it into or out of the address book's
	 * favorites group, pushes the edited group to the server and notifies listeners.
	 */
	private void switchContactFavorite(AbstractContact contact) {
		if(ClientCommonApplication.getInstance().isXmppConnected() && contact instanceof ExtendedContact) {
			ExtendedContact extContact = (ExtendedContact) contact;
			Addressbook addressbook =  ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook();
			Group favorites = addressbook.getFavorites();
			boolean favorite = extContact.isFavorite();
			extContact.setFavorite(!favorite);
			if (favorite) {
				favorites.removeContact(extContact);
			}
			else {
				favorites.addContact(extContact);
			}
			ClientCommonApplication.getInstance().getXmppManager().editGroup(favorites, addressbook);
			ClientCommonApplication.getInstance().getXmppContactManager().notifyContactDataChanged();
		}
	}
	@Override
	protected void onStartChat(AbstractContact contact) {
		ownerActivity.onStartChatEvent(contact);
	}
	
	@Override
	protected void onInitControls() {
		Log.started(TAG, "onInitControls()#started");

		Log.finished(TAG, "onInitControls()#finished");
	}
	
	@Override
	public void onClear() {
		Log.started(TAG, "onClear()#started");
		
		super.onClear();
		
		// Dropping the adapter forces the next refreshBuddyList or searchBuddies call to build a
		// new ContactListAdapter instead of updating a cleared one.
		adapter = null;
		contactListView.setAdapter(adapter);

		Log.finished(TAG, "onClear()#finished");
	}
	
	@Override
	protected void refreshContactList()
	{
		// Reuses the current query, so a refresh keeps the filtered view instead of always showing
		// the full list.
		searchBuddies(mSearchViewText);
	}
	
	/**
	 * Loads the full buddy list. SIP SIMPLE takes precedence as the source and has no favorites
	 * group, so favorites is null in that case. The lists are read under contactMutex, and every
	 * view change is posted to uiHandler.
	 */
	private void refreshBuddyList() {
		Log.started(TAG, "refreshContactList()#started");

		synchronized (contactMutex)
		{
			final List<AbstractContact> list;
			final Group favorites;
			if (ClientCommonApplication.getInstance().isSipSimpleEnabled()) {
				list = ClientCommonApplication.getInstance().getSipSimpleManager().getSipSimpleContacts();
				favorites = null;
			} else {
				list = ClientCommonApplication.getInstance().getXmppContactManager().getContacts();
		        	favorites = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getFavorites();
			}
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					progressBarWidget.setVisibility(View.GONE);
					progressMessage.setVisibility(View.GONE);

					// The empty text and no-matches message change only while the buddies layout
					// is visible, so a refresh does not disturb the directory view.
					if (contactsLayout.getVisibility() == View.VISIBLE) {
						if (list.size() == 0) {
							hideKeyboard();
							contactsEmptyText.setVisibility(View.VISIBLE);
						} else {
							contactsEmptyText.setVisibility(View.INVISIBLE);
						}
						noMatchesMessage.setVisibility(View.GONE);
					}

					// The first refresh creates the adapter. Later ones update it in place: the
					// XMPP path passes favorites and the SIP SIMPLE path does not. If neither is
					// enabled, an existing adapter is left unchanged.
					if (adapter == null)
					{
						adapter = new ContactListAdapter(getActivity(), list, favorites);
						contactListView.setAdapter(adapter);
					}
					else if (ClientCommonApplication.getInstance().isXmppEnabled())
						adapter.updateContacts(list, favorites);
					else if (ClientCommonApplication.getInstance().isSipSimpleEnabled())
						adapter.updateContacts(list);
				}
			});
		}

		Log.finished(TAG, "refreshContactList()#finished");
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {
	    
	        Log.started(TAG, "onCreateContextMenu()#started");
	        
	        // The same listener serves both lists, so the source view decides which dialog is
	        // built. Rows that are not contacts, such as non-contact entries in the buddies
	        // adapter, get no menu.
	        if (view == contactListView && menuInfoIn instanceof AdapterView.AdapterContextMenuInfo) {
	            AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
	            Object contactObj = contactListView.getItemAtPosition(adapterMenuInfo.position);
	            if(!(contactObj instanceof AbstractContact)) {
	                return;
	            }
	                
	            AbstractContact contact = (AbstractContact)contactObj;
	            Log.v(TAG, "onCreateContextMenu contact=" + contact.getSipUri());
                    if (contact != null) {
                        onCreateContactContextMenu(contact);
                    }
	        }
	        else if (view == directoryListView && menuInfoIn instanceof AdapterView.AdapterContextMenuInfo) {
	            AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
	            // Directory rows are assumed to be ContactInfo; unlike the buddies branch, this
	            // one only checks for null.
	            ContactInfo entry = (ContactInfo) directoryListView.getItemAtPosition(adapterMenuInfo.position);
	            Log.v(TAG, "onCreateContextMenu directoryListView");
                    if (entry != null) {
                        onCreateSearchContextMenu(entry);
                    } 
	        }
		
	        Log.finished(TAG, "onCreateContextMenu()#finished");
        }
	
	/**
	 * Builds a custom dialog instead of filling the ContextMenu. Calls are offered only when a
	 * number exists, using getPriorityNumber for ExtendedContact and the SIP URI otherwise.
	 * Chat-related entries depend on the chat licence and the contact type. Remove is always the
	 * last entry.
	 */
	private void onCreateContactContextMenu(final AbstractContact contact) {
		Log.started(TAG, "onCreateContactContextMenu()#started   contact=" + contact);

		getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

		ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
		
		if(contact instanceof ExtendedContact)
		{
			ExtendedContact extContact = (ExtendedContact)contact;
			String number = extContact.getPriorityNumber();
			boolean canCallContact = (!TextUtils.isEmpty(number)) ? true : false;
			if(canCallContact)
			{
				items.add(new DialogListItem(getString(R.string.contextmenu_voicecall), CONTACT_COMMAND_CALL));
				if (LicenseManager.getInstance().isVideoLicensed())
					items.add(new DialogListItem(getString(R.string.contextmenu_videocall), CONTACT_COMMAND_VIDEO_CALL));
			}
		}
		else
		{
			String number = contact.getSipUri();
			boolean canCallContact = (!TextUtils.isEmpty(number)) ? true : false;
			if(canCallContact)
			{
				items.add(new DialogListItem(getString(R.string.contextmenu_voicecall), CONTACT_COMMAND_CALL));
				if (LicenseManager.getInstance().isVideoLicensed())
				    items.add(new DialogListItem(getString(R.string.contextmenu_videocall), CONTACT_COMMAND_VIDEO_CALL, canCallContact));
			}
		}
		
		if (LicenseManager.getInstance().isChatLicensed()) {
			// XMPP contacts get chat, join room (only if a room id exists), details, and subscribe
			// or unsubscribe depending on their current subscription.
			if (contact instanceof XMPPContact) {
				items.add(new DialogListItem(getString(R.string.contextmenu_chat), CONTACT_COMMAND_CHAT));
				
				XMPPContact xmppContact = (XMPPContact)contact;
				
				if (!TextUtils.isEmpty(xmppContact.getMyRoomId())) {
					items.add(new DialogListItem(getString(R.string.join_room), CONTACT_COMMAND_JOIN_ROOM));
				}
				
				items.add(new DialogListItem(getString(R.string.contact_details), CONTACT_COMMAND_CONTACT_CARD));
				
				int command;
				int resId;
				
				if (xmppContact.isSubscribed()) {
					command = CONTACT_COMMAND_UNSUBSCRIBE;
					resId = R.string.contextmenu_unsubscribe;
				} else {
					command = CONTACT_COMMAND_SUBSCRIBE;
					resId = R.string.contextmenu_subscribe;
				}
									
				items.add(new DialogListItem(getString(resId), command));
			} else if (contact instanceof SipSimpleContact) {
					items.add(new DialogListItem(getString(R.string.contextmenu_chat), CONTACT_COMMAND_CHAT));
					items.add(new DialogListItem(getString(R.string.contact_details), CONTACT_COMMAND_CONTACT_CARD));
			} else if (contact instanceof ExtendedContact) {
				ExtendedContact extContact = (ExtendedContact)contact;
				List<String> jids = extContact.getJidList();
				XMPPContact xmppContact = null;
				if (jids.size() > 0) {
					items.add(new DialogListItem(getString(R.string.contextmenu_chat), CONTACT_COMMAND_CHAT));
					xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(jids.get(0));
				}
				
				if (xmppContact != null && !TextUtils.isEmpty(xmppContact.getMyRoomId())) {
					items.add(new DialogListItem(getString(R.string.join_room), CONTACT_COMMAND_JOIN_ROOM));
				}
				
				items.add(new DialogListItem(getString(R.string.contact_details), CONTACT_COMMAND_CONTACT_CARD));
				
				if (extContact.isFavorite()) {
				    items.add(new DialogListItem(getString(R.string.remove_from_favorites), CONTACT_COMMAND_REMOVE_FAVORITE));
				}
				else {
				    items.add(new DialogListItem(getString(R.string.add_to_favorites), CONTACT_COMMAND_ADD_FAVORITE));
				}
				
				// With no resolved XMPP contact, the entry falls back to subscribe, because
				// unsubscribe needs a known subscription.
				if(jids.size() > 0) {
					int command;
					int resId;
					if (xmppContact != null && xmppContact.isSubscribed()) {
						command = CONTACT_COMMAND_UNSUBSCRIBE;
						resId = R.string.contextmenu_unsubscribe;
					} else {
						command = CONTACT_COMMAND_SUBSCRIBE;
						resId = R.string.contextmenu_subscribe;
					}
					
					items.add(new DialogListItem(getString(resId), command));
				}
			}
		}

		items.add(new DialogListItem(getString(R.string.remove), CONTACT_COMMAND_REMOVE));

		final DialogListAdapter adapter = new DialogListAdapter(getActivity(), items);
	        
		final ListView list = new ListView(getActivity());
		list.setDivider(getActivity().getResources().getDrawable(R.color.listitem_divider_color));
		list.setDividerHeight(1);
		list.setCacheColorHint(getActivity().getResources().getColor(R.color.listview_background));
		list.setAdapter(adapter);

		ThemedAlertDialog.Builder menuBuilder = new ThemedAlertDialog.Builder(getActivity());
		
		menuBuilder.setTitle(contact.getDisplayName())
		.setContentView(list)
		.setCancelable(true)
		.setCanceledOnTouchOutside(true);
	        
		// contextMenu is stored so hasContextMenu and dismissContextMenu can see it; item taps on
		// the lists are ignored while it is showing.
		contextMenu = menuBuilder.build();
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Reads the command from the tapped item itself, so the position always maps
				// correctly however many optional entries were added.
				int action = adapter.getItem(position).getCommand();
				dismissContextMenu();
				onSelectContactMenuItem(action, contact);
			}
		});
	        
		contextMenu.show();
	        
		Log.finished(TAG, "onCreateContactContextMenu()#finished");
	}
	
	private void onSelectContactMenuItem(int item, AbstractContact contact)
	{
		Log.started(TAG, "onSelectContactMenuItem()#started   contact=" + contact);
		
		switch (item)
		{
		// These commands are passed unchanged to the base handler; details and favorites are
		// handled locally.
		case CONTACT_COMMAND_CALL:
		case CONTACT_COMMAND_VIDEO_CALL:
		case CONTACT_COMMAND_CHAT:
		case CONTACT_COMMAND_REMOVE:
		    onContactCommand(contact, item);
		    break;

		case CONTACT_COMMAND_CONTACT_CARD:
			viewContactDetail(contact);
			break;
			
		case CONTACT_COMMAND_SUBSCRIBE:
		case CONTACT_COMMAND_UNSUBSCRIBE:
		case CONTACT_COMMAND_JOIN_ROOM:
		case CONTACT_COMMAND_VOICE_CALL_ROOM:
		case CONTACT_COMMAND_VIDEO_CALL_ROOM:
		    // Subscription and room commands need an XMPP contact. For an address-book contact the
		    // first JID is looked up, and a temporary XMPP contact is created if none is known.
		    // With no JID the command is dropped.
		    if (contact instanceof ExtendedContact) {
	             ExtendedContact extContact = (ExtendedContact)contact;
	             XMPPContact xmppContact = null;
	             List<String> jids = extContact.getJidList();
	             if (jids.size() > 0) {
	                 xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(jids.get(0));
	                 if (xmppContact == null) {
	                     xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().createTempXmppContact(extContact);
	                 }
	             }
	                
	             if (xmppContact != null)
	                 onContactCommand(xmppContact, item);
	             break;
	            }
		        onContactCommand(contact, item);
			break;
		case CONTACT_COMMAND_ADD_FAVORITE:
		case CONTACT_COMMAND_REMOVE_FAVORITE:
			switchContactFavorite(contact);
			break;		    		
		}

		Log.finished(TAG, "onSelectContactMenuItem()#finished   contact=" + contact);
	}
	
	/**
	 * Keeps a parallel itemIds list whose order matches items exactly. For example, without a
	 * video licence the items are call and details, so tapping position 1 gives
	 * CONTACT_COMMAND_CARD.
	 */
	private void onCreateSearchContextMenu(final ContactInfo entry)
	{
		Log.started(TAG, "onCreateSearchContextMenu()#started");

		getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

		ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
		final ArrayList<Integer> itemIds = new ArrayList<Integer>();
		items.add(new DialogListItem(getString(R.string.contextmenu_voicecall), CONTACT_COMMAND_CALL));
		itemIds.add(CONTACT_COMMAND_CALL);

		if (LicenseManager.getInstance().isVideoLicensed())
		{
			items.add(new DialogListItem(getString(R.string.contextmenu_videocall), CONTACT_COMMAND_VIDEO_CALL));
			itemIds.add(CONTACT_COMMAND_VIDEO_CALL);
		}
		items.add(new DialogListItem(getString(R.string.contact_details), CONTACT_COMMAND_CONTACT_CARD));
		itemIds.add(CONTACT_COMMAND_CONTACT_CARD);

		final DialogListAdapter adapter = new DialogListAdapter(getActivity(), items);
	        
		final ListView list = new ListView(getActivity());
		list.setDivider(getActivity().getResources().getDrawable(R.color.listitem_divider_color));
		list.setDividerHeight(1);
		list.setCacheColorHint(getActivity().getResources().getColor(R.color.listview_background));
		list.setAdapter(adapter);

		ThemedAlertDialog.Builder menuBuilder = new ThemedAlertDialog.Builder(getActivity());
		menuBuilder.setTitle(entry.getDisplayName())
		.setContentView(list)
		.setCancelable(true)
		.setCanceledOnTouchOutside(true);
	        
		contextMenu = menuBuilder.build();
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				int item = itemIds.get(position);
				dismissContextMenu();
				onSelectSearchResultMenuItem(item, entry);
			}
		});
	        
		contextMenu.show();
		
		Log.finished(TAG, "onCreateSearchContextMenu()#finished");
	}
	
	/**
	 * Calls always dial the entry's default number; voice calls also pass the outgoing call option
	 * from CallSettings. The method always returns true.
	 */
	public boolean onSelectSearchResultMenuItem(int item, ContactInfo entry)
	{
		Log.started(TAG, "onSelectSearchResultMenuItem()#started");
		
		boolean ret = true;
		
		CallHelper helper = new CallHelper(getActivity());
		
		switch (item)
		{
			case CONTACT_COMMAND_CALL:
			    int callOption = CallSettings.getInstance().getOutgoingCallOption();
			    helper.makeVoiceCall(entry.getDefaultNumber(), callOption);
				break;
			case CONTACT_COMMAND_VIDEO_CALL:
			    helper.makeVideoCall(entry.getDefaultNumber());	
				break;
			case CONTACT_COMMAND_CONTACT_CARD:
				viewDirectoryContactDetail(entry);
				break;
		}
		
		return ret;
	}
	
	public void setFilter(int filter)
	{
		this.currentFilter = filter;
	}
	
	/**
	 * Switches the layouts only when the buddies view was hidden, then reruns the buddy search
	 * with the current query, so the list always reflects mSearchViewText.
	 */
	public void showBuddies()
	{
		if (contactsLayout.getVisibility() != View.VISIBLE)
		{
			noMatchesMessage.setVisibility(View.GONE);
			contactsLayout.setVisibility(View.VISIBLE);
			directoryLayout.setVisibility(View.GONE);
		}

		searchBuddies(mSearchViewText);
	}
	
	/**
	 * Sets the progress text to "searching" because the directory search is asynchronous.
	 * search(false) skips a new server search if the query has not changed.
	 */
	public void showDirectory()
	{
		if (directoryLayout.getVisibility() != View.VISIBLE)
		{
			contactsLayout.setVisibility(View.GONE);
			directoryLayout.setVisibility(View.VISIBLE);
			progressMessage.setText(R.string.searchingcontacts);
			noMatchesMessage.setVisibility(View.GONE);
			if (directoryData == null)
			    directoryData = new ContactsData();
		}
		search(false);
	}
	
    /**
     * Hiding the soft input alone would let the focused view bring it back, so focus is cleared as
     * well.
     */
    private void hideKeyboard() {
        if (mSearchView != null) {
            ContextUtils.hideSoftInput(getActivity(), mSearchView);
	    mSearchView.clearFocus();
        }
    }
    
    private void collapseSearchView() {
        if (mSearchView != null) {
            // Collapse the view and clear the text query
            mSearchView.setIconified(true);
            mSearchView.setQuery("", true);
            hideKeyboard();
        }
    }

	private boolean isParentActivityAlive() {
	    // A finishing or detached activity can't host the SearchView or finish itself again; both
	    // callers use this check.
	    if (getActivity() != null && !getActivity().isFinishing()) {
		return true;
	    }
	    return false;
	}
    
    //SEARCH FOR CONTACT RELATED 
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the options menu from XML 
        inflater.inflate(R.menu.contacts_menu, menu);

        // Get the SearchView
        if (isParentActivityAlive()) {
            // The search item's action view is kept in mSearchView, and this fragment becomes its
            // query listener, so every keystroke reaches onQueryTextChange.
            MenuItem search = menu.findItem(R.id.action_search);
            if (search != null) {
				mSearchView = (SearchView) MenuItemCompat.getActionView(search);

				if (mSearchView != null) {
					mSearchView.setQueryHint(getActivity().getString(R.string.contact_search_hint));
					mSearchView.setOnQueryTextListener(this);
					mSearchView.setFocusable(true);
					mSearchView.setFocusableInTouchMode(true);
				}
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
	public void onPrepareOptionsMenu(Menu menu) {
        // Re-applies the stored query each time the menu is prepared, so a menu rebuild does not
        // lose or hide the active filter.
        if (mSearchView != null) {
			if (!TextUtils.isEmpty(mSearchViewText)) {
				String text = mSearchViewText;
				mSearchView.setIconified(false);
				hideKeyboard();
				mSearchView.setQuery(text, true);
			} else {
				mSearchView.setIconified(true);
				mSearchView.setQuery("", true);
			}
		}
        
        // Adding contacts needs either confirmed XMPP parameters or SIP SIMPLE; without both, the
        // item is hidden and disabled.
        if (!ClientCommonApplication.getInstance().getXmppManager().hasConfirmedParams() && !ClientCommonApplication.getInstance().isSipSimpleEnabled()) {
			MenuItem menuItem = menu.findItem(R.id.addcontact);
			if (menuItem != null) {
				menuItem.setEnabled(false);
				menuItem.setVisible(false);				
			}
		}
        
        // Group management is never offered on this tab.
        MenuItem menuItem = menu.findItem(R.id.managegroup);
		if (menuItem != null) {
			menu.removeItem(R.id.managegroup);
		}
		
		MenuItem blockedItem = menu.findItem(R.id.blockedContacts);
		// The blocked contacts list is available only with SIP SIMPLE.
		if(blockedItem != null && !ClientCommonApplication.getInstance().isSipSimpleEnabled()) {
			blockedItem.setEnabled(false);
			blockedItem.setVisible(false);
		}
        
		super.onPrepareOptionsMenu(menu);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.addcontact) {
			// After starting ContactAddActivity the code still falls through to the super call
			// instead of returning true.
			if (ClientCommonApplication.getInstance().isXmppEnabled() || ClientCommonApplication.getInstance().isSipSimpleEnabled()) {
				Intent intent = new Intent(getActivity(),ContactAddActivity.class);
				getActivity().startActivity(intent);
			}
		}
		else if(item.getItemId() == R.id.blockedContacts) {
			Intent intent = new Intent(getActivity(), BlockedContactsActivity.class);
			getActivity().startActivity(intent);
			return true;
		}
        return super.onOptionsItemSelected(item);
    }

    /**
     * Display the list of search results in the listView.
     *
     * @param searchString to be showed as a query pattern in the list
     */
    private void showList(String searchString)
    {
        // Picks the part of directoryData that matches currentFilter and falls back to an empty
        // list, so the adapter never gets null.
        ArrayList<ContactInfo> listToShow = null;

        if (directoryData != null) {
            if (currentFilter == 1)
                listToShow = directoryData.getEnterpriseContacts();
            else if (currentFilter == 2)
                listToShow = directoryData.getLocalContacts();
            else 
                listToShow = directoryData.getAllContacts();
         }

	if (listToShow == null)
	    listToShow = new ArrayList<ContactInfo>();

        if (directoryListAdapter == null) 
        {
            directoryListAdapter = new DirectoryListAdapter(getActivity(), listToShow, searchString);
            directoryListView.setAdapter(directoryListAdapter);
        }
        else 
        {
            directoryListAdapter.updateDirectoryList(listToShow, searchString);
            directoryListAdapter.notifyDataSetChanged();
        }
        
        // No-matches is shown only for a non-empty query with an empty result. Local-only results
        // are known at once. For the other filters the message waits until isDirectorySearched is
        // false, so it does not flash while the server search is still running.
        boolean isListEmpty = (listToShow == null || listToShow.isEmpty());
        boolean hasSearchString = !TextUtils.isEmpty(searchString);
        if (isListEmpty && hasSearchString && (currentFilter == 2 || !isDirectorySearched)) {            
            noMatchesMessage.setVisibility(View.VISIBLE);
        }
        else {
            noMatchesMessage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSearchCompleted(final ArrayList<ContactInfo> searchResult, final String searchString) {
		// Directory results may arrive off the UI thread, so all handling is posted to uiHandler.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				isDirectorySearched = false;                
			    progressBarWidget.setVisibility(View.GONE);                
			    // Drops stale responses: only results for the query that is current now (ignoring
			    // case) are applied. For example, results for "jo" are discarded once the user has
			    // typed "joh". A null result keeps the old enterprise list and shows a failure
			    // toast.
			    if (searchString.equalsIgnoreCase(mSearchViewText)){
					if (searchResult != null) {
					    directoryData.setEnterpriseContacts(searchResult);
						directoryData.sortEntContacts();
					}
					else {
						Toast toastMessage = Toast.makeText(ClientCommonApplication.getInstance(), R.string.search_failed, Toast.LENGTH_SHORT);
						toastMessage.show();
					}
					showList(searchString);
		    }
		}
	});
    }
    
    @Override
    public void onSearchFailed(XsiException e) {
	    // Shows the XSI error and then reuses onSearchCompleted with an empty list, so the pending
	    // flag and the progress bar are cleared the same way as on success.
	    Activity activity = getActivity();
		if (activity != null) {
		    XsiErrorToastUtil.showToast(activity, e);
			onSearchCompleted(new ArrayList<ContactInfo>(), lastsearchstr);
	    }
    }
    
    @Override
    public void onLanguageChanged() {
    
    	// Each view may still be null if the language changes before onCreateView, so each one is
    	// checked separately.
    	if (contactsEmptyText != null)
    		contactsEmptyText.setText(R.string.no_contacts);
    	if (directoryEmptyText != null)
    		directoryEmptyText.setText(R.string.begin_search);
    	if (noMatchesMessage != null)
    		noMatchesMessage.setText(R.string.no_match);
    	
    	if (progressMessage != null)
    	{
	    	// The shared progress text follows whichever layout is visible, matching the texts set
	    	// in onCreateView and showDirectory.
	    	if (contactsLayout != null && contactsLayout.getVisibility() == View.VISIBLE)
	    		progressMessage.setText(R.string.loadingcontacts);
	    	else if (directoryLayout != null && directoryLayout.getVisibility() == View.VISIBLE)
	    		progressMessage.setText(R.string.searchingcontacts);    	
    	}
    	
		if (adapter != null)
    	   adapter.notifyDataSetChanged();
		if (directoryListAdapter != null)
			directoryListAdapter.notifyDataSetChanged();
		if (filterSwitcherBar != null)
			filterSwitcherBar.onLanguageChanged();    	
    }
    /**
     * Runs a new search when the query changed, when it is empty, or when forced. For example,
     * with lastsearchstr "ann" and query "ann", search(false) only redraws, while search(true)
     * refreshes. Local matches are shown at once, before the server is asked.
     */
    private void search(boolean isForced) {
    	String searchStr = mSearchViewText;    	
		//search starts only if the prefix has changed
		if (!lastsearchstr.equals(searchStr) || TextUtils.isEmpty(searchStr) || isForced) {
			lastsearchstr = searchStr;
		    // Enterprise results from the previous query are cleared first, so they never show
		    // under the new query while the server search is pending.
		    directoryData.clearEnterpriseContacts();
		    isDirectorySearched = true;
		    directoryData.setLocalContacts(localContactsManager.populateLocalContacts(searchStr));
		    
		    showList(searchStr);
			
			ClientCommonApplication app = ClientCommonApplication.getInstance();
			UCConfiguration ucConfiguration = app.getUCConfiguration();
			// Without a UC configuration a directory search can't be set up, so the hosting
			// activity is finished. The local matches shown above remain until it closes.
			if(ucConfiguration == null) {
				if (isParentActivityAlive()) {
				    getActivity().finish();
				}
				return;
			}
	    	boolean isXsiCacheEnabled = ucConfiguration.isXsiCacheEnabled();
			// A true result means a server request is pending and onSearchCompleted or
			// onSearchFailed will follow; false means only local results exist, so the pending
			// state is cleared here.
			if(directoryContactsManager.handleDirectorySearch(searchStr, this, app.createXsiRequestManager(), isForced, isXsiCacheEnabled)) {
				progressBarWidget.setVisibility(View.VISIBLE);
				progressMessage.setVisibility(View.VISIBLE);				
			}
			else {
				// No XSI, show local contacts only
			    isDirectorySearched = false;
				progressBarWidget.setVisibility(View.GONE);
				progressMessage.setVisibility(View.GONE);
				showList(searchStr);
			}
		}
		else {
			showList(searchStr);
		}
    }
    
    /**
     * An empty query reloads the full list with favorites. Otherwise the source manager's search
     * results replace the adapter contents, with the query passed along for highlighting.
     */
    private void searchBuddies(String searchStr) {
    	
    	if (TextUtils.isEmpty(searchStr))
    		refreshBuddyList();
    	else
    	{
			synchronized (contactMutex)
			{
				final List<AbstractContact> list;

				if (ClientCommonApplication.getInstance().isSipSimpleEnabled())
					list = ClientCommonApplication.getInstance().getSipSimpleManager().search(searchStr);
				else 
					list = ClientCommonApplication.getInstance().getXmppContactManager().search(searchStr);

				uiHandler.post(new Runnable()
				{
					@Override
					public void run(){

						// Unlike refreshBuddyList, this path always hides the empty-contacts text
						// and uses the no-matches message instead.
						if (contactsLayout.getVisibility() == View.VISIBLE) {
							if (list.size() == 0) {
								noMatchesMessage.setVisibility(View.VISIBLE);
							} else {
								noMatchesMessage.setVisibility(View.GONE);
							}
						}
						
						contactsEmptyText.setVisibility(View.INVISIBLE);

						if (adapter == null)
						{
							adapter = new ContactListAdapter(getActivity(), list, searchStr);
							contactListView.setAdapter(adapter);
						}
						else
							adapter.updateContacts(list, searchStr);
					}
				});
			}
    	}

    }

   /**
    * Implementation for OnFilterChangeEventListener callback.
    * 
    * @param oldFilter Previous filter view constant id.
    * @param newFilter Current filter view constant id.
    */
   @Override
    public void onFilterChanged(int oldFilter, int newFilter) {
        // The bar uses single-bit ids: 1, 2 and 4 are directory filters and 8 is buddies. Shifting
        // right by one gives currentFilter: 1 becomes 0 (all), 2 becomes 1 (enterprise) and 4
        // becomes 2 (local).
        if ((newFilter == 1) || (newFilter == 2)
                || (newFilter == 4))
        {
            setFilter(newFilter >>> 1);
            showDirectory();
        }
        else if (newFilter == 8) 
        {
            showBuddies();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
    	// Returning false leaves submit handling to the SearchView, because searching already
    	// happens on each text change.
    	return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Stores the text first, because both search paths read mSearchViewText rather than their
        // argument alone.
        mSearchViewText = newText;
        
		// The directory path is always forced, so each keystroke starts a fresh server search even
		// if the text matches lastsearchstr.
		if (contactsLayout.getVisibility() == View.VISIBLE)
			searchBuddies(newText);
		else
			search(true);
        return false;
    }
    
    /**
     * Check whether the fragment or the parent activity can go to background.
     *  
     * @return True if the fragment can be send to background.
     */
    public boolean canGoBackground() {
        // Returns false only after collapsing an expanded search view, so the first back press
        // clears the search and the next one can leave.
        if (mSearchView == null) {
            return true;
        }
        if (!mSearchView.isIconified()) {
            collapseSearchView();
            return false;
        }
        else {
            return true;
        }
    }
    
    @Override
    public void onTabUnselected(){
    	// Hides the keyboard before the tab loses focus so it does not stay open over the next
    	// tab.
    	hideKeyboard();
    	super.onTabUnselected();
    }
    

}
