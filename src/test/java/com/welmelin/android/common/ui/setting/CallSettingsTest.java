/*
 * Drives the call settings screens reached from the main menu and Settings. Each change is checked
 * on screen and through a fresh XsiRequestManager that reads the server's state; My Room data is
 * checked in the app and in XMPP private storage. Rows in the settings lists are found by adapter
 * item id, which is the feature constant, so position returns -1 and summary returns null for a
 * feature the user does not have. openRowDialog taps a row repeatedly until a new
 * ThemedAlertDialog shows, first waiting for any progress dialog to close. Edits then press the
 * dialog's positive button and wait for the row summary or the server state to change.
 */
package com.welmelin.android.common.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.ListActivity;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.SimRingLocData;
import com.belrito.xmpp.android.callbridge.MyRoomCallBridge;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.net.ServerSocket;

import org.belrito.android.R;
import org.belrito.common.application.AppTestBase;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The call settings screens (main menu, Settings, Call settings and the screens it opens)
 * against the XSI stand-in, and My Room through XMPP.
 */
public class CallSettingsTest extends AppTestBase {

	@Test
	public void forwardingDndHideNumberAndRemoteOfficeAreViewedAndEdited() throws Exception {
		CallSettingsActivity cs = openCallSettings("alice", "alice-pw");
		// No-answer forwarding starts enabled for alice. Waiting for its summary makes sure the
		// rows carry server data before the first dialog opens.
		waitFor(() -> cs.getString(R.string.enabled).equals(summary(cs, cs.FEATURE_CALLFWDNOANSWER)), 10000);

		Dialog dialog = openRowDialog(cs, cs.FEATURE_CALLFWDALWAYS);
		// Forward-always starts off, so the edit below is a real change.
		assertFalse(((CheckBox) dialog.findViewById(R.id.configchkboxenable)).isChecked());
		((EditText) dialog.findViewById(R.id.configdialogedit)).setText("5550777");
		((CheckBox) dialog.findViewById(R.id.configchkboxenable)).setChecked(true);
		clickDialogButton(dialog, Dialog.BUTTON_POSITIVE);
		// After the summary changes, the server record is read back; it must hold both the active
		// flag and the typed number.
		waitFor(() -> cs.getString(R.string.enabled).equals(summary(cs, cs.FEATURE_CALLFWDALWAYS)), 10000);
		CallForwardData always = xsi().getCallForwardServicesRequest(201);
		assertTrue(always.isActive());
		assertEquals("5550777", always.getForwardNumber());

		// Do not disturb has no number field.
		dialog = openRowDialog(cs, cs.FEATURE_DND);
		// The same dialog layout serves every feature; for this one the number field is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.configdialogedit).getVisibility());
		((CheckBox) dialog.findViewById(R.id.configchkboxenable)).setChecked(true);
		clickDialogButton(dialog, Dialog.BUTTON_POSITIVE);
		waitFor(() -> cs.getString(R.string.enabled).equals(summary(cs, cs.FEATURE_DND)), 10000);
		assertTrue(xsi().getCallForwardServicesRequest(200).isActive());

		// Hide my number has neither number nor ring splash.
		dialog = openRowDialog(cs, cs.FEATURE_CALLINGIDBLOCKING);
		assertEquals(View.GONE, dialog.findViewById(R.id.configdialogedit).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.configchkboxringsplash).getVisibility());
		((CheckBox) dialog.findViewById(R.id.configchkboxenable)).setChecked(true);
		clickDialogButton(dialog, Dialog.BUTTON_POSITIVE);
		waitFor(() -> cs.getString(R.string.enabled).equals(summary(cs, cs.FEATURE_CALLINGIDBLOCKING)), 10000);
		assertTrue(xsi().getCallForwardServicesRequest(206).isActive());

