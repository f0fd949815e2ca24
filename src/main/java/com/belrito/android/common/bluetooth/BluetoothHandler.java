package com.belrito.android.common.bluetooth;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * BluetoothHandler
 * Processes messages sent by the BluetoothReceiver
 *
 */
@SuppressWarnings("deprecation")
public class BluetoothHandler extends Handler {
	
    /*
     * Values for actions received in BluetoothReceiver
     */
    public static final int ACTION_UNKNOWN = 0,
    				 ACTION_HEADSET_CONNECTED = 1,
    				 ACTION_HEADSET_DISCONNECTED = 2,
    				 ACTION_BUTTON_VOLUME_UP = 3,
    				 ACTION_BUTTON_VOLUME_DOWN = 4,
    				 ACTION_BUTTON_CALL_UP = 5,
    				 ACTION_BUTTON_CALL_DOWN = 6,
    				 ACTION_BUTTON_CALL_PRESS = 7,
    				 ACTION_BUTTON_CALL_LONG_PRESS = 8;
    
    /**
     * Time limit interval (in ms) for long pressing the Call Button
     */
    private static final long LONG_PRESS_TIME = 2000;
    
    
    /**
     * Time to wait (in ms) before a Call button press is reported as a single click,
     * unless it gets canceled by another press in the meantime
     * 
     */
    private static final long PLANTRONIC_SLEEP_TIME = 1200;
    
	/**
	 * Stays 0 until the first CALL_DOWN arrives.
	 */
	private long lastCallButtonDownTimestamp;
	private BluetoothEventsListener listener;
	
	private static final String TAG = BluetoothHandler.class.getSimpleName();
	
	private SingleClickThread singleClickThread; // one object is instantiated per call button press
	
	/**
	 * Constructor
	 * @param listener: a BluetoothEventsListener (should be set to accept the events from the BT call button sent by the BluetoothReceiver) 
	 */
	public BluetoothHandler(BluetoothEventsListener listener) {
		// Must not be null: the listener is called without a check, always on this handler's
		// thread.
		this.listener = listener;
	}
	
	@Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case ACTION_HEADSET_CONNECTED:
        	Log.d(TAG, "ACTION_HEADSET_CONNECTED");
        	break;
        case ACTION_HEADSET_DISCONNECTED:
        	Log.d(TAG, "ACTION_HEADSET_DISCONNECTED");
        	break;
        case ACTION_BUTTON_VOLUME_UP:
        	Log.d(TAG, "ACTION_BUTTON_VOLUME_UP");
        	break;
        case ACTION_BUTTON_VOLUME_DOWN:
        	Log.d(TAG, "ACTION_BUTTON_VOLUME_DOWN");
        	break;
        case ACTION_BUTTON_CALL_UP:
        	Log.d(TAG, "ACTION_BUTTON_CALL_UP");
        	// Measured from the last CALL_DOWN. Before any DOWN the timestamp is 0, so the
        	// interval is the whole epoch time and neither branch fires. Examples: held 500 ms
        	// gives a click, 2500 ms gives a long press, and 4000 ms or more gives no event.
        	long buttonDownTimeInterval = System.currentTimeMillis() - lastCallButtonDownTimestamp;
        	if (buttonDownTimeInterval > 0 && buttonDownTimeInterval < LONG_PRESS_TIME) {
        		// assume this is a single "click"
        		listener.onBluetoothCallButtonPressed();
        	} else if (buttonDownTimeInterval < 2*LONG_PRESS_TIME) {
        		// held longer than a click, treat it as a long press
        		listener.onBluetoothCallButtonLongPressed();
        	}
        	break;
        case ACTION_BUTTON_CALL_DOWN:
        	Log.d(TAG, "ACTION_BUTTON_CALL_DOWN");
        	lastCallButtonDownTimestamp = System.currentTimeMillis();
        	break;
        case ACTION_BUTTON_CALL_PRESS:
        	Log.d(TAG, "ACTION_BUTTON_CALL_PRESS");
        	// Each press restarts the wait. A press within PLANTRONIC_SLEEP_TIME of the previous
        	// one cancels the earlier thread, so only the last press of a burst can be reported.
        	startNewSingleClickThread();
        	break;
        case ACTION_BUTTON_CALL_LONG_PRESS:
        	Log.d(TAG, "ACTION_BUTTON_CALL_LONG_PRESS");
        	// Cancel first, so the press that preceded this long press is not also reported as a
        	// click.
        	cancelSingleClickThread();
        	listener.onBluetoothCallButtonLongPressed();
        	break;
        default:
        	Log.d(TAG, "Headset event not handled:" + msg.obj);
        	break;
        }
    }
	
	private void startNewSingleClickThread() {
    	// cancel() only sets a flag. The old thread keeps sleeping but will not report when it
    	// wakes.
    	cancelSingleClickThread();
    	singleClickThread = new SingleClickThread();
    	singleClickThread.start();
    }
	
	private void cancelSingleClickThread() {
		// Null until the first ACTION_BUTTON_CALL_PRESS.
		if (singleClickThread != null) {
			singleClickThread.cancel();
    	}
	}
	
	/**
	 * Thread which waits for a further Call button press 
	 * in order to distinguish between multiple button presses and single button clicks.
	 * If it is not canceled within PLANTRONIC_SLEEP_TIME, a single press is reported
	 * to the listener; a new press or a long press cancels it.
	 *
	 */
    private class SingleClickThread extends Thread {
    	private volatile boolean isCanceled;
    	
    	public void cancel() {
    		isCanceled = true;
    	}
    	
        public void run() {        	
            try {
            	// An interrupt only ends the wait early; the cancel flag alone decides whether the
            	// click is reported.
            	sleep(PLANTRONIC_SLEEP_TIME);
            } catch (InterruptedException e) {
            	// do nothing
            }
            
            // only report the click if no other press canceled this thread while waiting
            if (!this.isCanceled) {
            	// we want these events to be executed from this Handler instead of the
            	// new thread, so we post them behind any press already on the queue,
            	// which can still cancel this click before it is reported
                BluetoothHandler.this.post(new Runnable() {
                    public void run() {        
        	            // this is called on the handler's thread, where cancel() is also called
                		if (!isCanceled) {
                			listener.onBluetoothCallButtonPressed();
                		}
                    }
                });
            }
        }
    }
}
