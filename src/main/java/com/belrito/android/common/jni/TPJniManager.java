/*
 * Connects Java to a native SIP layer in both directions. Event callbacks log what arrived and
 * many then queue a task on callBacksPool, whose task calls the call manager, connection manager,
 * security-classification manager, recording manager or a static service method obtained through
 * ClientCommonApplication; the calling thread returns once the task is queued. Callbacks that must
 * return a value, or that only log, flush or show a toast, run directly on the calling thread
 * instead. The native declarations at the end are the opposite direction, letting Java drive
 * connection, calls, video, audio, conferences, settings and recording.
 */
package com.belrito.android.common.jni;

import com.belrito.android.common.connection.PaniHeaderInfo;
import com.belrito.android.common.listener.OperationListener;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.common.utils.DnsSrvUtils;
import com.belrito.android.service.FailbackTimerService;
import com.belrito.android.service.WiFiWakeService;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class TPJniManager implements SipConnectionJniCallbacks {
	private static final String TAG = Log.getTagClient(TPJniManager.class);
	
	
	
	/**
	 * Every deferred callback shares this one pool, so queued tasks may run concurrently and in
	 * any order relative to each other; a callback cannot rely on an earlier one having finished
	 * just because it was submitted first.
	 */
	private ThreadPoolExecutor callBacksPool;

    public TPJniManager(){
        Log.d("JniManager", "Constructor");
        // Keeps 10 core threads, queues up to 10 more tasks, then grows to at most 30 threads,
        // with extra threads ending after 1 second idle. With 30 busy threads and 10 queued tasks,
        // execute throws RejectedExecutionException under the default policy, and nothing here
        // catches it, so it reaches the callback's caller.
        callBacksPool = new ThreadPoolExecutor(10,30,1,TimeUnit.SECONDS,new ArrayBlockingQueue<Runnable>(10));
    }

	/**
	 * The three recording callbacks call CallRecordingManager directly on the calling thread
	 * rather than through the pool, so their work is done before they return;
	 * onCallRecordingModeChanged below is pooled.
	 */
	public void onRecordingStarted() {
		Log.d(TAG, "onRecordingStarted");
        CallRecordingManager.getInstance().onRecordingStarted();
	}
	
	public void onRecordingStopped() {
		Log.d(TAG, "onRecordingStopped");
        CallRecordingManager.getInstance().onRecordingStopped();
	}
	
	public void onRecordingPaused() {
		Log.d(TAG, "onRecordingPaused");
        CallRecordingManager.getInstance().onRecordingPaused();
	}

	
	/**
	 * Has to answer synchronously because the caller needs the value, so the connection manager's
	 * network type id is read on the calling thread.
	 */
	public int getNetworkType() {
		Log.d(TAG, "getNetworkType");
		return ClientCommonApplication.getInstance().getConnectionManager().getNetworkTypeId();
	}

	public void onInCallSecurityClassificationChanged(final String level, final int callId) {
		  Log.d(TAG, "onInCallSecurityClassificationChanged " + level + " callId " + callId);
		  callBacksPool.execute(new Runnable() {
		   public void run() {
		    // Removes every double-quote character before forwarding, so a level arriving as "Top"
		    // with its quotes reaches the call manager as Top; the log line above still prints the
		    // original quoted text.
		    String strippedLevel = level.replace("\"", "");
		    ClientCommonApplication.getInstance().getSipCallManager().securityClassificationLevelModified(callId, strippedLevel);
		   }
		  });  
	}

	/**
	 * The XML string is handed over unchanged, leaving any parsing to the security-classification
	 * manager on a pool thread.
	 */
	public void onSecurityClassificationChanged(final String xmlString) {
		Log.d(TAG, "setSecurityClassificationLevel " + xmlString);
		callBacksPool.execute(new Runnable() {
			   public void run() {
				  ClientCommonApplication.getInstance().getSecurityClassificationManager().setSecurityClassificationData(xmlString);
			   }
		}); 
	}
	
	public void onSecurityClassificationLevelModifyFailed() {
		Log.d(TAG, "onSecurityClassificationLevelModifyFailed ");
		callBacksPool.execute(new Runnable() {
			   public void run() {
				  ClientCommonApplication.getInstance().getSecurityClassificationManager().onSecurityClassificationLevelModifyFailed();
			   }
		}); 
	}

	public void onCallRecordingModeChanged(final String xmlString) {
		Log.d(TAG, "onCallRecordingModeChanged " +  xmlString);
		callBacksPool.execute(new Runnable() {
			   public void run() {
				  CallRecordingManager.getInstance().onCallRecordingModeChanged(xmlString);
			   }
		});	
	}

	public void onIncomingCall(final int callId, final String prefix, final String displayName, final String username, final String domain, final boolean bVideo) {
		// Only callId and username are logged, but every caller field, including the video flag,
		// is forwarded on the pool thread.
		Log.d(TAG, String.format("onIncomingCall %d %s", callId, username));
		callBacksPool.execute(new Runnable() {
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onIncomingCall(callId, prefix, displayName, username, domain, bVideo);
			}
		});		
	}

	public void onIncomingCallAcceptedSuccess(final int callId) {
		Log.d(TAG, "onIncomingCallAnsweredSuccess " + callId);
		callBacksPool.execute(new Runnable() {
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onIncomingCallAcceptedSuccess(callId);
			}
		});	
	}

	public void onCallTerminated(final int callId) {
		Log.d(TAG, String.format("onCallTerminated %d", callId));
		callBacksPool.execute(new Runnable() {
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onCallTerminated(callId);
			}
		});	
	} 
	
	public void onOutgoingCallAnswered(final int callId, final boolean bVideo, final String newSipUri, final String newName) {
		Log.d(TAG, String.format("onOutgoingCallAnswered %d", callId));
		callBacksPool.execute(new Runnable() {
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onOutgoingCallAnswered(callId, bVideo, newSipUri, newName);
			}
		});	
	}
	
	public void onOutgoingCallRejected(final int callId) {
		Log.d(TAG, String.format("onOutgoingCallRejected %d", callId));
		callBacksPool.execute(new Runnable() {
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onOutgoingCallRejected(callId);
			}
		});	
	}
	
	public void onOutgoingCallCompletedElsewhere(final int callId) {
		Log.d(TAG, String.format("onOutgoingCallCompletedElsewhere %d", callId));
		callBacksPool.execute(new Runnable() {
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onOutgoingCallCompletedElsewhere(callId);
			}
		});	
	}

	public void onRemoteHold(final int callId) {
		Log.d(TAG, String.format("onRemoteHold %d", callId));
		callBacksPool.execute(new Runnable() {
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onRemoteHold(callId);
			}
		});	
	}

	public void onRemoteResume(final int callId) {
		Log.d(TAG, String.format("onRemoteResume %d", callId));
		callBacksPool.execute(new Runnable() {
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onRemoteResume(callId);
			}
		});	
	}

	/**
	 * Forwards to the call manager's onCallHoldUpdated, not to a method called onCallUpdated.
	 */
	public void onCallUpdated(final int callId) {
		Log.d(TAG, String.format("onCallUpdated %d", callId));
		callBacksPool.execute(new Runnable() {
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onCallHoldUpdated(callId);
			}
		});	
	}

	public void onVideoInvite(final int callId) {
		Log.d(TAG, String.format("onVideoInvite %d", callId));
		callBacksPool.execute(new Runnable() {
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onVideoInvite(callId);
			}
		});	
	}

	public void onAvatarUpdated(String uri, String image) {
		// Only logs, and prints just the image length, or NULL when the image is null, never its
		// content; nothing is forwarded.
		Log.d(TAG, String.format("onAvatarUpdated, contact: %s image(size): %s", uri, image != null ? image.length() : "NULL"));
	}
	
	public void onDowngradeToAudio(final int callId) {
		Log.d(TAG, String.format("onDowngradeToAudio %d", callId));
		callBacksPool.execute(new Runnable() {
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onDowngradeToAudio(callId);
			}
		});	
	}
	
	public void onUpgradeToVideoAccepted(final int callId) {
		Log.d(TAG, String.format("onUpgradeToVideoAccepted %d", callId));
		callBacksPool.execute(new Runnable() {
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onUpgradeToVideoAccepted(callId);
			}
		});	
	}
	
	/**
	 * Not logged before queuing, the same as onConferenceParticipantAddFailed and
	 * onConferenceCreateFailed.
	 */
	public void onConferenceParticipantAddSuccess() {
		callBacksPool.execute(new Runnable() {
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onConferenceParticipantAddSuccess();
			}
		});
	}
	
	public void onConferenceParticipantAddFailed() {
		callBacksPool.execute(new Runnable() {
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onConferenceParticipantAddFailed();
			}
		});
	}
	
	public void onConferenceCreateSuccess() {
		Log.d(TAG, "[videocall] onConferenceCreateSuccess()");
		callBacksPool.execute(new Runnable() {
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onConferenceCreateSuccess();
			}
		});	
	}
	
	public void onConferenceCreateFailed() {
		callBacksPool.execute(new Runnable() {
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onConferenceCreateFailed();
			}
		});	
	}
	
	public void onMwiNotify(final int newMail) {
		Log.d(TAG, "[trace] onMwiNotify(): " + newMail);
		callBacksPool.execute(new Runnable() {
			   public void run() {
				  // The count goes straight to the application's subscriptionNotify on a pool
				  // thread, not to the call or connection manager.
				  ClientCommonApplication.getInstance().subscriptionNotify(newMail );
			   }
		}); 
	}
	
	@Override
	public void onConnectionFailed() {
		Log.d(TAG, "onConnectionFailed");
		callBacksPool.execute(new Runnable() {
			public void run() {
				ClientCommonApplication.getInstance().getConnectionManager().onConnectionFailed();
			}
		});	
	}
	@Override
	public void onConnected() {
		Log.d(TAG, "onConnected");
		callBacksPool.execute(new Runnable() {
			public void run() {
				ClientCommonApplication.getInstance().getConnectionManager().onConnected();
			}
		});	
	}
	@Override
	public void onConnectionLost() {
		Log.d(TAG, "onConnectionLost");
		callBacksPool.execute(new Runnable() {
			public void run() {
				ClientCommonApplication.getInstance().getConnectionManager().onConnectionLost();
			}
		});	
	}
	@Override
	public void onDisconnected() {
		Log.d(TAG, "onDisconnected");
		callBacksPool.execute(new Runnable() {
			public void run() {
				ClientCommonApplication.getInstance().getConnectionManager().onDisconnected();
			}
		});	
	}
	
	/**
	 * Resolves SIP SRV records for the given transport and domain on the calling thread and
	 * returns them as Object, the same type runTP declares for its sipSrvRecords parameter.
	 */
	public Object getSipSrvRecords(String transportProtocol, String domainServer) { 
		return DnsSrvUtils.resolveSRV("sip", transportProtocol, domainServer);
	}

	public void setPaniHeaderInfo(PaniHeaderInfo paniHeaderInfo)
	{
		// paniHeaderInfo is dereferenced directly, so it must be non-null; its three values are
		// then passed to the private native overload in cell id, latitude, longitude order.
		Log.d(TAG, "[pani] lat: " + paniHeaderInfo.getLatitude() + " long: " + paniHeaderInfo.getLongitude() + " cid: " + paniHeaderInfo.getCellId());
		setPaniHeaderInfo(paniHeaderInfo.getCellId(), paniHeaderInfo.getLatitude(), paniHeaderInfo.getLongitude());
	}

	public void onUserBusy() {
		// Runs on the calling thread with no logging and no pool, showing the user_busy string
		// through BackgroundToast.
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		BackgroundToast.show(app, app.getString(R.string.user_busy));
	}
	
	/**
	 * Start ringtone.
	 */
	public void startRing() {
		Log.d(TAG, "startRing was called.");
		// The ringtone starts on a pool thread, so it may begin after startRing returns, and it is
		// not ordered against a stopRing submitted shortly after.
		callBacksPool.execute(new Runnable() {
			   public void run() {
				  ClientCommonApplication.getInstance().getSipCallManager().startRingtone();
			   }
		});
	}

	/**
	 * Stop ringtone.
	 */
	public void stopRing() {
		Log.d(TAG, "stopRing was called");
		callBacksPool.execute(new Runnable() {
			   public void run() {
				  ClientCommonApplication.getInstance().getSipCallManager().stopRingtone();
			   }
		});
	}

	/**
	 * Start ringback.
	 */
	public void startRingBack() {
		Log.d(TAG, "startRingBack was called");
		callBacksPool.execute(new Runnable() {
			   @Override
			   public void run() {
				   ClientCommonApplication.getInstance().getSipCallManager().startRingBack();
			   }
		});
	}
	
	public void onTransferFailed() {
		Log.d(TAG, "onTransferFailed was called");
		callBacksPool.execute(new Runnable() {
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onTransferFailed();
			}
		});
	}

	/**
	 * This two-argument form carries the id of the call being removed plus the added number; the
	 * three-argument overload below carries a call id, display name and number instead.
	 */
	public void onReplaceCallInfo(final int removeCallId, final String addedNumber) {
		Log.d(TAG, "onReplaceCallInfo was called");
		callBacksPool.execute(new Runnable() {
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onReplaceCallInfo(removeCallId, addedNumber);
			}
		});
	}

	public void onReplaceCallInfo(final int callId, final String displayName, final String number) {
		Log.d(TAG, "onReplaceCallInfo was called");
		callBacksPool.execute(new Runnable() {
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onReplaceCallInfo(callId, displayName, number);
			}
		});
	}

	public void onRegisterExpiresUpdated(final int expire) {
		Log.d(TAG, "onRegisterExpiresUpdated was called expire:" + expire); 
		callBacksPool.execute(new Runnable() {
			public void run() {
				// The new registration expiry is stored through WiFiWakeService's static setter,
				// not through a manager from the application.
				WiFiWakeService.setRegisterExpire(expire);
			}
		});
	}

	public void onLog(String log, String level) {
		// Comparing from the literal side keeps a null level from throwing; any level other than
		// w, e, i or v, null included, is logged at debug. Every native line uses the fixed tag
		// native rather than TAG.
		if ("w".equals(level)) {
			Log.w("native", log);
		} else if ("e".equals(level)) {
			Log.e("native", log);
		} else if ("i".equals(level)) {
			Log.i("native", log);
		} else if ("v".equals(level)) {
			Log.v("native", log);
		} else {
			Log.d("native", log);
		}
	}
	
	public void onFlushBuffer() {
		// Flushes the Log buffer synchronously on the calling thread.
		Log.flushBuffer();
	}

	public void onCreateFailbackTimer(final int interval) {
		// The interval goes to FailbackTimerService's static method on a pool thread, without
		// being logged.
		callBacksPool.execute(new Runnable() {
			public void run() {
				FailbackTimerService.onCreateFailbackTimer(interval);
			}
		});
	}
	
	public void onVideoCallChangeDebugText(final String txt) {
		Log.d(TAG, String.format("onVideoCallChangeDebugText %s", txt));
		callBacksPool.execute(new Runnable() {
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onVideoCallChangeDebugText(txt);
			}
		});
	}
	
	public int nativeToUICall(final int funcId, final int p1, final int p2, final int p3) {
		Log.d(TAG, String.format("nativeToUICall %d (%d,%d,%d)", funcId, p1, p2, p3));
		// Runs synchronously because the int result goes back to the caller: funcId and the three
		// int arguments are passed to the call manager's nativeProxyUI, and its return value is
		// returned unchanged. UItoNativeCall has the same shape in the other direction.
		return ClientCommonApplication.getInstance().getSipCallManager().nativeProxyUI(funcId, p1, p2, p3);
	}

	public void onSetSignalLevel(final int level) {
		Log.d(TAG, String.format("onSetSignalLevel %d", level));
		callBacksPool.execute(new Runnable() {
			public void run() {
				// The level is delivered to the call manager as onCallQualityChanged.
				ClientCommonApplication.getInstance().getSipCallManager().onCallQualityChanged(level);
			}
		});
	}

	public void onOfferCloseVideo() {
		Log.d(TAG, "onOfferCloseVideo");
		callBacksPool.execute(new Runnable() {
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onOfferCloseVideo();
			}
		});
	}

	// SIP methods:
	
	public native void init(String host, String port);
		
	public native void unload();
	
	/**
	 * Its Object parameter has the same type as the result of getSipSrvRecords.
	 */
	public native void runTP(Object sipSrvRecords);
	
	public native boolean connectSip();
	
	public native void disconnectSip();
	
	public native void internetUnavailable();
	
	public native int createOutgoingCall();
	
	public native boolean startOutgoingAudioCall(int callId, String sipUri);	
	
	public native boolean startOutgoingVideoCall(int callId, String sipUri);
	
	public native boolean acceptIncomingAudioCall(int callId);
	
	public native boolean acceptIncomingVideoCall(int callId);

	public native void stopCall(int callId);
	
	public native void hangupCall(int callId);
	
	public native void rejectCall(int callId);

	/**
	 * Video placement, rotation, resolution and frame-rate methods take a videoId parameter, while
	 * call control and codec queries take a callId.
	 */
	public native boolean setReceivingArea(int videoId, int x, int y, int width, int height);
	
	public native void addVideo(int callId);
	
	public native void removeVideo(int callId);
	
	public native void acceptVideoInvite(int callId);
	
	public native void rejectVideoInvite(int callId);
	
	/**
	 * holdCall reports its outcome as a boolean return, whereas holdCallWithListener returns
	 * nothing and takes an OperationListener instead.
	 */
	public native boolean holdCall(int callId);
	
	public native void holdCallWithListener(int callId, OperationListener listener);
	
	public native boolean resumeCall(int callId);
	
	public native void muteCall(int callId, boolean bMute);
	
	public native void doFailback();

	public native void setSync(boolean isSync);
	
	public native void setArs(boolean isArs);
	
	public native void setRotation(boolean isRotate);
	
	public native void sendDTMF(int callId, int digit, boolean playAudibly);

	public native void setLoggingInfo(boolean isLog, boolean isDebug);
	
	public native void sendSecurityClassificationLevel(String xmlString);
	
	public native void transferCall(int sourceCallId, int destinationCallId, String xmlUriData);
	
	public native void createConference(int sourceCallId, String sipUri);

	public native void addParticipantToConference(int callId, String uri);
	
	public native boolean rotateCamera(int videoId, int orientation, boolean isLocal);
	
	public native boolean swapCamera(int callId);

	public native boolean getSpeakerOn();

	public native void setSpeakerOn(boolean isOn);

	public native int getVolume();

	public native void setVolume(int volume);
	
	public native boolean isSipConnected();
	
	public native String getCallVideoResolution(int videoId);
	
	public native String getCallVideoFPS(int videoId);
	
	public native String getCallAudioCodec(int callId);
	
	public native String getCallVideoCodec(int callId);
	
	public native int getCurrentCameraId();

	/**
	 * Frame rate, bitrate, resolution and codec lists are all passed as strings; the Java side
	 * does no parsing of them.
	 */
	public native void setFramerate(String fps);
	
	public native void setBitrate(String kbps);
	
	public native void setResolution(String resolution);
	
	public native void setVideoCodecs(String codecs);
	
	public native void setAudioCodecs(String codecs);
	
	public native void setSpiritLog(boolean isEnable);
		
	public native void sendRefreshRegister();
	
	/**
	 * Because it is private, Java callers reach it only through the public
	 * setPaniHeaderInfo(PaniHeaderInfo) overload.
	 */
	private native void setPaniHeaderInfo(int cellID, double latitude, double longitude);
	
	public native void clearPaniHeaderInfo();
	
	/**
	 * Mirror of nativeToUICall: a function id and three ints go in, and an int result comes out.
	 */
	public native int UItoNativeCall(final int funcId, final int p1, final int p2, final int p3);
	
	// CallRecording methods.
	public native void StartCallRecording(int callId);
	/**
	 * Each recording control takes only a call id and returns void, so the caller gets no result
	 * from the call itself.
	 */
	public native void StopCallRecording(int callId);
	public native void PauseCallRecording(int callId);
	public native void ResumeCallRecording(int callId);
}
