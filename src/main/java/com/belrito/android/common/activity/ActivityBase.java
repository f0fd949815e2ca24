/*
 * Base for the app's activities: it shows a title and an up arrow on the action bar and links each
 * activity to the application's background event manager and idle tracking. onResume tells the
 * application that the activity state changed, checks for events, and then registers the activity
 * as listener. onPause clears that listener, so onNewEvent callbacks arrive only between resume
 * and pause. Every key, touch and trackball event reports usage to the idle state manager before
 * normal dispatch. onStop also reports a state change, and the home item acts as back.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.belrito.android.common.module.BackgroundEventListener;
import com.belrito.android.common.module.BackgroundEventManager;
import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

/*
 *
 * All activities within the client should extend this class
 *
 */

public abstract class ActivityBase extends ActionBarActivity implements BackgroundEventListener {
    private static final String TAG = Log.getTagClient(ActivityBase.class);

    /**
     * Set in onCreate and then used by onPause, onResume and onNewEvent; it is null until onCreate
     * has run.
     */
    private BackgroundEventManager backgroundgEventManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show title and up navigation on action bar
        ActionBar actionBar = getSupportActionBar();
        // setDisplayOptions(int) replaces the whole set of flags, so only the title and home-as-up
        // options are on after this call.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setHomeButtonEnabled(true);

        backgroundgEventManager = ClientCommonApplication.getInstance().getBackgroundEventManager();
    }

    @Override
    protected void onStop() {
        Log.started(TAG, "onStop()");

        // Update that activity state changed
        ClientCommonApplication.getInstance().notifyActivityStateChanged();

        super.onStop();
    }

    @Override
    protected void onPause() {
        // Clearing the listener here stops onNewEvent from being called on an activity that has
        // left the foreground.
        backgroundgEventManager.setListener(null);

        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.detector(TAG, "onResume()");

        super.onResume();

        // Update that activity state changed
        ClientCommonApplication.getInstance().notifyActivityStateChanged();


        // Checks for pending events before registering, so events raised while no activity was
        // listening are handled on return; later events come through onNewEvent.
        backgroundgEventManager.checkForEvents(this);
        backgroundgEventManager.setListener(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like the back key; the item is still passed on to the
                // superclass, and its result is returned.
                onBackPressed();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.detector(TAG, "dispatchKeyEvent()#started");        
        // Each key event counts as user activity for idle tracking before normal dispatch; the
        // touch and trackball handlers below do the same.
        ClientCommonApplication.getInstance().getIdleStateManager().notifyUsage();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Log.detector(TAG, "dispatchTouchEvent()#started");        
        ClientCommonApplication.getInstance().getIdleStateManager().notifyUsage();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        Log.detector(TAG, "dispatchTrackballEvent()#started");        
        ClientCommonApplication.getInstance().getIdleStateManager().notifyUsage();
        return super.dispatchTrackballEvent(ev);
    }

    @Override
    public void onNewEvent() {
        // Called while this activity is the registered listener, between onResume and onPause; it
        // runs the same check as onResume.
        backgroundgEventManager.checkForEvents(this);
        
    }
}
