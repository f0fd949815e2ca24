/*
 * Plays the busy, outgoing and waiting tones from raw resources on the voice-call audio stream
 * through a single MediaPlayer, and looks up the device ringtone. lastToneType remembers the tone
 * now playing: asking for the same tone again does nothing, while a different tone first tears
 * down the current player. stopTone clears both the player and that memory, so it must run before
 * the same tone can be replayed.
 */
package com.belrito.android.common.task;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.belrito.android.utils.Log;

import java.io.IOException;

import org.belrito.android.R;

public class CallTonePlayer
{
    public static final long BUSY_TIMEOUT = 2000;

    private static final int BUSY = 0;
    private static final int OUTGOING = 2;
    private static final int WAITING = 3;
    private MediaPlayer mediaPlayer = null;
    /**
     * -1 means no tone, since the type constants are never negative.
     */
    private int lastToneType = -1;
    private Context context;

    public CallTonePlayer(Context context)
    {
        this.context = context;
    }

    public void playBusyTone()
    {
        playTone(BUSY, false);
    }

    public void playOutgoingTone()
    {
        // Only the outgoing tone loops; busy and waiting play once.
        playTone(OUTGOING, true);
    }

    public void playWaitingTone()
    {
        playTone(WAITING, false);
    }

    private void playTone(int toneType, boolean loop)
    {
        if (lastToneType != toneType)
        {
            stopTone();
            mediaPlayer = new MediaPlayer();
            try
            {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                mediaPlayer.setVolume(volume, volume);
                // Recorded before the source is loaded, so if loading or preparing throws, further
                // requests for the same tone are ignored until stopTone or another tone resets it.
                lastToneType = toneType;
                setDataSource(toneType);
                mediaPlayer.prepare();
                mediaPlayer.setLooping(loop);
                mediaPlayer.start();
            }
            catch (Exception e)
            {
                Log.e(Log.getTagClient(getClass()), "", e);
            }
        }

    }

    private void setDataSource(int toneType) throws IOException
    {
        switch (toneType)
        {
            case BUSY:
                setDataSourceFromResource(mediaPlayer, R.raw.busy);
                break;
            case OUTGOING:
                setDataSourceFromResource(mediaPlayer, R.raw.outgoing);
                break;
            case WAITING:
                setDataSourceFromResource(mediaPlayer, R.raw.waiting);
                break;
        }
    }

    private void setDataSourceFromResource(MediaPlayer player, int res) throws IOException
    {
        // The raw resource is read as a slice of the package file by offset and length; the
        // descriptor can be closed once setDataSource returns, as the player keeps its own
        // reference.
        AssetFileDescriptor afd = context.getResources().openRawResourceFd(res);
        if (afd != null)
        {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        }
    }

    public void stopTone()
    {
        // Cleared first so the next play call always builds a new player; errors while stopping
        // are ignored and the player is dropped regardless.
        lastToneType = -1;
        if (mediaPlayer != null)
        {
            try
            {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer.reset();
            }
            catch (Exception e)
            {
            }
            mediaPlayer = null;
        }
    }

    public static Ringtone getRingToneTypePhone(Context context)
    {
        Ringtone ringtone = null;
        // Prefers the user's chosen ringtone, falls back to the system default setting, and
        // returns null when neither yields a URI or the URI string is empty.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        if (uri == null)
        {
            try
            {
                uri = Settings.System.DEFAULT_RINGTONE_URI;
            }
            catch (Exception e)
            {
            }
            if (uri == null)
            {
                return ringtone;
            }
        }

        String fileNameWithPath = uri.toString();
        if (!TextUtils.isEmpty(fileNameWithPath))
        {
            Uri ringtoneUri = Uri.parse(fileNameWithPath);
            ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
        }

        return ringtone;
    }
}
