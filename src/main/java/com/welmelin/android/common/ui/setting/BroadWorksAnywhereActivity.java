/*
 * Shows the remote alerting-location settings: a check box for alerting all locations, and a list
 * of locations that each have their own active check box. Each change runs a request on a new
 * background thread behind a shared progress dialog. On success the whole configuration is fetched
 * again through retrieveAllConfig; on failure the local value is flipped back and the views are
 * redrawn. bwAnywhereData holds the last fetched configuration and is read by the check box, the
 * list and item clicks. Tapping an item fetches that location, copies its fields into default
 * shared preferences and opens BroadWorksAnywhereLocActivity, which reads them; the add button
 * clears those keys first.
 */
package com.welmelin.android.common.ui.setting;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class BroadWorksAnywhereActivity extends ListActivity {
   static final int DIALOG_CONFIG_ID = 0;
   private CheckBox chkBoxAlertAllLoc;
   private ProgressDialog progressDialog;
   private Handler uiHandler;
   /**
    * Created by showLocList the first time it gets a non-null list, then refilled in place; set
    * back to null when a later list is null.
    */
   private BroadWorksAnywhereLocListAdapter bwalla;
   private Button btnAddLoc;
   
   private XsiRequestManager xsiRequestManager;
   /**
    * Latest configuration from the server. It starts as an empty object in onCreate and is
    * replaced by each successful fetch; a failed fetch leaves the previous one in place.
    */
   private BroadWorksAnywhereData bwAnywhereData;
   
   /**
    * Copies the cached alert-all flag onto the check box; it touches a view, so callers run it on
    * the UI thread.
    */
   private void showFeatureList(){
      chkBoxAlertAllLoc.setChecked(bwAnywhereData.shouldAlertAllLocations());
   }
   
   /**
    * Called by the adapter when a row's check box is tapped. The flag is set directly on the
    * location object, which is the same object the adapter's list holds. If the request fails, the
    * flag is set back to its old value and the list is redrawn from the cache. On success the full
    * configuration is reloaded, and that reload also closes the dialog.
    */
   public void enableLocRequest(final boolean enable, BroadWorksAnywhereLocData location){
      final BroadWorksAnywhereLocData locationData = location;
      showProgressDialog();
      new Thread(new Runnable(){
         @Override
         public void run(){
            boolean hasError = false;
            locationData.setActive(enable);
            try{
               // The location is addressed on the server by its own telephone number.
               xsiRequestManager.putBroadWorksAnywhereLocServicesRequest(locationData.getTelephoneNumber(), locationData);
            }catch(XsiException e){
               XsiErrorToastUtil.showToast(BroadWorksAnywhereActivity.this, e);
               hasError = true;
               locationData.setActive(!enable);
               uiHandler.post(new Runnable(){
                  @Override
                  public void run(){
                     showLocList(bwAnywhereData.getLocations());
                  }
               });
               hideProgressDialog();
            }
            // retrieveAllConfig asks for its own dialog, but showProgressDialog skips a second one
            // while this one is still showing, so one dialog stays up until the reload ends.
            if(!hasError){
               retrieveAllConfig();
            }
         }
      }).start();
   }
   
   private void showProgressDialog() {
      // Posted to the UI thread because background threads call this too. The showing check keeps
      // overlapping requests from stacking dialogs.
      runOnUiThread(new Runnable() {
         public void run() {
            String message = getString(R.string.please_wait);
            if (progressDialog == null || !progressDialog.isShowing()) {
               progressDialog = ProgressDialog.show(BroadWorksAnywhereActivity.this, "", message, true);
            } 
         }
      });
   }

   private void hideProgressDialog() {
      runOnUiThread(new Runnable() {
         public void run() {
            if (progressDialog != null && progressDialog.isShowing()) {
               progressDialog.dismiss();
            }
         }
      });
   }
   
   /**
    * Three cases. On the first call a non-null list creates and installs the adapter, while a null
    * list installs a null adapter and leaves the list empty. On later calls the adapter either
    * gets the new list and redraws, or is dropped when the list is null. Runs on the UI thread.
    */
   private void showLocList(ArrayList<BroadWorksAnywhereLocData> locations){
      if(bwalla == null){
         if(locations != null){
            bwalla = new BroadWorksAnywhereLocListAdapter(this, locations);
         }
         setListAdapter(bwalla);
      }else{
         if(locations != null){
            // The reference is swapped rather than copied, so the adapter reads the same objects
            // that enableLocRequest changes.
            bwalla.locArrayList = locations;
            bwalla.notifyDataSetChanged();
         }else{
            bwalla = null;
            setListAdapter(bwalla);
         }
      }

   }
   
   /**
    * Fetches the full configuration on a worker thread and records in CallSettings whether the
    * feature is enabled. Then, on the UI thread, it redraws the check box and list and closes the
    * dialog. The redraw also runs after an error, and then shows the previously cached data.
    */
   private void retrieveConfigRequest() {
      showProgressDialog();
      new Thread(new Runnable() {
         @Override
         public void run() {
            try{
               bwAnywhereData = xsiRequestManager.getBroadWorksAnywhereServicesRequest();
               CallSettings.getInstance().setHasAnywhere(bwAnywhereData.isEnabled());
            } catch (final XsiException e) {
               XsiErrorToastUtil.showToast(BroadWorksAnywhereActivity.this, e);
            }
            uiHandler.post(new Runnable() {
               @Override
               public void run() {
                  showFeatureList();
                  showLocList(bwAnywhereData.getLocations());
                  hideProgressDialog();
               }
            });
         }
      }).start();
   }
   
   /**
    * Single entry point for reloading; used on resume and after each successful change.
    */
   public void retrieveAllConfig() {
      retrieveConfigRequest();

   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The views are first filled from an empty configuration; the real data arrives when
      // onResume triggers the first fetch.
      setContentView(R.layout.broadworksanywhere);
      setTitle(R.string.callsettings_broadworks_anywhere);
      uiHandler = new Handler();
      bwAnywhereData = new BroadWorksAnywhereData();
      xsiRequestManager = ClientCommonApplication.getInstance().createXsiRequestManager();
      
      chkBoxAlertAllLoc = (CheckBox) findViewById(R.id.allalertlocenabled);
      chkBoxAlertAllLoc.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            showProgressDialog();
            new Thread(new Runnable(){
               @Override
               public void run(){
                  boolean hasError = false;
                  try{
                     // The check box has already toggled when onClick runs, so isChecked is the
                     // newly requested value.
                     bwAnywhereData.setAlertAllLocations(chkBoxAlertAllLoc.isChecked());
                     xsiRequestManager.putBroadWorksAnywhereServicesRequest(bwAnywhereData);
                  }catch(XsiException e){
                     XsiErrorToastUtil.showToast(BroadWorksAnywhereActivity.this, e);
                     hasError = true;
                  }
                  if(hasError){
                     // Inverting the cached flag restores the value from before the click, which
                     // is then put back on the check box.
                     bwAnywhereData.setAlertAllLocations(!bwAnywhereData.shouldAlertAllLocations());
                     uiHandler.post(new Runnable(){
                        @Override
                        public void run(){
                           showFeatureList();
                        }
                     });
                     hideProgressDialog();
                  }else{
                     retrieveAllConfig();
                  }
               }
            }).start();
         }
      });
      
      btnAddLoc = (Button) findViewById(R.id.broadworksanywhereaddbutton);
      btnAddLoc.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Clears every location key so the editor opens blank. The intent carries no number
            // extra, so the editor treats this as a new location.
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(BroadWorksAnywhereActivity.this);
            SharedPreferences.Editor prefEditor = sharedPrefs.edit();
            prefEditor.remove(BroadWorksAnywhereLocActivity.EXTRA_TELEPHONE_NUMBER);
            prefEditor.remove("alertloc_description");
            prefEditor.remove("alertloc_active");
            prefEditor.remove("alertloc_outbound_alternative_number");
            prefEditor.remove("alertloc_call_control");
            prefEditor.remove("alertloc_diversion_inhibitor");
            prefEditor.remove("alertloc_answer_confirmation");
            prefEditor.commit();
            Intent i = new Intent(BroadWorksAnywhereActivity.this, BroadWorksAnywhereLocActivity.class);
            startActivity(i);
         }
      });
      showFeatureList();
      showLocList(bwAnywhereData.getLocations());
   }
   
   @Override
   protected void onListItemClick(ListView l, View v, final int position, long id){
      super.onListItemClick(l,v,position,id);
      new Thread(new Runnable(){
         @Override
         public void run(){
            try{
               // The row position indexes bwAnywhereData's location list, the same list the
               // adapter was given.
               final BroadWorksAnywhereLocData result = xsiRequestManager.getBroadWorksAnywhereLocServicesRequest(bwAnywhereData.getLocations().get(position).getTelephoneNumber());
               uiHandler.post(new Runnable(){
                  @Override
                  public void run(){
                     SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(BroadWorksAnywhereActivity.this);
                     SharedPreferences.Editor prefEditor = sharedPrefs.edit();
                     if(result.getTelephoneNumber() != null){
                        prefEditor.putString(BroadWorksAnywhereLocActivity.EXTRA_TELEPHONE_NUMBER, result.getTelephoneNumber());
                     }else{
                        prefEditor.remove(BroadWorksAnywhereLocActivity.EXTRA_TELEPHONE_NUMBER);
                     }
                     if(result.getDescription() != null){
                        prefEditor.putString("alertloc_description", result.getDescription());
                     }else{
                        prefEditor.remove("alertloc_description");
                     }
                     prefEditor.putBoolean("alertloc_active", result.isActive());
                     prefEditor.putBoolean("alertloc_call_control", result.hasCallControl());
                     prefEditor.putBoolean("alertloc_diversion_inhibitor", result.useDiversionInhibitor());
                     prefEditor.putBoolean("alertloc_answer_confirmation", result.hasAnswerConfirmation());
                     prefEditor.commit();
                     Intent i = new Intent(BroadWorksAnywhereActivity.this, BroadWorksAnywhereLocActivity.class);
                     i.putExtra(BroadWorksAnywhereLocActivity.EXTRA_TELEPHONE_NUMBER, bwAnywhereData.getLocations().get(position).getTelephoneNumber()); 
                     startActivity(i);
                  }
               });
            }catch(XsiException e){
               XsiErrorToastUtil.showToast(BroadWorksAnywhereActivity.this, e);
            }
         }
      }).start();
      
   }
   
   @Override
   protected void onResume() {
      super.onResume();
      // Reloads on every return to this screen, so edits made in the location editor appear here.
      retrieveAllConfig();
      ClientCommonApplication.getInstance().notifyActivityStateChanged();
   }
   
   @Override
   protected void onStop() {
      // Notified before super.onStop, matching the same call in onResume.
      ClientCommonApplication.getInstance().notifyActivityStateChanged();
      super.onStop();
   }
   
   /**
    * Renders one row per location: the description, or a generic phone-number label when it is
    * empty, above the number, plus an active check box. Taps on that check box go to
    * enableLocRequest, so the context must be a BroadWorksAnywhereActivity because of the cast.
    */
   public static class BroadWorksAnywhereLocListAdapter extends BaseAdapter {
      private LayoutInflater mInflater;
      private ArrayList<BroadWorksAnywhereLocData> locArrayList;
      private Context context;
      
      static class ViewHolder {
         TextView txtLabel1;
         TextView txtLabel2;
         CheckBox chkboxFeature;
       }
      
      public BroadWorksAnywhereLocListAdapter(Context context, ArrayList<BroadWorksAnywhereLocData> results) {
         this.context = context;
         locArrayList = results;
         mInflater = LayoutInflater.from(context);
      }

      @Override
      public int getCount() {
         // showLocList only builds or refills the adapter with a non-null list.
         return locArrayList.size();
      }

      @Override
      public Object getItem(int position) {
         return locArrayList.get(position);
      }

      @Override
      public long getItemId(int position) {
         // The row position doubles as the id, since locations carry no separate id here.
         return position;
      }
      
      @Override
      public View getView(final int position, View convertView, ViewGroup parent) {
         ViewHolder holder;
         int resourceID = R.layout.broadworksanywhere_entry;
         
         // New rows are inflated once, and their child views are cached in a ViewHolder on the
         // tag; recycled rows reuse that holder.
         if (convertView == null) {
            convertView = mInflater.inflate(resourceID, null);
            holder = new ViewHolder();
            holder.txtLabel1 = (TextView) convertView.findViewById(R.id.label);
            holder.txtLabel2 = (TextView) convertView.findViewById(R.id.label2);
            holder.chkboxFeature = (CheckBox) convertView.findViewById(R.id.featureenabled);

            convertView.setTag(holder);
         } else {
            holder = (ViewHolder) convertView.getTag();
         }

         if (TextUtils.isEmpty(locArrayList.get(position).getDescription())) {
           holder.txtLabel1.setText(R.string.phonenumber);
         } else {
           holder.txtLabel1.setText(locArrayList.get(position).getDescription());
         }
         holder.txtLabel2.setText(locArrayList.get(position).getTelephoneNumber());
         
         holder.chkboxFeature.setChecked(locArrayList.get(position).isActive());
         // The listener is replaced on every bind, so a recycled row acts on the position it
         // currently shows.
         holder.chkboxFeature.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
               BroadWorksAnywhereLocData location = locArrayList.get(position);
               if(location != null){
                  ((BroadWorksAnywhereActivity) context).enableLocRequest(((CheckBox) v).isChecked(), location);
               }
            }
         });
         return convertView;
      }
   }
}
