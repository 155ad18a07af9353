package app.quadetix.roadgoose;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import app.quadetix.sdk.util.Config;
import app.quadetix.sdk.util.log.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Plays the honks (R.raw.honk_report, honk_closure, honk_gaggle) as navigation guidance, then
 * runs what follows them, usually the spoken line. With sounds off, or when the honk can't play,
 * what follows runs at once.
 */
public final class Honks
{
  private static final String TAG = "Honks";
  private static final AudioAttributes ATTRS = new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build();
  /** Players are held until they finish; a collected player would cut its honk short. */
  private static final Set<MediaPlayer> sPlaying = new HashSet<>();

  private Honks() {}

  /** Plays {@code sound}; {@code then}, if any, runs on the main thread once it has ended. */
  public static void play(@NonNull Context context, @RawRes int sound, @Nullable Runnable then)
  {
    MediaPlayer player = null;
    if (Config.Sounds.isOn())
    {
      try
      {
        final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        player = MediaPlayer.create(context.getApplicationContext(), sound, ATTRS, am.generateAudioSessionId());
      }
      catch (RuntimeException e)
      {
        Logger.w(TAG, "Honk not played", e);
      }
    }
    if (player == null)
    {
      done(then);
      return;
    }
    synchronized (sPlaying)
    {
      sPlaying.add(player);
    }
    player.setOnCompletionListener(p -> finish(p, then));
    player.setOnErrorListener((p, what, extra) -> {
      finish(p, then);
      return true;
    });
    player.start();
  }

  private static void finish(@NonNull MediaPlayer player, @Nullable Runnable then)
  {
    // Completion can follow an error; only the first one counts.
    synchronized (sPlaying)
    {
      if (!sPlaying.remove(player))
        return;
    }
    player.release();
    done(then);
  }

  private static void done(@Nullable Runnable then)
  {
    if (then != null)
      new Handler(Looper.getMainLooper()).post(then);
  }
}
