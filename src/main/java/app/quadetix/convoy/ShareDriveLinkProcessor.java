/*
 * Opens ShareDriveActivity for an intent whose data URI is a share-drive link, passing the whole
 * URI as a string; it returns false, leaving the intent unhandled, when there is no data or the
 * link check fails.
 */
package app.quadetix.convoy;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import app.quadetix.MwmActivity;
import app.quadetix.intent.IntentProcessor;

/**
 * Открывает {@link ShareDriveActivity} по ссылке sharing drive
 * (`liveroad://drive/watch#...` или `https://<host>/d/#...`).
 */
public class ShareDriveLinkProcessor implements IntentProcessor
{
  @Override
  public boolean process(@NonNull Intent intent, @NonNull MwmActivity activity)
  {
    final Uri data = intent.getData();
    if (data == null || !ShareDriveLinks.isShareLink(data.toString()))
      return false;

    ShareDriveActivity.start(activity, data.toString());
    return true;
  }
}
