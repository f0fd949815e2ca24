/*
 * Shows the current call's remote video inside a layout, keeps the camera rotation in step with
 * the display, and shows the mute and hold state. The owning activity must implement
 * OnVideoCallEventListener, and onAttach casts it. onViewCreated creates the video view, adds it
 * to the remote layout while that layout is hidden, enables the orientation listener and reports
 * ACTIVITY_REQUESTCODE_VIDEO_CREATED; showVideo later makes the layout visible. Orientation events
 * and landscape configuration changes go through rotateCameraIfChanged, which asks the SIP call
 * manager to rotate the camera and stores the last accepted angle in mRotateAngle. onDestroy
 * disables the listener and removes the video view.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.utils.Log;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class VideoCallFragment extends Fragment implements View.OnClickListener
{
	protected static final String TAG = Log.getTagUI(VideoCallFragment.class);
	/**
	 * Request codes sent to the owner's onVideoCallEvent: 0 once the video view is in place, 1
	 * when the remote video area is tapped.
	 */
	public static final int ACTIVITY_REQUESTCODE_VIDEO_CREATED = 0;
	public static final int ACTIVITY_REQUESTCODE_SHOW_VIDEO_OVERLAY = 1;

	private LinearLayout mLlRemoteSurface;
	private android.view.View mVV;
	private TextView label_video_call_hold_status;

	private OnVideoCallEventListener ownerActivity = null;
	private ImageView video_mute_light;
	/**
	 * Last angle that rotateCamera accepted. The value -1 means none has been accepted yet, so the
	 * first computed angle (0, 90, 180 or 270) always differs from it and is sent.
	 */
	private int mRotateAngle = -1;
	private OrientationEventListener mOrientationListener;

	public static interface OnVideoCallEventListener
	{
		void onVideoCallEvent(int requestCode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		//rotation listener, stays disabled until the video view is created
		mOrientationListener = new OrientationEventListener(getActivity())
		{
			@Override
			public void onOrientationChanged(int orientation)
			{
				// OrientationEventListener reports -1 (ORIENTATION_UNKNOWN) when the device lies
				// flat, and such events are ignored.
				if(orientation != -1)
					rotateCameraIfChanged();
			}
		};
		mOrientationListener.disable();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			ownerActivity = (OnVideoCallEventListener) activity;
		} catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnVideoCallEventListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.call_fragment_video, container, false);
		
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		video_mute_light = (ImageView) view.findViewById(R.id.video_mute_light);
		// The mute light is set from the live call state at creation; with no current call it
		// keeps the visibility given in the layout.
		Call cCall = ClientCommonApplication.getInstance().getSipCallManager().getCurrentCall();
		if (cCall != null)
		{
			video_mute_light.setVisibility(cCall.isMuted() ? View.VISIBLE : View.INVISIBLE);
		}
		
		label_video_call_hold_status = (TextView) view.findViewById(R.id.label_video_call_hold_status);
		mLlRemoteSurface = (LinearLayout) view.findViewById(R.id.remoteView);
		mLlRemoteSurface.setOnClickListener(this);
				
		mVV = ClientCommonApplication.getInstance().getTSM().createVideoView(getActivity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		mLlRemoteSurface.addView(mVV, lp);
		
		// The layout stays hidden until showVideo is called.
		mLlRemoteSurface.setVisibility(View.GONE);
		//enable rotation listener
		mOrientationListener.enable();
		ownerActivity.onVideoCallEvent(ACTIVITY_REQUESTCODE_VIDEO_CREATED);
		
		Log.d(TAG, "[videocall] [spiritView] Video view created and added");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		//portrait resets the camera rotation to 0, landscape recomputes it from the display rotation
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{		
			// Portrait sends angle 0 straight to the camera, skipping the mRotateAngle comparison,
			// and leaves the stored angle unchanged.
			rotateCameraOnOrientationChange(0, false);
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			rotateCameraIfChanged();
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy()
	{
		mOrientationListener.disable();
		destroyVideoView();
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		if (v == mLlRemoteSurface)
		{
			ownerActivity.onVideoCallEvent(ACTIVITY_REQUESTCODE_SHOW_VIDEO_OVERLAY);
		}
	}
    
	/**
	 * Returns the call manager's result, or false if it throws; the exception is logged and not
	 * passed on.
	 */
	public boolean rotateCameraOnOrientationChange(int orientation, boolean isLandscape)
	{
		Log.d(TAG,"rotateCameraOnOrientationChange " + orientation);

		boolean ret = false;
		try
		{
			ret = ClientCommonApplication.getInstance().getSipCallManager().rotateCamera(orientation, isLandscape);
		} 
		catch (Exception e)
		{
			Log.e(Log.getTagClient(getClass()), "", e);
		}
		return ret;  
	}
	
	//rotates the camera when the display rotation differs from the last successfully applied angle
	private void rotateCameraIfChanged()
	{
		int degrees = 0;
		// Does nothing when the fragment is detached, because the display comes from the activity.
		if(getActivity() != null)
		{
			int r = getActivity().getWindowManager().getDefaultDisplay().getRotation();
			switch (r)
			{
			case Surface.ROTATION_0:
			{
				degrees = 0;
				break;  
			}
			case Surface.ROTATION_90:
			{
				degrees = 90;
				break;
			}
			case Surface.ROTATION_180:
			{
				degrees = 180;
				break;
			}
			case Surface.ROTATION_270:
			{
				degrees = 270;
				break;
			}
			}
			
			//not all Android devices have landscape as default view
			//detect if device is landscape by default
			boolean isLandscape = true;
			// The display's current width and height decide isLandscape: if it is taller than it
			// is wide, isLandscape is false.
			if(getActivity().getWindowManager().getDefaultDisplay().getHeight() > getActivity().getWindowManager().getDefaultDisplay().getWidth())
			{
				isLandscape = false;
			}
			
			// Example: ROTATION_270 on a display taller than wide gives isLandscapeRotation(270,
			// false) = true, so degrees becomes 270 + 90 = 360, which wraps to 0.
			if(isLandscapeRotation(getActivity().getWindowManager().getDefaultDisplay().getRotation(), isLandscape))
			{
				Log.d(TAG,"Device is landscape by default");
				degrees = degrees + 90;
				if (degrees >= 360)
				{
					degrees = degrees - 360;
				}
			}
			
			// mRotateAngle is stored only when the rotation succeeds, so a failed angle is tried
			// again on the next event.
			if(degrees != mRotateAngle)  	
			{  	
				if(rotateCameraOnOrientationChange(degrees, isLandscape))
				{
					mRotateAngle = degrees;		
				}
			}  
		}		
	}
    
	//detect if device is landscape by default
	public boolean isLandscapeRotation(int rotate, boolean isLandscape)
	{
		// Returns isLandscape for rotations 0 and 180 and its inverse for 90 and 270.
		boolean isLandscapeRotation = false;
		if(rotate == Surface.ROTATION_0 || rotate == Surface.ROTATION_180)
		{
			isLandscapeRotation = isLandscape;
		}
		else
		{
			isLandscapeRotation = !isLandscape;
		}
		return isLandscapeRotation;
	}
	
	public void setMuted(boolean isMuted)
	{
		// Needs the view to exist, since video_mute_light is assigned in onViewCreated.
		video_mute_light.setVisibility(isMuted ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * The (false, true) case shows the remote-hold label only if the current call reports
	 * isRemoteHold and clears it otherwise. (true, true) shows the on-hold label and hides the
	 * video. (true, false) clears the label and shows the video. (false, false) changes nothing.
	 */
	public void setOnHold(boolean isOnHold, boolean isRemoteHold)
	{
		//on hold case, we should check which side set the hold
		if (!isOnHold && isRemoteHold)
		{
			Call cCall = ClientCommonApplication.getInstance().getSipCallManager().getCurrentCall();
			if (cCall != null)
			{
				if (cCall.isRemoteHold())
				{
					label_video_call_hold_status.setVisibility(View.VISIBLE);
					label_video_call_hold_status.setText(R.string.btn_call_held_remote_value);
					mVV.setVisibility(View.GONE);
				}
				else
				{
					label_video_call_hold_status.setVisibility(View.GONE);
					label_video_call_hold_status.setText("");
				}
			}
		}
		//is on hold and it's set on hold 
		else if(isOnHold && isRemoteHold)
		{
			label_video_call_hold_status.setVisibility(View.VISIBLE);
			label_video_call_hold_status.setText(R.string.onhold);
			mVV.setVisibility(View.GONE);
		}
		else if(isOnHold && !isRemoteHold)//is on hold and remote resume
		{
			label_video_call_hold_status.setVisibility(View.GONE);
			label_video_call_hold_status.setText("");
			mVV.setVisibility(View.VISIBLE);
		}
	}

	private void destroyVideoView()
	{
		Log.d(TAG, "[videocall] [spiritView] destroyVideoView mVV: " + mVV);
		if (mVV != null)
		{
			// The view is hidden and detached, and the field is nulled, so a second call does
			// nothing.
			mVV.setVisibility(View.GONE);
			mLlRemoteSurface.removeView(mVV);
			mVV = null;
			Log.d(TAG, "[videocall] [spiritView] Video view destroyed");
		}
	}

	public void showVideo()
	{
		mLlRemoteSurface.setVisibility(View.VISIBLE);
	}
}
