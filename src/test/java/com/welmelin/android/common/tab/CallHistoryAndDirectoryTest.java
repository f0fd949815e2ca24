/*
 * Drives the call log tab and the contact directory of a logged-in MainActivity under Robolectric,
 * checking both the screens and the server or database state behind them. The history tab is
 * reached through CallLogTabFragment, whose view is itself the tab. The directory is reached
 * through ContactTabFragment and the action bar's SearchView. Helpers find fragments once they
 * have a view, click bar buttons by their Integer tag, and pick context-menu entries, which show
 * as a dialog, by their label.
 */
package com.welmelin.android.common.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.VideoCallActivity;
import com.belrito.android.common.activity.ViewCallLogContactActivity;
import com.belrito.android.common.activity.ViewDirectoryContactActivity;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.view.CallLogTypeSwitcherBar;
import com.belrito.android.common.view.FilterSwitcherBar;
import com.belrito.android.mtas.MTASCallLog;
import com.belrito.android.mtas.MTASDBAdapter;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallLogInfo;

import java.net.ServerSocket;
import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.AppTestBase;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The call history tab (server and local) and the directory (search, card, caller name). */
public class CallHistoryAndDirectoryTest extends AppTestBase {

	@Test
	public void serverHistoryIsFilteredShownInDetailAndEntriesRemoved() throws Exception {
		MainActivity main = loginBehindLicence("alice", "alice-pw");
		CallHistoryTab tab = historyTab(main, CallHistoryTab.class);
		ListView list = (ListView) tab.findViewById(R.id.callloglist);
		// At least three server entries are needed so that the missed filter has something to
		// leave out.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 3, 10000);
		int all = list.getAdapter().getCount();

		filter(tab, CallLogTypeSwitcherBar.FILTER_MISSED);
		assertTrue(list.getAdapter().getCount() < all);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			assertTrue(((CallLogInfo) list.getAdapter().getItem(i)).isMissed());
		}
		int missed = list.getAdapter().getCount();
		// The first missed row is the one tapped for details and then removed below.
		CallLogInfo first = (CallLogInfo) list.getAdapter().getItem(0);

		// Tapping a row opens its details.
		list.performItemClick(null, 0, 0);
		ViewCallLogContactActivity details = nextStartedActivity(ViewCallLogContactActivity.class);
		assertEquals(first.getNumber(), text(details, R.id.call_log_contact_number));
		assertEquals(details.getString(R.string.call_log_filter_missed), text(details, R.id.call_log_contact_type));

