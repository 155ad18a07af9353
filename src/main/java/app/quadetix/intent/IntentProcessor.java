package app.quadetix.intent;

import android.content.Intent;

import androidx.annotation.NonNull;

import app.quadetix.MwmActivity;

/**
 * One link in the map screen's chain of intent handlers: MwmActivity offers each intent it gets to
 * its processors in turn, until one takes it.
 */
public interface IntentProcessor
{
  /** Handles {@code intent} and returns true, or returns false to leave it to the next one. */
  boolean process(@NonNull Intent intent, @NonNull MwmActivity activity);
}
