/*
 * Shows and edits the simultaneous-ring settings, which are an enabled flag, a do-not-ring flag
 * and a list of phone or SIP addresses, and keeps them in step with the server through
 * XsiRequestManager. Each checkbox change, delete or dialog edit first changes the local
 * simRingData, then calls saveChanges. saveChanges sends the whole object on a worker thread and
 * then calls loadData to read it back. loadData posts the result to the UI thread through
 * uiHandler, where updateDataAndUI rebuilds the checkboxes and the list. The controls stay
 * disabled from the start of a save until that reload has finished or failed.
 */
package com.welmelin.android.common.ui.setting;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SimRingLocData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The list rows come from SimRingListAdapter. A tap edits an entry, a long press deletes it, and
 * the add button opens the same dialog in add mode.
 */
public class SimRingActivity extends ListActivity {
    static final int DIALOG_CONFIG_ID = 0;
    private SimRingListAdapter adapter = null;
    private CheckBox chkBoxEnable;
    private CheckBox chkBoxDoNotRing;
    /**
     * The local copy of the settings that the listeners change and that is sent as a whole on
     * every save. It starts empty in onCreate and is replaced field by field in updateDataAndUI.
     */
    private SimRingData simRingData = null;
    private Button btnAddItem;
    /**
     * Created on the UI thread in onCreate, so runnables posted from worker threads run on the UI
     * thread and can touch views.
     */
    private Handler uiHandler;

    private XsiRequestManager xsiRequestManager;

    private void updateChecks() {
        chkBoxEnable.setChecked(simRingData.isEnabled());
        chkBoxDoNotRing.setChecked(simRingData.isDoNotRing());
    }

