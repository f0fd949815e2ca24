/*
 * Builds the status-bar notification for incoming chat messages by setting Notification's public
 * fields directly. The full constructor records the sender's address in the chat manager's pending
 * list and only then derives the message-count text from that list's size. updateMessageCount
 * later points the same notification at the next pending address, refreshes the count text and
 * silences the re-post. Both constructors use the bundled sound and add vibration only while no
 * cellular or SIP call is active.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.utils.IntentUtils;
import com.welmelin.android.common.GSMCallStateHandler;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Notification Bar
 */
public class XMPPMessageNotification extends Notification
{
    private String title;
    private ClientCommonApplication app;

    public XMPPMessageNotification(ClientCommonApplication app, String jid)
    {
        this.app = app;
        Intent notificationIntent = IntentUtils.createSingleTopActivityIntent(app, LauncherActivity.class);

        notificationIntent.setAction("action_xmpp_message");
        notificationIntent.putExtra("com.belrito.android.common.activity.MainActivity.EXTRA_CONTACT_URI", jid);
        // Request code 3 with FLAG_UPDATE_CURRENT means a later intent with the same action
        // replaces this one's extras, which is how updateMessageCount swaps in a different contact
        // address.
        PendingIntent contentIntent = PendingIntent.getActivity(app, 3, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        this.title = app.getString(R.string.notify_new_messages_title);
        this.tickerText = title;
        this.icon = R.drawable.ic_stat_message;
        this.ledARGB = Color.GREEN;
        this.ledOnMS = 1;
        this.ledOffMS =5000;
        // Added before the count is read, so a first message gives a count of 1 rather than 0.
        MockMSRPChatManager.getInstance().addNotificationUri(jid);
        String content = assembleContentText();
        this.flags |= Notification.FLAG_SHOW_LIGHTS;
        this.flags |= Notification.FLAG_AUTO_CANCEL;
        setNotificationSound();

        setLatestEventInfo(this.app, this.title, content, contentIntent);

    }


    /**
     * Sets only the application and sound; title, icon and content intent stay unset here.
     */
    public XMPPMessageNotification(ClientCommonApplication app)
    {
        this.app = app;
        setNotificationSound();
    }

    private void setNotificationSound(){
        Uri soundUri = getClientNotificationUri(app);
        this.sound = soundUri;
        boolean callInProgress = GSMCallStateHandler.getInstance().isGSMCallInProgress() || app.getSipCallManager().isCurrentlyCalling();
        // vibrate only when no call is in progress
        if (!callInProgress) {
            this.defaults |= Notification.DEFAULT_VIBRATE;
        }
    }

    private Uri getClientNotificationUri(Context context){
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notify);
    }

    public void updateMessageCount()
    {
        Intent notificationIntent = IntentUtils.createSingleTopActivityIntent(app, LauncherActivity.class);
        String nextNotificationUri = MockMSRPChatManager.getInstance().getNextNotificationUri();
        // Nothing is changed when no address is pending; the notification keeps its previous
        // intent and text.
        if (TextUtils.isEmpty(nextNotificationUri)) return;
        notificationIntent.setAction("action_xmpp_message");
        notificationIntent.putExtra("com.belrito.android.common.activity.MainActivity.EXTRA_CONTACT_URI", MockMSRPChatManager.getInstance().getNextNotificationUri());
        PendingIntent contentIntent = PendingIntent.getActivity(app, 3, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String content = assembleContentText();
        // Empty content means the pending count dropped to zero, so the notification is left as it
        // was.
        if (TextUtils.isEmpty(content)) return;
        setLatestEventInfo(app, title, content, contentIntent);
        // Cleared after the update so a re-post is silent and does not vibrate.
        this.sound = null;
        this.defaults = 0;
    }

    /**
     * Returns null for no pending addresses, the singular text for one, and for more the plural
     * text formatted with the count, e.g. 3 gives notify_new_messages_counts filled with 3. If
     * formatting throws, the unformatted plural string is used.
     */
    public String assembleContentText()
    {
        String content = null;
        int messageCount = MockMSRPChatManager.getInstance().getNotificationUrisSize();
        if (messageCount < 1)
        {
            content = null;
        }
        else
        {
            try
            {
                content = messageCount == 1 ? app.getString(R.string.notify_new_messages_count) : app.getString(
                        R.string.notify_new_messages_counts, messageCount);
            }
            catch (Exception e)
            {
                content = messageCount == 1 ? app.getString(R.string.notify_new_messages_count) : app
                        .getString(R.string.notify_new_messages_counts);
            }
        }
        return content;
    }
}
