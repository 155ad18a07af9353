package app.quadetix.routechat;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.MwmApplication;
import app.quadetix.sdk.location.LocationListener;
import app.quadetix.sdk.routechat.RouteReports;

/**
 * Follows location updates and keeps the mode the engine's region rules return for the current
 * position. Listens through the app's LocationHelper rather than a location client of its own.
 * The mode is 0 until the first fix arrives.
 */
public final class RegionRules implements LocationListener
{
  /**
   * Returns 0 both before start is called and before the first fix arrives.
   */
  public static int currentMode()
  {
    return sInstance == null ? 0 : sInstance.mMode;
  }

  @Nullable
  public static RegionRules sInstance;

  public static void start(@NonNull Context context)
  {
    // Only the first start registers a listener; later calls, even with another context, are
    // ignored.
    if (sInstance != null)
      return;
    sInstance = new RegionRules();
    MwmApplication.from(context).getLocationHelper().addListener(sInstance);
  }

  public int mMode = 0;

  @Override
  public void onLocationUpdated(@NonNull Location location)
  {
    // -1.0 stands in when the fix has no speed; Location speeds are never negative, so it cannot
    // be mistaken for a real one.
    mMode = RouteReports.nativeUpdateRegionRules(location.getLatitude(), location.getLongitude(),
                                                 location.hasSpeed() ? location.getSpeed() : -1.0);
  }
}