    /**
     * Creates the adapter on first use and afterwards swaps its backing list and refreshes it. A
     * null list removes the adapter, so the list shows no rows; if no adapter exists yet,
     * setListAdapter is called with null.
     */
    private void updateEntryList(ArrayList<SimRingLocData> entryList) {
        if(adapter == null) {
            if(entryList != null)
                adapter = new SimRingListAdapter(SimRingActivity.this, entryList);
            setListAdapter(adapter);
        } else {
            if(entryList != null) {
                adapter.itemArrayList = entryList;
                adapter.notifyDataSetChanged();
            } else {
                adapter = null;
                setListAdapter(adapter);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callsettings_sim_ring);
        setTitle(R.string.callsettings_sim_ringing);
        // No data is loaded here; the first load happens in onResume, which always follows
        // onCreate.
        uiHandler = new Handler();
        simRingData = new SimRingData();
        xsiRequestManager = ClientCommonApplication.getInstance().createXsiRequestManager();
        
        chkBoxEnable = (CheckBox)findViewById(R.id.chkbox_enable);
        chkBoxEnable.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
               simRingData.setEnabled(chkBoxEnable.isChecked());
               saveChanges();
           }
        });

        chkBoxDoNotRing = (CheckBox)findViewById(R.id.chkbox_donotring);
        chkBoxDoNotRing.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
               simRingData.setDoNotRing(chkBoxDoNotRing.isChecked());
               saveChanges();
           }
        });

        btnAddItem = (Button)findViewById(R.id.add_button);
        btnAddItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Position -1 together with null data is what showModifyDialog treats as add mode.
                showModifyDialog(-1, null);
            }
        });

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
           public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
               onListItemLongClick(v, pos, id);
               // Returning true consumes the long press, so the normal item click (the edit
               // dialog) does not also fire.
               return true;
           }
        });
    }

    /**
     * Asks for confirmation and then removes the chosen entry from simRingData. The item is looked
     * up by position in the current adapter.
     */
    protected void onListItemLongClick(View v, int pos, long id) {        
        final SimRingLocData data = ((SimRingListAdapter) getListAdapter()).getItem(pos);
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
        builder.setTitle(R.string.callsettings_sim_ringing_delete)
        .setMessage(R.string.callsettings_sim_ringing_delete_question)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                simRingData.getSimRingItems().remove(data);
                // With no addresses left, the feature is switched off before saving, so the server
                // is never sent an enabled setting with an empty list.
                if(simRingData.getSimRingItems().size() == 0) {
                    simRingData.setEnabled(false);
                }
                saveChanges();
                dialog.dismiss();
            }
        })
        .setNegativeButton(R.string.cancel, null)
        .build()
        .show();
    }

    /**
     * Disables every control before the request so the user cannot start another change while one
     * is in flight. They are enabled again only by updateDataAndUI or by the error path in
     * loadData.
     */
    private void saveChanges() {
        chkBoxEnable.setEnabled(false);
        chkBoxDoNotRing.setEnabled(false);
        btnAddItem.setEnabled(false);
        getListView().setEnabled(false);

        final Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    xsiRequestManager.putSimRingServicesRequest(simRingData);
                }catch(XsiException ex){
                    XsiErrorToastUtil.showToast(SimRingActivity.this, ex);
                }
                // Reloads whether or not the PUT succeeded, so the screen always ends up showing
                // what the server holds rather than the local edit.
                loadData();
            }
        });
        thread.start();
    }

    /**
     * Fetches the settings on a new thread, since network calls may not run on the UI thread.
     * Success hands the result to updateDataAndUI; an XsiException shows an error and only
     * re-enables the controls, leaving the current data on screen.
     */
    private void loadData() {
        final Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    final SimRingData result = xsiRequestManager.getSimRingServicesRequest();
                    uiHandler.post(new Runnable() {
                        public void run() {
                            updateDataAndUI(result);
                        }
                    });
                }catch(XsiException e){
                    XsiErrorToastUtil.showToast(SimRingActivity.this, e);
                    uiHandler.post(new Runnable() {
                        public void run() {
                            chkBoxEnable.setEnabled(true);
                            chkBoxDoNotRing.setEnabled(true);
                            btnAddItem.setEnabled(true);
                            getListView().setEnabled(true);
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * A null result is treated as a network error: a toast is shown and the local state is reset
     * to disabled, do-not-ring off and no entries. For example, this makes both checkboxes
     * unchecked and removes the list adapter.
     */
    private void updateDataAndUI(SimRingData result) {
        chkBoxEnable.setEnabled(true);
        chkBoxDoNotRing.setEnabled(true);
        btnAddItem.setEnabled(true);
        getListView().setEnabled(true);

        if(result != null) {
            simRingData.setEnabled(result.isEnabled());
            simRingData.setDoNotRing(result.isDoNotRing());
            simRingData.setSimRingItems(result.getSimRingItems());
        } else {
            Toast.makeText(this, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
            simRingData.setEnabled(false);
            simRingData.setDoNotRing(false);
            simRingData.setSimRingItems(null);
        }

        updateChecks();
        updateEntryList(simRingData.getSimRingItems());

        btnAddItem.setEnabled(true);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        showModifyDialog(position, ((SimRingListAdapter)getListAdapter()).getItem(position));
    }

    /**
     * Builds the add/edit dialog. When editing, the fields are prefilled from data and the
     * positive button writes back to the same object, replacing position pos in the list. When
     * adding, a new SimRingLocData is appended, and the list is created first if it is null.
     */
    private void showModifyDialog(final int pos, final SimRingLocData data) {
        LayoutInflater factory = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout content =  (LinearLayout)factory.inflate(R.layout.callsettings_sim_ring_popup, null);
        int offsetTopBottom = ContextUtils.translateDimensionToPixels(this, R.dimen.viewOffsetMedium);
        content.setPadding(0, offsetTopBottom, 0, offsetTopBottom);

        final CheckBox answerConfirmationRequired = (CheckBox)content.findViewById(R.id.answer_confirmation_required);
        final EditText phoneOrSipUri = (EditText)content.findViewById(R.id.phone_or_sipuri);

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
        if(pos == -1 && data == null) {
            builder.setTitle(R.string.callsettings_sim_ringing_add);
        } else {
            builder.setTitle(R.string.callsettings_sim_ringing_edit);
            answerConfirmationRequired.setChecked(data.isAnswerConfirmationRequired());
            phoneOrSipUri.setText(data.getAddress());
        }

        builder.setContentView(content)
        .setCancelable(true)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                boolean isInputValid = false;
                if(isEntryInputValid(phoneOrSipUri.getText().toString())) {
                    isInputValid = true;
                    if(pos == -1 && data == null) {
                        SimRingLocData newitem = new SimRingLocData();
                        newitem.setAnswerConfirmationRequired(answerConfirmationRequired.isChecked());
                        newitem.setAddress(phoneOrSipUri.getText().toString());
                        if(simRingData.getSimRingItems() == null) {
                            simRingData.setSimRingItems(new ArrayList<SimRingLocData>());
                        }
                        simRingData.getSimRingItems().add(newitem);
                    } else {
                        data.setAnswerConfirmationRequired(answerConfirmationRequired.isChecked());
                        data.setAddress(phoneOrSipUri.getText().toString());
                        simRingData.getSimRingItems().set(pos, data);
                    }
                } else {
                    Toast.makeText(SimRingActivity.this, getString(R.string.error) + " invalid input", Toast.LENGTH_SHORT).show();
                }

                // The dialog is dismissed and saved only on valid input; otherwise only the error
                // toast is shown.
                if(isInputValid) {
                    saveChanges();
                    dialog.dismiss();
                }
            }
        })
        .setNegativeButton(R.string.cancel, null)
        .build().show();             
    }

    /**
     * Rejects only null or empty text, so a value such as " " is accepted and saved as is.
     */
    private boolean isEntryInputValid(String phoneOrSipUri) {
        if(TextUtils.isEmpty(phoneOrSipUri)) {
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
        // Reloads on every resume, so returning to the screen always shows the current server
        // state.
        loadData();
    }

    @Override
    protected void onStop() {
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
        super.onStop();
    }

    /**
     * Backs the list with the given ArrayList of entries and shows each one in the framework
     * preference row layout: the address as title and the confirmation setting as summary.
     */
    public static class SimRingListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<SimRingLocData> itemArrayList;
        private Context context;

        public SimRingListAdapter(Context context, ArrayList<SimRingLocData> results) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
            itemArrayList = results;
        }

        public int getCount() {
            return itemArrayList.size();
        }

        public SimRingLocData getItem(int position) {
            return itemArrayList.get(position);
        }

        public long getItemId(int position) {
            // The id is the row position, so ids change when earlier entries are removed.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when
            // a row is first inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.preference, null);
                holder = new ViewHolder();
                holder.phoneOrSipUri = (TextView) convertView.findViewById(android.R.id.title);
                holder.answerConfirmationRequired = (TextView) convertView.findViewById(android.R.id.summary);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.phoneOrSipUri.setText(itemArrayList.get(position).getAddress());
            holder.answerConfirmationRequired.setText(itemArrayList.get(position).isAnswerConfirmationRequired()?
                context.getString(R.string.callsettings_sim_ringing_confirmation_required): context.getString(R.string.callsettings_sim_ringing_confirmation_not_required));
            return convertView;
        }

        static class ViewHolder {
            TextView phoneOrSipUri;
            TextView answerConfirmationRequired;
        }
    }	
}
