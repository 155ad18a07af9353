/*
 * Routes steering-wheel and headset media keys to a toggle of convoy talk by holding one static
 * MediaSession. update creates or releases the session so that it exists only while talk is wanted
 * and the pref_gaggle_wheel_talk setting is on. start marks the session active and playing and
 * plays a short silent clip. The session callback consumes talk keys and calls toggle on each
 * first press.
 */
package app.quadetix.convoy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import app.quadetix.R;
import app.quadetix.sdk.util.log.Logger;

/**
 * Lets the steering-wheel media keys toggle gaggle talk through an active
 * media session.
 */
public abstract class SteeringWheelTalk
{
  public static final String TAG = SteeringWheelTalk.class.getSimpleName();
  /**
   * Holds the single live session, or null when there is none; update and stop rely on null
   * meaning no session.
   */
  public static MediaSession sSession;

  public static boolean isEnabled(@NonNull Context context)
  {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getBoolean("pref_gaggle_wheel_talk", false);
  }

  // Keeps the media session only while talk is wanted and enabled in the settings.
  public static void update(@NonNull Context context, boolean shouldTalk)
  {
    final boolean wantSession = shouldTalk && isEnabled(context);
    // Does nothing when the state already matches, e.g. when a session is wanted and already held,
    // or unwanted and absent.
    if (wantSession == (sSession != null))
      return;

    if (wantSession)
      start(context.getApplicationContext());
    else
      stop();
  }

  public static void start(@NonNull Context context)
  {
    final MediaSession session = new MediaSession(context, "RoadgooseGaggleTalk");
    session.setCallback(new MediaSession.Callback() {
      @Override
      public boolean onMediaButtonEvent(@NonNull Intent intent)
      {
        final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Keys outside isTalkKey fall through to the default handling.
        if (event == null || !isTalkKey(event.getKeyCode()))
          return super.onMediaButtonEvent(intent);

        // Only the first ACTION_DOWN toggles, so key repeats while the key is held, and the
        // ACTION_UP, are consumed without toggling again.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
          toggle(context);
        return true;
      }
    });
    // Advertises play, pause and play/pause as a playing session so that media keys are addressed
    // to it.
    session.setPlaybackState(new PlaybackState.Builder()
        .setActions(PlaybackState.ACTION_PLAY_PAUSE |
                    PlaybackState.ACTION_PLAY |
                    PlaybackState.ACTION_PAUSE)
        .setState(PlaybackState.STATE_PLAYING, 0, 0)
        .build());
    session.setActive(true);
    sSession = session;
    playSilence();
  }

  public static void stop()
  {
    if (sSession == null)
      return;

    sSession.setActive(false);
    sSession.release();
    sSession = null;
  }

  public static void toggle(@NonNull Context context)
  {
    // When toggleTalk returns false, the convoy_wheel_talk_need_mic string is shown as a long
    // toast.
    if (!ConvoyController.get().toggleTalk(context))
      Toast.makeText(context, R.string.convoy_wheel_talk_need_mic, Toast.LENGTH_LONG).show();
  }

  public static void playSilence()
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
      return;

    try
    {
      // 3200 zero bytes of 16-bit mono PCM at 8000 Hz are 1600 frames, 0.2 s of silence, preloaded
      // in static mode.
      final byte[] samples = new byte[3200];
      final AudioTrack track = new AudioTrack.Builder()
        .setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build())
        .setAudioFormat(new AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(8000)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
          .build())
        .setTransferMode(AudioTrack.MODE_STATIC)
        .setBufferSizeInBytes(samples.length)
        .build();
      track.write(samples, 0, samples.length);
      // The marker is counted in frames, so 3200 / 2 = 1600 puts it at the end of the clip, where
      // the track releases itself.
      track.setNotificationMarkerPosition(samples.length / 2);
      track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
        @Override
        public void onMarkerReached(@NonNull AudioTrack track)
        {
          track.release();
        }

        @Override
        public void onPeriodicNotification(@NonNull AudioTrack track) {}
      });
      track.play();
    }
    catch (RuntimeException e)
    {
      // Audio failures are logged as warnings and do not stop the session.
      Logger.w(TAG, "silence", e);
    }
  }

  public static boolean isTalkKey(int keyCode)
  {
    return keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
           keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
           keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
           keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE ||
           keyCode == KeyEvent.KEYCODE_VOICE_ASSIST;
  }
}
