/*
 * Runs one XMPP multi-user room inside the chat screen. applyChatBean switches the displayed room
 * and loads its local history into the shared adapter. It then starts a worker thread that
 * resubmits the room configuration and posts a "joined" system line for each occupant found.
 * Sending queues the text and asks to join when the room has no chat object; otherwise it sends a
 * groupchat message. The participant dialog, the call menu items and the title badges all read the
 * same currentChatBean, which is always cast to GroupChatBean, and the user name read when the
 * activity is created.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.adapter.XMPPChatHistoryAdapter;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.ParticipantAdapter;
import com.belrito.android.xmpp.ParticipantData;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.HtmlUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.util.SmileyHelper;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;

/**
 * This activity implements the screen used to chat/collaborate with XMPP
 * enabled contacts.
 */
public class GroupChatActivity extends ChatActivity {

	private static final String TAG = Log.getTagClient(GroupChatActivity.class);

	/**
	 * Action id for the contact details row in the participant options dialog; it is stored both
	 * in the DialogListItem and in the parallel itemIds list that maps a clicked row to its
	 * action.
	 */
	public static final int CONTACT_CARD = 1;

	/**
	 * Action id for the kick row; it is only added to the options dialog for owners, or for
	 * moderators acting on a non-owner.
	 */
	public static final int GROUPCHAT_PARTICIPANT_KICK = 0;

	/**
	 * Hidden in initView; updateChatTitle shows it with the owner or moderator image, or hides it
	 * again.
	 */
	protected ImageView badgeUserRole;

	/**
	 * Shows "(n)" only for ad-hoc rooms, where n is the bean's occupant count minus one and
	 * greater than zero.
	 */
	protected TextView participantCount;

	protected ImageView roomTypeIcon;
	
	/**
	 * The XMPP user name is read once per activity instance. It is matched as a substring to drop
	 * the user's own occupant entries, used for owner and moderator checks, and reduced with
	 * parseName to set the sender of outgoing messages.
	 */
	private String user = ClientCommonApplication.getInstance()
			.getUCConfiguration().getXmppUserName();

