/*
 * Edits one alerting location through a preference screen whose values live in default shared
 * preferences, filled in by the list screen before this one opens. If the intent has no number
 * extra, a new location is being added: Done becomes Add, starts disabled until a number is typed,
 * and Delete is hidden. Done builds a location object from the stored values and posts or puts it
 * on a worker thread, Delete removes the location by number, and each closes the screen on
 * success. A change listener, registered only while the screen is resumed, keeps the summaries and
 * the Add button in step with edits.
 */
package com.welmelin.android.common.ui.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.belrito.android.common.preference.EditTextPreference;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.exception.XsiException;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class BroadWorksAnywhereLocActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
   /**
    * Serves both as the intent extra name and as the preference key of the number field.
    */
   public static final String EXTRA_TELEPHONE_NUMBER = "alertloc_tn";
   private Button btnDone;
   private Button btnDelete;
   private Button btnRevert;
   private XsiRequestManager xsiRequestManager;
   private Handler uiHandler;
   
   /**
    * Number of the location being edited, as passed in the intent; null when adding.
    */
   private String tn;
   private boolean bAddingLoc = false;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.broadworksanywhereloc);
      setTitle(R.string.callsettings_broadworks_anywhere);
      addPreferencesFromResource(R.xml.broadworksanywherelocpref);
      
      if (getIntent() != null) {
         tn = getIntent().getStringExtra(EXTRA_TELEPHONE_NUMBER);
      }
      
      uiHandler = new Handler();

      xsiRequestManager = ClientCommonApplication.getInstance().createXsiRequestManager();

      btnDone = (Button) findViewById(R.id.broadworksanywherelocdonebutton);
      btnDelete = (Button) findViewById(R.id.broadworksanywherelocdeletebutton);
      btnRevert = (Button) findViewById(R.id.broadworksanywherelocrevertbutton);
      
      if (tn == null) {
         bAddingLoc = true;
         btnDone.setText(R.string.add);
         btnDone.setEnabled(false);
         btnDelete.setVisibility(View.GONE);
      } 
      
      btnDone.setOnClickListener(new Button.OnClickListener() {
         public void onClick(View v) {
            addUpdateLocRequest(bAddingLoc, tn);
         }
      });

      btnDelete.setOnClickListener(new Button.OnClickListener() {
         public void onClick(View v) {
            deleteLocRequest(tn);
         }
      });

      btnRevert.setOnClickListener(new Button.OnClickListener() {
         public void onClick(View v) {
            finish();
         }
      });
      
      // Optional fields are removed according to configuration flags; description and number show
      // their stored values as summaries.
      Preference alert_locations = findPreference("alert_locations");
      if(alert_locations != null){
         SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
         Preference description = findPreference("alertloc_description");
         if(!ClientCommonApplication.getInstance().getUCConfiguration().isBroadworksAnywhereDescriptionShown()){
            ((PreferenceGroup)alert_locations).removePreference(description);
         }else{
            description.setSummary(sp.getString("alertloc_description", "")); 
         }
         Preference telephone_number = findPreference("alertloc_tn");
         telephone_number.setSummary(sp.getString("alertloc_tn", "")); 
         
         CheckBoxPreference call_control = (CheckBoxPreference)findPreference("alertloc_call_control");
         if(!ClientCommonApplication.getInstance().getUCConfiguration().isBroadworksAnywhereCallControlShown()){
            ((PreferenceGroup)alert_locations).removePreference(call_control);
         }
         if(!ClientCommonApplication.getInstance().getUCConfiguration().isBroadworksAnywhereDiversionInhibitorShown()){
            CheckBoxPreference diversion_inhibitor = (CheckBoxPreference)findPreference("alertloc_diversion_inhibitor");
            ((PreferenceGroup)alert_locations).removePreference(diversion_inhibitor);
         }
         if(!ClientCommonApplication.getInstance().getUCConfiguration().isBroadworksAnywhereAnswerConfirmationShown()){
            CheckBoxPreference answer_confirmation = (CheckBoxPreference)findPreference("alertloc_answer_confirmation");
            ((PreferenceGroup)alert_locations).removePreference(answer_confirmation);
         }
      } 
   }

   /**
    * Reads every field from shared preferences on a worker thread. Booleans that were never stored
    * fall back to configured defaults, and strings fall back to empty. Adding posts the new
    * location; updating puts it under _tn, the number it was opened with, so the number itself can
    * be changed. The screen closes only on success; after an error it stays open with a toast.
    */
   private void addUpdateLocRequest(final boolean bAdding, final String _tn) {
      new Thread(new Runnable() {
         @Override
         public void run() {
            final BroadWorksAnywhereLocData config = new BroadWorksAnywhereLocData();
            final SharedPreferences sharedPrefs = BroadWorksAnywhereLocActivity.this.getPreferenceScreen().getSharedPreferences();
            config.setTelephoneNumber(new String(sharedPrefs.getString("alertloc_tn", "")));
            config.setDescription(new String(sharedPrefs.getString("alertloc_description", "")));
            config.setActive(sharedPrefs.getBoolean("alertloc_active", false));
            config.setCallControl(sharedPrefs.getBoolean("alertloc_call_control", ClientCommonApplication.getInstance().getUCConfiguration().getBroadworksAnywhereCallControlDefault()));
            config.setUseDiversionInhibitor(sharedPrefs.getBoolean("alertloc_diversion_inhibitor", ClientCommonApplication.getInstance().getUCConfiguration().getBroadworksAnywhereDiversionInhibitorDefault()));
            config.setAnswerConfirmation(sharedPrefs.getBoolean("alertloc_answer_confirmation", ClientCommonApplication.getInstance().getUCConfiguration().getBroadworksAnywhereAnswerConfirmationDefault()));
            boolean hasError = false;
            try {
               if (bAdding) {
                  xsiRequestManager.postBroadWorksAnywhereLocServicesRequest(config);
               }
               else {
                  xsiRequestManager.putBroadWorksAnywhereLocServicesRequest(_tn, config);
               }
            }catch (XsiException e) {
               XsiErrorToastUtil.showToast(BroadWorksAnywhereLocActivity.this, e);
               hasError = true;
            }
            if(!hasError){
               uiHandler.post(new Runnable() {
                  public void run() {
                     finish();
                  }
               });
            }
         }
      }).start();
   }
   
   /**
    * An exception or a false result both leave the screen open and show an error toast joined from
    * two strings.
    */
   private void deleteLocRequest(final String _tn) {
      new Thread(new Runnable() {
         @Override
         public void run() {
            boolean response = false;
            try{
               response = xsiRequestManager.deleteBroadWorksAnywhereLocServicesRequest(_tn);
            }catch(XsiException e){
            }
            final boolean finalResponse = response;
            uiHandler.post(new Runnable(){
               public void run(){
                  if(finalResponse == true){
                     finish();
                  }else{
                     Toast.makeText(BroadWorksAnywhereLocActivity.this, getString(R.string.error) + getString(R.string.callsettings_alertloc_delete_loc_failure), Toast.LENGTH_SHORT).show();
                  }
               }
            });
         }
      }).start();
   }
   
   @Override
   protected void onPause() {
      getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
      // Finishing here closes the editor whenever it leaves the foreground, so it is not resumed
      // from the back stack.
      finish();
      super.onPause();
   }

   @Override
   protected void onResume() {
      super.onResume();
      getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
   }

   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
      Preference pref = findPreference(key);
      if (pref instanceof EditTextPreference) {
         EditTextPreference etp = (EditTextPreference) pref;
         if (pref.getKey().equals("alertloc_tn")) {
            pref.setSummary(etp.getText());
            if (bAddingLoc) {
               if (etp.getText().length() > 0) {
                  btnDone.setEnabled(true);
               }
               else {
                  btnDone.setEnabled(false);
               }
             }
         }
         if (pref.getKey().equals("alertloc_description")) {
            pref.setSummary(etp.getText());
         }
      }
   }
}
