/*
 * Hosts an indeterminate progress dialog in its own activity, so code holding only a Context can
 * show and hide it. showProgressDialog and hideProgressDialog start this activity with a show or
 * hide action, and processIntent acts on that action whether it arrives through onCreate or
 * onNewIntent. Cancelling the dialog, by the user or by a hide request, clears the field and
 * finishes the activity.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.belrito.android.utils.Log;

import org.belrito.android.R;

public class ProgressActivity extends Activity
{
	private static final String TAG = Log.getTagClient(ProgressActivity.class);

	public static final String ACTION_SHOW_PROGRESS_DIALOG = "com.belrito.android.common.activity.ACTION_SHOW_PROGRESS_DIALOG";
	public static final String ACTION_HIDE_PROGRESS_DIALOG = "com.belrito.android.common.activity.ACTION_HIDE_PROGRESS_DIALOG";

	protected ProgressDialog progressDialog;

	public static void showProgressDialog(Context ctx)
	{
		Intent progressIntent = new Intent(ctx, ProgressActivity.class);
		// NEW_TASK lets a non-activity Context, such as a service or the application, start this
		// activity.
		progressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		progressIntent.setAction(ProgressActivity.ACTION_SHOW_PROGRESS_DIALOG);
		ctx.startActivity(progressIntent);
	}

	public static void hideProgressDialog(Context ctx)
	{
		Intent progressIntent = new Intent(ctx, ProgressActivity.class);
		progressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		progressIntent.setAction(ProgressActivity.ACTION_HIDE_PROGRESS_DIALOG);
		ctx.startActivity(progressIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.d(TAG, "ProgressActivity:onCreate");

		// Process the intent
		processIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		Log.d(TAG, "ProgressActivity:onNewIntent");

		// Save the intent
		setIntent(intent);

		// Process the intent
		processIntent(intent);
	}

	private void processIntent(Intent intent)
	{
		String action = intent.getAction();
		if (ACTION_SHOW_PROGRESS_DIALOG.equalsIgnoreCase(action))
		{
			if (progressDialog != null)
			{
				// A repeated show request reuses the existing dialog instead of creating another
				// one.
				if (progressDialog.isShowing() == false)
					progressDialog.show();
			}
			else
			{
				String message = getString(R.string.processing);
				// The dialog has an empty title, is indeterminate and is cancelable, so the back
				// key ends it through the cancel listener below.
				progressDialog = ProgressDialog.show(this, "", message, true, true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						progressDialog = null;
						finish();
					}
				});
			}
		}
		else if (ACTION_HIDE_PROGRESS_DIALOG.equalsIgnoreCase(action))
		{
			if (progressDialog != null)
				progressDialog.cancel();
			else
				finish();
		}
		else
		{
			// Any other or missing action just closes the activity.
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		Log.d(TAG, "ProgressActivity:onDestroy");

		// Dismisses a dialog that is still showing so its window does not outlive the activity.
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}

		super.onDestroy();
	}
}
