/*
 * Watches user activity and turns it into idle and normal presence updates on the application's
 * OwnPresenceManager. notifyUsage and notifyBackground record the time of last use and whether the
 * app is in the background, then start a single polling IdleThread. The thread starts only while
 * SIP SIMPLE is connected and the user is not already idle. It wakes every ten seconds, and once
 * five minutes (foreground) or thirty seconds (background) have passed since last use, it reports
 * idle and clears its own reference. With SIP SIMPLE enabled, screen-off reports idle at once and
 * screen-on counts as usage. The flags are volatile because the polling thread reads them while
 * other callers write them.
 */
package com.belrito.android.xmpp;

import com.belrito.android.common.listener.ScreenStateListener;
import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

/**
 * This class defines XMPP specific manager for own for trace presence status.
 * Responsible to find out when the user become idle
 */
public class IdleStateManager implements ScreenStateListener
{

    private volatile boolean                    isIdle;
    private volatile boolean                    isBackground;
    private volatile boolean                    isScreenOff;

    /**
     * 5 * 60 * 1000 = 300000 ms, the idle delay while in the foreground.
     */
    private final static int                    FOREGROUND_TIMEOUT = 5 * 60 * 1000;
    /**
     * 30 * 1000 = 30000 ms, the idle delay once notifyBackground was the last call.
     */
    private final static int                    BACKGROUND_TIMEOUT = 30 * 1000;

    private ClientCommonApplication             app;
    private IdleThread                          idleThread;
    /**
     * -1 until the first call; both methods that start the thread set it first, so the thread
     * never measures from -1.
     */
    private volatile long                       lastUsageTime      = -1;

    private static String TAG = Log.getTagClient(IdleStateManager.class);
    
    public IdleStateManager() {
        app = ClientCommonApplication.getInstance();
    }
    
    /**
     * Each call moves the idle deadline forward, because the running thread rereads lastUsageTime
     * on every check.
     */
    public void notifyUsage()
    {
        Log.d(TAG,"[idlePublish] notifyUsage");
        isBackground = false;
        lastUsageTime = System.currentTimeMillis();
        // While the screen is off, usage does not leave idle; onScreenOn clears isScreenOff before
        // calling this method so that it can.
        if(isIdle && !isScreenOff && (app.isXmppConnected() || app.isSipSimpleConnected())){
            Log.d(TAG,"[idlePublish] notifyNormal");
            isIdle = false;
            app.getOwnPresenceManager().notifyNormal();
        }
        startThreadIfNeeded();
    }

    public void notifyBackground()
    {
        Log.d(TAG,"[idlePublish] notifyBackground");
        isBackground = true;
        lastUsageTime = System.currentTimeMillis();
        startThreadIfNeeded();
    }

    public void onConnectionRestored()
    {
        notifyUsage();
    }

    /**
     * Only stops polling; isIdle and the published presence are left as they are.
     */
    public void onConnectionLost()
    {
        cancelThread();
    }
    
    @Override
    public void onScreenOn() {
        if(app.isSipSimpleEnabled()){
            isScreenOff = false;
            notifyUsage();
        }
    }

    @Override
    public void onScreenOff() {
        if(app.isSipSimpleEnabled()){
            isScreenOff = true;
            notifyIdle();
        }
    }

    /**
     * Only ONLINE, AT_DESC and ON_MOBILE count as online, so a busy or away status is not
     * replaced, and isIdle stays false in that case.
     */
    private void notifyIdle()
    {
        if (app.getOwnPresenceManager().isOnline())
        {
            Log.d(TAG,"[idlePublish] notifyIdle");
            isIdle = true;
            app.getOwnPresenceManager().notifyIdle();
        }
    }

    /**
     * Synchronized with cancelThread so that concurrent callers cannot both create a thread. An
     * XMPP connection alone does not start one.
     */
    private synchronized void startThreadIfNeeded()
    {
        if (idleThread == null && app.isSipSimpleConnected() && !isIdle)
        {
            idleThread = new IdleThread();
            idleThread.start();
        }
    }

    /**
     * The thread sees the flag only after its current sleep, so it can stay alive for up to ten
     * seconds after this call.
     */
    private synchronized void cancelThread()
    {
        if (idleThread != null)
        {
            idleThread.cancel();
            idleThread = null;
        }
    }
    
    public boolean isIdle(){
        Log.d(TAG,"[idlePublish] isIdle isIdle: " + isIdle);
        return isIdle;
    }

    private class IdleThread extends Thread
    {
        private volatile boolean toCancel;

        @Override
        public void run()
        {
            // Checks before each sleep. Example: foreground, last use at t=0; the checks at 0, 10,
            // …, 290 s continue, and at 300 s 300000 >= 300000 ends the loop.
            while(notIdle())
            {
                try
                {
                    sleep(10 * 1000);
                }
                catch (InterruptedException e)
                {
                }
                // A cancelled thread returns here without reporting idle.
                if (toCancel)
                {
                    return;
                }
            }

            notifyIdle();
            // Clearing the reference lets a later notifyUsage start a fresh thread.
            cancelThread();
        }

        public void cancel()
        {
            toCancel = true;
        }

        /**
         * The timeout is picked from isBackground as it reads at each check, so a switch between
         * foreground and background takes effect at the next wake-up.
         */
        private boolean notIdle()
        {
            boolean result = true;
            if (isBackground)
            {
                if ((System.currentTimeMillis() - lastUsageTime) >= BACKGROUND_TIMEOUT)
                {
                    result = false;
                }
            }
            else
            {

                if ((System.currentTimeMillis() - lastUsageTime) >= FOREGROUND_TIMEOUT)
                {
                    result = false;
                }
            }
            return result;
        }
    }


}
