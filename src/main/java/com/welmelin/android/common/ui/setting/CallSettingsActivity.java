/*
 * Shows a list of call settings, checks which ones the XSI server supports, and lets the user view
 * and change them through dialogs or by opening other settings screens. In onCreate the list is
 * drawn once, and then a worker thread fetches the supported services. Back on the UI thread it
 * redraws the list and starts one fetch per supported forwarding-type feature, and each reply
 * updates callSettingsData and redraws the list again. Each row holds a feature index that points
 * into two parallel arrays, featureNames and featureSetCommands. The dialog code keeps the
 * selected index in the shared feature field until its OK handler and worker thread have used it.
 */
package com.welmelin.android.common.ui.setting;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.Constants;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.BroadWorksServiceInfo;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.exception.MissingNumberException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.NativeCallUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class CallSettingsActivity extends ListActivity {

    private final String TAG = Log.getTagClient(CallSettingsActivity.class);

    /**
     * Request codes defined here rather than in Constants; within this class they only fill the
     * own-phone-number and my-room slots of featureSetCommands, and neither of those features is
     * sent through putCallForwardServicesRequest here.
     */
    public static final int CALLCONFIG_MSG_OWNPHONENUMBER = 301;
    
    public static final int CALLCONFIG_MSG_MY_ROOM_BRIDGE_CREDENTIALS = 302;
    
    static final int DIALOG_CONFIG_ID = 0;

    // Selectable ring counts for forwarding on no answer
    private static final Integer[] number_of_rings = 
        {2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20};

    /**
     * Title string per feature; the array position is the feature index used by the FEATURE_*
     * constants, by featureSetCommands, by the order of rows in the list and by
     * CallSettingsListDataEntry.childId, so all of them must stay aligned.
     */
    private static final int[] featureNames = {
        R.string.callsettings_dnd,
        R.string.callsettings_call_forward_always,
        R.string.callsettings_call_forward_no_answer,
        R.string.callsettings_call_forward_busy,
        R.string.callsettings_call_forward_unreachable,
        R.string.callsettings_remote_office,
        R.string.callsettings_hide_number,
        R.string.callsettings_broadworks_anywhere,
        R.string.mobility_enabled,
        R.string.callsettings_broadworks_mobility,
        R.string.callsettings_sim_ringing,
        R.string.callsettings_own_phone_number,
        R.string.my_room,
        R.string.callsettings_voice_managment,
        R.string.callsettings_support_third_party_voice_mail
    };

    /**
     * Created in onCreate from the application and used only from worker threads for the blocking
     * XSI requests.
     */
    private XsiRequestManager requestManager;
    
    /**
     * Process-wide singleton for settings kept on the device: own phone number, outgoing call
     * option, remote office flag and service info.
     */
    private CallSettings callSettings = CallSettings.getInstance();

    /**
     * Server support, enabled state and per-feature data; replaced wholesale by the
     * supported-services worker thread and then updated field by field on the UI thread as replies
     * arrive.
     */
    private CallSettingsData callSettingsData;
    
    /**
     * Feature indices, matching positions in featureNames and featureSetCommands; a list row
     * stores one of these as childId.
     */
    final int FEATURE_DND = 0;

    final int FEATURE_CALLFWDALWAYS = 1;

    final int FEATURE_CALLFWDNOANSWER = 2;

    final int FEATURE_CALLFWDBUSY = 3;

    final int FEATURE_CALLFWDNOTREACHABLE = 4;

    final int FEATURE_REMOTEOFFICE = 5;
    
    final int FEATURE_CALLINGIDBLOCKING = 6;

    final int FEATURE_BROADWORKSANYWHERE = 7;

    /**
     * Indices 8 and 9 both map to CALLCONFIG_MSG_BROADWORKSMOBILITY in featureSetCommands, so a
     * support check for either gives the same answer.
     */
    final int FEATURE_BROADWORKSMOBILITY_SETTINGS = 8;

    final int FEATURE_CALL_TYPE = 9;

    final int FEATURE_SIMRINGPERSONAL = 10;

    final int FEATURE_OWNPHONENUMBER = 11;

    final int FEATURE_MY_ROOM_BRIDGE = 12;

    final int FEATURE_VOICE_MANAGE = 13;
    
    final int FEATURE_THIRD_PARTY_VOICE_MESSAGE_SUPPORT = 14;
    
    // Request codes, indexed like featureNames
    private final int[] featureSetCommands = {
        Constants.CALLCONFIG_MSG_DONOTDISTURB,
        Constants.CALLCONFIG_MSG_CALLFWDALWAYS,
        Constants.CALLCONFIG_MSG_CALLFWDNOANSWER,
        Constants.CALLCONFIG_MSG_CALLFWDBUSY,
        Constants.CALLCONFIG_MSG_CALLFWDNOTREACHABLE,
        Constants.CALLCONFIG_MSG_REMOTEOFFICE,
        Constants.CALLCONFIG_MSG_CALLINGIDBLOCKING,
        Constants.CALLCONFIG_MSG_BROADWORKSANYWHERE,
        Constants.CALLCONFIG_MSG_BROADWORKSMOBILITY,
        Constants.CALLCONFIG_MSG_BROADWORKSMOBILITY,
        Constants.CALLCONFIG_MSG_SIMRINGPERSONAL,
        CALLCONFIG_MSG_OWNPHONENUMBER,
        CALLCONFIG_MSG_MY_ROOM_BRIDGE_CREDENTIALS,
        Constants.CALLCONFIG_MSG_VOICE_MESSAGING,
        Constants.THIRD_PARTY_VOICE_MESSAGE_SUPPORT
    };

    /**
     * Index of the feature whose dialog was opened last; the OK handler and its worker thread read
     * it when they run, not when the dialog was built.
     */
    private int feature = 0;

    /**
     * Kept so showConfigDialog can refuse to open a second dialog while this one is still showing.
     */
    private ThemedAlertDialog configDialog;

    private ProgressDialog progressDialog;
    
    private ListView expandableList;

    /**
     * Created on the first showList call and reused afterwards, with only its entry list swapped.
     */
    private ConfigListAdapter cla = null;
    
    /**
     * Built in onCreate on the main thread, so runnables posted from worker threads run on the UI
     * thread, where views and callSettingsData are touched.
     */
    private Handler uiHandler;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature has to come before setContentView, or Android throws; the title-bar
        // spinner it enables stays on until the supported-services reply is handled.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.callsettings);
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.pre_call_settings);

        uiHandler = new Handler();
        // Empty placeholder so showList and click handling have an object to query before the
        // first server reply replaces it.
        callSettingsData = new CallSettingsData();
        requestManager = ClientCommonApplication.getInstance().createXsiRequestManager();

        expandableList = getListView();
        expandableList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

                // The list is filtered, so row position and feature index differ; for example, if
                // DND is hidden, row 0 is call forward always with childId 1.
                int childPos = cla.configArrayList.get(position).childId;
                
                // Features with their own screens open an activity, and only when the server
                // reports the feature as supported.
                if (FEATURE_BROADWORKSANYWHERE == childPos) {
                    if (callSettingsData.isFeatureSupported(featureSetCommands[childPos])) {
                        Intent i = new Intent(CallSettingsActivity.this, BroadWorksAnywhereActivity.class);
                        startActivity(i);
                    }
                }  else if (FEATURE_BROADWORKSMOBILITY_SETTINGS == childPos) {
                    if (callSettingsData.isFeatureSupported(featureSetCommands[childPos])) {
                        Intent i = new Intent(CallSettingsActivity.this, MobilitySettingsActivity.class);
                        startActivity(i);
                    }
                } else if (FEATURE_CALL_TYPE == childPos
                        && ClientCommonApplication.getInstance().getUCConfiguration().isDefaultCallTypeShown()) {
                    // The call type dialog needs no server support check; its options depend on
                    // configuration and fetched service info.
                    showConfigDialog(childPos, null);
                } else if (FEATURE_SIMRINGPERSONAL == childPos) {
                    if (callSettingsData.isFeatureSupported(featureSetCommands[childPos])) {
                        Intent i = new Intent(CallSettingsActivity.this, SimRingActivity.class);
                        startActivity(i);
                    }
                } else if (FEATURE_OWNPHONENUMBER == childPos) {
                    // Own phone number is stored on the device, so it opens without a support
                    // check.
                    showConfigDialog(childPos, null);
                } else if (FEATURE_MY_ROOM_BRIDGE == childPos) {
                    Intent intent = new Intent(CallSettingsActivity.this, MyRoomCallBridgeCredentialsActivity.class); 
                    startActivity(intent);
                } else if (FEATURE_VOICE_MANAGE == childPos) {
                    if (callSettingsData.isFeatureSupported(featureSetCommands[childPos])) {
                        Intent i = new Intent(CallSettingsActivity.this, VoiceManageActivity.class);
                        startActivity(i);
                    }
                } else if (FEATURE_THIRD_PARTY_VOICE_MESSAGE_SUPPORT == childPos) {
                    if (callSettingsData.isFeatureSupported(featureSetCommands[childPos])) {
                    }
                } else {
                    // DND, the forwarding features, remote office and calling line ID blocking
                    // land here and open the edit dialog only when supported.
                    if (callSettingsData.isFeatureSupported(featureSetCommands[childPos])) {
                        showConfigDialog(childPos, null);
                    }
                }              
            }
        });
        
        // Draws whatever the placeholder data allows right away; the list is rebuilt when the
        // supported-services reply arrives.
        showList();
        retrieveSupportedFeatureRequest();
    }

    @Override
    protected void onResume() {
        // Each visibility change is reported to the application object, in onResume here and in
        // onStop below.
        Log.detector(TAG, "onResume()#started");
        super.onResume();
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
        Log.detector(TAG, "onResume()#finished");
    }

    /**
     * Rebuilds the row list from scratch on every call, walking each feature index in order; a row
     * appears only if its configuration flag is on and, for server features, the server supports
     * it.
     */
    private void showList() {
        
        ArrayList<CallSettingsListDataEntry> entries = new ArrayList<CallSettingsListDataEntry>();
        
        for (int i = 0; i < featureNames.length; ++i) {
            
        	// A fresh entry per index; it is only added to entries when that feature's case
        	// decides the row is visible.
        	CallSettingsListDataEntry entry = new CallSettingsListDataEntry();
            switch(i) {
            case FEATURE_DND:
                if (ClientCommonApplication.getInstance().getUCConfiguration().isDoNotDisturbShown()) {
                    addFeatureIfSupportedAndEnabled(i, entry, entries);
                }
                break;
            case FEATURE_CALLFWDALWAYS:
                if (ClientCommonApplication.getInstance().getUCConfiguration().isCallForwardingAlwaysShown()) {
                    addFeatureIfSupportedAndEnabled(i, entry, entries);
                }
                break;
            case FEATURE_CALLFWDBUSY:
                if (ClientCommonApplication.getInstance().getUCConfiguration().isCallForwardingBusyShown()) {
                    addFeatureIfSupportedAndEnabled(i, entry, entries);
                }
                break;
            case FEATURE_CALLFWDNOANSWER:
                if (ClientCommonApplication.getInstance().getUCConfiguration().isCallForwardingNoAnswerShown()) {                	
                    addFeatureIfSupportedAndEnabled(i, entry, entries);
                }                
                break;
            case FEATURE_CALLFWDNOTREACHABLE:
                if (ClientCommonApplication.getInstance().getUCConfiguration().isCallForwardingNotReachableShown()) {
                    addFeatureIfSupportedAndEnabled(i, entry, entries);
                }
                break;
            case FEATURE_REMOTEOFFICE:
                // Remote office shows the forward number as its summary when enabled, instead of
                // the plain enabled/disabled text.
                if (ClientCommonApplication.getInstance().getUCConfiguration().isRemoteOfficeShown() && callSettingsData.isFeatureSupported((featureSetCommands[i]))) {
                    if (callSettingsData.isFeatureEnabled(featureSetCommands[i])) {
                        // Assumes the feature data has already been set, as retrieveConfigRequest
                        // does with a CallForwardData.
                        CallForwardData data = (CallForwardData)callSettingsData.getFeatureData(featureSetCommands[i]);
                        entry.setEntry(i, data.getForwardNumber());
                    } else {
                        entry.setEntry(i, getString(R.string.disabled));
                    }

                    entries.add(entry);
                }
                break;
                
            case FEATURE_CALLINGIDBLOCKING:
                if (ClientCommonApplication.getInstance().getUCConfiguration().isCallingLineIdDeliveryBlockingShown()) {
                    addFeatureIfSupportedAndEnabled(i, entry, entries);
                }
                break;
            
            // Anywhere, mobility and simultaneous ring rows only show a fixed label, because their
            // state lives in their own activities.
            case FEATURE_BROADWORKSANYWHERE:
                if (ClientCommonApplication.getInstance().getUCConfiguration().isBroadworksAnywhereShown() && callSettingsData.isFeatureSupported((featureSetCommands[i]))) {
                    entry.setEntry(i, getString(R.string.callsettings_configure_broadworks_anywhere));
                    entries.add(entry);
                }
                
                break;
            case FEATURE_BROADWORKSMOBILITY_SETTINGS:
                if (ClientCommonApplication.getInstance().getUCConfiguration().isBroadworksMobilityShown() && callSettingsData.isFeatureSupported((featureSetCommands[i]))) {
                    entry.setEntry(i, getString(R.string.pre_mobility_settings));
                    entries.add(entry);
                }
                break;
            case FEATURE_CALL_TYPE:
                if (ClientCommonApplication.getInstance().getUCConfiguration().isDefaultCallTypeShown()) {
                    // Outgoing option codes: 0 call through, 1 call back, 2 mobile, 3 VoIP, 4 ask;
                    // showOutgoingCallsConfigDialog writes the same codes.
                    switch (callSettings.getOutgoingCallOption()) {
                    case 0:
                        entry.setEntry(i, getString(R.string.callsettings_broadworks_mobility_call_through));
                        entries.add(entry);
                        break;
                    case 1:
                        entry.setEntry(i, getString(R.string.callsettings_broadworks_mobility_call_back));
                        entries.add(entry);
                        break;
                    case 2:
                        entry.setEntry(i, getString(R.string.callsettings_broadworks_mobility_mobile));
                        entries.add(entry);
                        break;
                    case 3:
                        entry.setEntry(i, getString(R.string.callsettings_broadworks_mobility_voip));
                        entries.add(entry);
                        break;
                    case 4:
                        entry.setEntry(i, getString(R.string.callsettings_broadworks_mobility_ask));
                        entries.add(entry);
                        break;
                    // Any code outside 0..4 is labelled as ask, matching how the dialog preselects
                    // it.
                    default:
                        entry.setEntry(i, getString(R.string.callsettings_broadworks_mobility_ask));
                        entries.add(entry);
                        break;
                    }
                }
                break;
            case FEATURE_SIMRINGPERSONAL:
                if (ClientCommonApplication.getInstance().getUCConfiguration().isSimultaneousRingPersonalShown() && callSettingsData.isFeatureSupported((featureSetCommands[i]))) {
                    entry.setEntry(i, getString(R.string.callsettings_sim_ringing_config));
                    entries.add(entry);
                }
                break;
            // Shown under the mobility configuration flag, with no server support check.
            case FEATURE_OWNPHONENUMBER:
                if (ClientCommonApplication.getInstance().getUCConfiguration().isBroadworksMobilityShown()) {
                    String ownPhoneNumber = CallSettings.getInstance().getOwnPhoneNumber(this);
                    entry.setEntry(i, ownPhoneNumber);
                    entries.add(entry);
                }
                break;
            case FEATURE_MY_ROOM_BRIDGE:
                if (ClientCommonApplication.getInstance().getUCConfiguration().isMyRoomEnabled()) {
                    // Null data means getView hides the summary line and shows only the title.
                    entry.setEntry(i, null);
                    entries.add(entry);
                }
                break;
            // Indices with no case here, voice management and third party voice mail, never get a
            // row.
            default:
                break;
            }            
        }
        
        // Reusing the adapter keeps the ListView attached; notifyDataSetChanged makes it redraw
        // with the new entries.
        if (cla == null) {
            cla = new ConfigListAdapter(this, entries);
            setListAdapter(cla);         
        } else {
            cla.configArrayList = entries;
            cla.notifyDataSetChanged();
        }
    }

    /**
     * Adds a row with enabled/disabled as its summary, using the server state, but only when the
     * server supports the feature; unsupported features get no row.
     */
    private void addFeatureIfSupportedAndEnabled(int i, CallSettingsListDataEntry entry, ArrayList<CallSettingsListDataEntry> entries) {
        if (callSettingsData.isFeatureSupported((featureSetCommands[i]))) {

            if (callSettingsData.isFeatureEnabled(featureSetCommands[i])) {
                entry.setEntry(i, getString(R.string.enabled));
            } else {
                entry.setEntry(i, getString(R.string.disabled));
            }

            entries.add(entry);
        }      
    }

    /**
     * Fetches the supported services off the UI thread and then, on the UI thread, redraws the
     * list and starts the per-feature fetches that depend on the new support information.
     */
    private void retrieveSupportedFeatureRequest() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                
                CallSettingsData result = null;
                
                try {
                    result = requestManager.getCallSettingsSupportedServicesRequest();
                    // callSettingsData is replaced only on success; on an XsiException the old
                    // object stays and result remains null.
                    callSettingsData = result;
                } catch (XsiException e) {
                    XsiErrorToastUtil.showToast(CallSettingsActivity.this, e);
                }
                
                // The posted runnable needs an effectively final copy of result.
                final CallSettingsData finalResult = result;
                
                uiHandler.post(new Runnable() {
                    public void run() {
                        // A null result, meaning the request failed, shows the error banner; any
                        // success hides it.
                        if (finalResult == null) {
                            findViewById(R.id.error_message).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.error_message).setVisibility(View.GONE);
                        }   
                        // showList runs before retrieveAllConfig so rows appear with
                        // enabled/disabled from the support reply, then fill in as each feature's
                        // reply arrives.
                        showList();
                        retrieveAllConfig();
                        // Turns off the title-bar spinner switched on in onCreate, whether the
                        // fetch succeeded or not.
                        setProgressBarIndeterminateVisibility(false);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Fetches one feature's current state from the server on a worker thread and, on success,
     * stores its active flag and data before redrawing the list.
     */
    private void retrieveConfigRequest(final int type) {
        // Non-positive request codes are ignored without starting a thread.
        if (type <= 0)
            return;
        
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final CallForwardData result = requestManager.getCallForwardServicesRequest(type);
                    uiHandler.post(new Runnable() {
                        public void run() {
                            // Runs on the UI thread, so the reads in showList and in the dialog
                            // code never run at the same time as these writes.
                            callSettingsData.setFeatureEnabled(type, result.isActive());
                            callSettingsData.setFeatureData(type, result);
                            
                            findViewById(R.id.error_message).setVisibility(View.GONE);
                            showList();
                        }
                    });
                } catch (XsiException e) {
                    // On failure the feature keeps its previous data; if none was ever stored,
                    // showConfigDialog will return without opening for it.
                    XsiErrorToastUtil.showToast(CallSettingsActivity.this, e);
                    uiHandler.post(new Runnable() {
                        public void run() {
                            findViewById(R.id.error_message).setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Codes CALLCONFIG_MSG_DONOTDISTURB to CALLCONFIG_MSG_CALLINGIDBLOCKING are the features whose
     * state comes back as CallForwardData: DND through calling line ID blocking. Each is fetched on
     * its own thread, so the replies can arrive in any order.
     */
    private void retrieveAllConfig() {   
        // Features the server does not support get no request at all.
        if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_CALLFWDALWAYS))
            retrieveConfigRequest(Constants.CALLCONFIG_MSG_CALLFWDALWAYS);
        if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_DONOTDISTURB))
            retrieveConfigRequest(Constants.CALLCONFIG_MSG_DONOTDISTURB);
        if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_CALLFWDNOANSWER))
            retrieveConfigRequest(Constants.CALLCONFIG_MSG_CALLFWDNOANSWER);
        if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_CALLFWDBUSY))
            retrieveConfigRequest(Constants.CALLCONFIG_MSG_CALLFWDBUSY);
        if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_CALLFWDNOTREACHABLE))
            retrieveConfigRequest(Constants.CALLCONFIG_MSG_CALLFWDNOTREACHABLE);
        if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_REMOTEOFFICE))
            retrieveConfigRequest(Constants.CALLCONFIG_MSG_REMOTEOFFICE);
        if (callSettingsData.isFeatureSupported(Constants.CALLCONFIG_MSG_CALLINGIDBLOCKING))
            retrieveConfigRequest(Constants.CALLCONFIG_MSG_CALLINGIDBLOCKING);
    }

    @Override
    protected void onStop() {
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
        super.onStop();
    }

    /**
     * Opens the edit dialog for the feature at index pos, filling it from stored data; initTxt,
     * when not null, replaces the stored forward number in the text field. OK saves the own phone
     * number locally, or writes the others to the server and then reads them back.
     */
    @SuppressWarnings("deprecation")
    private void showConfigDialog(int pos, String initTxt) {
        // Only one config dialog at a time; a click while one is showing does nothing.
        if ( configDialog == null || !configDialog.isShowing()) {
        	// Stored in the field so the OK handler, which runs later, knows which feature it is
        	// saving.
        	feature = pos;
        	final String title = getString(featureNames[feature]);
        	// A progress dialog covers the time taken to build the dialog; every path below hides
        	// it, and for call type showOutgoingCallsConfigDialog hides it later.
        	showProgressDialog();
        	LayoutInflater li = (LayoutInflater)getSystemService(
        			Context.LAYOUT_INFLATER_SERVICE);
        	LinearLayout content = (LinearLayout) li
        			.inflate(R.layout.configuration_dialog, null);
        	// Converts the medium offset dimension to pixels and uses it for top and bottom
        	// padding of the dialog content.
        	int offset = ContextUtils.translateDimensionToPixels(this, R.dimen.viewOffsetMedium);
        	content.setPadding(0, offset, 0, offset);
        	final EditText configDialogEdit = (EditText)content.findViewById(R.id.configdialogedit);
        	final CheckBox chkboxEnable = (CheckBox)content.findViewById(R.id.configchkboxenable);
        	final CheckBox chkboxRingSplash = (CheckBox)content.findViewById(R.id.configchkboxringsplash);
        	final Spinner numerOfRingsSpinner = (Spinner) content.findViewById(R.id.number_of_rings_spinner);
        	
        	// The call type has its own radio-button dialog, so none of the views inflated above
        	// are used for it.
        	if (FEATURE_CALL_TYPE == feature) {
        		showOutgoingCallsConfigDialog(title);
        	} else {
        		CallForwardData data;
        		if (FEATURE_OWNPHONENUMBER == feature) {
        			// We don't show checkbox for own phone number
        			chkboxEnable.setVisibility(View.GONE);
        			// The own phone number prefills the text field; its ring splash checkbox is
        			// left in whatever state the layout gives it.
        			configDialogEdit.setText(callSettings.getOwnPhoneNumber(this));
        		} else {
        			// The data must already be fetched through retrieveConfigRequest; all these
        			// features share the CallForwardData shape.
        			data = (CallForwardData)callSettingsData.getFeatureData(featureSetCommands[
        			                                                                           feature]);


        			// No data yet, for example because the fetch failed or has not returned, so no
        			// dialog opens.
        			if (data == null) {
        				hideProgressDialog();
        				return;
        			}

        			chkboxEnable.setChecked(data.isActive());
        			chkboxRingSplash.setChecked(data.isRingSplashEnabled());

        			switch (feature) {
        			// DND has no number, so the text field is hidden and cleared, which means an
        			// empty number is sent on OK.
        			case FEATURE_DND:
        				configDialogEdit.setVisibility(View.GONE);
        				configDialogEdit.setText(null);
        				chkboxRingSplash.setVisibility(View.VISIBLE);
        				break;

        			case FEATURE_CALLFWDALWAYS:					
        				chkboxRingSplash.setVisibility(View.VISIBLE);
        				if (initTxt != null) {
        					configDialogEdit.setText(initTxt);
        				} else {
        					configDialogEdit.setText(data.getForwardNumber());
        					
        				}
        				break;
        			// Only no-answer shows the ring-count spinner; its list starts at 2, so the
        			// stored count minus 2 is the spinner position, for example 5 rings gives
        			// position 3.
        			case FEATURE_CALLFWDNOANSWER:
        				content.findViewById(R.id.number_of_rings_layout).setVisibility(View.VISIBLE);
        				ArrayAdapter<Integer> dataAdapter = 
        					new ArrayAdapter<Integer>(this,
        							android.R.layout.simple_spinner_item, Arrays.asList(number_of_rings));
        				numerOfRingsSpinner.setAdapter (dataAdapter);
        				numerOfRingsSpinner.setSelection(data.getNbRings() - 2);

        			// No-answer falls through to here on purpose, so it also fills the forward
        			// number field like busy, unreachable and remote office.
        			case FEATURE_CALLFWDBUSY:
        			case FEATURE_CALLFWDNOTREACHABLE:
        			case FEATURE_REMOTEOFFICE:
        				if (initTxt != null) {
        					configDialogEdit.setText(initTxt);
        				} else {
        					configDialogEdit.setText(data.getForwardNumber());
        				}

        				break;
        			// Calling line ID blocking is a plain on/off switch: no number and no ring
        			// splash.
        			case FEATURE_CALLINGIDBLOCKING:
        				configDialogEdit.setVisibility(View.GONE);
        				configDialogEdit.setText(null);
        				chkboxRingSplash.setVisibility(View.GONE);
        				break;
        			}
        		}

        		// Both buttons dismiss the dialog themselves; OK does so after starting any server
        		// work.
        		ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
        		builder.setContentView(content)
        		.setTitle(title)
        		.setCancelable(true)
        		.setPositiveButton(R.string.ok,
        				new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog,
        					int id) {
        				if (feature == FEATURE_OWNPHONENUMBER) {
        					// Own phone number is set directly, without a server request
        					callSettings.setOwnPhoneNumber(configDialogEdit.getText().toString());
        					showList();
        				} else {
        					// The progress dialog stays up through the put and the follow-up get
        					// and is hidden in the posted result or error runnable.
        					showProgressDialog();
        					Thread thread = new Thread(new Runnable() {
        						@Override
        						public void run() {
        							try {
        								// The spinner position plus 2 turns back into a ring
        								// count, for example position 3 gives 5 rings; the count
        								// is built the same way for every feature.
        								CallForwardData dataSet = new CallForwardData(chkboxEnable
        										.isChecked(), configDialogEdit.getText().toString(),
        										chkboxRingSplash.isChecked(),numerOfRingsSpinner.getSelectedItemPosition()+2);
        								// The change is written first, and the state shown
        								// afterwards comes from a fresh get rather than from
        								// dataSet.
        								requestManager.putCallForwardServicesRequest(featureSetCommands[feature],dataSet);
        								// Indices 0 (DND) and 6 (calling line ID blocking) take no
        								// number, so only the other features warn when they are
        								// active with an empty number.
        								boolean i = (feature!= 0 && feature != 6)?true:false;
        								if (dataSet.isActive() && TextUtils.isEmpty(dataSet.getForwardNumber()) && i){
        									XsiErrorToastUtil.showToast(CallSettingsActivity.this, 
        											new MissingNumberException());
        								}
        								// Reads back what the server actually stored, so the list
        								// reflects the server's state after the change.
        								final CallForwardData dataGet = requestManager.getCallForwardServicesRequest(featureSetCommands[feature]);
        								uiHandler.post(new Runnable() {
        									public void run() {
        										hideProgressDialog();
        										// Updates the shared data on the UI thread, keyed by
        										// the request code of the feature index read at this
        										// point.
        										callSettingsData.setFeatureEnabled(featureSetCommands[
        										                                                      feature], dataGet.isActive());
        										callSettingsData.setFeatureData(featureSetCommands[
        										                                                   feature], dataGet);

        										findViewById(R.id.error_message).setVisibility(View.GONE);

        										// Request code CALLCONFIG_MSG_REMOTEOFFICE is remote office, and
        										// its active state is also copied into CallSettings.
        										if (Constants.CALLCONFIG_MSG_REMOTEOFFICE 
        												== featureSetCommands[feature]) {
        											callSettings.setHasRemoteOffice(dataGet.isActive());
        										}
        										showList();
        									}
        								});
        							} catch (XsiException e) {
        								XsiErrorToastUtil.showToast(CallSettingsActivity.this, e);
        								uiHandler.post(new Runnable() {
        									public void run() {
        										hideProgressDialog(); 
        										findViewById(R.id.error_message).setVisibility(View.VISIBLE);
        									}
        								});
        							}
        						}
        					});
        					thread.start();
        				}
        				// Dismisses right away; the worker thread goes on after the dialog closes.
        				dialog.dismiss();
        			}
        		})
        		.setNegativeButton(R.string.cancel,
        				new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog,
        					int id) {
        				dialog.dismiss();
        			}
        		});
        		// Kept in configDialog so the isShowing guard at the top can see it.
        		configDialog = builder.build();
        		configDialog.show();

        		// Runs right after show, so the progress dialog only covered the building of the
        		// dialog.
        		hideProgressDialog();
        	}            
        }
    }

    /**
     * Fetches the enabled services on a worker thread and stores them in callSettings, then builds
     * and shows a radio-button dialog for the outgoing call option on the UI thread; the progress
     * dialog started by showConfigDialog is hidden once it is shown.
     */
    private void showOutgoingCallsConfigDialog(final String title) {
        // Refresh the enabled services before offering the call type options
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // This blocking request runs off the UI thread; there is no try/catch around it
                // here.
                BroadWorksServiceInfo serviceInfo = requestManager.getBroadWorksEnabledServicesRequest(ClientCommonApplication.getInstance().getConnectionManager().getCallSettingsData());
                callSettings.setServiceInfo(serviceInfo);
                
                uiHandler.post(new Runnable() {
                    public void run() {
                        LayoutInflater li = (LayoutInflater)getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                        // A different layout from the forwarding dialog, holding the radio group
                        // for the call types.
                        LinearLayout content = (LinearLayout) li.inflate(R.layout.config_dialog_mobility, null);
                        int offset = ContextUtils.translateDimensionToPixels(CallSettingsActivity.this, R.dimen.viewOffsetMedium);
                        content.setPadding(0, offset, 0, offset);
                        final RadioGroup mobility = (RadioGroup)content.findViewById(R.id.mobility_settings);
                        new ThemedAlertDialog(CallSettingsActivity.this);

                        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(CallSettingsActivity.this);
                        builder.setContentView(content)
                            .setTitle(title)
                            .setCancelable(true)
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Saves the checked option with the same codes showList reads;
                                    // if no button is checked, ask (4) is saved.
                                    int checkedRadioButtonId = mobility.getCheckedRadioButtonId();
                                    if (checkedRadioButtonId == R.id.mobility_mobile) {
                                        callSettings.setOutgoingCallOption(2);
                                    } else if (checkedRadioButtonId == R.id.mobility_callback) {
                                        callSettings.setOutgoingCallOption(1);
                                    } else if (checkedRadioButtonId == R.id.mobility_voip) {
                                        callSettings.setOutgoingCallOption(3);
                                    } else if (checkedRadioButtonId == R.id.mobility_callthrough) {
                                        callSettings.setOutgoingCallOption(0);
                                    } else if (checkedRadioButtonId == R.id.mobility_ask) {
                                        callSettings.setOutgoingCallOption(4);
                                    } else {
                                        // default value is always ask
                                        callSettings.setOutgoingCallOption(4);
                                    }
                                    dialog.dismiss();
                                    showList();
                                }
                            })
                            .setNegativeButton(R.string.cancel, 
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                        // The dialog is built before the option buttons are looked up, and every
                        // lookup is null-checked before use.
                        ThemedAlertDialog alertDialog = builder.build();

                        // Mobile is disabled without phone hardware and hidden unless both
                        // circuit-switched calls and the mobile option are turned on in
                        // configuration.
                        RadioButton mobileOption = (RadioButton)alertDialog.findViewById(R.id.mobility_mobile);
                        if (mobileOption != null) {
                            if (!NativeCallUtils.hasMobilePhoneFunctionality()) {
                                mobileOption.setEnabled(false);
                            }
                            if (!ClientCommonApplication.getInstance().getUCConfiguration().isCallsCircuitSwitchedEnabled()
                                    || !ClientCommonApplication.getInstance().getUCConfiguration().isMobileShown()) {
                                mobileOption.setVisibility(View.GONE);
                            }
                        }

                        // Call through and call back are disabled when callSettings says they are
                        // not possible and hidden when configuration turns them off; a button can
                        // be both.
                        RadioButton callthroughOption = (RadioButton)alertDialog.findViewById(R.id.mobility_callthrough);
                        if (!callSettings.canCallThrough() && callthroughOption != null) {
                            callthroughOption.setEnabled(false);
                        }
                        if (!ClientCommonApplication.getInstance().getUCConfiguration().isCallThroughShown() && callthroughOption != null) {
                            callthroughOption.setVisibility(RadioButton.GONE);
                        }

                        RadioButton callbackOption = (RadioButton)alertDialog.findViewById(R.id.mobility_callback);
                        if (!callSettings.canCallBack() && callbackOption != null) {
                            callbackOption.setEnabled(false);
                        }
                        if (!ClientCommonApplication.getInstance().getUCConfiguration().isCallBackShown() 
                                && callbackOption != null) {
                            callbackOption.setVisibility(RadioButton.GONE);
                        }

                        // VoIP is disabled when SIP is off and hidden when configuration turns it
                        // off.
                        RadioButton voipOption = (RadioButton)alertDialog.findViewById(R.id.mobility_voip);
                        if (!ClientCommonApplication.getInstance().isSipEnabled() && voipOption != null) {
                            voipOption.setEnabled(false);
                        }
                        if (!ClientCommonApplication.getInstance().getUCConfiguration().isVoipShown() 
                                && voipOption != null) {
                            voipOption.setVisibility(RadioButton.GONE);
                        }

                        RadioButton askOption = (RadioButton)alertDialog.findViewById(R.id.mobility_ask);
                        if (!ClientCommonApplication.getInstance().getUCConfiguration().isAlwaysAskShown() 
                                && askOption != null) {
                            askOption.setVisibility(RadioButton.GONE);
                        }

                        // Preselects the saved option, treating unknown codes as ask, the same as
                        // showList does.
                        switch (callSettings.getOutgoingCallOption()) {
                        case 1:
                            mobility.check(R.id.mobility_callback);
                            break;
                        case 2:
                            mobility.check(R.id.mobility_mobile);
                            break;
                        case 3:
                            mobility.check(R.id.mobility_voip);
                            break;
                        case 0:
                            mobility.check(R.id.mobility_callthrough);
                            break;
                        case 4:
                            mobility.check(R.id.mobility_ask);
                            break;
                        default:
                            mobility.check(R.id.mobility_ask);
                            break;
                        }

                        alertDialog.show();
                        // Hides the progress dialog that showConfigDialog opened before handing
                        // over to this method.
                        hideProgressDialog();
                    }
                });
            }
        });   
        thread.start();
    }

    /**
     * Safe to call from any thread because the work is posted to the UI thread; it does nothing
     * while a progress dialog is already showing, so repeated calls don't stack dialogs.
     */
    private void showProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = getString(R.string.please_wait);
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = ProgressDialog.show(CallSettingsActivity.this, "", message, true);
                }
            }
        });
    }

    /**
     * Also callable from worker threads; it does nothing if no progress dialog exists or none is
     * showing.
     */
    private void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((null != progressDialog) && (progressDialog.isShowing())) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * One list row: childId is the feature index into featureNames and featureSetCommands, and
     * data is the summary text.
     */
    private class CallSettingsListDataEntry {
        
    	/**
    	 * Null or empty data hides the summary line in getView.
    	 */
    	public String data = null;
        public int childId = 0;
        
        void setEntry(int childId, String data) {
            this.childId = childId;
            this.data = data;
        }
    }
    
    /**
     * Shows one row per CallSettingsListDataEntry, with the feature title and an optional summary;
     * showList replaces configArrayList directly and then notifies.
     */
    public static class ConfigListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<CallSettingsListDataEntry> configArrayList;
        private Context mContext;

        public ConfigListAdapter(Context context, ArrayList<CallSettingsListDataEntry> results) {
            mContext = context;
            configArrayList = results;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return configArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return configArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the feature index rather than the position, so ids stay stable while rows
            // are filtered.
            return configArrayList.get(position).childId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled row views keep their TextViews in a ViewHolder tag, so findViewById runs
            // only when a row is inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.preference, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(android.R.id.title);
                holder.summary = (TextView) convertView.findViewById(android.R.id.summary);
                
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            int childId = configArrayList.get(position).childId;
            // The title comes from featureNames at the row's feature index, not from the row
            // position.
            holder.title.setText(mContext.getString((featureNames[childId])));
            
            String data = configArrayList.get(position).data;
            // The summary is hidden for empty text and shown again when a recycled view gets data,
            // so old visibility never carries over.
            if (TextUtils.isEmpty(data)) {
                holder.summary.setVisibility(View.GONE);
            } else {
                holder.summary.setVisibility(View.VISIBLE);
                holder.summary.setText(data);
            }

            return convertView;
        }

        static class ViewHolder {
            TextView summary;
            TextView title;
        }
    }


}
