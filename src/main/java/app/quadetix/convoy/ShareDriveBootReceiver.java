package app.quadetix.convoy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Resumes a shared drive once the phone has restarted. ShareDriveStore switches this receiver on
 * while a share is saved and off when the save is wiped, so it wakes the app only when there is
 * something to resume.
 */
public class ShareDriveBootReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && ShareDriveStore.hasSaved(context))
      ShareDriveService.resume(context);
  }
}
