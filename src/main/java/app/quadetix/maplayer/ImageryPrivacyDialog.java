package app.quadetix.maplayer;

import android.content.Context;

import androidx.annotation.NonNull;

import app.quadetix.R;
import app.quadetix.sdk.Framework;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Before satellite imagery from a source is shown, tells the user what the source learns (the
 * map tiles asked for give away where they look) and goes on only once they agree. Sources the
 * core knows to need no warning go on at once.
 */
public abstract class ImageryPrivacyDialog
{
  public static void confirm(@NonNull Context context, @NonNull String sourceId, @NonNull Runnable onConfirmed)
  {
    if (!Framework.nativeImageryNeedsPrivacyWarning(sourceId))
    {
      onConfirmed.run();
      return;
    }
    final String name = Framework.nativeGetImagerySourceName(sourceId);
    new MaterialAlertDialogBuilder(context)
        .setTitle(R.string.imagery_privacy_title)
        .setMessage(context.getString(R.string.imagery_privacy_message, name == null ? sourceId : name))
        .setPositiveButton(R.string.imagery_privacy_continue, (d, w) -> onConfirmed.run())
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }
}
