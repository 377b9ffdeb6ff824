/*
 * Exercises audio focus through Robolectric's ShadowAudioManager. The listener registered by the
 * started game decides whether music may play, and it logs suspendMusicPlayback and
 * resumeMusicPlayback to the engine. Activity pause abandons focus and resume asks for it again.
 * Resume leaves music off when the request is refused or when other music is already active.
 */
package com.evrevel.igl;

import static android.media.AudioManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;

/** Audio focus. */
@RunWith(RobolectricTestRunner.class)
public class AudioHelperTest {
  ActivityController<com.evrevel.client.Activity> controller;
  ShadowAudioManager audio;

  @Before public void setUp() throws Exception {
    // Game.start returns a launched, focused activity that has already made a focus request, so
    // the tests can read its listener back from the shadow.
    controller = Game.start();
    audio = shadowOf((AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE));
  }

  private long count(String call) { return Game.engine().stream().filter(call::equals).count(); }

  @Test public void focusChangesDriveMusic() {
    assertTrue(AudioHelper.canWePlayMusic());
    OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
    // These are baselines, since starting the game may already have logged these calls.
    long suspended = count("suspendMusicPlayback"), resumed = count("resumeMusicPlayback");
    for (int loss : new int[] {AUDIOFOCUS_LOSS, AUDIOFOCUS_LOSS_TRANSIENT, AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK}) {
      // Regaining focus before each loss makes every loss a change from allowed to silent.
      listener.onAudioFocusChange(AUDIOFOCUS_GAIN);
      assertTrue(AudioHelper.canWePlayMusic());
      listener.onAudioFocusChange(loss);
      assertFalse(AudioHelper.canWePlayMusic());
    }
    // The three rounds must add exactly three suspends and three resumes to the baselines.
    assertEquals(suspended + 3, count("suspendMusicPlayback"));
    assertEquals(resumed + 3, count("resumeMusicPlayback"));
  }

  @Test public void pauseAbandonsAndResumeRequestsFocus() {
    OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
    controller.pause();
    assertSame(listener, audio.getLastAbandonedAudioFocusListener());
    assertFalse(AudioHelper.canWePlayMusic());
    audio.setNextFocusRequestResponse(AUDIOFOCUS_REQUEST_FAILED);
    controller.resume();
    assertFalse("focus refused", AudioHelper.canWePlayMusic());
    controller.pause();
    audio.setIsMusicActive(true);
    Object request = audio.getLastAudioFocusRequest();
    controller.resume();
    // With the device reporting other music playing, resume makes no new focus request, so the
    // last request is still the same object.
    assertSame("other music playing: no request", request, audio.getLastAudioFocusRequest());
    audio.setIsMusicActive(false);
    audio.setNextFocusRequestResponse(AUDIOFOCUS_REQUEST_GRANTED);
    controller.pause();
    controller.resume();
    assertTrue(AudioHelper.canWePlayMusic());
  }
}
