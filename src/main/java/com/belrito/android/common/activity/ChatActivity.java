/*
 * Base screen for one chat conversation: subclasses supply the layout, bind the chat bean, load
 * its messages and send or show typing notifications, while this class wires up the shared views
 * and listeners. On create or on a new intent, prepareChat resolves the EXTRA_FROM URI through the
 * chat manager, hands the result to applyChatBean and then registers contact and history listeners
 * in onInitData. Contact, history and typing callbacks post a code to handler, so adapter and view
 * updates run on the thread that created the activity. The smiley grid, send-button enabling,
 * pull-to-refresh and history clearing all work on the shared currentChatBean, and onClear undoes
 * the registrations and nulls it when the activity is destroyed.
 */
package com.belrito.android.common.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.adapter.SmileyAdapter;
import com.belrito.android.common.adapter.XMPPChatHistoryAdapter;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.chat.SipSimpleChatBean;
import com.belrito.android.common.chat.Smiley;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.listener.OnChatHistoryChangedEventListener;
import com.belrito.android.common.listener.OnContactChangedEventListener;
import com.belrito.android.common.view.ChatEditText;
import com.belrito.android.common.view.DragRefreshListView;
import com.belrito.android.common.view.utils.SmileyImageGetter;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.INotificationListener;
import com.belrito.android.xmpp.XMPPMessageUIListener;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.database.DBMessage;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.SmileyHelper;

import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.MessageListener;

