package app.quadetix.sdk.sound;

import android.content.Context;
import android.media.AudioAttributes;
import android.speech.tts.TextToSpeech;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Speaks the app's voice lines. A line goes to the natural speaker first, when one is installed;
 * the phone's own text-to-speech engine says it when there is none, when it declines the line, or
 * when it can't make the line in time.
 */
public final class TtsPlayer
{
  public static final TtsPlayer INSTANCE = new TtsPlayer();

  /** The neural voice, when installed; it says a line or hands it back through the fallback. */
  public interface NaturalSpeaker
  {
    /** False when it won't say the line; otherwise fallback runs if the line can't be made. */
    boolean speak(String text, @Nullable Runnable fallback);

    boolean isSpeaking();

    void stop();
  }

  @Nullable
  public static volatile NaturalSpeaker sNaturalSpeaker;

  @Nullable
  private TextToSpeech mTts;
  private volatile boolean mReady;

  private TtsPlayer() {}

  /** Starts the phone's engine; lines go out once it reports ready. */
  public void init(@NonNull Context context)
  {
    if (mTts != null)
      return;
    // The engine may report before the constructor returns, so the listener only sets the flag.
    final TextToSpeech tts = new TextToSpeech(context.getApplicationContext(),
                                              status -> mReady = status == TextToSpeech.SUCCESS);
    tts.setAudioAttributes(new AudioAttributes.Builder()
                               .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                               .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
    mTts = tts;
  }

  /** Whether voice lines are switched on (a core setting). */
  public static boolean isEnabled()
  {
    return nativeIsEnabled();
  }

  /** Whether a line can be said now. */
  public static boolean isReady()
  {
    return INSTANCE.mReady || sNaturalSpeaker != null;
  }

  public void speak(@NonNull String text)
  {
    final NaturalSpeaker natural = sNaturalSpeaker;
    if (natural != null && natural.speak(text, () -> speakWithPhone(text)))
      return;
    speakWithPhone(text);
  }

  public boolean isSpeaking()
  {
    final NaturalSpeaker natural = sNaturalSpeaker;
    if (natural != null && natural.isSpeaking())
      return true;
    final TextToSpeech tts = mTts;
    return mReady && tts != null && tts.isSpeaking();
  }

  private void speakWithPhone(@NonNull String text)
  {
    final TextToSpeech tts = mTts;
    if (!mReady || tts == null)
      return;
    tts.speak(text, TextToSpeech.QUEUE_ADD, null, Integer.toHexString(text.hashCode()));
  }

  private static native boolean nativeIsEnabled();
}
