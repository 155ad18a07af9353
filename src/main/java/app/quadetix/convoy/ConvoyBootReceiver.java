package app.quadetix.convoy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Resumes a saved gaggle once the phone has restarted. ConvoyStore switches this receiver on while
 * a session is saved and off when the save is wiped, so it wakes the app only when there is
 * something to resume.
 */
public class ConvoyBootReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && ConvoyStore.hasSaved(context))
      ConvoyService.resume(context);
  }
}
