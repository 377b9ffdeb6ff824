/*
 * Tracks whether the app holds music audio focus in one static flag. It requests focus on resume
 * and gives it up on pause, and it passes focus gains and losses to native code that resumes or
 * suspends music playback. canWePlayMusic lets other code read that flag.
 */
package com.evrevel.igl;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;

@SuppressLint("Registered")
public class AudioHelper extends Service implements AudioManager.OnAudioFocusChangeListener
{
    private AudioManager m_AudioManager;
    static boolean s_AppHasAudioFocus = false;

    public AudioHelper(Context context)
    {
        // The flag is static and shared by every instance, so creating a helper resets it to not
        // holding focus.
        s_AppHasAudioFocus = false;
        m_AudioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onAudioFocusChange(int state)
    {
        switch (state)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
            {
                s_AppHasAudioFocus = true;
                // Resume the playback
                resumeMusicPlayback();
                break;
            }
            // Permanent, transient and duckable losses are treated alike: playback is suspended
            // rather than lowered in volume.
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            {
                s_AppHasAudioFocus = false;
                // Stop playback
                suspendMusicPlayback();
                break;
            }
        }
    }

    public static boolean canWePlayMusic()
    {
        return s_AppHasAudioFocus;
    }

    static native void suspendMusicPlayback();

    static native void resumeMusicPlayback();

    public void onResume()
    {
        // If music is already active, no request is made and the flag keeps its previous value.
        if(!m_AudioManager.isMusicActive()) //If music is not already playing
        {
            int audioFocusRequest = m_AudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            // Only a granted request counts; any other result leaves the app marked as without
            // focus.
            s_AppHasAudioFocus = (audioFocusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        }
    }

    public void onPause()
    {
        // Focus is abandoned only when held, so a pause without focus makes no call to the audio
        // manager.
        if(s_AppHasAudioFocus)
        {
            m_AudioManager.abandonAudioFocus(this);
            s_AppHasAudioFocus = false;
        }
    }
}