	/**
	 * When disconnected, only a toast appears: nothing is applied and the title is not updated.
	 * Re-applying the same session id only refreshes the adapter. A different bean replaces the
	 * current one, clears the input, reloads history and starts the background load.
	 */
	@Override
	protected void applyChatBean(final ChatBean bean) {
		Log.started(TAG, "setChatBean()#started");
		if (!ClientCommonApplication.getInstance().isXmppConnected()) {
			Toast.makeText(this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
		} else {
			final MockMSRPChatManager msrpManager = MockMSRPChatManager
					.getInstance();
			if (currentChatBean != null
					&& currentChatBean.getSessionId().equals(bean.getSessionId())) {
				if (chatHistoryAdapter != null) {
					chatHistoryAdapter.notifyDataSetChanged();
				}
			} else {

				currentChatBean = bean;

				editMessage.setText("");

				// History is keyed by the room JID, so the bean must be a GroupChatBean or this
				// cast fails.
				final List<DBMessage> messages = xmppManager
						.getLocalRoomHistory(((GroupChatBean) currentChatBean)
								.getXmppRoom().getRoomJid());
				// An existing adapter is reused by replacing its messages; only the first room
				// shown creates an adapter and attaches it to the list.
				if (chatHistoryAdapter != null) {
					chatHistoryAdapter.replaceStory(messages, true);
					chatHistoryAdapter.setChatBean(currentChatBean);
					chatHistoryAdapter.notifyDataSetChanged();
					handler.sendEmptyMessage(0);
				} else {
					chatHistoryAdapter = new XMPPChatHistoryAdapter(this,
							messages, true);
					chatHistoryAdapter.setChatBean(currentChatBean);
					chatlistView.setAdapter(chatHistoryAdapter);
				}
				// Selecting the position equal to the item count scrolls the list to its end, so
				// the newest message is visible.
				chatlistView.setSelection(chatHistoryAdapter.getCount());

				// The room is now on screen, so its unread counter is reset.
				bean.clearNewMessageCount();

				// Registers this bean as the manager's current chat before notifying listeners,
				// passing null as the argument.
				msrpManager.setCurrentChat(currentChatBean);

				msrpManager.notifyChatChanged(null);

				// Must come after currentChatBean is assigned, because the background thread reads
				// that field rather than taking the bean as a parameter.
				initChat();
			}
			// This runs both when the same session is re-applied and when a new bean is applied.
			// The background load runs only for a new bean.
			updateChatTitle();

			Log.finished(TAG, "setChatBean()#finished");
		}
	}

	/**
	 * Checks the connection again and then runs initBackgroundInfo on a new plain thread, since it
	 * makes blocking room requests that must stay off the UI thread.
	 */
	private void initChat() {
		if (!ClientCommonApplication.getInstance().isXmppConnected()) {
			Toast.makeText(this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
		} else {
			new Thread() {
				@Override
				public void run() {
					initBackgroundInfo();
				}
			}.start();
		}
	}

	/**
	 * load some info on a background thread
	 */
	private void initBackgroundInfo() {
		// The field is read when the thread runs, so it reflects whatever bean is current at that
		// moment.
		if (currentChatBean != null) {
			final GroupChatBean currentBean = (GroupChatBean) currentChatBean;
			MultiUserChat room = currentBean.getXmppRoom().getChat();
			try {

				Form submitForm;
				// With no form returned, an empty submit form is sent. Otherwise every field of
				// the received form, with its current values, is copied into a submit form and
				// sent back. Any failure is printed and skipped, so the occupant step still runs.
				Form form = room.getConfigurationForm();
				if (form == null) {
					submitForm = new Form(Form.TYPE_SUBMIT);
					room.sendConfigurationForm(submitForm);
				} else {
					submitForm = new Form(Form.TYPE_SUBMIT);
					for (Iterator<FormField> fields = form.getFields(); fields
							.hasNext();) {
						FormField field = fields.next();
						submitForm.addField(field);
					}
					room.sendConfigurationForm(submitForm);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Messages are collected on this worker thread and only handed to the adapter inside
			// runOnUiThread below.
			final ArrayList<DBMessage> systemMessages = new ArrayList<DBMessage>();
			Collection<Occupant> participants = null;
			Iterator<String> occupants = null;
			try {
				// Fetching participants can throw, for example when the user lacks the needed
				// role; a failure just leaves the value null.
				participants = room.getParticipants();
			} catch (Exception e) {
				// ignore
			}
			try {
				occupants = room.getOccupants();
			} catch (Exception e) {
				// ignore
			}

			// The participant list is preferred. Only when it is null or empty are occupants used,
			// and the room is asked for its occupants a second time to iterate them.
			if (participants != null && !participants.isEmpty()) {
				for (Occupant occupant : participants) {
					addSystemMessageForUser(currentBean, room, systemMessages,
							occupant.getJid());
				}
			} else if (occupants != null) {
				Iterator<String> occIterator = room.getOccupants();
				while (occIterator.hasNext()) {
					addSystemMessageForUser(currentBean, room, systemMessages,
							occIterator.next());
				}
			}

			// Adapter changes happen on the UI thread; the adapter is notified after each added
			// record.
			runOnUiThread(new Runnable() {
				public void run() {
					for (DBMessage dbMessage : systemMessages) {
						chatHistoryAdapter.addRecord(dbMessage);
						chatHistoryAdapter.notifyDataSetChanged();
					}
				}

			});
		}
	}

	/**
	 * Skips any JID that contains the user name. Otherwise it reduces the JID to a nickname and
	 * resolves a display name. It then records the id as an occupant of the bean and appends an
	 * HTML "joined" line to the list.
	 */
	private void addSystemMessageForUser(final GroupChatBean currentBean,
			MultiUserChat room, ArrayList<DBMessage> systemMessages,
			String userJID) {

		if (!userJID.contains(user)) {

			// Strips everything up to and including the room address and the following separator
			// character. For example, room R and occupant "R/alice" become "alice", because the
			// cut starts at indexOf(R) + R.length() + 1.
			if (userJID.contains(room.getRoom())) {
				userJID = userJID.substring(userJID.indexOf(room.getRoom())
						+ room.getRoom().length() + 1);
			}

			XMPPContact xmppContact = ClientCommonApplication.getInstance()
					.getXmppContactManager().findContactByXmppUri(userJID);

			String contactDisplayName = userJID;

			// Precedence for the display name: the first address book match, then the contact
			// manager's name, and otherwise the stripped id itself.
			ArrayList<ExtendedContact> contacts = ClientCommonApplication
					.getInstance().getXmppContactManager().getAddressbook()
					.getContactsByJid(userJID);
			if (contacts != null && !contacts.isEmpty()) {
				contactDisplayName = contacts.get(0).getDisplayName();
			} else if (xmppContact != null) {
				contactDisplayName = xmppContact.getDisplayName();
			}

			// The ids recorded here feed getOccupants, which drives the participant count and the
			// last fallback list in showContacts.
			currentBean.addOccupant(userJID);

			Message m = new Message();
			// The name is HTML-escaped before it is wrapped in bold tags, so markup in a contact
			// name shows as text.
			m.setBody("<b>" + TextUtils.htmlEncode(contactDisplayName) + "</b> "
					+ getString(R.string.joined_chat));
			// The same fixed sender id is set on the message and passed to createDBMessage.
			m.setFrom("system_messages_user_id");
			DBMessage dbMessage = XMPPConnector.getInstance(this)
					.createDBMessage(m, "system_messages_user_id", true, null);
			systemMessages.add(dbMessage);
			// Called once per added occupant so the participant count refreshes; updateChatTitle
			// posts its work to the UI thread, so calling it from this worker thread is allowed.
			updateChatTitle();
		}
	}

	@Override
	protected int getLayoutId() {
		final int returnLayout = R.layout.chat_view_group;

		return returnLayout;
	}

	@Override
	public List<DBMessage> getChatBeanMessages() {
		List<DBMessage> result = MockMSRPChatManager.getInstance().getChatRoomHistory(
				currentChatBean);
		return result;
	}

	@Override
	public void initView() {
		super.initView();

		roomTypeIcon = (ImageView) findViewById(R.id.room_type_icon);
		badgeUserRole = (ImageView) findViewById(R.id.badge_user_role);
		badgeUserRole.setVisibility(View.GONE);
		participantCount = (TextView) findViewById(R.id.participant_count);
		// The badge and the count start hidden; updateChatTitle decides later whether to show
		// them.
		participantCount.setVisibility(View.GONE);
	}

	@Override
	public void onContactChanged(final AbstractContact contact) {

	}

	@Override
	public void onClick(View v) {
		// Only the send button is handled here; every other click goes to the superclass.
		if (v == btnSend) {
			sendMessage();
		} else {
			super.onClick(v);
		}
	}

	/**
	 * Removes the smiley layout first. If disconnected it shows a toast. Empty input gets its own
	 * toast. Otherwise the editable is converted to HTML, then smiley and font markup are filtered
	 * out and the result is trimmed; if conversion throws, the plain text is sent instead. With no
	 * current bean nothing is sent and the input is kept.
	 */
	private void sendMessage() {
		removeSmileysLayout();
		if (!ClientCommonApplication.getInstance().isXmppConnected()) {
			Toast.makeText(this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
		} else {
			final Editable editable = editMessage.getText();
			String message = editable.toString();
			if (TextUtils.isEmpty(message)) {
				Toast.makeText(this, getString(R.string.chat_send_message_null),
						Toast.LENGTH_SHORT).show();
			} else {
				String originText;
				try {
					originText = Html.toHtml(editable);
					originText = SmileyHelper.filterHtml(originText);
					originText = HtmlUtils.filterFont(originText).trim();
				} catch (Exception ex) {
					// fall back to the plain text
					originText = message;
				}
				if (currentChatBean != null) {
					editMessage.setText("");
					try {
						MultiUserChat room = ((GroupChatBean) currentChatBean)
								.getXmppRoom().getChat();
						// A null chat object means the room is not joined. The bean is queued as
						// pending, the text is stored as a pending message, the keyboard is hidden
						// and a join is requested by session id.
						if (room == null) {
							MockMSRPChatManager.getInstance()
									.addPendingChatBean(
											(GroupChatBean) currentChatBean);
							((GroupChatBean) currentChatBean)
									.addPendingMessage(originText);
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
								editMessage.getWindowToken(), 0);
							xmppManager
									.joinGroupChat(((GroupChatBean) currentChatBean)
											.getSessionId());
						} else {
							((GroupChatBean) currentChatBean)
									.addPendingMessage(originText);
							Message m = new Message(room.getRoom(),
									Message.Type.groupchat);
							m.setBody(originText);
							// Only the local part of the user name is set as the sender.
							m.setFrom(StringUtils.parseName(user));
							room.sendMessage(m);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Show a dialog with the contacts
	 */
	private void showContacts() {
		// Runs on a worker thread started from the menu, because it queries the room. The
		// participant list is only requested when the user owns the room. Entries come from
		// participants, else from the room's occupants, else from the occupants the bean recorded
		// earlier.
		String me = user;

		MultiUserChat room = ((GroupChatBean) currentChatBean).getXmppRoom()
				.getChat();
		Collection<Occupant> participants = null;
		Iterator<String> occupants = null;
		if (((GroupChatBean) currentChatBean).isOwner(me)) {
			try {
				participants = room.getParticipants();
			} catch (Exception e) {
				// ignore
			}
		}
		try {
			occupants = room.getOccupants();
		} catch (Exception e) {
			// ignore
		}
		final List<ParticipantData> contacts = new ArrayList<ParticipantData>();

		if (participants != null && !participants.isEmpty()) {
			for (Occupant entry : participants) {
				int presenceId;
				XMPPContact xmppContact = ClientCommonApplication.getInstance()
						.getXmppContactManager()
						.findContactByXmppUri(entry.getJid());

				// The nickname is the fallback display name. The presence icon is status_requested
				// when the contact manager has no matching contact.
				String contactDisplayName = entry.getNick();

				if (xmppContact == null) {
					presenceId = R.drawable.status_requested;
				} else {
					presenceId = ResUtils.getXMPPStatusResId(xmppContact);
				}

				ArrayList<ExtendedContact> contactList = ClientCommonApplication
						.getInstance().getXmppContactManager()
						.getAddressbook().getContactsByJid(entry.getJid());
				if (contactList != null && !contactList.isEmpty()) {
					contactDisplayName = contactList.get(0).getDisplayName();
				} else if (xmppContact != null) {
					contactDisplayName = xmppContact.getDisplayName();
				}

				// Listed by nickname, which the kick and the role lookup go by.
				extractParticipantDataFromContact(contacts, contactDisplayName,
						entry.getNick(), presenceId);
			}
		} else if (occupants != null) {
			Iterator<String> occIterator = room.getOccupants();
			while (occIterator.hasNext()) {
				String occ = occIterator.next();
				// Entries containing the user name are skipped, and the room prefix is stripped
				// the same way as in addSystemMessageForUser.
				if (!occ.contains(me)) {
					int presenceId;
					if (occ.contains(room.getRoom())) {
						occ = occ.substring(occ.indexOf(room.getRoom())
								+ room.getRoom().length() + 1);
					}

					XMPPContact xmppContact = ClientCommonApplication
							.getInstance().getXmppContactManager()
							.findContactByXmppUri(occ);

					String contactDisplayName = occ;

					if (xmppContact == null) {
						presenceId = R.drawable.status_requested;
					} else {
						presenceId = ResUtils.getXMPPStatusResId(xmppContact);
					}

					ArrayList<ExtendedContact> contactList = ClientCommonApplication
							.getInstance().getXmppContactManager()
							.getAddressbook().getContactsByJid(occ);
					if (contactList != null && !contactList.isEmpty()) {
						contactDisplayName = contactList.get(0)
								.getDisplayName();
					} else if (xmppContact != null) {
						contactDisplayName = xmppContact.getDisplayName();
					}

					extractParticipantDataFromContact(contacts,
							contactDisplayName, occ, presenceId);
				}
			}
		} else {
			// Used when the occupant request failed. These ids were recorded by
			// addSystemMessageForUser, which already left out the user's own entries.
			ArrayList<String> roomOcupants = ((GroupChatBean) currentChatBean)
					.getOccupants();
			for (String occ : roomOcupants) {
				int presenceId;
				XMPPContact xmppContact = ClientCommonApplication.getInstance()
						.getXmppContactManager().findContactByXmppUri(occ);

				String contactDisplayName = occ;

				if (xmppContact == null) {
					presenceId = R.drawable.status_requested;
				} else {
					presenceId = ResUtils.getXMPPStatusResId(xmppContact);
				}

				ArrayList<ExtendedContact> contactList = ClientCommonApplication
						.getInstance().getXmppContactManager().getAddressbook()
						.getContactsByJid(occ);
				if (contactList != null && !contactList.isEmpty()) {
					contactDisplayName = contactList.get(0).getDisplayName();
				} else if (xmppContact != null) {
					contactDisplayName = xmppContact.getDisplayName();
				}

				extractParticipantDataFromContact(contacts, contactDisplayName,
						occ, presenceId);
			}
		}
		// The dialog is built on the UI thread. The contacts list is shared with the kick handler,
		// which removes rows from it.
		runOnUiThread(new Runnable() {
			public void run() {
				final ParticipantAdapter participantAdapter = new ParticipantAdapter(
						GroupChatActivity.this, contacts, false);
				FrameLayout content = new FrameLayout(GroupChatActivity.this);
				ListView participantList = new ListView(GroupChatActivity.this);
				participantList.setDivider(getResources().getDrawable(
						R.color.listitem_divider_color));
				participantList.setDividerHeight(1);
				participantList.setCacheColorHint(getResources().getColor(
						R.color.listview_background));
				participantList.setAdapter(participantAdapter);
				TextView emptyView = new TextView(GroupChatActivity.this);
				emptyView.setTextAppearance(GroupChatActivity.this,
						R.style.TextAppearance_DialogMessage);
				emptyView.setText(R.string.no_participants);
				content.addView(participantList);
				int padding = ContextUtils.translateDimensionToPixels(
						GroupChatActivity.this, R.dimen.offsetMedium);
				emptyView.setPadding(padding, padding, padding, padding);
				content.addView(emptyView);
				final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(
						GroupChatActivity.this);
				builder.setTitle(R.string.btn_manage_conference_value)
						.setContentView(content)
						.setPositiveButton(R.string.ok, null);
				final ThemedAlertDialog contactListDialog = builder.build();
				// The "no participants" text is in the same FrameLayout as the list and is only
				// shown while the adapter is empty.
				participantList.setEmptyView(emptyView);
				participantList
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, final int participantPosition, long id) {
								final ParticipantData contact = contacts
										.get(participantPosition);
								// This is the id given to ParticipantData: a nickname from the
								// participant list, or the stripped occupant id otherwise.
								final String jid = contact.getContactUri();
								final ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
								final ArrayList<Integer> itemIds = new ArrayList<Integer>();
								// Owners can kick anyone. Moderators can only kick someone who is
								// not an owner. Contact details are always offered.
								if (((GroupChatBean) currentChatBean)
										.isOwner(user)
										|| (((GroupChatBean) currentChatBean)
												.isModerator(user) && !((GroupChatBean) currentChatBean)
												.isOwner(jid))) {
									items.add(new DialogListItem(
											getString(R.string.group_chat_participant_kick),
											GROUPCHAT_PARTICIPANT_KICK));
									itemIds.add(GROUPCHAT_PARTICIPANT_KICK);
								}
								items.add(new DialogListItem(
										getString(R.string.contact_details),
										CONTACT_CARD));
								itemIds.add(CONTACT_CARD);
								if (items.size() >= 1) {
									final DialogListItem[] itemsArray = new DialogListItem[items
											.size()];
									for (int i = 0; i < itemsArray.length; ++i) {
										itemsArray[i] = items.get(i);
									}
									final DialogListAdapter adapter = new DialogListAdapter(
											GroupChatActivity.this, items);
									final ListView list = new ListView(
											GroupChatActivity.this);
									list.setDivider(getResources()
											.getDrawable(
													R.color.listitem_divider_color));
									list.setDividerHeight(1);
									list.setCacheColorHint(getResources()
											.getColor(
													R.color.listview_background));
									list.setAdapter(adapter);
									final ThemedAlertDialog.Builder dlgBuilder = new ThemedAlertDialog.Builder(
											GroupChatActivity.this);
									dlgBuilder
											.setTitle(
													R.string.group_chat_participant_options)
											.setContentView(list)
											.setCancelable(true)
											.setCanceledOnTouchOutside(true);
									final ThemedAlertDialog optionsDialog = dlgBuilder
											.build();
									list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View view, int position,
												long rowId) {
											// itemIds is filled in the same order as items, so the
											// row position maps to an action. For example, an
											// owner sees [kick, details], so row 1 means
											// CONTACT_CARD; a plain member sees only [details], so
											// row 0 means CONTACT_CARD.
											int id = itemIds.get(position);
											if (id == GROUPCHAT_PARTICIPANT_KICK) {
												try {
													MultiUserChat room = ((GroupChatBean) currentChatBean)
															.getXmppRoom()
															.getChat();
													// Kicks by the listed id with the reason "kicked".
													// Only on success is the captured row removed and
													// the list refreshed; failures are printed.
													room.kickParticipant(jid,
															"kicked");
													contacts.remove(participantPosition);
													participantAdapter
															.notifyDataSetChanged();
												} catch (Exception e) {
													e.printStackTrace();
												}
											} else if (id == CONTACT_CARD) {
												// If no known contact matches the id, one is created
												// from the participant id so the contact screen has
												// something to show. Choosing details also closes
												// the participant list.
												AbstractContact dialContact = ClientCommonApplication
														.getInstance()
														.getXmppContactManager()
														.findContactByXmppUri(jid);
												if (dialContact == null) {
													dialContact = ClientCommonApplication
															.getInstance()
															.getXmppContactManager()
															.createContactFromParticipant(
																	jid);
												}
												ViewContactActivity
														.showViewContactActivity(
																GroupChatActivity.this,
																dialContact);
												contactListDialog.dismiss();
											}
											// The options dialog is dismissed whichever row was
											// chosen.
											optionsDialog.dismiss();
										}
									});
									optionsDialog.show();
								}
							}
						});
				// The runnable can run after the user has left the screen, so the list dialog is
				// not shown while the activity is finishing.
				if (GroupChatActivity.this != null
						&& !GroupChatActivity.this.isFinishing()) {
					contactListDialog.show();
				}
			}
		});

	}

	private void extractParticipantDataFromContact(
			List<ParticipantData> participantData, String userName,
			String userId, int pHolder) {
		// The role is looked up in the bean by the same id stored as the contact URI, so both must
		// use the same form, for example a nickname.
		ParticipantData data = new ParticipantData(userId, pHolder, userName,
				((GroupChatBean) currentChatBean).getOccupantRole(userId));

		participantData.add(data);
	}

	/**
	 * One invitation extension carrying the room JID is attached to a separate message for each
	 * non-empty invitee. It is sent through the room's chat, and a failure for one invitee is
	 * printed while the loop continues.
	 */
	private void sendInvitations(ArrayList<String> invitees) {
		GroupChatInvitation invitation = new GroupChatInvitation(
				((GroupChatBean) currentChatBean).getXmppRoom().getRoomJid());
		for (String invitee : invitees) {
			if (!TextUtils.isEmpty(invitee)) {
				Message m = new Message(invitee);
				m.addExtension(invitation);
				try {
					((GroupChatBean) currentChatBean).getXmppRoom().getChat()
							.sendMessage(m);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);

		final MockMSRPChatManager msrpChatManager = MockMSRPChatManager.getInstance();
		final String chatId = currentChatBean.getSessionId();
		final String myRoomId = msrpChatManager.getOwnRoomId();

		boolean entitledForCall = false;

		final XMPPContact myRoomContact = ClientCommonApplication.getInstance().getXmppContactManager().getContactForRoom(chatId);
		// Calls are allowed either when the user's own room is enabled, this chat is that room and
		// an own call id exists, or when a contact is mapped to this room with a non-empty room
		// call id.
		if (((ClientCommonApplication.getInstance().getUCConfiguration().isMyRoomEnabled() && (chatId.equals(myRoomId)) && !TextUtils.isEmpty(msrpChatManager.getOwnCallId()))) || ((myRoomContact != null && !TextUtils.isEmpty(myRoomContact.getMyRoomCallId())))) {
			entitledForCall = true;
		}

		MenuItem menuItem = menu.findItem(R.id.action_call_voice);
		if (menuItem != null && !entitledForCall) {
			menu.removeItem(R.id.action_call_voice);
		}

		if (menu.findItem(R.id.action_call_video) != null) {
			// Video is also removed when there is no video license, or when this is the user's own
			// room and it is configured as audio only.
			final boolean isMyRoomOnPublicRepository = chatId.equals(myRoomId) && ClientCommonApplication.getInstance().getUCConfiguration().isMyRoomAudioOnly();
			if (!entitledForCall || !LicenseManager.getInstance().isVideoLicensed() || isMyRoomOnPublicRepository) {
				menu.removeItem(R.id.action_call_video);
			}
		}

		if (menu.findItem(R.id.action_contactcard) != null) {
			menu.removeItem(R.id.action_contactcard);
		}

		// Adding participants is hidden with no bean or for members-only rooms. The contact card
		// item is always removed in this screen.
		if ((currentChatBean == null || ((GroupChatBean) currentChatBean)
				.isRoomMembersOnly())
				&& menu.findItem(R.id.action_participants_add) != null) {
			menu.removeItem(R.id.action_participants_add);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_call_voice) {
			final MockMSRPChatManager msrpChatManager = MockMSRPChatManager.getInstance();
			final String chatId = currentChatBean.getSessionId();
			final String myRoomId = msrpChatManager.getOwnRoomId();

			// The call id comes from the room's contact if one exists, then from the own call id
			// if this is the user's own room; otherwise it stays empty.
			String callId = "";
			final XMPPContact myRoomContact = ClientCommonApplication.getInstance().getXmppContactManager().getContactForRoom(chatId);
			if (myRoomContact != null) {
				callId = myRoomContact.getMyRoomCallId();
			} else if (myRoomId.equals(chatId)) {
				callId = msrpChatManager.getOwnCallId();
			}

			CallHelper callHelper = new CallHelper(this);
			// Voice calls use the configured outgoing call option; the video branch below has no
			// such option.
			final int callOption = CallSettings.getInstance().getOutgoingCallOption();
			callHelper.makeVoiceCall(callId, callOption);

		} else if (item.getItemId() == R.id.action_call_video) {
			final MockMSRPChatManager msrpChatManager = MockMSRPChatManager.getInstance();
			final String chatId = currentChatBean.getSessionId();
			final String myRoomId = msrpChatManager.getOwnRoomId();

			String callId = "";
			final XMPPContact myRoomContact = ClientCommonApplication.getInstance().getXmppContactManager().getContactForRoom(chatId);
			if (myRoomContact != null) {
				callId = myRoomContact.getMyRoomCallId();
			} else if (myRoomId.equals(chatId)) {
				callId = msrpChatManager.getOwnCallId();
			}

			CallHelper callHelper = new CallHelper(this);
			callHelper.makeVideoCall(callId);
		} else if (item.getItemId() == R.id.action_participants_view) {
			// showContacts makes blocking room requests, so it runs on its own thread and posts
			// the dialog back to the UI thread itself.
			new Thread() {
				@Override
				public void run() {
					showContacts();
				}
			}.start();
		} else if (item.getItemId() == R.id.leave_chat) {
			Log.d(TAG, "onOptionsItemSelected# close_chat");

			// Hides the keyboard and leaves the room only if it is joined. It then clears the bean
			// so pending title updates stop, and finishes the activity; returning true skips the
			// superclass.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editMessage.getWindowToken(), 0);
			MultiUserChat room = ((GroupChatBean) currentChatBean)
                .getXmppRoom().getChat();
			if(room!=null&&room.isJoined()){
			    ((GroupChatBean) currentChatBean).leaveRoom();
			}
			currentChatBean = null;
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code PICK_GROUP_CHAT_PARTICIPANTS carries the selected invitee ids under
        // this extra.
        if (requestCode == PICK_GROUP_CHAT_PARTICIPANTS && resultCode == RESULT_OK) {
            ArrayList<String> invitees = data.getStringArrayListExtra("SELECTED_BUDDIES_EXTRA");
            sendInvitations(invitees);
        }
    }

	/**
	 * Presence, typing and cancel notifications are no-ops for group rooms; these empty overrides
	 * replace whatever the superclass does.
	 */
	@Override
	protected void updateContactPresenceStatus() {
	}

	@Override
	protected void sendCanceledNotification() {
	}

	@Override
	protected void sendTypingNotification() {
	}

	@Override
	protected void onTypingNotification() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateChatTitle() {
		// Can be called from worker threads, so it posts to the UI thread. The bean is checked
		// again there, because leaving the chat may clear it before the runnable runs.
		if (currentChatBean != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (currentChatBean == null) {
						return;
					}
					String title = ((GroupChatBean) currentChatBean)
							.getRoomName(GroupChatActivity.this);

					tvdisplayname.setText(title);

					// The owner badge takes precedence over the moderator badge; a user with
					// neither gets no badge.
					if (((GroupChatBean) currentChatBean).isOwner(user)) {
						badgeUserRole.setImageResource(R.drawable.badge_owner);
						badgeUserRole.setVisibility(View.VISIBLE);
					} else if (((GroupChatBean) currentChatBean)
							.isModerator(user)) {
						badgeUserRole
								.setImageResource(R.drawable.badge_moderator);
						badgeUserRole.setVisibility(View.VISIBLE);
					} else {
						badgeUserRole.setVisibility(View.GONE);
					}

					// These checks run in order and later matches override earlier ones. A user
					// room also hides the role badge. If no type matches, the icon keeps its
					// previous image.
					if (((GroupChatBean) currentChatBean).isRoomPersistant()) {
						roomTypeIcon.setImageResource(R.drawable.room_type_public);
					}

					if (((GroupChatBean) currentChatBean).isRoomUser()) {
						roomTypeIcon.setImageResource(R.drawable.room_type_user);
						badgeUserRole.setVisibility(View.GONE);
					}

					if (((GroupChatBean) currentChatBean).isRoomAdHoc()) {
						roomTypeIcon.setImageResource(R.drawable.room_type_group);
						// For example, three recorded occupants show "(2)", while one recorded
						// occupant gives 0 and hides the count.
						int participantCountInt = ((GroupChatBean) currentChatBean)
								.getOccupants().size() - 1;
						if (participantCountInt > 0) {
							participantCount.setText("("
									+ participantCountInt + ")");
							participantCount.setVisibility(View.VISIBLE);
						} else {
							participantCount.setVisibility(View.GONE);
						}
					}

				}
			});

		}
	}
}
