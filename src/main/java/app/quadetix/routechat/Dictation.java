/*
 * Runs one speech-to-text session for the report composer and hands back the recognised text.
 * start checks the microphone permission, whether any recognition service exists, and whether the
 * device has a microphone. Each failed check shows a toast and ends the session at once. If all
 * pass, it destroys any earlier session and calls listen, which creates the recognizer in
 * mRecognizer and starts it. The recognizer's result or error callback then calls stop and onEnd.
 * stop is the single place that destroys the recognizer.
 */
package app.quadetix.routechat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.quadetix.R;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Voice dictation for the report composer: SpeechRecognizer, free-form, final result only (no
 * partials).
 */
public final class Dictation
{
  /**
   * The live recognizer, or null when no session is running; listen sets it and stop destroys and
   * clears it.
   */
  public SpeechRecognizer mRecognizer;

  public static boolean isOnDevice(Activity activity)
  {
    // The SDK check is evaluated first, so isOnDeviceRecognitionAvailable is never called below
    // API 31.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
           && SpeechRecognizer.isOnDeviceRecognitionAvailable(activity);
  }

  /** Start listening. Calls {@code onText} once with the recognised text (never fires on error,
   *  cancel, or empty result) and {@code onEnd} exactly once when dictation stops either way. */
  public void start(final Activity activity, final Consumer<String> onText,
                    final Runnable onEnd)
  {
    // Without the permission, the request is shown and the session ends immediately; nothing here
    // waits for the answer, so the user has to start dictation again after granting.
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED)
    {
      ActivityCompat.requestPermissions(activity,
          new String[]{ Manifest.permission.RECORD_AUDIO }, /*requestCode*/ 4711);
      Toast.makeText(activity, R.string.report_mic_needed, Toast.LENGTH_LONG).show();
      onEnd.run();
      return;
    }
    final boolean onDevice = isOnDevice(activity);
    // When no on-device recognizer exists, any installed recognition service is acceptable; only
    // when neither exists does dictation end with a toast.
    if (!onDevice && !SpeechRecognizer.isRecognitionAvailable(activity))
    {
      Toast.makeText(activity, R.string.report_no_recognizer, Toast.LENGTH_LONG).show();
      onEnd.run();
      return;
    }
    if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE))
    {
      Toast.makeText(activity, R.string.report_mic_unavailable, Toast.LENGTH_LONG).show();
      onEnd.run();
      return;
    }
    stop(); // never two recognizers alive
    try
    {
      listen(activity, onDevice, onText, onEnd);
    }
    catch (RuntimeException e)
    {
      // Creating or starting the recognizer can fail with a RuntimeException when the microphone
      // is unreachable — surface it instead of crashing the composer.
      stop();
      Toast.makeText(activity, R.string.report_mic_unavailable, Toast.LENGTH_LONG).show();
      onEnd.run();
    }
  }

  /**
   * Assigns mRecognizer without destroying a previous one, so callers must call stop first, as
   * start does.
   */
  public final void listen(final Activity activity, boolean onDevice,
                           final Consumer<String> onText, final Runnable onEnd)
  {
    // The version is checked again so that a caller passing onDevice as true on an older system
    // still gets the regular recognizer.
    mRecognizer = (onDevice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        ? SpeechRecognizer.createOnDeviceSpeechRecognizer(activity)
        : SpeechRecognizer.createSpeechRecognizer(activity);
    mRecognizer.setRecognitionListener(new RecognitionListener()
    {
      @Override
      public void onResults(Bundle results)
      {
        final ArrayList<String> matches =
            results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // stop and onEnd run before onText, so the text arrives after the end callback. A blank or
        // whitespace-only first match produces no onText call; for example [" hi "] delivers "hi".
        stop();
        onEnd.run();
        if (matches != null && !matches.isEmpty() && !matches.get(0).trim().isEmpty())
          onText.accept(matches.get(0).trim());
      }

      @Override
      public void onError(int error)
      {
        stop();
        // An audio recording error means the microphone could not be used, so name it.
        if (error == SpeechRecognizer.ERROR_AUDIO)
          Toast.makeText(activity, R.string.report_mic_unavailable, Toast.LENGTH_LONG).show();
        onEnd.run();
      }

      // Partial results and level updates are ignored; only the final result or an error ends the
      // session.
      @Override public void onPartialResults(Bundle partialResults) {}
      @Override public void onReadyForSpeech(Bundle params) {}
      @Override public void onBeginningOfSpeech() {}
      @Override public void onRmsChanged(float rmsdB) {}
      @Override public void onBufferReceived(byte[] buffer) {}
      @Override public void onEndOfSpeech() {}
      @Override public void onEvent(int eventType, Bundle params) {}
    });
    // Asking for at most one result means only matches.get(0) is ever used in onResults.
    Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
    mRecognizer.startListening(recognizerIntent);
  }

  /**
   * Calling this when no recognizer exists does nothing, so it can be called repeatedly.
   */
  public void stop()
  {
    if (mRecognizer != null)
    {
      mRecognizer.destroy();
      mRecognizer = null;
    }
  }
}
