/*
 * Base fragment for contact-list tabs. On refresh it registers itself with the XMPP contact
 * manager and unregisters on clear. Contact-data callbacks become empty messages on
 * ContactHandler, so list refreshes run on the handler's thread rather than inside the callback.
 * Subclasses supply the layout, controls, list refresh and chat start, while onContactCommand
 * sends menu command codes to CallHelper, the SIP SIMPLE or XMPP managers, or a confirmed removal
 * task. That task shows a progress dialog and deletes the contact through each backend matching
 * its type; for extended contacts it polls until the XMPP entry disappears before dropping it from
 * the address book.
 */
package com.welmelin.android.common.tab;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.OnContactDataChangedEventListener;
import com.belrito.android.sipsimple.SipSimpleContact;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public abstract class ContactTabBase extends Fragment implements OnContactDataChangedEventListener, TabAdapter{

	private static final String TAG = Log.getTagClient(ContactTabBase.class);
	/**
	 * context menu actions
	 */
	public static final int CONTACT_COMMAND_CALL = 1000;
	/**
	 * Codes are not in declaration order (contact card 1013 is declared last, edit 1016 after
	 * delete logs 1017); edit, delete logs, favorites, unblock and contact card fall to the
	 * default branch of onContactCommand and do nothing there.
	 */
	public static final int CONTACT_COMMAND_CHAT = 1002;
	public static final int CONTACT_COMMAND_REMOVE = 1005;
	public static final int CONTACT_COMMAND_VIDEO_CALL = 1012;
	public static final int CONTACT_COMMAND_SUBSCRIBE = 1014;
	public static final int CONTACT_COMMAND_UNSUBSCRIBE = 1015;
	
	public static final int CONTACT_COMMAND_DELETE_LOGS = 1017;
	public static final int CONTACT_COMMAND_EDIT = 1016;
	public static final int CONTACT_COMMAND_ADD_FAVORITE = 1018;
	public static final int CONTACT_COMMAND_REMOVE_FAVORITE = 1019;
	public static final int CONTACT_COMMAND_UNBLOCK_CONTACT = 1020;
	public static final int CONTACT_COMMAND_JOIN_ROOM = 1021;
	public static final int CONTACT_COMMAND_VOICE_CALL_ROOM = 1022;
	public static final int CONTACT_COMMAND_VIDEO_CALL_ROOM = 1023;
	public static final int CONTACT_COMMAND_CONTACT_CARD = 1013;

	/**
	 * context menu
	 */
	protected ThemedAlertDialog contextMenu;

	/**
	 * contact handler
	 */
	protected ContactHandler contactHandler = new ContactHandler();

	
	/**
	 * The context menu is closed before the fragment pauses, so the dialog is not left showing
	 * over a tab that is off screen.
	 */
	@Override
	public void onPause() {
		dismissContextMenu();
		super.onPause();
	}
	
	/**
	 * Empty TabAdapter callbacks; subclasses override the ones they need.
	 */
	@Override
	public void onTabSelected() {
	}

	@Override
	public void onTabUnselected() {
	}

	@Override
	public void onChangeViewOrientation(int viewOrientation) {
	}

	/* Refresh the tab, refresh the contact list, and add event listener */
	@Override
	public void onRefresh() {
		// Before the fragment is attached, nothing happens at all, including listener
		// registration, since later steps need an attached fragment.
		if (isAdded()) {
			ClientCommonApplication.getInstance().getXmppContactManager().addContactModificationListener(this);
			// The contact manager is sorted only while SIP SIMPLE is not connected; with SIP
			// SIMPLE connected the list is refreshed without sorting.
			if(!ClientCommonApplication.getInstance().isSipSimpleConnected()){
				ClientCommonApplication.getInstance().getXmppContactManager().sort();
			}
			refreshContactList();
		}
	}

	/* Remove event listener */
	@Override
	public void onClear() {
			// Runs without an isAdded check, so the listener is removed even after the fragment
			// has detached.
			ClientCommonApplication.getInstance().getXmppContactManager().removeContactModificationListener(this);
	}
	
	/* Subclass directly override this method in direct refresh */
	protected void onDataChangedInUi() {
		// Default direct refresh; REFRESH messages reach this hook, so overriding it changes how
		// data changes are shown.
		refreshContactList();
	}

	/* Refresh list of contacts */
	protected abstract void refreshContactList();

	/**
	 * @see com.belrito.android.common.listener.OnContactDataChangedEventListener#onContactDataChanged()
	 */
	@Override
	public void onContactDataChanged() {
		// notify contact data changes
		contactHandler.sendEmptyMessage(ContactHandler.MESSAGE_TYPE_REFRESH);
	}

	/**
	 * UPDATE calls refreshContactList directly, skipping onDataChangedInUi, whereas
	 * onContactDataChanged sends REFRESH through the overridable hook.
	 */
	@Override
	public void onAddressBookLoaded() {
		// notify contact data is initiated
		contactHandler.sendEmptyMessage(ContactHandler.MESSAGE_TYPE_UPDATE);
	}

	/**
	 * check context menu
	 * @return true if the context menu is showing
	 */
	protected boolean hasContextMenu() {
		return (contextMenu != null) && contextMenu.isShowing();
	}

	/**
	 * dismiss context menu when the fragment pauses
	 */
	protected void dismissContextMenu() {
		if (hasContextMenu()) {
			contextMenu.dismiss();
		}
	}

	/**
	 * on contact command selected
	 * @param contact
	 * @param type
	 */
	protected void onContactCommand(final AbstractContact contact, final int type) {
		Log.started(TAG, "onContactCommand()#started   contact="+contact);
		// A CallHelper and the outgoing call option are created for every command, including ones
		// that place no call.
		CallHelper helper = new CallHelper(getActivity());
		int callOption = CallSettings.getInstance().getOutgoingCallOption();
		switch (type) {
		case CONTACT_COMMAND_CALL:
			// Extended contacts are dialled by their priority number, others by SIP URI; only
			// voice calls take the call option, video calls do not.
			if (contact instanceof ExtendedContact) {
				String number = ((ExtendedContact) contact).getPriorityNumber();
				helper.makeVoiceCall(number, callOption);
			} else {
				helper.makeVoiceCall(contact.getSipUri(), callOption);
			}
			break;
		case CONTACT_COMMAND_VIDEO_CALL:
			if (contact instanceof ExtendedContact) {
				String number = ((ExtendedContact) contact).getPriorityNumber();
				helper.makeVideoCall(number);
			} else {
				helper.makeVideoCall(contact.getSipUri());
			}
			break;
		case CONTACT_COMMAND_CHAT:
			onStartChat(contact);
			break;

		// Removal starts only after the user confirms; the cancel button has no listener and just
		// closes the dialog.
		case CONTACT_COMMAND_REMOVE:
			// remove contact when user confirms removal
			new ThemedAlertDialog.Builder(getActivity()).setMessage(R.string.removecontactremind)
					.setTitle(R.string.contact_remove).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							new ContactRemoveTask(contact).execute();
						}
					}).setNegativeButton(R.string.cancel, null).build().show();
			break;
		case CONTACT_COMMAND_SUBSCRIBE:
			// The cast follows the connection state, not the contact's type: with SIP SIMPLE
			// connected the contact must be a SipSimpleContact, otherwise an XMPPContact, or a
			// ClassCastException is thrown.
			if(ClientCommonApplication.getInstance().isSipSimpleConnected()) {
				ClientCommonApplication.getInstance().getSipSimpleManager()
				.sendSubscribe(((SipSimpleContact)contact).getUri());
			} else {
				ClientCommonApplication.getInstance().getXmppManager()
						.sendSubscribe(((XMPPContact) contact).getUri());
			}
			break;
		case CONTACT_COMMAND_UNSUBSCRIBE:
			if(ClientCommonApplication.getInstance().isSipSimpleConnected()) {
				ClientCommonApplication.getInstance().getSipSimpleManager()
				.sendUnsubscribe(((SipSimpleContact)contact).getUri());
			} else {
				ClientCommonApplication.getInstance().getXmppManager()
					.sendUnSubscribe(((XMPPContact) contact).getUri());
			}
			break;
		case CONTACT_COMMAND_JOIN_ROOM:
			// The room commands assume an XMPPContact and use its room id or room call id.
			ClientCommonApplication.getInstance().getXmppManager().joinGroupChat(((XMPPContact)contact).getMyRoomId());
			break;
		case CONTACT_COMMAND_VOICE_CALL_ROOM:
			
			// Room voice calls pass the call option; the room video call below does not.
			helper.makeVoiceCall(((XMPPContact)contact).getMyRoomCallId(), callOption);
			break;
		case CONTACT_COMMAND_VIDEO_CALL_ROOM:
			helper.makeVideoCall(((XMPPContact)contact).getMyRoomCallId());
			break;
		default:
			break;
		}
	}
	
	/**
	 * layout resource of the tab
	 */
	protected abstract int onGetLayoutResId();
	
	/**
	 * on start chat 
	 * @param contact
	 */
	protected abstract void onStartChat(AbstractContact contact);
	
	protected abstract void onInitControls();
	
	/**
	 * Returns the contact's SIP URI, or if that is empty, the SIP URI of the XMPP contact found
	 * for the first JID; with no JIDs or no match the empty value is returned as is.
	 */
	private String getSipNumberOfExtendedContact(ExtendedContact extContact) {
		String number = extContact.getSipUri();
		if (TextUtils.isEmpty(number)) {
			List<String> xmppUriList = extContact.getJidList();
			if (xmppUriList.size() > 0) {
				XMPPContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(xmppUriList.get(0));
				if (xmppContact !=null) {
					number = xmppContact.getSipUri();
				}
			}
		}
		return number;
	}
	/**
	 * Removes one contact off the UI thread while a progress dialog is shown, then reports failure
	 * by toast.
	 */
	private class ContactRemoveTask extends AsyncTask<Void, Void, Boolean> {

		private final String TAG = Log.getTagClient(ContactRemoveTask.class);
		/**
		 * progress dialog
		 */
		protected ProgressDialog progressDialog;

		private AbstractContact contact;

		/**
		 * Never reassigned, so onPreExecute shows the dialog each time.
		 */
		private boolean showProgressDialog = true;

		/**
		 * constructor
		 * @param contact
		 */
		public ContactRemoveTask(AbstractContact contact) {
			super();
			this.contact = contact;

		}

		/**
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			String text = getActivity().getString(R.string.processing);
			if (showProgressDialog) {
				progressDialog = ProgressDialog.show(getActivity(), "", text, true);
			}
		}

		/**
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			Log.started(TAG, "doInBackground()#started");

			// These checks are separate ifs, not else-if, so a contact that is an instance of
			// several types is removed from each matching backend.
			if (contact instanceof XMPPContact) {
				ClientCommonApplication.getInstance().getXmppContactManager().deleteContactFromServer(getActivity(), ((XMPPContact)contact).getUri());
				MockMSRPChatManager.getInstance().closeContactChat(((XMPPContact)contact).getUri());
			}

			if (contact instanceof SipSimpleContact) {
				ClientCommonApplication.getInstance().getSipSimpleManager().deleteSipSimpleContact(contact.getSipUri());
				MockMSRPChatManager.getInstance().closeContactChat(((SipSimpleContact)contact).getUri());
			}
			
			if (contact instanceof ExtendedContact) {
				
				ExtendedContact extContact = ((ExtendedContact) contact);
				// Only the first JID is deleted from the server; an empty JID list skips straight
				// to local removal.
				if (!extContact.getJidList().isEmpty()) {
					String jid = extContact.getJidList().get(0);
					ClientCommonApplication.getInstance().getXmppContactManager().deleteContactFromServer(getActivity(), jid);
					MockMSRPChatManager.getInstance().closeContactChat(jid);
					
					// wait until the server removal is reflected locally, at most one minute
					int timeout = 0;
					// Polls every 5 s until the contact is gone locally or 60 s have passed: at
					// most 12 sleeps, after which local removal proceeds even if the server entry
					// is still present. An interrupt is ignored and still counts 5 s.
					while (ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(jid) != null && (timeout < 60 * 1000)) {
						try {
							Thread.sleep(5 * 1000);
						} catch (InterruptedException e) {
						}
						timeout += 5 * 1000;
					}
				}
				// Local removal comes after the server wait; notifyContactDataChanged then reaches
				// listeners such as onContactDataChanged, which refreshes the tab through
				// ContactHandler.
				ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().removeContact(extContact);
				
				XMPPConnector.getInstance(getActivity()).removeExtendedContact(extContact, ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook());
				ClientCommonApplication.getInstance().getXmppContactManager().notifyContactDataChanged();	
			}
			
			// Every path returns true, so the failure toast in onPostExecute depends on a false
			// result that this method does not produce.
			return true;
		}

		/**
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			Log.started(TAG, "onPostExecute()#started");
			// dismiss progress dialog
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (IllegalArgumentException e) {
					// the window of the dialog is already gone with its activity
				}
			}
			// FAILED
			if (!result && getActivity() != null) {
				// The toast needs an attached activity; after detach the failure is not shown.
				Toast.makeText(getActivity(), R.string.removecontactfailure, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * contact handler
	 */
	protected class ContactHandler extends Handler {
		/**
		 * message type: update contacts
		 */
		public static final int MESSAGE_TYPE_UPDATE = 0;
		/**
		 * message type: init contacts
		 */
		public static final int MESSAGE_TYPE_INITCONTACT = 1;
		/**
		 * message type: refresh contacts
		 */
		public static final int MESSAGE_TYPE_REFRESH = 2;

		/**
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive while the fragment is detached are dropped. REFRESH goes
			// through onDataChangedInUi, UPDATE calls refreshContactList directly, and INITCONTACT
			// registers this tab as a contact listener.
			if (getActivity() != null) {
				if (msg.what == MESSAGE_TYPE_REFRESH) {
					onDataChangedInUi();
				} else if (msg.what == MESSAGE_TYPE_INITCONTACT) {
					ClientCommonApplication.getInstance().getXmppContactManager().addContactModificationListener(ContactTabBase.this);
				} else if (msg.what == MESSAGE_TYPE_UPDATE) {
					refreshContactList();
				}
			}
		}
	}
}
