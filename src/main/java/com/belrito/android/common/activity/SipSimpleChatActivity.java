/*
 * Runs a one-to-one SIP SIMPLE chat screen on top of ChatActivity. It loads the current bean's
 * history into the list, shows the contact's name and presence, sends messages through a
 * background task and sends typing start and stop notifications. Every method treats the inherited
 * currentChatBean as a SipSimpleChatBean and keys manager calls by its session id. When the MSRP
 * chat option is on, the activity is registered as an invite listener from onCreate until
 * onDestroy. It then swaps the send button's click listener according to whether the bean can
 * send.
 */
package com.belrito.android.common.activity;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.belrito.android.common.adapter.XMPPChatHistoryAdapter;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SipSimpleChatBean;
import com.belrito.android.common.listener.ChatInviteListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.sipsimple.SipSimpleContact;
import com.belrito.android.sipsimple.SipSimpleManager;
import com.belrito.android.sipsimple.SipSimplePresence;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.database.DBMessage;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.HtmlUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.util.SmileyHelper;
import com.welmelin.android.common.util.StringUtils;

import java.util.Date;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class SipSimpleChatActivity extends ChatActivity implements ChatInviteListener{
	
	private static final String TAG = Log.getTagClient(SipSimpleChatActivity.class);
	
	protected ImageView presenceImageView;
	
	private SipSimpleManager sipSimpleManager = ClientCommonApplication.getInstance().getSipSimpleManager();
	
	/**
	 * Read once in onCreate. onDestroy checks the same flag, so unregistering always matches
	 * registering.
	 */
	private boolean isMSRPChat;

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isMSRPChat = ClientCommonApplication.getInstance().getUCConfiguration().isMSRPChat();
		if (isMSRPChat) {
			MockMSRPChatManager.getInstance().addChatInviteListener(this);
		}
		
		
	}
	
	@Override
	protected void onDestroy() {
		if (isMSRPChat) {
			MockMSRPChatManager.getInstance().removeChatInviteListener(this);
		}
		super.onDestroy();
	}

	@Override
	protected void applyChatBean(ChatBean chatBean) {
		// This is an identity check. Re-applying the same bean only refreshes the list and keeps
		// the typed text.
		if (currentChatBean != chatBean) {
			currentChatBean = chatBean;
			editMessage.setText("");
			// History is fetched by session id. The cast fails for any bean that is not a
			// SipSimpleChatBean.
			List<DBMessage> list = sipSimpleManager.getContactHistory(((SipSimpleChatBean)currentChatBean).getSessionId());
			if (chatHistoryAdapter != null) {
				chatHistoryAdapter.replaceStory(list, false);
				chatHistoryAdapter.setChatBean(currentChatBean);
				chatHistoryAdapter.notifyDataSetChanged();
				handler.sendEmptyMessage(0);
			} else {
				// Only the first applied bean creates the adapter. Later beans reuse it through
				// replaceStory.
				chatHistoryAdapter = new XMPPChatHistoryAdapter(this, list, false);
				chatHistoryAdapter.setChatBean(currentChatBean);
				chatlistView.setAdapter(chatHistoryAdapter);
			}
			// Selecting the count scrolls the list to its newest entry.
			chatlistView.setSelection(chatHistoryAdapter.getCount());
			updateContactPresenceStatus();
			chatBean.clearNewMessageCount();
			
			// This runs whether or not MSRP chat is enabled.
			MockMSRPChatManager.getInstance().setCurrentChat(currentChatBean);
			MockMSRPChatManager.getInstance().notifyChatChanged(null);
		} else {
			if (chatHistoryAdapter != null) {
				chatHistoryAdapter.notifyDataSetChanged();
			}
		}
		Log.finished(TAG, "setChatBean()#finished");
	}
	
	@Override
	protected void updateContactPresenceStatus() {
		Log.started(TAG, "setContactPresenceStatus()#started");
		if (currentChatBean != null) {
			SipSimpleChatBean sipSimpleChatBean = (SipSimpleChatBean) currentChatBean;
			SipSimpleContact sipSimpleContact = ClientCommonApplication.getInstance()
					.getSipSimpleManager().getSipSimpleContact(sipSimpleChatBean.getSessionId());
			tvdisplayname.setText(sipSimpleContact.getDisplayName());
			if (sipSimpleContact.isOffline()){
				presenceImageView.setImageResource(R.drawable.status_offline);
			}else{
				SipSimplePresence presence = sipSimpleContact.getPresence();
				// A missing presence leaves an empty mode. Like any mode that maps to a
				// non-positive resource id, it falls back to the offline icon.
				String presenceMode = "";
				if (presence != null) {
					presenceMode = presence.getPresenceMode();
				}
				int presenceId = ResUtils.getSipSimpleStatusResId(presenceMode);
				if (presenceId > 0) {
					presenceImageView.setImageResource(presenceId);
				} else {
					presenceImageView.setImageResource(R.drawable.status_offline);
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// This dereferences currentChatBean, so a bean must be set before the activity resumes.
		sipSimpleManager.acceptChat(currentChatBean.getSessionId());
		if (isMSRPChat) {
			// Re-evaluates the send block so the button matches the current invite state whenever
			// the screen returns to the foreground.
			handleSendButtonBlock();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.chat_view_single;
	}

	@Override
	public void onContactChanged(AbstractContact contact) {
		Log.started(TAG, "onContactChanged()#started   contact=" + contact);
		if (currentChatBean != null) {
			SipSimpleChatBean sipSimpleChatBean = (SipSimpleChatBean)currentChatBean;
			if (contact instanceof SipSimpleContact
					&& ((SipSimpleContact) contact).getUri().equals(sipSimpleChatBean.getSessionId())) {
				sipSimpleChatBean.setContact((SipSimpleContact)contact);
				handler.sendEmptyMessage(1);
			}
		}
		Log.finished(TAG, "onContactChanged()#finished");

	}

   
	@Override
	public void initView() {
		super.initView();
		chat_top_view.setOnCreateContextMenuListener(this);
		presenceImageView = (ImageView) findViewById(R.id.presenceicon);
		// presenceImageView must be found before this call, because updateContactPresenceStatus
		// writes the icon into it.
		updateContactPresenceStatus();
	}

	@Override
	public void onClick(View view) {
		if (view == btnSend) {
			removeSmileysLayout();
			// Connection is checked before empty text. Either failure shows a toast and leaves the
			// typed text in place.
			if (!ClientCommonApplication.getInstance().isSipSimpleConnected()) {
				Toast.makeText(this, R.string.connectionlost,
						Toast.LENGTH_SHORT).show();
				return;
			}
			String msg = editMessage.getText().toString();
			if (StringUtils.isEmpty(msg)) {
				Toast.makeText(this, getString(R.string.chat_send_message_null), Toast.LENGTH_SHORT).show();
				return;
			} 
			
			if (currentChatBean != null) {
				// A copy of the editor's spans is handed over, so the background task reads that
				// copy rather than the live editor.
				new SipSimpleSendMessageTask().execute(new SpannableStringBuilder(editMessage.getText()));
			}
		} else {
			super.onClick(view);
		}
	}
	
	
	@Override
	public void clearHistory(ChatBean chatBean) {
		((SipSimpleChatBean) chatBean).closeChat();
		sipSimpleManager.clearHistory(chatBean.getSessionId());
	}

	@Override
	public List<DBMessage> getChatBeanMessages() {
		return ClientCommonApplication.getInstance().getSipSimpleManager()
				.getContactHistory(currentChatBean.getSessionId());
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean res = super.onPrepareOptionsMenu(menu);
		String chatId = currentChatBean.getSessionId();
		// Voice is offered only for a non-empty session id. Video also needs a video licence. The
		// participant and leave items are always removed here.
		boolean voiceVisible = !TextUtils.isEmpty(chatId) ? true: false;
		MenuItem voiceMenuItem = menu.findItem(R.id.action_call_voice);
		if (voiceMenuItem != null && !voiceVisible) {
			menu.removeItem(R.id.action_call_voice);
		}
		if (menu.findItem(R.id.action_call_video) != null && (!voiceVisible || !LicenseManager.getInstance().isVideoLicensed())) {
			menu.removeItem(R.id.action_call_video);
		}
		if (menu.findItem(R.id.action_participants_add) != null) {
			menu.removeItem(R.id.action_participants_add);
		}
		if (menu.findItem(R.id.action_participants_view) != null) {
			menu.removeItem(R.id.action_participants_view);
		}
		if (menu.findItem(R.id.leave_chat) != null) {
			menu.removeItem(R.id.leave_chat);
		}
		return res;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String chatId = currentChatBean.getSessionId();
		CallHelper callHelper = new CallHelper(this);
		if (item.getItemId() == R.id.action_call_voice) {
			// Only voice calls take the outgoing call option from settings. Both branches still
			// fall through to the superclass.
			int callOption = CallSettings.getInstance().getOutgoingCallOption();
			callHelper.makeVoiceCall(chatId, callOption);
		} else if (item.getItemId() == R.id.action_call_video) {
			callHelper.makeVideoCall(chatId);
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void sendCanceledNotification() {
		if (currentChatBean != null) {
			Log.d(TAG, "sendCanceledNotification");
			sentTyping = false;
			((SipSimpleChatBean)currentChatBean).stopUserTyping();
			sipSimpleManager.sendTypingNotification(currentChatBean.getSessionId(), false);
		}
	}
	
	@Override
	protected void sendTypingNotification() {
		if (currentChatBean != null) {
			Log.d(TAG, "sentTypingNotification");
			sentTyping = true;
			// Flags any running timeout thread as canceled before starting a new one stamped with
			// the current time, so each keystroke notification restarts the timeout.
			if (typingTimoutThread != null) {
				typingTimoutThread.canceled = true;
			}
			((SipSimpleChatBean)currentChatBean).startUserTyping();
			sipSimpleManager.sendTypingNotification(currentChatBean.getSessionId(), true);
			typingTimoutThread = new TypingTimoutThread(System.currentTimeMillis());
			typingTimoutThread.start();
		}
	}
	
	@Override
	protected void onTypingNotification() {
		SipSimpleChatBean chatBean = ((SipSimpleChatBean)currentChatBean);
		String isTyping;
		// If the bean has no contact or the lookup throws, the generic string without a name is
		// shown instead.
		try {
			isTyping = getString(R.string.contact_is_typing, chatBean.getContact().getDisplayName());
		} catch(Exception e) {
			isTyping = getString(R.string.contact_is_typing);
		}
		isTypingTextView.setText(Html.fromHtml("<i>" + isTyping + "</i>"));
		isTypingTextView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onChatInviteStatusChanged() {
		// The listener may be called off the UI thread. Swapping a view's click listener is posted
		// to the UI thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				handleSendButtonBlock();
			}
		});
	}
	
	/**
	 * Sending is blocked by replacing the click listener, not by disabling the button, so a tap
	 * still explains why nothing was sent.
	 */
	private void handleSendButtonBlock() {
		if (currentChatBean != null) {
			if (((SipSimpleChatBean)currentChatBean).canSend()) {
				unblockSend();
			} else {
				blockSend();
			}
		}
	}
	
	private void blockSend() {
		btnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The offsets move the centered toast onto the button's parent. If the parent has
				// no visible rectangle, both stay 0 and the toast sits at screen center.
				int xOffset = 0;
				int yOffset = 0;
			
				Rect gvr = new Rect();
				View parent = (View) v.getParent();
				if (parent.getGlobalVisibleRect(gvr)) {
					View root = v.getRootView();
					int halfwayWidth = root.getRight() / 2;
			        int halfwayHeight = root.getBottom() / 2;
			        
					// Take a 1080x1920 root and a parent spanning 0..400 by 1700..1900. The halves
					// are 540 and 960 and the center is (200,1800), so yOffset = 840 and xOffset =
					// -340.
					int parentCenterX = ((gvr.right - gvr.left) / 2) + gvr.left;
					int parentCenterY = ((gvr.bottom - gvr.top) / 2) + gvr.top;
					if (parentCenterY <= halfwayHeight){
						yOffset = -(halfwayHeight - parentCenterY);
					} else{
						yOffset = (parentCenterY - halfwayHeight);
					}
					// Only a parent left of center shifts the toast horizontally. Right-half
					// parents keep xOffset 0.
					if (parentCenterX < halfwayWidth){
						xOffset = (parentCenterX - halfwayWidth);
					}
				}
				Toast blockToast = Toast.makeText(SipSimpleChatActivity.this, R.string.wait_for_chat_invite_answer, Toast.LENGTH_LONG);
				blockToast.setGravity(Gravity.CENTER, xOffset, yOffset);
				blockToast.show();
			}
		});
	}
	
	private void unblockSend() {
		btnSend.setOnClickListener(this);
	}
	
	@Override
	protected void updateChatTitle() {
		updateContactPresenceStatus();
	}
	
	/**
	 * onPreExecute pins the bean and disables send on the UI thread. doInBackground converts the
	 * text to HTML and sends it. onPostExecute either clears the input or re-enables send after a
	 * failure.
	 */
	private class SipSimpleSendMessageTask extends AsyncTask<Editable, Void, DBMessage> {
		private ChatBean chatBean;

		@Override
		protected void onPreExecute() {
			// The bean is captured before sending, so switching chats mid-send does not redirect
			// the message or its last-message update.
			chatBean = currentChatBean;
			btnSend.setEnabled(false);
		}
		
		@Override
		protected DBMessage doInBackground(Editable... params) {
			Log.started(TAG, "SipSimpleSendMessageTask.doInBackground()#started");
			Editable editable = params[0];
			String originText;
			String msg = editable.toString();
			try {
				// The rich text goes through Html.toHtml, then SmileyHelper.filterHtml, then
				// HtmlUtils.filterFont, and is trimmed. Any exception in that chain sends the
				// plain text instead.
				String htmlContent = Html.toHtml(editable);
				originText = SmileyHelper.filterHtml(htmlContent);
				originText = HtmlUtils.filterFont(originText).trim();
				
			} catch (Exception e) {
				// fall back to the plain text
				originText = msg;
			}
			// If sending throws, null is returned and the last message, time and send callback
			// are not applied.
			DBMessage chatHistory = new DBMessage();
	        try {
				chatHistory = sipSimpleManager.sendMessage(chatBean.getSessionId(), originText);
			} catch (Exception e) {
				Log.e(Log.getTagClient(this.getClass()), "", e);
				return null;
			}
			// The bean's last message becomes the filtered text actually sent, and only after
			// sendMessage returned without throwing.
			chatBean.setLastMessage(originText);
			chatBean.setLastMessageTime(new Date());
			((SipSimpleChatBean)chatBean).onMessageSend();
			Log.finished(TAG, "SipSimpleSendMessageTask.doInBackground()#finished   chatHistory=" + chatHistory);
			return chatHistory;
		}
		
		@Override
		protected void onPostExecute(DBMessage result) {
			Log.started(TAG, "SipSimpleSendMessageTask.onPostExecute()#started");
			// A null result means sending threw. The typed text stays and the button is re-enabled
			// so the user can retry.
			if (result == null) {
				btnSend.setEnabled(true);
				Log.finished(TAG, "SipSimpleSendMessageTask.onPostExecute()#finished");
				return;
			}
			editMessage.setText("");
			// The sent message reaches the list only if an adapter exists, that is, after
			// applyChatBean has run at least once.
			if (result != null && chatHistoryAdapter != null) {
				onDataChangedInUi(result);
			}
			Log.finished(TAG, "SipSimpleSendMessageTask.onPostExecute()#finished");
		}
	}

}