public abstract class ChatActivity extends ActivityBase
        implements View.OnClickListener, AbsListView.OnScrollListener, OnChatHistoryChangedEventListener,
        OnContactChangedEventListener, ChatEditText.EmptyListener, INotificationListener {

    /**
     * Codes for handler's msg.what; each branch of handleMessage matches one of these four values.
     */
    protected static final int CONTACT_DATA_CHANGED = 0;
    protected static final int CONTACT_PRESENCE_CHANGED = 1;
    protected static final int CONTACT_IS_TYPING = 2;
    protected static final int CONTACT_STOPPED_TYPING = 3;
    /**
     * Intent extra key whose value is the chat URI that prepareChat looks up with findChatByUri.
     */
    public static final String EXTRA_FROM = "com.belrito.android.common.activity.EXTRA_FROM";
    public static final int CONTACT_COMMAND_CALL = 1000;
    public static final int CONTACT_COMMAND_VIDEO_CALL = 1001;
    public static final int CONTACT_COMMAND_CONTACT_CARD = 1002;

    private static final String TAG = Log.getTagClient(ChatActivity.class);
    /**
     * Request code passed to startActivityForResult when launching the participant chooser from
     * the menu.
     */
    static final int PICK_GROUP_CHAT_PARTICIPANTS = 2005;
    protected ChatEditText editMessage;
    protected ImageButton btnSend, btnSmileys;
    protected ChatBean currentChatBean;
    protected DragRefreshListView chatlistView;

    XMPPChatHistoryAdapter chatHistoryAdapter;
    private FrameLayout chatListFrameLayout;
    private LinearLayout chatListLayout, smileysLayout;
    protected TextView isTypingTextView;
    /**
     * True means the smiley grid is hidden, so the next smiley-button tap opens it;
     * showSmileysLayout sets it false and removeSmileysLayout sets it back to true.
     */
    private boolean shouldShowSmileys = true;
    protected LinearLayout securityBar, chat_top_view;
    protected TextView securityStatus;
    protected TextView tvdisplayname;
    protected TextView chatRecorded;
    private GridView gv;
    private SmileyImageGetter smileyImageGetter;
    /**
     * Volatile because TypingTimoutThread reads it from its own thread; emptyNotification,
     * onBackPressed and onClear check it so a canceled notification is only sent after typing was
     * reported.
     */
    protected volatile boolean sentTyping;
    protected TypingTimoutThread typingTimoutThread;
    protected ProgressDialog progressDialog;
    protected XmppManager xmppManager = ClientCommonApplication.getInstance().getXmppManager();
    MessageListener xmppMessageListener = XMPPMessageUIListener.getInstance(this);

    /**
     * A Handler built with no Looper binds to the thread that constructs the activity, so every
     * callback that posts here gets its view work done on that thread.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.started(TAG, "handler.dispatchMessage()#started");
            if (msg.what == CONTACT_DATA_CHANGED) {
                // A null obj asks for a full reload from getChatBeanMessages. onChatHistoryChanged
                // only posts a null obj when the adapter was non-null, which the replaceStory call
                // here relies on.
                if (msg.obj == null) {
                    List<DBMessage> list = getChatBeanMessages();
                    chatHistoryAdapter.replaceStory(list, currentChatBean instanceof GroupChatBean);
                    chatHistoryAdapter.setChatBean(currentChatBean);
                    onDataChangedInUi(null);
                } else {
                    onDataChangedInUi((DBMessage) msg.obj);
                }
            } else if (msg.what == CONTACT_PRESENCE_CHANGED) {

                // Subclass refreshes the presence display, then the list is redrawn without adding
                // any record.
                updateContactPresenceStatus();

                onDataChangedInUi(null);
            } else if (msg.what == CONTACT_IS_TYPING) {
                // findViewById returns null when a subclass layout lacks the view, so both
                // indicator branches check isTypingTextView first.
                if (isTypingTextView != null && currentChatBean != null) {
                    onTypingNotification();
                }
            } else if (msg.what == CONTACT_STOPPED_TYPING) {
                if (isTypingTextView != null) {
                    isTypingTextView.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setIcon(R.drawable.action_home_chat_selector);
        actionBar.setHomeButtonEnabled(true);
        // A logged-out user gets no views or listeners; finish() is called before initView and
        // prepareChat would run.
        if (!ClientCommonApplication.getInstance().isLoggedIn()) {
            finish();
        } else {
            initView();
            prepareChat();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // When the activity is reused for another chat, setIntent must come first so prepareChat
        // reads the new EXTRA_FROM instead of the old one; the views from initView are kept.
        if (!ClientCommonApplication.getInstance().isLoggedIn()) {
            finish();
        } else {
            setIntent(intent);
            prepareChat();
        }
    }

    /**
     * Order matters: applyChatBean gets the bean resolved from the intent, the menu is rebuilt for
     * that chat, and only then are the listeners registered.
     */
    private void prepareChat() {
        smileyImageGetter = new SmileyImageGetter(ChatActivity.this);
        String uri = getIntent().getStringExtra(EXTRA_FROM);
        ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByUri(uri);
        applyChatBean(chatBean);
        // supportInvalidateOptionsMenu makes onPrepareOptionsMenu run again for the new chat; it
        // is skipped once the activity is finishing.
        if (!this.isFinishing()) {
            supportInvalidateOptionsMenu();
        }
        onInitData();
    }

    public void initView() {
        Log.started(TAG, "initView()#started");
        setContentView(getLayoutId());
        final UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
        chat_top_view = (LinearLayout) findViewById(R.id.rl_chat_top);
        chat_top_view.setOnClickListener(this);
        securityBar = (LinearLayout) findViewById(R.id.security_bar);
        securityStatus = (TextView) findViewById(R.id.security_status);
        chatRecorded = (TextView) findViewById(R.id.chat_recorded);
        // The security bar appears if either the security level or chat recording is enabled, and
        // is gone only when both are off.
        if (!config.isXmppSecurityLevelEnabled() && !config.isXmppChatRecordingEnabled()) {
            securityBar.setVisibility(View.GONE);
        } else {
            securityBar.setVisibility(View.VISIBLE);
        }
        if (config.isXmppSecurityLevelEnabled()) {
            securityStatus.setText(config.getXmppSecurityLevel());
        } else {
            securityStatus.setText("");
        }
        if (config.isXmppChatRecordingEnabled()) {
            chatRecorded.setVisibility(View.VISIBLE);
        } else {
            chatRecorded.setVisibility(View.GONE);
        }
        chatListFrameLayout = (FrameLayout) findViewById(R.id.chatListFrameLayout);
        chatListFrameLayout.setOnClickListener(this);
        chatListLayout = (LinearLayout) findViewById(R.id.chatListLayout);
        chatListLayout.setOnClickListener(this);
        smileysLayout = (LinearLayout) findViewById(R.id.smileysLayout);
        // The smiley grid is inflated once with no parent and reused; showSmileysLayout attaches
        // it and removeSmileysLayout detaches it again.
        gv = (GridView) View.inflate(this, R.layout.smileys_grid, null);
        btnSend = (ImageButton) findViewById(R.id.btn_chat_send);
        btnSend.setOnClickListener(this);
        btnSmileys = (ImageButton) findViewById(R.id.chat_smileys);
        btnSmileys.setOnClickListener(this);
        chatlistView = (DragRefreshListView) findViewById(R.id.list);
        // A cache color hint of 0 is transparent, so the list keeps its background while
        // scrolling.
        chatlistView.setCacheColorHint(0);
        chatlistView.setOnScrollListener(this);
        chatlistView.setOnRefreshListener(new DragRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.started(TAG, "initView()#onRefresh()#started");
                // Only non-group chats reload history on pull; group chats just end the refresh
                // spinner on the UI thread so the pull gesture does not hang.
                if (!(currentChatBean instanceof GroupChatBean)) {
                    new DragRefreshChatHistoryTask().execute();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chatlistView.onRefreshComplete();
                        }
                    });
                }
                Log.finished(TAG, "initView()#onRefresh()#finished");
            }
        });

        editMessage = (ChatEditText) findViewById(R.id.edit_chat_msg);
        editMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the input closes the smiley grid; returning false lets the touch still
                // reach the field for focus and the keyboard.
                removeSmileysLayout();
                return false;
            }
        });
        editMessage.registerListener(this);
        View.OnKeyListener onKeyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View arg0, int keyCode, KeyEvent event) {
                return false;
            }
        };

        editMessage.setOnKeyListener(onKeyListener);

        TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        };
        editMessage.setOnEditorActionListener(onEditorActionListener);
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.started(TAG, "afterTextChanged()#started");
                // The input grows to at most two lines: text wrapping over 3 lines gives lineCount
                // 3, which is above 1, so setLines(2) keeps the box two lines high and the rest
                // scrolls.
                int lineCount = editMessage.getLineCount();
                if (lineCount > 1) {
                    editMessage.setLines(2);
                    Log.i(TAG, "afterTextChanged()    setLines(2)");
                } else {
                    editMessage.setLines(1);
                    Log.i(TAG, "afterTextChanged()    setLines(1)");
                }
            }
        };
        editMessage.addTextChangedListener(textWatcher);
        editMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard's send action clicks the send button only while it is enabled,
                // which emptyNotification ties to non-empty text; returning true consumes the
                // action, while any other action returns false for default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (btnSend.isEnabled()) {
                        btnSend.performClick();
                        handled = true;
                    }
                }
                return handled;
            }
        });
        tvdisplayname = (TextView) findViewById(R.id.tv_chat_displayname);
        isTypingTextView = (TextView) findViewById(R.id.is_typing_text_view);

        // This activity receives typing events through onTypingNotification and
        // onTypingNotificationCanceled below.
        xmppManager.setTypingNotificationListener(this);
        Log.finished(TAG, "initView()#finished");
    }

    /**
     * These two registrations are undone in onClear; onNewIntent runs prepareChat again, which
     * calls this again.
     */
    public void onInitData() {
        Log.started(TAG, "onInitData()#started");
        ClientCommonApplication.getInstance().getXmppContactManager().addContactChangedEventListener(this);
        MockMSRPChatManager.getInstance().addChatHistoryChangedListener(this);
        Log.finished(TAG, "onInitData()#finished");
    }

    protected abstract void applyChatBean(ChatBean chatBean);

    protected abstract int getLayoutId();

    protected abstract void sendTypingNotification();

    protected abstract void sendCanceledNotification();

    protected abstract void onTypingNotification();

    protected abstract void updateContactPresenceStatus();

    protected abstract void updateChatTitle();

    protected abstract List<DBMessage> getChatBeanMessages();

    /**
     * The canceled notification is sent before currentChatBean is set to null at the end. Clearing
     * the unread count and notifying the chat manager lets other chat observers show the chat as
     * read.
     */
    public void onClear() {
        Log.started(TAG, "onClear()#started");
        dismissProgressDialog();
        if (sentTyping) {
            sendCanceledNotification();
        }
        if (currentChatBean != null) {
            currentChatBean.clearNewMessageCount();
            MockMSRPChatManager.getInstance().notifyChatChanged();
        }
        ClientCommonApplication.getInstance().getXmppContactManager().removeContactChangedEventListener(this);
        MockMSRPChatManager.getInstance().setCurrentChat(null);
        MockMSRPChatManager.getInstance().removeChatHistoryChangedListener(this);
        currentChatBean = null;
        Log.finished(TAG, "onClear()#finished");
    }

    @Override
    public void onBackPressed() {
        // Leaving the screen ends any typing state the peer was told about.
        if (sentTyping) {
            sendCanceledNotification();
        }
        // The first back press only closes an open smiley grid. When the grid is already hidden,
        // the keyboard is hidden, a chat with no messages is closed unless its type is 2, and the
        // default back handling runs.
        if (!removeSmileysLayout()) {
            ContextUtils.hideSoftInput(this, chat_top_view);
            if (currentChatBean != null && currentChatBean.getChatType() != 2) {
                if (getChatBeanMessages().isEmpty()) {
                    MockMSRPChatManager.getInstance().closeChat(currentChatBean);
                }
            }
            super.onBackPressed();
        }
    }

    protected void onPause() {
        // Called on every pause, before the framework's own handling.
        MockMSRPChatManager.getInstance().releaseChat();
        super.onPause();
    }

    protected void onDestroy() {
        // onClear runs on every destroy, including after a logged-out finish in onCreate, where
        // currentChatBean is still null and only listener removal and setCurrentChat(null) take
        // effect.
        onClear();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        Log.started(TAG, "onClick()#started" + "   view=" + view);
        // The smiley button toggles the grid; opening it first hides the soft keyboard so the grid
        // takes that space instead.
        if (view == btnSmileys) {
            if (shouldShowSmileys) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(this.getWindow().getCurrentFocus().getWindowToken(), 0);
                showSmileysLayout();
            } else {
                removeSmileysLayout();
            }
        } else if ((view == chatListFrameLayout) || (view == chatListLayout) || (view == chat_top_view)) {
            removeSmileysLayout();
        }
        Log.finished(TAG, "onClick()#finished");
    }

    /**
     * Returns true only when an open grid was actually closed and false when it was already
     * hidden, which lets onBackPressed consume the back press.
     */
    protected boolean removeSmileysLayout() {
        boolean result = true;
        if (shouldShowSmileys) {
            result = false;
        } else {
            // removeAllViews detaches the reused grid, because adding a view that still has a
            // parent would throw an IllegalStateException on the next opening.
            smileysLayout.removeAllViews();
            smileysLayout.setVisibility(View.GONE);
            shouldShowSmileys = true;
        }
        return result;
    }

    @Override
    public void emptyNotification(boolean empty) {
        if (btnSend != null) {
            btnSend.setEnabled(!empty);
        }
        if (empty && sentTyping) {
            sendCanceledNotification();
        } else if (!sentTyping && !empty) {
            sendTypingNotification();
        }
    }

    @Override
    public void onChatHistoryChanged(final ChatBean chatBean, final DBMessage chatHistory) {
        Log.started(TAG, "onChatHistoryChanged()#started");
        if ((chatBean != null) && (currentChatBean != null)
                && ((chatBean.getSessionId().equals(currentChatBean.getSessionId())))) {
            if ((chatHistory != null) || (chatHistoryAdapter != null)) {
                Message msg = new Message();
                msg.what = CONTACT_DATA_CHANGED;
                msg.obj = chatHistory;
                handler.sendMessage(msg);
            }
        }
        Log.finished(TAG, "onChatHistoryChanged()#finished");
    }

    // Need to show new message if have
    public void onDataChangedInUi(DBMessage chatHistorymsg) {
        Log.started(TAG, "onDataChangedInUi()#started");
        // A non-null message is appended and the list redrawn; null only redraws, as after a full
        // reload or a presence change.
        if (chatHistoryAdapter != null) {
            if (chatHistorymsg != null) {
                chatHistoryAdapter.addRecord(chatHistorymsg);
            }
            chatHistoryAdapter.notifyDataSetChanged();
        }
        // Group chat system messages are matched by substring. A message holding both this user's
        // bold JID and the left-chat text means this user was removed, so the room is left and
        // the screen closes. Other join or leave messages only refresh the title.
        if (currentChatBean instanceof GroupChatBean && chatHistorymsg != null) {
            if (chatHistorymsg.getMessage().contains(
                    "<b>" + XMPPConnector.getInstance(this).getConfig().getOwnJid() + "</b>")
                    && chatHistorymsg.getMessage().contains(getString(R.string.left_chat))) {
                // The last message is cleared before leaving the room, and finish() closes the
                // screen after the toast.
                currentChatBean.setLastMessage(null);
                ((GroupChatBean) currentChatBean).leaveRoom();
                BackgroundToast.show(this, getString(R.string.group_chat_participant_kicked_message));
                finish();
            } else if (chatHistorymsg.getMessage().contains(getString(R.string.joined_chat))
                    || chatHistorymsg.getMessage().contains(getString(R.string.left_chat))) {
                updateChatTitle();
            }
        }
        Log.finished(TAG, "onDataChangedInUi()#finished");
    }

    /**
     * True only while a dialog exists and is on screen, so dismissProgressDialog is a no-op
     * otherwise.
     */
    protected boolean hasProgressDialog() {
        return progressDialog != null && progressDialog.isShowing();
    }

    protected void dismissProgressDialog() {
        if (hasProgressDialog()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared before inflating, so repeated calls after
        // supportInvalidateOptionsMenu do not add the items twice.
        menu.clear();
        getMenuInflater().inflate(R.menu.xmpp_chat_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored; this method returns true for every item.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.action_participants_add) {
            Intent i = new Intent(this, ParticipantChooserActivity.class);
            // A single chat passes its session id and a group chat its current occupants; any
            // other chat type leaves without opening the chooser.
            if (currentChatBean instanceof SingleChatBean) {
                i.putExtra("SESSION_ID_EXTRA", currentChatBean.getSessionId());
            } else if (currentChatBean instanceof GroupChatBean) {
                i.putExtra("IN_CHAT_BUDDIES", ((GroupChatBean) currentChatBean).getOccupants());
            } else {
                return true;
            }
            startActivityForResult(i, PICK_GROUP_CHAT_PARTICIPANTS);
        } else if (item.getItemId() == R.id.action_contactcard) {
            AbstractContact contact;
            // Only single and SIP simple chats have one contact to show; other chat types ignore
            // the contact card item.
            if (currentChatBean instanceof SingleChatBean) {
                contact = ((SingleChatBean) currentChatBean).getContact();
            } else if (currentChatBean instanceof SipSimpleChatBean) {
                contact = ((SipSimpleChatBean) currentChatBean).getContact();
            } else {
                return true;
            }
            ViewContactActivity.showViewContactActivity(this, contact);
        } else if (item.getItemId() == R.id.clear_history) {
            new ClearHistoryTask().execute();
        }
        return true;
    }

    private void showSmileysLayout() {
        Log.started(TAG, "showPopup()#started");

        // A new adapter is built on each opening, while the grid view itself is the one inflated
        // in initView.
        gv.setAdapter(new SmileyAdapter(this, SmileyHelper.getSmilys()));
        smileysLayout.addView(gv);
        smileysLayout.setVisibility(View.VISIBLE);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Smiley smiley = (Smiley) adapterView.getItemAtPosition(position);

                // The smiley key becomes the src of an img tag; Html.fromHtml asks
                // smileyImageGetter for that src and returns a span with the image, inserted at
                // the end of the current selection.
                Spanned text = Html.fromHtml(String.format("<img src='%1$s'/>", smiley.getKey()), smileyImageGetter,
                        null);
                editMessage.getText().insert(editMessage.getSelectionEnd(), text);
            }
        });
        shouldShowSmileys = false;
        Log.finished(TAG, "showPopup()#finished");
    }

    // Sends a typing-canceled notification once no typing happened for TYPING_TIMEOUT
    class TypingTimoutThread extends Thread {
        private static final long TYPING_TIMEOUT = 1000 * 10L;
        volatile boolean canceled = false;
        long lastTypedTime;

        TypingTimoutThread(long lastTypedTime) {
            this.lastTypedTime = lastTypedTime;
        }

        @Override
        public void run() {
            // The loop checks once per second. With lastTypedTime T it stops early if canceled is
            // set or sentTyping is already false, and otherwise sends the canceled notification on
            // the first check at or after T + 10000 ms; an interrupted sleep is ignored and the
            // checks go on.
            do {
                try {
                    TypingTimoutThread.sleep(1000L);
                } catch (InterruptedException ex) {
                }
                if (canceled) {
                    break;
                }
                if (!sentTyping) {
                    break;
                }
                if (System.currentTimeMillis() >= lastTypedTime + TYPING_TIMEOUT) {
                    sendCanceledNotification();
                    break;
                }
            } while (true);
        }
    }

    // ************************onDraging update list view*******************
    private class DragRefreshChatHistoryTask extends AsyncTask<Void, Void, List<DBMessage>> {

        @Override
        protected List<DBMessage> doInBackground(Void... params) {
            Log.started(TAG, "DragRefreshChatHistoryTask.doInBackground()#started");
            return getChatBeanMessages();
        }

        @Override
        protected void onPostExecute(List<DBMessage> result) {
            // Runs on the UI thread. A null result or missing adapter skips the reload, but
            // onRefreshComplete still runs so the spinner always stops.
            if (result != null && chatHistoryAdapter != null) {
                chatHistoryAdapter.replaceStory(result, currentChatBean instanceof GroupChatBean);
                chatHistoryAdapter.notifyDataSetChanged();
                if (result.size() > 0) {
                    // Selection of row 0 is posted so it runs after the list has laid out the new
                    // rows, leaving the oldest loaded message at the top.
                    chatlistView.post(new Runnable() {
                        @Override
                        public void run() {
                            chatlistView.setSelection(0);
                        }
                    });
                }
            }
            chatlistView.onRefreshComplete();
            Log.finished(TAG, "DragRefreshChatHistoryTask.onPostExecute()#finished");
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Each scroll passes the first visible index to the list view.
        chatlistView.setFirstItemIndex(firstVisibleItem);

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onTypingNotification(String user) {
        if (ChatActivity.this != null && handler != null && currentChatBean != null) {
            // Only typing events from the peer whose id equals the current chat's session id are
            // shown; sendEmptyMessage moves the view change onto the handler's thread.
            if (user.equals(currentChatBean.getSessionId())) {
                handler.sendEmptyMessage(CONTACT_IS_TYPING);
            }
        }
    }

    @Override
    public void onTypingNotificationCanceled(String user) {
        if (ChatActivity.this != null && handler != null && currentChatBean != null) {
            // Same filter as above; the stop event hides the indicator through handler.
            if (user.equals(currentChatBean.getSessionId())) {
                handler.sendEmptyMessage(CONTACT_STOPPED_TYPING);
            }
        }

    }

    /**
     * Clears the current chat's history behind an indeterminate progress dialog.
     */
    private class ClearHistoryTask extends AsyncTask<Void, Void, Void> {
        private ChatBean chatBean;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Captured on the UI thread before work starts, so the background step keeps using the
            // same bean even if currentChatBean changes meanwhile.
            chatBean = currentChatBean;
            String message = getString(R.string.processing);
            progressDialog = ProgressDialog.show(ChatActivity.this, "", message, true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.started(TAG, "XMPPClearHistoryTask.doInBackground()#started");
            // This runs on a background thread. The chat's last message and time are cleared, then
            // group chats delete by room JID and others by session id.
            chatBean.setLastMessage(null);
            chatBean.setLastMessageTime(null);
            if (chatBean instanceof GroupChatBean) {
                xmppManager.deleteMessagesForRoom(((GroupChatBean) chatBean).getXmppRoom().getRoomJid());
            } else {
                clearHistory(chatBean);
            }
            Log.finished(TAG, "XMPPClearHistoryTask.doInBackground()#finished");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.started(TAG, "XMPPClearHistoryTask.onPostExecute()#started");
            // The dialog is dismissed and the visible rows cleared on the UI thread once deletion
            // is done.
            dismissProgressDialog();
            if (chatHistoryAdapter != null) {
                chatHistoryAdapter.clearRecords();
                chatHistoryAdapter.notifyDataSetChanged();
            }
            Log.finished(TAG, "XMPPClearHistoryTask.onPostExecute()#finished");
        }
    }

    public void onResume() {
        super.onResume();
        // Returning to the screen after logout finishes it instead of showing a stale chat.
        if (!ClientCommonApplication.getInstance().isLoggedIn()) {
            finish();
        } else {
            if (currentChatBean != null) {
                // Opening the chat counts as reading it: the unread count is reset, the
                // notification manager is told, the chat becomes the manager's current chat and
                // its notification for this session id is removed.
                currentChatBean.clearNewMessageCount();
                ClientCommonApplication.getInstance().getAppNotificationManager().notifyMessageRead();
                MockMSRPChatManager.getInstance().setCurrentChat(currentChatBean);
                MockMSRPChatManager.getInstance().removeNotificationUri(currentChatBean.getSessionId());
            }
            // The hint is set again on every resume, and the list is redrawn to pick up anything
            // that changed while paused.
            editMessage.setHint(R.string.type_your_message);
            if (chatHistoryAdapter != null) {
                chatHistoryAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Called from ClearHistoryTask on a worker thread for every chat that is not a group chat;
     * deletion is keyed by the chat's session id.
     */
    public void clearHistory(ChatBean chatBean) {
        xmppManager.clearHistory(chatBean.getSessionId());
    }

}
