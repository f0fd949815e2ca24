/*
 * Entry activity that never shows its own UI: it sends the user to another screen, then finishes
 * itself. If the native libraries are not loaded, or the build forbids rooted devices and this one
 * is rooted, it shows a toast and finishes instead. Otherwise the login state and call state
 * choose between the login, call and main activities. onNewIntent repeats this routing, and
 * onResume and onStop report activity state changes to the application.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.common.utils.RootingUtils;
import com.belrito.android.utils.Log;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class LauncherActivity extends Activity
{
	private static final String TAG = Log.getTagClient(LauncherActivity.class);
	/**
	 * Read once when the instance is created; startNeededActivity and its helpers use it for login
	 * and call state and as the Context for the login and call intents.
	 */
	private ClientCommonApplication app = ClientCommonApplication.getInstance();

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreate()#started this=" + this.toString());
		super.onCreate(savedInstanceState);
		if(!ClientCommonApplication.areLibsLoaded()){
			Toast.makeText(this, getString(R.string.application_not_compatible), Toast.LENGTH_LONG).show();
			finish();
		} else if(UCBuildTimeProperties.SHOULD_PREVENT_RUNNING_ON_ROOTED_DEVICE && RootingUtils.isPhoneRooted()) {
			Toast.makeText(this, getString(R.string.application_not_compatible_with_rooted_devices), Toast.LENGTH_LONG).show();
			finish();
		} else{
			requestWindowFeature(Window.FEATURE_NO_TITLE);			
			final Intent intent = getIntent();
			startNeededActivity(intent);
			finish();
		}
	}

	@Override
	protected void onStop() {
		ClientCommonApplication.getInstance().notifyActivityStateChanged();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ClientCommonApplication.getInstance().notifyActivityStateChanged();
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		startNeededActivity(intent);
		finish();
	}
	/**
	 * Login comes first: TSM is initialised and the login screen opened whenever the user is not
	 * logged in. Once logged in, an active call takes precedence over the main screen.
	 */
	private void startNeededActivity(final Intent launcherIntent){
		if (!app.isLoggedIn())
		{
			app.initTSM(this);
			startLoginActivity();
		}
		else
		{
			if(app.getSipCallManager().isCurrentlyCalling()){
			        startCallActivity();
			}
			else{		
				startMainActivity(launcherIntent);
			}
		}
	}

	private void startLoginActivity()
	{
		Intent log_in_intent = IntentUtils.createSingleTopActivityIntent(app, LoginActivity.class);
		log_in_intent.setAction("com.belrito.android.common.activity.LoginActivity.ACTION_LOGIN");
		startActivity(log_in_intent);
	}
	
	private void startCallActivity(){
	        Intent call_intent = IntentUtils.createSingleTopActivityIntent(app, VideoCallActivity.class);
	        startActivity(call_intent);	
	}

	/**
	 * Copies the launcher Intent's extras and action, so MainActivity sees how the app was
	 * launched.
	 */
	private void startMainActivity(final Intent launcherIntent)	{
		final Intent main_activity_intent = IntentUtils.createSingleTopActivityIntent(this, MainActivity.class);
		// add extras and action from the launcher Intent
		if(launcherIntent != null) {
			main_activity_intent.putExtras(launcherIntent);
			main_activity_intent.setAction(launcherIntent.getAction());
		}
		startActivity(main_activity_intent);
	}

}
