/*
 * Shows a searchable list of chat rooms and joins the room the user picks, then closes. Each edit
 * of the search field filters the chat manager's rooms in a background task. The XMPP manager
 * downloads the room list when the chat manager says it is needed or when the user taps refresh. A
 * download sets the retrieval flag, the progress bar and the refresh menu item together, and the
 * room-list callback clears them and reruns the current search. The activity registers as a
 * room-list listener in onCreate and unregisters in onDestroy, and the my-room shortcut appears
 * only when an own room id exists and the configuration enables it.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.adapter.RoomListAdapter;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.OnRoomListRetrievedListener;
import com.belrito.android.xmpp.XmppManager;
import com.welmelin.android.common.util.ContextUtils;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smackx.muc.HostedRoom;

public class SearchRoomsActivity extends ActivityBase implements
        OnRoomListRetrievedListener {

    private MockMSRPChatManager mChatManager;

    private EditText mSearchRoomsField;

    private ImageButton clearButton;

    private String mOwnRoomId;

    private RoomListAdapter mRoomsAdapter;

    private ArrayList<HostedRoom> mRooms;

    private ListView listView;

    private TextView mNoRoomsFoundTextview;

    private LinearLayout mRetrievingRoomsProgressBar;

    /**
     * True from the start of a download until onRoomListRetrieved. It decides whether an empty
     * search result shows the progress bar or the no-matches message, and which state the refresh
     * item gets when the menu is created.
     */
    private boolean mIsRetrieving;

    /**
     * Stays null until onCreateOptionsMenu runs, so setRefreshActionButtonState does nothing
     * before then.
     */
    private Menu optionsMenu;

    private LinearLayout mMyRoomContainer;
    private RelativeLayout mMyRoomLayout;

    private XmppManager mXmppManager;

    /**
     * The chat manager calls this when a download finishes, possibly off the UI thread. The flag
     * is cleared first and the view work is posted to the UI thread, where the current search text
     * is run again so the list shows the newly retrieved rooms.
     */
    @Override
    public void onRoomListRetrieved() {
        mIsRetrieving = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setRefreshActionButtonState(false);
                mRetrievingRoomsProgressBar.setVisibility(View.GONE);
                searchRoomList(mSearchRoomsField.getText().toString().trim());
            }
        });
    }

    /**
     * The own room id can arrive after onCreate, so the my-room layout is rebuilt when it does.
     */
    @Override
    public void onOwnRoomIdRetrieved() {
        initMyRoomLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_room_search);
        getSupportActionBar().setTitle(R.string.search_chat_rooms);
        mChatManager = MockMSRPChatManager.getInstance();
        // Paired with the removal in onDestroy, so the listener lives only as long as the
        // activity.
        mChatManager.addRoomListRetrievedListener(this);
        mXmppManager = ClientCommonApplication.getInstance().getXmppManager();


        mRetrievingRoomsProgressBar = (LinearLayout) findViewById(R.id.rooms_progressbar);
        // Stays hidden until refreshRoomListFromServer starts a download.
        mRetrievingRoomsProgressBar.setVisibility(View.GONE);

        mNoRoomsFoundTextview = (TextView) findViewById(R.id.noMatchesMessage);
        mNoRoomsFoundTextview.setVisibility(View.GONE);

        listView = (ListView) findViewById(R.id.list);

        // The position indexes mRooms, which holds the last search result handed to the adapter.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                joinRoom(mRooms.get(position).getJid());
            }
        });

        // Built with whatever own room id is known now; onOwnRoomIdRetrieved repeats this once the
        // id arrives.
        initMyRoomLayout();
        initSearchField();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Not forced, so a download starts only when the chat manager's shouldDownloadRooms allows
        // it.
        refreshRoomListFromServer(false);
    }

    @Override
    protected void onDestroy() {
        mChatManager.removeRoomsListRetrievedListener(this);
        super.onDestroy();
    }

    /**
     * The keyboard is hidden through the search field's window token before the join request and
     * finish.
     */
    private void joinRoom(String jid) {

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchRoomsField.getWindowToken(), 0);

        mXmppManager.joinGroupChat(jid);
        finish();
    }

    private void initMyRoomLayout() {

        // Posted to the UI thread because this also runs from onOwnRoomIdRetrieved. The container
        // is hidden on every call and shown again only when both conditions hold, so a later call
        // with an empty id or the feature disabled leaves it hidden.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                mOwnRoomId = mChatManager.getOwnRoomId();

                mMyRoomContainer = (LinearLayout) findViewById(R.id.my_room_container);
                mMyRoomContainer.setVisibility(View.GONE);

                mMyRoomLayout = (RelativeLayout) findViewById(R.id.my_room_layout);

                final View.OnClickListener joinRoomListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The field is read at click time, so the most recently retrieved id is
                        // joined.
                        joinRoom(mOwnRoomId);
                    }
                };

                if (TextUtils.isEmpty(mOwnRoomId) == false
                        && ClientCommonApplication.getInstance().getUCConfiguration()
                        .isMyRoomEnabled()) {
                    mMyRoomContainer.setVisibility(View.VISIBLE);

                    mMyRoomLayout.setOnClickListener(joinRoomListener);

                }
            }
        });

    }

    private void initSearchField() {
        TextWatcher searchRoomTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                if (TextUtils.isEmpty(editable)) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
                // Every edit reruns the search; empty or blank text clears the list instead of
                // searching.
                searchRoomList(mSearchRoomsField.getText().toString().trim());
            }
        };

        mSearchRoomsField = (EditText) findViewById(R.id.search_chat_rooms_editfield);
        mSearchRoomsField.addTextChangedListener(searchRoomTextWatcher);

        mSearchRoomsField
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        // A search action from the keyboard shows the clear button, hides the
                        // keyboard and searches. Returning true consumes the action; any other
                        // action returns false and gets default handling.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH
                                || actionId == KeyEvent.KEYCODE_UNKNOWN) {
                            clearButton.setVisibility(View.VISIBLE);
                            hideKeyboard();
                            searchRoomList(mSearchRoomsField.getText().toString()
                                    .trim());
                            return true;
                        }
                        return false;
                    }
                });

        clearButton = ((ImageButton) findViewById(R.id.clearbutton));
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the text watcher, which hides this button and clears
                // the list.
                mSearchRoomsField.setText("");
            }
        });
        // Starts hidden; the watcher shows it once the field has text.
        clearButton.setVisibility(View.GONE);
    }

    private void hideKeyboard() {
        mSearchRoomsField.clearFocus();
        ContextUtils.hideSoftInput(this, mSearchRoomsField);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.search_rooms_menu, menu);
        // The menu can be created after a download has already begun, so the refresh item's state
        // comes from the flag.
        setRefreshActionButtonState(mIsRetrieving);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        super.onOptionsItemSelected(item);

        // Only the refresh item is reported as consumed; every other item returns false whatever
        // the superclass did.
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                refreshRoomListFromServer(true);
                break;
            default:
                consumed = false;
        }
        return consumed;
    }

    private void refreshRoomListFromServer(boolean isForced) {
        // Runs when forced from the refresh item, or when the chat manager says rooms should be
        // downloaded; otherwise nothing happens. Matches arrive later through onRoomListRetrieved,
        // so the no-matches message is hidden meanwhile.
        if (isForced || mChatManager.shouldDownloadRooms()) {
            mIsRetrieving = true;
            setRefreshActionButtonState(true);
            mXmppManager.retrieveRoomsList();
            mRetrievingRoomsProgressBar.setVisibility(View.VISIBLE);
            mNoRoomsFoundTextview.setVisibility(View.GONE);
        }
    }

    /**
     * While refreshing, the refresh item's view becomes an indeterminate progress layout, and
     * clearing the action view brings back the plain item. Nothing happens until both the menu and
     * the item exist.
     */
    public void setRefreshActionButtonState(boolean isRefreshing) {
        if (optionsMenu != null) {
            final MenuItem refreshItem = optionsMenu.findItem(R.id.refresh);
            if (refreshItem != null) {
                if (isRefreshing) {
                    MenuItemCompat.setActionView(refreshItem,
                            R.layout.actionbar_indeterminate_progress);
                } else {
                    MenuItemCompat.setActionView(refreshItem, null);
                }
            }
        }
    }

    /**
     * Callers pass trimmed text, so any text of one or more non-blank characters searches ("a"
     * starts a search) and empty text clears. Each search may first start a download and always
     * starts a new task.
     */
    private void searchRoomList(String searchText) {
        if (searchText.length() >= 1) {
            mNoRoomsFoundTextview.setVisibility(View.GONE);
            refreshRoomListFromServer(false);
            new SearchRoomsTask().execute(searchText);
        } else {
            mNoRoomsFoundTextview.setVisibility(View.GONE);
            clearRoomList();
        }
    }

    /**
     * Passes an empty list and empty filter text. Before the first non-empty result has created
     * the adapter, nothing is cleared.
     */
    private void clearRoomList() {
        if (mRoomsAdapter != null) {
            mRoomsAdapter.updateRooms(new ArrayList<HostedRoom>(), "");
        }
    }

    /**
     * Searches the chat manager's rooms for the given text off the UI thread and shows the result
     * on the UI thread.
     */
    private class SearchRoomsTask extends AsyncTask<String, Void, ArrayList<HostedRoom>> {

        @Override
        protected ArrayList<HostedRoom> doInBackground(String... params) {
            // Runs on a background thread. The result is stored in mRooms in onPostExecute on the UI thread.
            return mChatManager.search(params[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<HostedRoom> result) {

            mRooms = result;
            // For an empty result, the progress bar shows while a download is still running, since
            // rooms may yet arrive; otherwise the no-matches message shows.
            if (mRooms.isEmpty()) {
                if (mIsRetrieving) {
                    mRetrievingRoomsProgressBar.setVisibility(View.VISIBLE);
                } else {
                    mNoRoomsFoundTextview.setVisibility(View.VISIBLE);
                }
                clearRoomList();
            } else {
                mRetrievingRoomsProgressBar.setVisibility(View.GONE);
                mNoRoomsFoundTextview.setVisibility(View.GONE);

                // The adapter is created from the first non-empty result. Later results update it
                // along with the field's current text.
                if (mRoomsAdapter == null) {
                    mRoomsAdapter = new RoomListAdapter(getApplicationContext(), mRooms);
                    listView.setAdapter(mRoomsAdapter);
                } else {
                    mRoomsAdapter.updateRooms(mRooms, mSearchRoomsField.getText()
                            .toString());
                }
            }

        }
    }

}