		// Long press, Remove.
		tab.onCreateContextMenu(null, list, new AdapterView.AdapterContextMenuInfo(null, 0, 0));
		// The context-menu hook was called directly for position 0, as a long press on the first
		// row would. The menu shows as a dialog, and chooseFromMenu reads that dialog.
		chooseFromMenu(tab.getContext().getString(R.string.remove));
		// The removal is checked twice: the list has one row fewer, and no entry with the removed
		// id is left on the server.
		waitFor(() -> list.getAdapter().getCount() == missed - 1, 10000);
		for (CallLogInfo log : app().createXsiRequestManager().getCallLogServiceRequest().getAllCallLogs()) {
			assertFalse(first.getId().equals(log.getId()));
		}
	}

	@Test
	public void allServerHistoryIsDeletedFromTheMenu() throws Exception {
		MainActivity main = loginBehindLicence("bob", "bob-pw");
		CallHistoryTab tab = historyTab(main, CallHistoryTab.class);
		ListView list = (ListView) tab.findViewById(R.id.callloglist);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000);
		assertTrue(tab.onOptionsItemSelected(new RoboMenuItem(R.id.delete_all_logs)));
		// Accepts the confirmation dialog that the delete-all menu item opens.
		clickDialogButton(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
		waitFor(() -> list.getAdapter().getCount() == 0, 10000);
		assertTrue(app().createXsiRequestManager().getCallLogServiceRequest().getAllCallLogs().isEmpty());
	}

	@Test
	public void localHistoryModeListsAndRemovesStoredCalls() throws Exception {
		MTASDBAdapter db = new MTASDBAdapter().open();
		// Two calls are written to the database before login, one minute apart. Only 5550103
		// passes the missed filter below.
		db.createCallLog("5550102", System.currentTimeMillis() - 60000, 128);
		db.createCallLog("5550103", System.currentTimeMillis(), 32);
		db.close();
		MainActivity main = loginBehindLicence("alice", "alice-pw");
		// Switched after login, so the rebuilt MainActivity shows LocalCallHistoryTab instead of
		// the server tab.
		app().getUCConfiguration().setCallLogsType("local");
		// The app is opened again: its main screen is built from the configuration anew.
		main.finish();
		MainActivity shown = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
		LocalCallHistoryTab tab = historyTab(shown, LocalCallHistoryTab.class);
		ListView list = (ListView) tab.findViewById(R.id.callloglist);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000);

		filter(tab, CallLogTypeSwitcherBar.FILTER_MISSED);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("5550103", ((MTASCallLog) list.getAdapter().getItem(0)).getNumber());

		tab.onCreateContextMenu(null, list, new AdapterView.AdapterContextMenuInfo(null, 0, 0));
		chooseFromMenu(tab.getContext().getString(R.string.remove));
		waitFor(() -> list.getAdapter().getCount() == 0, 10000);
		// The adapter was closed after writing, so it is reopened to read what the removal left.
		db.open();
		ArrayList<MTASCallLog> left = db.getAllCallLogs();
		db.close();
		assertEquals(1, left.size());
		assertEquals("5550102", left.get(0).getNumber());
	}

	@Test
	public void directorySearchOpensACardThatAddsToBuddiesAndPhoneBook() throws Exception {
		MainActivity main = loginBehindLicence("carol", "carol-pw");
		ContactTabFragment contacts = fragment(main, ContactTabFragment.class);
		ListView results = searchDirectory(contacts, "anna");
		// The result list fills asynchronously; the wait ends once exactly one match is shown.
		waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1, 15000);
		ContactInfo anna = (ContactInfo) results.getAdapter().getItem(0);
		assertEquals("van Dam", anna.getLastName());

		results.performItemClick(null, 0, 0);
		ViewDirectoryContactActivity card = nextStartedActivity(ViewDirectoryContactActivity.class);
		// The card shows the full number and the extension as separate links.
		assertEquals("5550106", text(card, R.id.number_phoneno_link));
		assertEquals("106", text(card, R.id.extension_phoneno_link));
		assertEquals(View.GONE, card.findViewById(R.id.mobileLayout).getVisibility());

		// Call: the default call type here is VoIP, which opens the call screen.
		card.findViewById(R.id.number_voice_call).performClick();
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
		assertEquals(VideoCallActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		// The add-to-contact button hands the number to the phone book's insert screen as the
		// PHONE extra.
		card.findViewById(R.id.addtocontact).performClick();
		Intent phoneBook = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(phoneBook);
		assertEquals("5550106", phoneBook.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		assertEquals(View.VISIBLE, card.findViewById(R.id.add_to_im_buddies_layout).getVisibility());
		// The IM buddy button is pressed only after the XMPP address book is loaded. The card then
		// finishes, and anna's JID must be in that book.
		waitForAddressBook();
		card.findViewById(R.id.addtoimbuddies).performClick();
		waitFor(() -> card.isFinishing(), 30000);
		assertNotNull(app().getXmppContactManager().getAddressbook().getContactsByJid("anna@localhost"));
		assertFalse(app().getXmppContactManager().getAddressbook().getContactsByJid("anna@localhost").isEmpty());
	}

	@Test
	public void directorySearchOnAnUnreachableServerShowsTheError() throws Exception {
		MainActivity main = loginBehindLicence("alice", "alice-pw");
		ContactTabFragment contacts = fragment(main, ContactTabFragment.class);
		String url = UCSharedPreference.getServerUrl();
		// Binding port 0 gets a free port. Closing it leaves nothing listening there, so requests
		// to it are refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		UCSharedPreference.setServerUrl("http://127.0.0.1:" + closed.getLocalPort());
		try {
			ListView results = searchDirectory(contacts, "anna");
			// No answer at all reads as a failed search.
			waitForToast(main.getString(R.string.search_failed), 15000);
			assertEquals(0, results.getAdapter().getCount());
		} finally {
			// Restored in finally, so later tests reach the real server even when this one fails.
			UCSharedPreference.setServerUrl(url);
		}
	}

	@Test
	public void callerNameIsLookedUpInTheDirectory() throws Exception {
		loginBehindLicence("alice", "alice-pw");
		ContactInfo caller = lookUp("sip:5550104@127.0.0.1");
		assertEquals("David Dunn", caller.getDisplayName());
		// Nobody in the directory or the phone: the number stays as the name.
		ContactInfo unknown = lookUp("sip:5550177@127.0.0.1");
		// The unknown URI keeps its user and host, without the "sip:" scheme, as the name.
		assertEquals("5550177@127.0.0.1", unknown.getDisplayName());
	}

	// ---- helpers

	private ContactInfo lookUp(String uri) throws Exception {
		ContactInfo info = new ContactInfo();
		// A one-element array lets the callback lambda set the flag, since a captured local must
		// be effectively final.
		boolean[] done = { false };
		app().getCallInfoLoader().extractInfoForUri(info, uri, () -> done[0] = true);
		waitFor(() -> done[0], 10000);
		return info;
	}

	/** Shows the directory (enterprise filter) and types the query into the search field. */
	private static ListView searchDirectory(ContactTabFragment contacts, String query) throws Exception {
		// The SearchView may appear later than the fragment's view. Each pass calls waitFor with a
		// condition that is already true and sleeps 50 ms, and the loop gives up after about five
		// seconds.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end && find(contacts.getActivity().getWindow().getDecorView(), SearchView.class, 0) == null) {
			waitFor(() -> true, 100);
			Thread.sleep(50);
		}
		clickTagged(contacts.getView().findViewById(R.id.filterSwitcherBar), FilterSwitcherBar.FILTER_GLOBAL);
		// Typed into the action bar's search field (which tells the fragment of each change).
		View search = find(contacts.getActivity().getWindow().getDecorView(), SearchView.class, 0);
		if (search != null) {
			((SearchView) search).setIconified(false);
			((SearchView) search).setQuery(query, false);
		} else {
			// Without a SearchView, the query is handed straight to the fragment's text-change
			// method.
			contacts.onQueryTextChange(query);
		}
		return (ListView) contacts.getView().findViewById(R.id.directoryListView);
	}

	/** The tab's fragment after selecting the call log tab, with its view. */
	private static <T extends AbstractCallHistoryTab> T historyTab(MainActivity main, Class<T> type) throws Exception {
		main.switchToCallLogTab();
		CallLogTabFragment fragment = fragment(main, CallLogTabFragment.class);
		// The fragment's view is the tab itself. Waiting for the requested class covers a view
		// that is not built yet or is the other history type.
		waitFor(() -> type.isInstance(fragment.getView()), 10000);
		return type.cast(fragment.getView());
	}

	private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) throws Exception {
		Object[] found = { null };
		waitFor(() -> {
			// Fragments without a view are skipped until a later poll. If several match, the last
			// one in the list wins.
			for (Fragment f : main.getSupportFragmentManager().getFragments()) {
				if (type.isInstance(f) && f.getView() != null) {
					found[0] = f;
				}
			}
			return found[0] != null;
		}, 10000);
		return type.cast(found[0]);
	}

	private static void filter(View tab, int filter) {
		clickTagged(tab.findViewById(R.id.call_log_type_switcher_bar), filter);
		// Idling lets the list apply the filter before the test reads its adapter.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the button of the bar whose tag is the value. */
	private static void clickTagged(View bar, int value) {
		ViewGroup group = (ViewGroup) bar;
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			// The tag must be an Integer equal to the value. Nested groups are searched depth
			// first.
			if (v instanceof Button && Integer.valueOf(value).equals(v.getTag())) {
				v.performClick();
				return;
			}
			if (v instanceof ViewGroup) {
				clickTagged(v, value);
			}
		}
	}

	/** Taps the entry of the open context menu dialog. */
	private static void chooseFromMenu(String label) {
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView items = (ListView) find(menu.getWindow().getDecorView(), ListView.class, 0);
		ListAdapter adapter = items.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are built through the adapter rather than read from the ListView's children.
			// The first TextView in each row holds its label.
			View row = adapter.getView(i, null, items);
			TextView t = (TextView) find(row, TextView.class, 0);
			if (label.equals(t.getText().toString())) {
				items.performItemClick(row, i, i);
				return;
			}
		}
		// Fails at once when no entry carries that label.
		throw new AssertionError("no menu entry " + label);
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
