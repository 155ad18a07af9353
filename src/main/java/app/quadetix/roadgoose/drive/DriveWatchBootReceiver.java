package app.quadetix.roadgoose.drive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the drive watch again once the phone has restarted. DriveWatchService.setEnabled switches
 * this receiver on and off with the setting, so it wakes the app only while watching is on.
 */
public class DriveWatchBootReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
      DriveWatchService.startIfEnabled(context);
  }
}
