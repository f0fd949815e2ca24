/*
 * Shows the in-call controls for a video call over the video: hold, mute, speaker, overflow, end,
 * swap camera and close, together with a call clock, a quality icon and the list of background
 * calls. Each tap is passed to the owning activity as a request code through
 * OnVideoCallOverlayEventListener. The fragment does not act on the call itself. Initial button
 * states are read from the argument bundle under the EXTRA_ keys, and later changes come through
 * the toggle and enable methods. A hide timer asks the owner to close the overlay 3 seconds after
 * it was last restarted. Clock text and quality level are cached, so values set before the view
 * exists are applied in onViewCreated.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.view.BackgroundCall;

import java.util.HashMap;
import java.util.Iterator;

import org.belrito.android.R;

public class VideoCallOverlayFragment extends Fragment implements View.OnClickListener {

	/**
	 * Argument keys read by update; a missing key reads as false.
	 */
	public static final String EXTRA_HOLD = "isOnHold";
	public static final String EXTRA_REMOTE_HOLD = "isRemoteHold";
	public static final String EXTRA_MUTE = "isMuted";
	public static final String EXTRA_SPEAKER = "isSpeakerOn";

	/**
	 * Request codes sent to onVideoCallOverlayEvent; the same code for CLOSE is used by the hide
	 * timer and by the close area.
	 */
	public static final int ACTIVITY_REQUESTCODE_HOLD = 0;
	public static final int ACTIVITY_REQUESTCODE_MUTE = 1;
	public static final int ACTIVITY_REQUESTCODE_SPEAKER = 2;
	public static final int ACTIVITY_REQUESTCODE_OVERFLOW = 3;
	public static final int ACTIVITY_REQUESTCODE_ENDCALL = 4;
	public static final int ACTIVITY_REQUESTCODE_SWAP_CAMERA = 5;
	public static final int ACTIVITY_REQUESTCODE_CLOSE = 6;
	
	private RelativeLayout btn_video_call_popup_hold;
	private RelativeLayout btn_video_call_popup_mute;
	private RelativeLayout btn_video_call_popup_speaker;
	private RelativeLayout btn_video_call_popup_overflow;
	ImageButton btn_video_call_popup_end;
	private RelativeLayout btn_video_call_popup_swap_camera;
	private RelativeLayout layoutClose;
	
	private TextView callClock;
	private ImageView call_quality;

	private OnVideoCallOverlayEventListener ownerActivity = null;

	private String lastKnownTime;
	/**
	 * Cached quality level; -1 falls to the default case and hides the icon.
	 */
	private int lastCallQuality = -1;
	
	/**
	 * Background call views keyed by call id. Because this is a HashMap, they are shown in the
	 * map's iteration order, not the order they were added.
	 */
	private HashMap<Integer, BackgroundCall> backgroundCallsHashMap = new HashMap<Integer, BackgroundCall>();
	
	private Handler hideHandler = new Handler();
	/**
	 * Runs on the looper of the thread that created the fragment, 3000 ms after the last
	 * startHideTimer, unless stopHideTimer cancels it first.
	 */
	private Runnable hideRunnable = new Runnable()
	{
		public void run()
		{
			ownerActivity.onVideoCallOverlayEvent(ACTIVITY_REQUESTCODE_CLOSE);
		}
	};
	
	public static interface OnVideoCallOverlayEventListener {
		void onVideoCallOverlayEvent(int requestCode);
		void onVideoCallOverlaySwapEvent(View v);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			ownerActivity = (OnVideoCallOverlayEventListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnVideoCallOverlayEventListener");
		}
	}
	
	@Override
	public void onDetach()
	{
		// Cancels a pending hide so the runnable cannot call the owner after detach.
		stopHideTimer();
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.videocall_overlay, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		layoutClose = (RelativeLayout) view.findViewById(R.id.layoutClose);
		layoutClose.setOnClickListener(this);
		
		btn_video_call_popup_hold = (RelativeLayout)view.findViewById(R.id.btn_video_call_popup_hold);
		btn_video_call_popup_mute = (RelativeLayout)view.findViewById(R.id.btn_video_call_popup_mute);
		btn_video_call_popup_speaker = (RelativeLayout)view.findViewById(R.id.btn_video_call_popup_speaker);
		btn_video_call_popup_overflow = (RelativeLayout)view.findViewById(R.id.btn_video_call_popup_overflow);
		btn_video_call_popup_end = (ImageButton)view.findViewById(R.id.btn_video_call_popup_end);
		btn_video_call_popup_swap_camera = (RelativeLayout)view.findViewById(R.id.btn_video_call_popup_swap_camera);
		
		callClock = (TextView)view.findViewById(R.id.call_clock);
		callClock.setText(lastKnownTime);
		call_quality = (ImageView)view.findViewById(R.id.call_quality);
		// Applies the cached quality level, which may have been set before the view existed.
		onCallQualityChanged(lastCallQuality);
		
		btn_video_call_popup_hold.setOnClickListener(this);
		btn_video_call_popup_mute.setOnClickListener(this);
		btn_video_call_popup_speaker.setOnClickListener(this);
		btn_video_call_popup_overflow.setOnClickListener(this);
		btn_video_call_popup_end.setOnClickListener(this);
		btn_video_call_popup_swap_camera.setOnClickListener(this);
		
		update();
		
		// The hide countdown starts as soon as the overlay appears.
		startHideTimer();
		
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * Waiting-call views are removed from the layout before it goes away. The BackgroundCall
	 * objects stay in the map and are added again to the next layout, and a view that still has a
	 * parent cannot be added to another.
	 */
	@Override
	public void onDestroyView()
	{
		((LinearLayout) getView().findViewById(R.id.waiting_calls_layout)).removeAllViews();
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		// Hold, mute, speaker and swap camera restart the hide timer. Overflow, end call and close
		// stop it.
		if(v == btn_video_call_popup_hold)
		{
			startHideTimer();
			ownerActivity.onVideoCallOverlayEvent(ACTIVITY_REQUESTCODE_HOLD);
		}
		else if(v == btn_video_call_popup_mute)
		{
			startHideTimer();
			ownerActivity.onVideoCallOverlayEvent(ACTIVITY_REQUESTCODE_MUTE);
		}
		else if(v == btn_video_call_popup_speaker)
		{
			startHideTimer();
			ownerActivity.onVideoCallOverlayEvent(ACTIVITY_REQUESTCODE_SPEAKER);
		}
		else if(v == btn_video_call_popup_overflow)
		{
			stopHideTimer();
			ownerActivity.onVideoCallOverlayEvent(ACTIVITY_REQUESTCODE_OVERFLOW);
		}
		else if(v == btn_video_call_popup_end)
		{
			stopHideTimer();
			ownerActivity.onVideoCallOverlayEvent(ACTIVITY_REQUESTCODE_ENDCALL);
		}
		else if(v == btn_video_call_popup_swap_camera)
		{
			startHideTimer();
			ownerActivity.onVideoCallOverlayEvent(ACTIVITY_REQUESTCODE_SWAP_CAMERA);
		}
		else if (v == layoutClose) 
		{
			stopHideTimer();
			ownerActivity.onVideoCallOverlayEvent(ACTIVITY_REQUESTCODE_CLOSE);
		}
	}
    
	private void update()
	{
		Bundle args = getArguments();
        // Requires arguments to be set, since getArguments is read without a null check.
        boolean isMuted = args.getBoolean(EXTRA_MUTE);
        toggleMute(isMuted);
        boolean isSpeakerOn = args.getBoolean(EXTRA_SPEAKER);
        toggleSpeaker(isSpeakerOn);
        boolean isOnHold = args.getBoolean(EXTRA_HOLD);
        toggleHold(isOnHold);
        
        // While on hold, mute, speaker, swap camera and overflow are disabled. Hold itself is
        // disabled only while the remote side holds.
        enableMute(!isOnHold);
        enableSpeaker(!isOnHold);
        enableSwapCamera(!isOnHold);
        enableOverflow(!isOnHold);
        boolean isRemoteHold = args.getBoolean(EXTRA_REMOTE_HOLD);
        enableHold(!isRemoteHold);

        updateWaitingCalls();
	}

    
    /**
     * Sets enabled on the view and its direct children only; deeper descendants are left alone. It
     * also registers this fragment as the view's click listener again.
     */
    private void setButtonEnabled(View v, boolean enabled)
    {
        if (v != null)
        {
	        v.setEnabled(enabled);
	        v.setOnClickListener(this);
	        
	        //if v is group, find all child & enable them  
	        if (v instanceof ViewGroup)
	        {
	          ViewGroup groupBtn = (ViewGroup) v;
	          for (int g=0; g<groupBtn.getChildCount(); g++)
	          {
	            View eachChild = groupBtn.getChildAt(g);
	            if (enabled != eachChild.isEnabled())
	            {
	              eachChild.setEnabled(enabled);
	            }
	          }
	        }
        }
    }
    
    /**
     * Sets selected on the view and its direct children, the same way as setButtonEnabled.
     */
    private void setButtonSelected(View v, boolean selected)
    {
        if(v != null)
        {
	        v.setSelected(selected);
	        
	        if (v instanceof ViewGroup)
	        {
	          ViewGroup groupBtn = (ViewGroup) v;
	          for (int g=0; g<groupBtn.getChildCount(); g++)
	          {
	            View eachChild = groupBtn.getChildAt(g);
	            if (selected != eachChild.isSelected())
	            {
	            	eachChild.setSelected(selected);
	            }
	          }
	        }
        }
    }

	public void toggleHold(boolean isOnHold)
	{
		setButtonSelected(btn_video_call_popup_hold, isOnHold);
	}

	public void enableHold(boolean enable)
	{
		setButtonEnabled(btn_video_call_popup_hold, enable);
	}

	public void toggleMute(boolean isMuted)
	{
		setButtonSelected(btn_video_call_popup_mute, isMuted);
	}

	public void enableMute(boolean enable)
	{
		setButtonEnabled(btn_video_call_popup_mute, enable);
	}

	public void toggleSpeaker(boolean isSpeakerOn)
	{
		setButtonSelected(btn_video_call_popup_speaker, isSpeakerOn);
	}

	public void enableSpeaker(boolean enable)
	{
		setButtonEnabled(btn_video_call_popup_speaker, enable);
	}

	public void enableOverflow(boolean enable)
	{
		setButtonEnabled(btn_video_call_popup_overflow, enable);
	}

	public void showSwapCamera(boolean show)
	{
		// GONE removes the button from the layout instead of leaving a blank space.
		btn_video_call_popup_swap_camera.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	public void enableSwapCamera(boolean enable)
	{
		setButtonEnabled(btn_video_call_popup_swap_camera, enable);
	}
	
	private void updateWaitingCalls() 
	{
		// Without a view this does nothing, but the map keeps the change and update redraws it
		// later.
		if (getView() != null)
		{
			// first, remove all views
			((LinearLayout) getView().findViewById(R.id.waiting_calls_layout)).removeAllViews();
	
			// next, loop thru remaining calls and add them to view
			Iterator<Integer> i = backgroundCallsHashMap.keySet().iterator();
			while (i.hasNext())
			{
				// The layout is made visible only when the map has at least one entry; an empty
				// map leaves its visibility as it was.
				int hcid = i.next();
				BackgroundCall bg = backgroundCallsHashMap.get(hcid);
				((LinearLayout) getView().findViewById(R.id.waiting_calls_layout)).addView(bg);
				// make them visible
				((LinearLayout) getView().findViewById(R.id.waiting_calls_layout)).setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void addWaitingCall(int nHoldingCallId)
	{
		BackgroundCall bg = createBackgroundView(nHoldingCallId);
		
		// If this CallId already exists remove it before adding the new view
		backgroundCallsHashMap.remove(nHoldingCallId);
		backgroundCallsHashMap.put(nHoldingCallId, bg);
		updateWaitingCalls();
	}
	
	public void removeWaitingCall(int nHoldingCallId)
	{
		backgroundCallsHashMap.remove(nHoldingCallId);
		updateWaitingCalls();
	}
	
	public void updateWaitingCall(int nHoldingCallId, String remoteName, String remoteNumber)
	{
		// Ids not in the map are ignored.
		BackgroundCall bg = backgroundCallsHashMap.get(nHoldingCallId);
		if(bg != null)
			bg.setCurrentNameAndNumber(remoteName, remoteNumber);
	}
	
	/**
	 * Creates the view for a background call, tagged with its call id;
	 * clicking it asks the owner activity to swap to that call.
	 */
	private BackgroundCall createBackgroundView(final int calltoholdid) {
		BackgroundCall bg = new BackgroundCall(getActivity());
		// The call id is stored as the view's tag, so the owner can read it from the view passed
		// to onVideoCallOverlaySwapEvent.
		bg.setTag(calltoholdid);
		bg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ownerActivity.onVideoCallOverlaySwapEvent(v);
			}
		});
		return bg;
	}
	
	public void onCallQualityChanged(int qok) {
		// The value is cached before it is drawn. Levels 0, 1 and 2 select call_quality_1, _2 and
		// _3; any other value hides the icon.
		lastCallQuality = qok;
		switch (qok) {
		case 0:
			call_quality.setImageResource(R.drawable.call_quality_1);
			call_quality.setVisibility(View.VISIBLE);
			break;
		case 1:
			call_quality.setImageResource(R.drawable.call_quality_2);
			call_quality.setVisibility(View.VISIBLE);
			break;
		case 2:
			call_quality.setImageResource(R.drawable.call_quality_3);
			call_quality.setVisibility(View.VISIBLE);
			break;
		default:
			call_quality.setVisibility(View.GONE);
			break;
		}
	}
	
	private void startHideTimer()
	{
		// Any pending hide is removed first, so at most one is ever queued.
		stopHideTimer();
		hideHandler.postDelayed(hideRunnable, 3000);
	}
	
	private void stopHideTimer()
	{
		hideHandler.removeCallbacks(hideRunnable);
	}
	
	public void updateTimer()
	{
		//update hide timer
		startHideTimer();
	}
	
	public void setCallClockTime(String time) {
		// Cached so onViewCreated can show it if the view does not exist yet.
		lastKnownTime = time;
		if (callClock != null)
		{
			callClock.setText(lastKnownTime);
		}
	}

}
