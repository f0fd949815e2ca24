/*
 * Drives an in-call bar with two independent groups: a security classification display with a
 * level picker dialog, and call recording buttons. onViewCreated sets up both. Each group is
 * hidden when its feature is disabled; when enabled, this fragment registers as the listener of
 * SecurityClassificationManager or the CallRecordingManager singleton. Clicks send requests to the
 * managers and show a "processing" message. The manager callbacks then set the final button and
 * text state. Each callback posts its UI work with runOnUiThread and is dropped when the activity
 * is gone or finishing. onDestroy closes any open dialog and unregisters both listeners.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.adapter.SpinnerListAdapter;
import com.belrito.android.common.adapter.SpinnerListItem;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.listener.CallRecordingEventListener;
import com.belrito.android.common.listener.SecurityClassificationEventListener;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.common.module.SecurityClassificationManager;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Fragment for "In-call security" bar.
 */
public class IncallSecurityFragment extends Fragment implements View.OnClickListener,
        CallRecordingEventListener, SecurityClassificationEventListener {

    /**
     * Set only when classification is enabled; otherwise it stays null, and the matching branch in
     * onClick is never taken.
     */
    private ImageView securityOverrideSpinner;
    private TextView callSecurityLevelText;
    private LinearLayout securityControls;

    /**
     * Holds the most recent level picker. Each click on the spinner replaces it. The callbacks,
     * item clicks and onDestroy dismiss it through dismissSecurityOverrideSpinnerDialog.
     */
    private ThemedAlertDialog securityOverrideSpinnerDialog = null;
    /**
     * Fetched from the application singleton at construction, so it is available before any view
     * exists.
     */
    private SecurityClassificationManager securityManager = ClientCommonApplication.getInstance()
            .getSecurityClassificationManager();

    /* Call recording buttons */
    private LinearLayout recordingControls;
    /**
     * Status row for recording; recInfoMessage inside it shows processing, recording, paused or
     * unavailable text.
     */
    private LinearLayout recInfoBar;
    private TextView recInfoMessage;
    private ImageButton recBtn;
    private ImageButton stopBtn;

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.incall_security_layout, container, false);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Closes an open level dialog so it does not outlive the activity, then detaches from the
        // managers so no callbacks reach this fragment afterwards.
        dismissSecurityOverrideSpinnerDialog();
        securityManager.removeSecurityClassificationEventListener();
        CallRecordingManager.getInstance().setCallRecordingEventListener(null);
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onViewCreated(android.view.View,
     * android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Both groups are wired before super.onViewCreated.
        initSecurityClassification(view);
        initCallRecording(view);

        super.onViewCreated(view, savedInstanceState);
    }

    private void initSecurityClassification(View v) {
        securityControls = (LinearLayout) v.findViewById(R.id.securityControls);
        // When disabled, the whole group is hidden and no classification listener is registered
        // here.
        if (!securityManager.isSecurityClassificationEnabled()) {
            securityControls.setVisibility(View.GONE);
        } else {
            securityOverrideSpinner = (ImageView) v.findViewById(R.id.securityOverrideSpinner);
            securityOverrideSpinner.setOnClickListener(this);

            callSecurityLevelText = (TextView) v.findViewById(R.id.callSecurityLevelText);
            // Starts from the lowest level and is replaced by the current call's own level when a
            // call exists.
            String securityLevel = securityManager.getLowestSecurityLevel();
            // update call security level from current call's security level if in a
            // call
            Call currentCall = ClientCommonApplication.getInstance().getSipCallManager()
                    .getCurrentCall();
            if (currentCall != null) {
                securityLevel = currentCall.getSecurityLevel();
            }
            callSecurityLevelText.setText(securityLevel);
            // Must follow setText, because the colour is chosen by comparing the displayed text.
            updateSecurityLevelTextColor();
            // Registered last, after callSecurityLevelText is set, because the callbacks write to
            // it.
            securityManager.setSecurityClassificationEventListener(this);
        }
    }

    @Override
    public void onSecurityClassificationLevelModified(final String newSecurityClassificationLevel) {
        // Guards against callbacks arriving after the fragment is detached or the activity is
        // finishing, when getActivity() could be null.
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The pending request has resolved, so an open picker is closed before the new
                    // level is shown.
                    dismissSecurityOverrideSpinnerDialog();
                    callSecurityLevelText.setText(newSecurityClassificationLevel);
                    updateSecurityLevelTextColor();
                }
            });
        }
    }

    @Override
    public void onSecurityClassificationLevelModifyFailed() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissSecurityOverrideSpinnerDialog();
                    Toast.makeText(getActivity(), R.string.security_classification_change_failed,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onSecurityClassificationUpdated() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissSecurityOverrideSpinnerDialog();
                    updateSecurityLevelTextColor();
                    Toast.makeText(getActivity(), R.string.security_classification_updated,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onSecurityClassificationDisabled() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissSecurityOverrideSpinnerDialog();
                    Toast.makeText(getActivity(), R.string.security_classification_disabled,
                            Toast.LENGTH_SHORT).show();
                    // Hides the group for the rest of this view's life; nothing in this class
                    // shows it again.
                    securityControls.setVisibility(View.GONE);
                }
            });
        }
    }

    private void dismissSecurityOverrideSpinnerDialog() {
        // Safe to call with no dialog built yet or one already dismissed.
        if (securityOverrideSpinnerDialog != null && securityOverrideSpinnerDialog.isShowing()) {
            securityOverrideSpinnerDialog.dismiss();
        }
    }

    private void updateSecurityLevelTextColor() {
        // Normal colour when the displayed level equals the assigned level, red otherwise. For
        // example, a call whose level differs from the user's assigned level shows red.
        if (securityManager.getAssignedSecurityClassificationLevel().equals(
                callSecurityLevelText.getText())) {
            callSecurityLevelText.setTextColor(getResources().getColor(R.color.call_bar_text_color));
        } else {
            callSecurityLevelText.setTextColor(getResources().getColor(R.color.red));
        }
    }

    private void initCallRecording(View v) {
        recordingControls = (LinearLayout) v.findViewById(R.id.recordingControls);
        recInfoBar = (LinearLayout) v.findViewById(R.id.recordingInfo);
        recInfoMessage = (TextView) v.findViewById(R.id.recordingInfoMessage);
        recBtn = (ImageButton) v.findViewById(R.id.recBtn);
        recBtn.setOnClickListener(this);
        recBtn.setSelected(false);
        stopBtn = (ImageButton) v.findViewById(R.id.stopBtn);
        stopBtn.setOnClickListener(this);
        stopBtn.setEnabled(false);

        // init() runs before the enabled flag and mode are queried.
        CallRecordingManager.getInstance().init();
        if (!CallRecordingManager.getInstance().isCallRecordingEnabled()) {
            // INVISIBLE keeps the controls' space, while the info bar and message are removed from
            // the layout.
            recordingControls.setVisibility(View.INVISIBLE);
            recInfoBar.setVisibility(View.GONE);
            recInfoMessage.setVisibility(View.GONE);
        } else {
            recBtn.setBackgroundResource(R.drawable.call_button_security_record_stopped);
            recBtn.setSelected(false);
            // Set the layout according to the recording mode: hide or show the "Stop" button
            String mode = CallRecordingManager.getInstance().getMode();
            // "always" hides all controls. "always-pause-resume" and "on-demand" hide Stop.
            // "on-demand-user-start" shows it. An unrecognised mode leaves Stop visible but
            // disabled from the setup above.
            if ("always".equals(mode)) {
                recordingControls.setVisibility(View.GONE);
            } else if ("always-pause-resume".equals(mode)) {
                stopBtn.setVisibility(View.GONE);
            } else if ("on-demand".equals(mode)) {
                stopBtn.setVisibility(View.GONE);
            } else if ("on-demand-user-start".equals(mode)) {
                stopBtn.setVisibility(View.VISIBLE);
            }
            // If recording is already running when the view is built, the started callback is
            // replayed so the buttons match the current state.
            if (CallRecordingManager.getInstance().isRecording()) {
                onRecordingStarted();
            }
            // Registered only when recording is enabled, so a disabled feature never receives
            // recording callbacks here.
            CallRecordingManager.getInstance().setCallRecordingEventListener(this);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.belrito.android.common.listener.CallRecordingEventListener#
     * onRecordingStarted()
     */
    @Override
    public void onRecordingStarted() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The mode is read again at callback time rather than cached from
                    // initCallRecording.
                    String mode = CallRecordingManager.getInstance().getMode();
                    if ("always".equals(mode)) {
                        recBtn.setVisibility(View.GONE);
                        stopBtn.setVisibility(View.GONE);
                    } else if ("always-pause-resume".equals(mode)) {
                        // A selected record button with the started drawable marks active
                        // recording; pressing it then pauses, as handled in onClick.
                        recBtn.setBackgroundResource(R.drawable.call_button_security_record_started);
                        recBtn.setEnabled(true);
                        recBtn.setSelected(true);
                        stopBtn.setVisibility(View.GONE);
                    } else if ("on-demand".equals(mode)) {
                        recBtn.setBackgroundResource(R.drawable.call_button_security_record_started);
                        recBtn.setEnabled(true);
                        recBtn.setSelected(true);
                        stopBtn.setVisibility(View.GONE);
                    } else if ("on-demand-user-start".equals(mode)) {
                        recBtn.setBackgroundResource(R.drawable.call_button_security_record_started);
                        recBtn.setEnabled(true);
                        recBtn.setSelected(true);
                        stopBtn.setVisibility(View.VISIBLE);
                        stopBtn.setEnabled(true);
                    }
                    // The recording status is shown in every mode, including "always".
                    recInfoBar.setVisibility(View.VISIBLE);
                    recInfoMessage.setVisibility(View.VISIBLE);
                    recInfoMessage.setText(R.string.call_recording_recording);
                }
            });
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.belrito.android.common.listener.CallRecordingEventListener#
     * onRecordingStopped()
     */
    @Override
    public void onRecordingStopped() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Back to the idle look. The record button is re-enabled for a new start, and
                    // Stop is disabled until recording starts again.
                    recBtn.setBackgroundResource(R.drawable.call_button_security_record_stopped);
                    recBtn.setEnabled(true);
                    recBtn.setSelected(false);
                    stopBtn.setEnabled(false);
                    recInfoBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.belrito.android.common.listener.CallRecordingEventListener#
     * onRecordingPaused()
     */
    @Override
    public void onRecordingPaused() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unselected but enabled means the next press resumes. Stop stays enabled, so
                    // a paused recording can still be stopped.
                    recBtn.setSelected(false);
                    recBtn.setEnabled(true);
                    stopBtn.setEnabled(true);
                    recInfoBar.setVisibility(View.VISIBLE);
                    recInfoMessage.setVisibility(View.VISIBLE);
                    recInfoMessage.setText(R.string.call_recording_paused);
                }
            });
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.belrito.android.common.listener.CallRecordingEventListener#
     * onRecordingActionFail()
     */
    @Override
    public void onRecordingActionFail() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Both buttons stay disabled until a later started, stopped or paused callback
                    // enables the record button again.
                    recBtn.setEnabled(false);
                    stopBtn.setEnabled(false);
                    recInfoBar.setVisibility(View.VISIBLE);
                    recInfoMessage.setVisibility(View.VISIBLE);
                    recInfoMessage.setText(R.string.call_recording_unavailable);
                }
            });
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        if (v == securityOverrideSpinner) {
            // A null or empty list of allowed levels opens no dialog.
            final ArrayList<String> items = securityManager.getAllowedSecurityClassificationLevels();
            if (items == null || items.isEmpty()) {
                return;
            }
            ArrayList<SpinnerListItem> spinnerItems = new ArrayList<SpinnerListItem>();
            SpinnerListItem spinnerItem;
            for (String item : items) {
                spinnerItem = new SpinnerListItem(item);
                // The current level is matched case-insensitively, so its entry is shown checked.
                if (securityManager.getCurrentSecurityClassificationLevel().equalsIgnoreCase(item)) {
                    spinnerItem.setChecked(true);
                }
                spinnerItems.add(spinnerItem);
            }
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getActivity());
            ListView list = new ListView(getActivity());
            list.setDivider(getActivity().getResources().getDrawable(R.color.listitem_divider_color));
            list.setDividerHeight(1);
            list.setCacheColorHint(getActivity().getResources().getColor(R.color.listview_background));
            list.setAdapter(new SpinnerListAdapter(getActivity(), spinnerItems));
            builder.setTitle(R.string.change_my_classification_level).setContentView(list)
                    .setNegativeButton(R.string.cancel, null);
            // The dialog is built before the item listener is attached, and that listener
            // dismisses it through the field.
            securityOverrideSpinnerDialog = builder.build();
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dismissSecurityOverrideSpinnerDialog();
                    // The displayed level is not changed here; it changes only when
                    // onSecurityClassificationLevelModified runs.
                    securityManager.modifySecurityClassificationLevel(items.get(position));
                }
            });
            securityOverrideSpinnerDialog.show();
        } else if (v == recBtn) {
            // The record button stays disabled until a recording callback enables it. One button
            // toggles the state: not recording starts; recording and paused resumes; recording and
            // not paused pauses.
            recBtn.setEnabled(false);
            recInfoBar.setVisibility(View.VISIBLE);
            recInfoMessage.setVisibility(View.VISIBLE);
            recInfoMessage.setText(R.string.call_recording_processing);
            if (!CallRecordingManager.getInstance().isRecording()) {
                CallRecordingManager.getInstance().startRecording();
            } else {
                // if the recording is paused resume
                if (CallRecordingManager.getInstance().isPaused()) {
                    CallRecordingManager.getInstance().resumeRecording();
                } else {
                    CallRecordingManager.getInstance().pauseRecording();
                }
            }
        } else if (v == stopBtn) {
            // Only the record button is disabled here; onRecordingStopped re-enables it and
            // disables Stop.
            recBtn.setEnabled(false);
            recInfoBar.setVisibility(View.VISIBLE);
            recInfoMessage.setVisibility(View.VISIBLE);
            recInfoMessage.setText(R.string.call_recording_processing);
            CallRecordingManager.getInstance().stopRecording();
        }
    }

    /**
     * checks whether parent activity is alive.
     */
    private boolean isParentActivityAlive() {
        // False when the fragment has no activity or the activity is finishing, so callbacks skip
        // UI work.
        return (getActivity() != null && !getActivity().isFinishing());
    }
}
