/*
 * Lets the user edit their own presence: an avatar, a personal message and one status option, with
 * the status and message sent together when Done is pressed. onCreate fills the views from the
 * shared OwnPresenceManager and OwnAvatarManager and registers for avatar changes, and onDestroy
 * removes that registration. Tapping the avatar opens a source dialog. A camera or gallery result
 * comes back to onActivityResult and is handed to CropImageActivity, and the cropped bitmap is
 * applied on a ChangeAvatarThread. The camera target URI is kept across recreation through the
 * saved instance state.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.contacts.avatars.OwnAvatarManager;
import com.belrito.android.common.cropping.CropImageActivity;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.OwnAvatarChangedListener;
import com.belrito.android.xmpp.OwnPresenceManager;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.ContactStatus;

public class PresenceEditActivity extends ActivityBase implements View.OnClickListener, OwnAvatarChangedListener
{
	private static final String TAG = Log.getTagClient(PresenceEditActivity.class);

	public static final String EXTRA_AVATAR = "extra_avatar";

	/**
	 * Command values carried by each DialogListItem in the avatar source dialog and matched in
	 * startAvatarChangeActivity.
	 */
	private static final int AVATAROPTION_CAMERA = 0;
	private static final int AVATAROPTION_SELECT = 1;
	private static final int AVATAROPTION_CLEAR = 2;
	/**
	 * Camera capture and gallery selection share this request code; onActivityResult tells them
	 * apart by the returned intent.
	 */
	private static final int YOUR_SELECT_PICTURE_REQUEST_CODE = 18171;
	private static final int CROP_REQUEST_CODE = 18173;
	private static final String CAMERA_AVATAR_DIRECTORY = "Pictures";
	private static final String STATE_CAMERA_AVATAR_FILE_URI = "state_camera_avatar_file_uri";
	/**
	 * File URI the camera app is told to write to. It is needed when the result arrives, because a
	 * camera result may carry no data, and it is saved in onSaveInstanceState so it survives the
	 * activity being recreated while the camera app is in front.
	 */
	private Uri cameraAvatarFileUri;

	private ImageView avatar;
	private EditText message;
	private CheckedTextView online;
	private CheckedTextView away;
	private CheckedTextView busy;
	private CheckedTextView invisible;
	private CheckedTextView offline;
	private Button done;
	private Button cancel;

	private OwnAvatarManager ownAvatarManager = ClientCommonApplication.getInstance().getOwnAvatarManager();
	private OwnPresenceManager ownPresenceManager = ClientCommonApplication.getInstance().getOwnPresenceManager();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null)
		{
			// Restores the camera target so that a capture started before recreation can still be
			// cropped.
			cameraAvatarFileUri = savedInstanceState.getParcelable(STATE_CAMERA_AVATAR_FILE_URI);
		}

		// Setup the UI
		getSupportActionBar().setTitle(R.string.title_presence_edit);
		setContentView(R.layout.presence_edit);

		// Add a listener to be notified about own avatar changes
		ownAvatarManager.addOwnAvatarChangedListener(this);

		// Set avatar and personal message
		avatar = (ImageView)findViewById(R.id.avatar);
		// Loads the current avatar into the view; onAvatarChanged repeats this whenever the
		// manager reports a change.
		ownAvatarManager.setOwnAvatar(avatar);
		avatar.setOnClickListener(this);
		message = (EditText)findViewById(R.id.message);
		message.setText(ownPresenceManager.getMessage());

		// Set presence status and respective click listeners
		online = (CheckedTextView)findViewById(R.id.online);
		online.setOnClickListener(this);
		away = (CheckedTextView)findViewById(R.id.away);
		away.setOnClickListener(this);
		busy = (CheckedTextView)findViewById(R.id.busy);
		busy.setOnClickListener(this);
		invisible = (CheckedTextView)findViewById(R.id.invisible);
		invisible.setOnClickListener(this);
		// Hide the invisible presence option
		invisible.setVisibility(View.GONE);
		findViewById(R.id.invisible_separator).setVisibility(View.GONE);
		offline = (CheckedTextView)findViewById(R.id.offline);
		offline.setOnClickListener(this);

		// Update the ui based on the common xmpp connection presence/status
		if (ownPresenceManager.isOnline())
		{
			// Only the first matching state is checked; if none matches, all rows stay unchecked.
			checkStatus(online);
		}
		else if (ownPresenceManager.isAway())
		{
			checkStatus(away);
		}
		else if (ownPresenceManager.isBusy())
		{
			checkStatus(busy);
		}
		else if (ownPresenceManager.isInvisible())
		{
			// The invisible row is hidden above, but it is still checked here if that is the
			// current state, and Done then sends it again.
			checkStatus(invisible);
		}
		else if (ownPresenceManager.isOffline())
		{
			checkStatus(offline);
		}

		// Set done and cancel action listeners
		done = (Button)findViewById(R.id.done);
		done.setOnClickListener(this);
		cancel = (Button)findViewById(R.id.cancel);
		cancel.setOnClickListener(this);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stores the pending camera URI, which is null if no capture was started.
		outState.putParcelable(STATE_CAMERA_AVATAR_FILE_URI, cameraAvatarFileUri);
	}

	@Override
	protected void onPause()
	{
		// Hides the keyboard from the message field before the activity leaves the foreground.
		ContextUtils.hideSoftInput(this, message);
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Pairs with the registration in onCreate.
		ownAvatarManager.removeOwnAvatarChangedListener(this);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The returned result data is identified by requestCode. The
		// requestCode is specified in startActivityForResult().
		if (resultCode == RESULT_OK)
		{
			if (requestCode == YOUR_SELECT_PICTURE_REQUEST_CODE)
			{
				// Perform crop image
				Uri photoURI;
				// A gallery pick returns an intent whose data is the chosen image. A camera result
				// may return null data or an ACTION_IMAGE_CAPTURE intent, so in that case the URI
				// saved in startAvatarChangeActivity is used instead.
				if (data != null && !MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction()))
				{
					// Sets photoURI for select
					photoURI = data.getData();
				}
				else
				{
					// Sets photoURI for camera
					photoURI = cameraAvatarFileUri;
				}

				Intent intent = new Intent(PresenceEditActivity.this, CropImageActivity.class);
				intent.setType("image/*");
				intent.setData(photoURI);
				// The crop result returns to this method under CROP_REQUEST_CODE.
				startActivityForResult(intent, CROP_REQUEST_CODE);
			}
			else if (requestCode == CROP_REQUEST_CODE)
			{
				// CropImageActivity returns the cropped image in the cropped_bitmap extra, and it
				// is applied off the UI thread.
				Bitmap cropped_bitmap = (Bitmap)data.getParcelableExtra("cropped_bitmap");
				new ChangeAvatarThread(cropped_bitmap).start();
			}
		}
		else if (resultCode == -7)
		{
			// Result codes other than RESULT_OK and -7 are ignored.
			BackgroundToast.show(this, getString(R.string.avatar_update_failed));
		}
	}

	/**
	 * Applies a new avatar on a worker thread, between an updating toast and a done toast shown
	 * through BackgroundToast from that non-UI thread.
	 */
	private class ChangeAvatarThread extends Thread
	{
		private Bitmap avatar;

		public ChangeAvatarThread(Bitmap avatar)
		{
			this.avatar = avatar;
		}

		@Override
		public void run()
		{
			Context ctx = PresenceEditActivity.this;
			BackgroundToast.show(ctx, ctx.getString(R.string.updating_avatar));
			ownAvatarManager.setOwnAvatar(avatar);
			BackgroundToast.show(ctx, ctx.getString(R.string.avatar_updated));
		}
	}

	@Override
	public void onClick(View v)
	{
		// Views are matched against the fields set in onCreate.
		if (v.equals(avatar))
		{
			openImageIntent();
		}
		else if (v.equals(done))
		{
			// Presence codes: online CONTACT_STATUS_ON_MOBILE, away CONTACT_STATUS_AWAY, busy
			// CONTACT_STATUS_BUSY, invisible CONTACT_STATUS_INVISIBLE, offline CONTACT_STATUS_OFFLINE
			int presence = ContactStatus.CONTACT_STATUS_ON_MOBILE;
			String messageText = message.getText().toString();

			// If no option is checked, the CONTACT_STATUS_ON_MOBILE default above is sent. The first
			// checked option in this order wins, and checkStatus keeps only one checked.
			if (online.isChecked())
			{
				presence = ContactStatus.CONTACT_STATUS_ON_MOBILE;
			}
			else if (away.isChecked())
			{
				presence = ContactStatus.CONTACT_STATUS_AWAY;
			}
			else if (busy.isChecked())
			{
				presence = ContactStatus.CONTACT_STATUS_BUSY;
			}
			else if (invisible.isChecked())
			{
				presence = ContactStatus.CONTACT_STATUS_INVISIBLE;
			}
			else if (offline.isChecked())
			{
				presence = ContactStatus.CONTACT_STATUS_OFFLINE;

				// If previous message is different from the new one, then we have
				// to warn the user that message won't be changed, because we don't
				// allow to set an offline presence with different message.
				String personalMessage = ownPresenceManager.getMessage();
				// Example: the current message is "At work" and the field was edited to "Home"
				// with Offline checked. A warning toast shows, the field is reset, and "At work"
				// is sent.
				if (!personalMessage.equals(messageText))
				{
					Toast.makeText(this, R.string.message_offline_change_warning, Toast.LENGTH_SHORT).show();
					messageText = personalMessage;
					message.setText(personalMessage);
				}
			}

			// Sends the chosen status and message in one call, then closes the screen.
			ownPresenceManager.changePresence(presence, messageText);
			finish();
		}
		else if (v.equals(cancel))
		{
			finish();
		}
		else if (v.equals(online) || v.equals(away) || v.equals(busy) || v.equals(invisible) || v.equals(offline))
		{
			// Any status row tap goes through checkStatus, which replaces the previous choice.
			checkStatus((CheckedTextView)v);
		}
	}

	@Override
	public void onAvatarChanged()
	{
		// Posts the refresh to the UI thread, because the listener may be called from another
		// thread and views must only be touched on the UI thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ownAvatarManager.setOwnAvatar(avatar);
			}
		});
	}

	/**
	 * Clears all five rows, then checks the given one.
	 */
	private void checkStatus(CheckedTextView button)
	{
		online.setChecked(false);
		away.setChecked(false);
		busy.setChecked(false);
		invisible.setChecked(false);
		offline.setChecked(false);
		button.setChecked(true);
	}

	/**
	 * Opens an Intent chooser that allows users to choose whether to use camera, to select the picture from gallery or to
	 * delete the avatar.
	 */
	private void openImageIntent()
	{
		// Options to show in the dialog
		ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();

		// Initialize available intents in the device (e.g. if it doesn't have a
		// camera, no camera option will be available for the user)
		PackageManager packageManager = getPackageManager();
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// MATCH_DEFAULT_ONLY limits the query to activities that can handle the implicit capture
		// intent.
		List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, PackageManager.MATCH_DEFAULT_ONLY);
		boolean isCameraIntentAvailable;
		if (listCam.size() > 0)
		{
			isCameraIntentAvailable = true;
		}
		else
		{
			isCameraIntentAvailable = false;
		}

		// Add camera option if available in this device
		if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) && isCameraIntentAvailable)
		{

			// The camera is offered only when the device reports a camera and some activity
			// resolves ACTION_IMAGE_CAPTURE. A device that has the feature but no capture app gets
			// only the gallery and clear options.
			items.add(new DialogListItem(getString(R.string.avatar_menu_camera), AVATAROPTION_CAMERA));
		}
		// Select from gallery option is always possible
		items.add(new DialogListItem(getString(R.string.avatar_menu_select_image), AVATAROPTION_SELECT));
		// Clean action is always possible
		items.add(new DialogListItem(getString(R.string.avatar_menu_clear_avatar), AVATAROPTION_CLEAR));

		// If there is only one option, start the activity directly
		if (items.size() == 1)
		{
			startAvatarChangeActivity(items.get(0).getCommand());
		}
		else
		{
			DialogListItem[] itemsArray = new DialogListItem[items.size()];
			for (int i = 0; i < itemsArray.length; i++)
			{
				itemsArray[i] = items.get(i);
			}

			// The adapter is built from the list, and a tapped position maps back to its command
			// through adapter.getItem.
			final DialogListAdapter adapter = new DialogListAdapter(this, items);
			ListView list = new ListView(this);
			list.setDivider(getResources().getDrawable(R.color.listitem_divider_color));
			list.setDividerHeight(1);
			list.setCacheColorHint(getResources().getColor(R.color.listview_background));

			// Set the list as an adapter
			list.setAdapter(adapter);
			ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
			builder.setTitle(R.string.select_avatar_source);
			builder.setContentView(list);
			builder.setCancelable(true);
			// The dialog is final so that the click listener can dismiss it after starting the
			// chosen action.
			final ThemedAlertDialog dialog = builder.build();

			list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					int action = adapter.getItem(position).getCommand();
					startAvatarChangeActivity(action);
					dialog.dismiss();
				}
			});

			dialog.show();
		}
	}

	private void startAvatarChangeActivity(int selectedOption)
	{
		switch (selectedOption)
		{
			case AVATAROPTION_CAMERA:

				Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Creates the Pictures folder on external storage if needed; the camera app writes
				// the full image to the file URI passed as EXTRA_OUTPUT.
				File root = new File(Environment.getExternalStorageDirectory() + File.separator + CAMERA_AVATAR_DIRECTORY + File.separator);
				root.mkdirs();
				String fname = getUniqueImageFilename();
				File sdImageMainDirectory = new File(root, fname);
				// Kept in the field because onActivityResult reads it back when the camera
				// returns.
				cameraAvatarFileUri = Uri.fromFile(sdImageMainDirectory);
				captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraAvatarFileUri);

				Intent cameraChooserIntent = Intent.createChooser(captureIntent, getString(R.string.select_avatar_source));
				startActivityForResult(cameraChooserIntent, YOUR_SELECT_PICTURE_REQUEST_CODE);

				break;
			case AVATAROPTION_SELECT:
				Intent galleryIntent = new Intent();
				galleryIntent.setType("image/*");
				galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
				Intent galleryChooserIntent = Intent.createChooser(galleryIntent, getString(R.string.select_avatar_source));
				startActivityForResult(galleryChooserIntent, YOUR_SELECT_PICTURE_REQUEST_CODE);
				break;
			case AVATAROPTION_CLEAR:
				// Clearing needs no activity result, so the manager is called directly.
				ClientCommonApplication.getInstance().getOwnAvatarManager().clearOwnAvatar();
				break;
			default:
				break;
		}
	}

	private String getUniqueImageFilename()
	{
		// Produces names of the form Avatar_yyyyMMdd_HHmmss.png from the current time in the
		// default locale and time zone.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		return "Avatar_" + timeStamp + ".png";
	}

}