		// Remote office shows its number instead of "Enabled".
		dialog = openRowDialog(cs, cs.FEATURE_REMOTEOFFICE);
		((EditText) dialog.findViewById(R.id.configdialogedit)).setText("5550888");
		((CheckBox) dialog.findViewById(R.id.configchkboxenable)).setChecked(true);
		clickDialogButton(dialog, Dialog.BUTTON_POSITIVE);
		waitFor(() -> "5550888".equals(summary(cs, cs.FEATURE_REMOTEOFFICE)), 10000);
		// Besides the summary, the CallSettings singleton must now report remote office.
		assertTrue(CallSettings.getInstance().hasRemoteOffice());
	}

	@Test
	public void forwardingDialogKeepsRingsAndAsksForAMissingNumber() throws Exception {
		CallSettingsActivity cs = openCallSettings("alice", "alice-pw");
		Dialog dialog = openRowDialog(cs, cs.FEATURE_CALLFWDNOANSWER);
		Spinner rings = (Spinner) dialog.findViewById(R.id.number_of_rings_spinner);
		// The spinner's selected item must be the Integer 3. Selecting position 3 ends up as 5
		// rings on the server, and the forward number already stored is left as it was.
		assertEquals(3, rings.getSelectedItem());
		rings.setSelection(3);
		clickDialogButton(dialog, Dialog.BUTTON_POSITIVE);
		waitFor(() -> xsi().getCallForwardServicesRequest(202).getNbRings() == 5, 10000);
		assertEquals("5550999", xsi().getCallForwardServicesRequest(202).getForwardNumber());

		// Switched on without a number: the server refuses it and keeps what it had.
		dialog = openRowDialog(cs, cs.FEATURE_CALLFWDBUSY);
		((EditText) dialog.findViewById(R.id.configdialogedit)).setText("");
		((CheckBox) dialog.findViewById(R.id.configchkboxenable)).setChecked(true);
		clickDialogButton(dialog, Dialog.BUTTON_POSITIVE);
		// The toast carries the app's refused-request text. The server record stays inactive and
		// the row still reads Disabled afterwards.
		waitForToast(cs.getString(R.string.xsi_error_request_refused), 10000);
		assertFalse(xsi().getCallForwardServicesRequest(203).isActive());
		assertEquals(cs.getString(R.string.disabled), summary(cs, cs.FEATURE_CALLFWDBUSY));
	}

	@Test
	public void onlyTheUsersServicesAndCallTypesAreOffered() throws Exception {
		CallSettingsActivity cs = openCallSettings("bob", "bob-pw");
		// bob's service list arrives after the screen opens, so the busy row is waited for before
		// the rows that must be missing are checked.
		waitFor(() -> position(cs, cs.FEATURE_CALLFWDBUSY) >= 0, 10000);
		assertTrue(position(cs, cs.FEATURE_DND) >= 0);
		assertTrue(position(cs, cs.FEATURE_CALLFWDALWAYS) >= 0);
		assertEquals(-1, position(cs, cs.FEATURE_CALLFWDNOANSWER));
		assertEquals(-1, position(cs, cs.FEATURE_REMOTEOFFICE));
		assertEquals(-1, position(cs, cs.FEATURE_BROADWORKSANYWHERE));
		assertEquals(-1, position(cs, cs.FEATURE_BROADWORKSMOBILITY_SETTINGS));
		assertEquals(-1, position(cs, cs.FEATURE_SIMRINGPERSONAL));

		// Without mobility, Anywhere or remote office there is neither call-through nor call-back.
		Dialog dialog = openRowDialog(cs, cs.FEATURE_CALL_TYPE);
		assertFalse(dialog.findViewById(R.id.mobility_callthrough).isEnabled());
		assertFalse(dialog.findViewById(R.id.mobility_callback).isEnabled());
		assertTrue(dialog.findViewById(R.id.mobility_voip).isEnabled());
		// A stored call-back choice that bob can't use reads as "always ask".
		CallSettings.getInstance().setOutgoingCallOption(1);
		assertEquals(4, CallSettings.getInstance().getOutgoingCallOption());
	}

	@Test
	public void unreachableServerShowsTheErrorLine() throws Exception {
		MainActivity main = loginBehindLicence("alice", "alice-pw");
		// The current server URL is saved so that finally can put it back.
		String url = UCSharedPreference.getServerUrl();
		// Port 0 binds a free port. It is closed again so nothing listens on it and connections to
		// it fail.
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		UCSharedPreference.setServerUrl("http://127.0.0.1:" + port);
		try {
			CallSettingsActivity cs = openCallSettings(main);
			View error = cs.findViewById(R.id.error_message);
			waitFor(() -> error.getVisibility() == View.VISIBLE, 10000);
			waitForToast(cs.getString(R.string.networkerror), 10000);
			// With the server unreachable, the DND row stays unlisted.
			assertEquals(-1, position(cs, cs.FEATURE_DND));
		} finally {
			UCSharedPreference.setServerUrl(url);
		}
	}

	@Test
	public void defaultCallTypeAndOwnNumberAreChosen() throws Exception {
		CallSettingsActivity cs = openCallSettings("alice", "alice-pw");
		Dialog dialog = openRowDialog(cs, cs.FEATURE_CALL_TYPE);
		// the call-type row has a title of its own, not the mobility row's
		ListView list = cs.getListView();
		// Builds the call-type row's view through the adapter to read its title.
		TextView title = (TextView) list.getAdapter().getView(position(cs, cs.FEATURE_CALL_TYPE), null, list).findViewById(android.R.id.title);
		assertEquals(cs.getString(R.string.callsettings_broadworks_mobility), title.getText().toString());
		assertFalse(title.getText().toString().equals(cs.getString(R.string.mobility_enabled)));
		RadioButton callBack = (RadioButton) dialog.findViewById(R.id.mobility_callback);
		assertTrue(callBack.isEnabled());
		callBack.setChecked(true);
		clickDialogButton(dialog, Dialog.BUTTON_POSITIVE);
		// Choosing call-back is checked without waiting: the summary and the stored outgoing
		// option 1 are read right after OK is pressed.
		assertEquals(cs.getString(R.string.callsettings_broadworks_mobility_call_back), summary(cs, cs.FEATURE_CALL_TYPE));
		assertEquals(1, UCSharedPreference.getOutgoingCallOption());

		dialog = openRowDialog(cs, cs.FEATURE_OWNPHONENUMBER);
		// The own-number dialog has no enable checkbox. The number goes to UCSharedPreference and
		// is checked right after OK.
		assertEquals(View.GONE, dialog.findViewById(R.id.configchkboxenable).getVisibility());
		((EditText) dialog.findViewById(R.id.configdialogedit)).setText("5550555");
		clickDialogButton(dialog, Dialog.BUTTON_POSITIVE);
		assertEquals("5550555", summary(cs, cs.FEATURE_OWNPHONENUMBER));
		assertEquals("5550555", UCSharedPreference.getOwnPhoneNumber());
	}

	@Test
	public void anywhereLocationsAreAddedEditedDeletedAndAllAlerted() throws Exception {
		CallSettingsActivity cs = openCallSettings("alice", "alice-pw");
		tapRow(cs, cs.FEATURE_BROADWORKSANYWHERE);
		// The Anywhere list is kept as a controller, so it can be paused and resumed after each
		// edit screen closes.
		ActivityController<BroadWorksAnywhereActivity> list = controllerOf(nextStartedActivity(BroadWorksAnywhereActivity.class));
		BroadWorksAnywhereActivity anywhere = list.get();
		// 5550301 must already be on the server. Its row shows that the list has loaded before the
		// count is taken.
		waitFor(() -> rowOf(anywhere, "5550301") >= 0, 10000);
		int count = anywhere.getListAdapter().getCount();

		anywhere.findViewById(R.id.broadworksanywhereaddbutton).performClick();
		BroadWorksAnywhereLocActivity add = nextStartedActivity(BroadWorksAnywhereLocActivity.class);
		View done = add.findViewById(R.id.broadworksanywherelocdonebutton);
		// Done stays disabled until both the number and the description are filled in.
		assertFalse(done.isEnabled());
		typeIntoPreference(add, "alertloc_tn", "5550302");
		typeIntoPreference(add, "alertloc_description", "Cabin");
		assertTrue(done.isEnabled());
		done.performClick();
		waitFor(() -> add.isFinishing(), 10000);
		// Pauses and resumes the list screen, as returning from the edit screen would, before
		// waiting for the new count.
		list.pause().resume();
		waitFor(() -> anywhere.getListAdapter().getCount() == count + 1, 10000);

		// The same number again is refused; the screen stays with its input.
		anywhere.findViewById(R.id.broadworksanywhereaddbutton).performClick();
		BroadWorksAnywhereLocActivity again = nextStartedActivity(BroadWorksAnywhereLocActivity.class);
		typeIntoPreference(again, "alertloc_tn", "5550302");
		again.findViewById(R.id.broadworksanywherelocdonebutton).performClick();
		waitForToast(again.getString(R.string.xsi_error_request_refused), 10000);
		assertFalse(again.isFinishing());
		// The refused duplicate left the server's location count at one more than at the start.
		assertEquals(count + 1, xsi().getBroadWorksAnywhereServicesRequest().getLocations().size());

		BroadWorksAnywhereLocActivity edit = openLocation(anywhere, "5550302");
		typeIntoPreference(edit, "alertloc_description", "Lake cabin");
		edit.findViewById(R.id.broadworksanywherelocdonebutton).performClick();
		waitFor(() -> edit.isFinishing(), 10000);
		list.pause().resume();
		// The edited description shows as the row's label.
		waitFor(() -> "Lake cabin".equals(label(anywhere, rowOf(anywhere, "5550302"))), 10000);

		// The row's checkbox switches the location off.
		View row = anywhere.getListAdapter().getView(rowOf(anywhere, "5550302"), null, anywhere.getListView());
		CheckBox active = (CheckBox) row.findViewById(R.id.featureenabled);
		// The new location starts inactive; clicking the row's checkbox must make the server
		// record active.
		assertFalse(active.isChecked());
		active.performClick();
		waitFor(() -> xsi().getBroadWorksAnywhereLocServicesRequest("5550302").isActive(), 10000);

		BroadWorksAnywhereLocActivity delete = openLocation(anywhere, "5550302");
		delete.findViewById(R.id.broadworksanywherelocdeletebutton).performClick();
		waitFor(() -> delete.isFinishing(), 10000);
		list.pause().resume();
		waitFor(() -> anywhere.getListAdapter().getCount() == count && rowOf(anywhere, "5550302") < 0, 10000);

		// This checkbox sets the server's flag to alert all locations.
		anywhere.findViewById(R.id.allalertlocenabled).performClick();
		waitFor(() -> xsi().getBroadWorksAnywhereServicesRequest().shouldAlertAllLocations(), 10000);

		// Deleting a location that another device removed meanwhile fails; the screen stays.
		BroadWorksAnywhereLocData loc = new BroadWorksAnywhereLocData();
		loc.setTelephoneNumber("5550303");
		// Created directly on the server, then shown in the list by resuming it.
		xsi().postBroadWorksAnywhereLocServicesRequest(loc);
		list.pause().resume();
		waitFor(() -> rowOf(anywhere, "5550303") >= 0, 10000);
		BroadWorksAnywhereLocActivity gone = openLocation(anywhere, "5550303");
		// Another device removes it meanwhile.
		xsi().deleteBroadWorksAnywhereLocServicesRequest("5550303");
		gone.findViewById(R.id.broadworksanywherelocdeletebutton).performClick();
		// The toast is the generic error string joined to the delete-failure text, and the edit
		// screen must stay open.
		waitForToast(gone.getString(R.string.error) + gone.getString(R.string.callsettings_alertloc_delete_loc_failure), 10000);
		assertFalse(gone.isFinishing());
	}

	@Test
	public void mobilitySettingsAreChanged() throws Exception {
		MobilitySettingsActivity mobility = openMobility();
		// The phones-to-ring row starts at the fixed-phone choice.
		assertEquals(mobility.getString(R.string.mobility_phones_to_ring_fixed), summary(mobility, mobility.FEATURE_MOBILITY_PHONES_TO_CALL));

		Dialog dialog = openRowDialog(mobility, mobility.FEATURE_MOBILITY_PHONES_TO_CALL);
		((RadioButton) dialog.findViewById(R.string.mobility_phones_to_ring_both)).setChecked(true);
		clickDialogButton(dialog, Dialog.BUTTON_POSITIVE);
		waitFor(() -> mobility.getString(R.string.mobility_phones_to_ring_both)
				.equals(summary(mobility, mobility.FEATURE_MOBILITY_PHONES_TO_CALL)), 10000);
		// The server stores this choice as the string "Both".
		assertEquals("Both", xsi().getBroadWorksMobilityServicesRequest().getPhonesToRing());

		// The mobility dialogs are searched by widget class, taking the first EditText or CheckBox
		// in the dialog.
		dialog = openRowDialog(mobility, mobility.FEATURE_MOBILITY_PHONE_NUMBER);
		((EditText) find(dialog.getWindow().getDecorView(), EditText.class, 0)).setText("5550222");
		clickDialogButton(dialog, Dialog.BUTTON_POSITIVE);
		waitFor(() -> "5550222".equals(summary(mobility, mobility.FEATURE_MOBILITY_PHONE_NUMBER)), 10000);

		dialog = openRowDialog(mobility, mobility.FEATURE_MOBILITY_ENABLED);
		((CheckBox) find(dialog.getWindow().getDecorView(), CheckBox.class, 0)).setChecked(false);
		clickDialogButton(dialog, Dialog.BUTTON_POSITIVE);
		waitFor(() -> mobility.getString(R.string.disabled).equals(summary(mobility, mobility.FEATURE_MOBILITY_ENABLED)), 10000);
		assertFalse(xsi().getBroadWorksMobilityServicesRequest().isActive());
		// Switching mobility off must clear it both on the server and in CallSettings.
		assertFalse(CallSettings.getInstance().hasMobility());
	}

	@Test
	public void mobileNumberTakenFromSimultaneousRingAndAnywhereIsMovedAfterWarning() throws Exception {
		MobilitySettingsActivity mobility = openMobility();
		BroadWorksAnywhereLocData loc = new BroadWorksAnywhereLocData();
		loc.setTelephoneNumber("5550401");
		xsi().postBroadWorksAnywhereLocServicesRequest(loc);
		// 5550401 is first made an Anywhere location, and duplicate prevention is switched on, so
		// using that number for mobility brings up a warning.
		app().getUCConfiguration().setPreventDuplicationEnabled(true);
		Dialog dialog = openRowDialog(mobility, mobility.FEATURE_MOBILITY_PHONE_NUMBER);
		((EditText) find(dialog.getWindow().getDecorView(), EditText.class, 0)).setText("5550401");
		clickDialogButton(dialog, Dialog.BUTTON_POSITIVE);
		// The warning is the newest dialog, distinct from the edit dialog and showing.
		waitFor(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing(), 10000);
		Dialog warning = ShadowDialog.getLatestDialog();
		clickDialogButton(warning, Dialog.BUTTON_POSITIVE);
		// After the warning is accepted, the number is the mobility number and appears in neither
		// simultaneous ring nor the Anywhere locations.
		waitFor(() -> "5550401".equals(summary(mobility, mobility.FEATURE_MOBILITY_PHONE_NUMBER)), 10000);
		waitFor(() -> xsi().getSimRingServicesRequest().getSimRingItems().isEmpty(), 10000);
		for (BroadWorksAnywhereLocData left : xsi().getBroadWorksAnywhereServicesRequest().getLocations()) {
			assertFalse("5550401".equals(left.getTelephoneNumber()));
		}
	}

	@Test
	public void simultaneousRingNumbersAreAddedSwitchedOnAndDeleted() throws Exception {
		CallSettingsActivity cs = openCallSettings("alice", "alice-pw");
		tapRow(cs, cs.FEATURE_SIMRINGPERSONAL);
		SimRingActivity simRing = nextStartedActivity(SimRingActivity.class);
		// The add button is enabled once the list has loaded. The count taken then is the base for
		// the checks below.
		waitFor(() -> simRing.getListAdapter() != null && simRing.findViewById(R.id.add_button).isEnabled(), 10000);
		int count = simRing.getListAdapter().getCount();

		// An empty number is refused and the dialog stays.
		simRing.findViewById(R.id.add_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		clickDialogButton(dialog, Dialog.BUTTON_POSITIVE);
		// An empty number fails with an error toast and keeps the dialog open; the negative button
		// then closes it.
		assertEquals(simRing.getString(R.string.error) + " invalid input", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		clickDialogButton(dialog, Dialog.BUTTON_NEGATIVE);

		simRing.findViewById(R.id.add_button).performClick();
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.phone_or_sipuri)).setText("5550402");
		((CheckBox) dialog.findViewById(R.id.answer_confirmation_required)).setChecked(true);
		clickDialogButton(dialog, Dialog.BUTTON_POSITIVE);
		waitFor(() -> simRing.getListAdapter().getCount() == count + 1 && simRing.findViewById(R.id.add_button).isEnabled(), 10000);
		// The new number must be appended at index count on the server, with answer confirmation
		// required.
		assertTrue(xsi().getSimRingServicesRequest().getSimRingItems().get(count).isAnswerConfirmationRequired());

		CheckBox enable = (CheckBox) simRing.findViewById(R.id.chkbox_enable);
		boolean wasEnabled = enable.isChecked();
		enable.performClick();
		// The wait needs the checkbox enabled again and the server's enabled flag opposite to its
		// value before the click.
		waitFor(() -> enable.isEnabled() && xsi().getSimRingServicesRequest().isEnabled() != wasEnabled, 10000);

		ListView list = simRing.getListView();
		// Long-pressing position count, the row added above, opens a confirmation that the next
		// line accepts.
		list.getOnItemLongClickListener().onItemLongClick(list, null, count, count);
		clickDialogButton(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
		waitFor(() -> simRing.getListAdapter().getCount() == count && enable.isEnabled(), 10000);
		for (SimRingLocData item : xsi().getSimRingServicesRequest().getSimRingItems()) {
			assertFalse("5550402".equals(item.getAddress()));
		}
	}

	@Test
	public void myRoomIsProvisionedFromMeetMeConferencing() throws Exception {
		CallSettingsActivity cs = openCallSettings("alice", "alice-pw");
		// My Room bridge data must be present in the manager before the row is tapped; up to 20000
		// ms are allowed here.
		waitFor(() -> app().getMyRoomDataManager().getMyRoomBridgeData() != null, 20000);
		tapRow(cs, cs.FEATURE_MY_ROOM_BRIDGE);
		MyRoomCallBridgeCredentialsActivity room = nextStartedActivity(MyRoomCallBridgeCredentialsActivity.class);
		Preference dial = room.findPreference("dial");
		Preference confId = room.findPreference("conf_id");
		// With autodetection on, the dial preference cannot be edited and shows the bridge number
		// found.
		assertFalse(dial.isEnabled());
		assertEquals("900", dial.getSummary());
		// The stand-in had no room titled after the user: the app created it on the bridge.
		MeetMeConferenceRoomData created =
				xsi().getMeetMeConferenceRoomData("Alice Archer");
		assertNotNull(created);
		// The screen shows the created room's conference id and moderator pin.
		assertEquals(created.getConferenceId(), confId.getSummary());
		assertEquals(created.getModeratorPin(), room.findPreference("moderator_pin").getSummary());
	}

	@Test
	public void myRoomBridgeTypedByHandIsSavedOnBack() throws Exception {
		MainActivity main = loginBehindLicence("carol", "carol-pw");
		// Turning autodetection off is what makes the bridge fields editable below.
		app().getUCConfiguration().setAutodetectMyRoomConference(false);
		CallSettingsActivity cs = openCallSettings(main);
		tapRow(cs, cs.FEATURE_MY_ROOM_BRIDGE);
		MyRoomCallBridgeCredentialsActivity room = nextStartedActivity(MyRoomCallBridgeCredentialsActivity.class);
		assertTrue(room.findPreference("dial").isEnabled());
		typeIntoPreference(room, "dial", "5550900");
		typeIntoPreference(room, "conf_id", "4242");
		typeIntoPreference(room, "moderator_pin", "1111");
		typeIntoPreference(room, "security_pin", "2222");
		// Pressing back saves the typed fields, and they are read from the manager right away
		// without waiting.
		room.onBackPressed();
		MeetMeConferenceRoomData saved =
				app().getMyRoomDataManager().getMyRoomBridgeData();
		assertEquals("4242", saved.getConferenceId());
		assertEquals("1111", saved.getModeratorPin());
		assertEquals("5550900", saved.getBridge().getNumber());
		// What went to the XMPP private storage comes back from it.
		MyRoomCallBridge[] stored = { null };
		long[] asked = { 0 };
		// Asks private storage at most once a second and keeps the latest answer. The wait ends
		// when the stored conference id is 4242.
		waitFor(() -> {
			if (System.currentTimeMillis() - asked[0] > 1000) {
				asked[0] = System.currentTimeMillis();
				app().getXmppManager().getCallBridgePrivateStorageData(b -> stored[0] = b);
			}
			return stored[0] != null && "4242".equals(stored[0].getConfId());
		}, 15000);
		assertEquals("2222", stored[0].getSecurityPin());
	}

	// ---- helpers

	private XsiRequestManager xsi() {
		// Each call creates a new request manager.
		return app().createXsiRequestManager();
	}

	/** Logs in and opens main menu, Settings, Call settings. */
	private CallSettingsActivity openCallSettings(String user, String password) throws Exception {
		return openCallSettings(loginBehindLicence(user, password));
	}

	private CallSettingsActivity openCallSettings(MainActivity main) {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.btn_settings));
		Settings settings = nextStartedActivity(Settings.class);
		ListView prefs = settings.getListView();
		for (int i = 0; i < prefs.getAdapter().getCount(); i++) {
			// Finds the Settings row whose item is the very call_settings preference object, and
			// taps it.
			if (prefs.getAdapter().getItem(i) == settings.findPreference("call_settings")) {
				shadowOf(prefs).performItemClick(i);
			}
		}
		return nextStartedActivity(CallSettingsActivity.class);
	}

	/** The list position of the feature's row, -1 if not listed. */
	static int position(ListActivity a, int feature) {
		ListAdapter adapter = a.getListView().getAdapter();
		// A null adapter, before the list is set, also reads as not listed.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItemId(i) == feature) {
				return i;
			}
		}
		return -1;
	}

	/** The summary line of the feature's row ("" when hidden). */
	static String summary(ListActivity a, int feature) {
		int pos = position(a, feature);
		if (pos < 0) {
			// Returns null when the row is not listed, and "" when the row is listed but its
			// summary is hidden.
			return null;
		}
		ListView list = a.getListView();
		TextView summary = (TextView) list.getAdapter().getView(pos, null, list).findViewById(android.R.id.summary);
		return summary.getVisibility() == View.VISIBLE ? summary.getText().toString() : "";
	}

	/** Taps the feature's row until its dialog shows (the row's data may still be loading). */
	static Dialog openRowDialog(ListActivity a, int feature) throws Exception {
		Dialog before = ShadowDialog.getLatestDialog();
		// Makes up to 20 attempts. Each taps the row if it is listed, then idles the main looper
		// up to 25 times, 20 ms apart, looking for a dialog.
		for (int attempt = 0; attempt < 20; attempt++) {
			// a person taps the list only when no progress dialog of an earlier change covers it
			waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()), 10000);
			int pos = position(a, feature);
			if (pos >= 0) {
				ListView list = a.getListView();
				// The item id passed is the feature constant, matching what position compares
				// against.
				list.performItemClick(list.getAdapter().getView(pos, null, list), pos, feature);
			}
			for (int i = 0; i < 25; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Dialog d = ShadowDialog.getLatestDialog();
				// Only a showing ThemedAlertDialog other than the latest one at entry counts, so a
				// dialog from an earlier step is not returned again.
				if (d != before && d instanceof ThemedAlertDialog && d.isShowing()) {
					return d;
				}
				Thread.sleep(20);
			}
		}
		// Reached after all attempts: about ten seconds of polling, plus the time spent waiting
		// for progress dialogs.
		throw new AssertionError("no dialog for feature " + feature);
	}


	private MobilitySettingsActivity openMobility() throws Exception {
		CallSettingsActivity cs = openCallSettings("alice", "alice-pw");
		tapRow(cs, cs.FEATURE_BROADWORKSMOBILITY_SETTINGS);
		MobilitySettingsActivity mobility = nextStartedActivity(MobilitySettingsActivity.class);
		// The enabled row being listed shows that the mobility settings have loaded.
		waitFor(() -> position(mobility, mobility.FEATURE_MOBILITY_ENABLED) >= 0, 10000);
		return mobility;
	}

	/** Taps the feature's row once it is listed. */
	static void tapRow(ListActivity a, int feature) throws Exception {
		waitFor(() -> position(a, feature) >= 0, 10000);
		int pos = position(a, feature);
		ListView list = a.getListView();
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, feature);
	}

	/** Row of the Anywhere list showing the number, -1 if none. */
	static int rowOf(BroadWorksAnywhereActivity a, String number) {
		ListAdapter adapter = a.getListAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Each adapter item is a location's data, matched by its telephone number.
			if (number.equals(((BroadWorksAnywhereLocData) adapter.getItem(i)).getTelephoneNumber())) {
				return i;
			}
		}
		return -1;
	}

	static String label(BroadWorksAnywhereActivity a, int pos) {
		View row = a.getListAdapter().getView(pos, null, a.getListView());
		return ((TextView) row.findViewById(R.id.label)).getText().toString();
	}

	/** Taps the location's row and follows to its edit screen. */
	static BroadWorksAnywhereLocActivity openLocation(BroadWorksAnywhereActivity a, String number) throws Exception {
		int pos = rowOf(a, number);
		ListView list = a.getListView();
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		// The edit screen starts after the tap, so the started-activity queue is waited on before
		// that activity is taken.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
		return nextStartedActivity(BroadWorksAnywhereLocActivity.class);
	}

	/** Taps a text preference, types into its dialog and presses OK. */
	static void typeIntoPreference(PreferenceActivity a, String key, String text) {
		EditTextPreference pref = (EditTextPreference) a.findPreference(key);
		ListView list = a.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == pref) {
				// Tapping the preference's row opens its edit dialog, which getDialog then
				// returns.
				shadowOf(list).performItemClick(i);
			}
		}
		pref.getEditText().setText(text);
		Dialog dialog = pref.getDialog();
		((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Idling lets the preference store the text before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
