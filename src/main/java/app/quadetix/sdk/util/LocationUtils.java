/*
 * Tells callers whether the app may read the position by checking both location permissions
 * through the support library's permission check.
 */
package app.quadetix.sdk.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

public abstract class LocationUtils
{
  /** Whether the app may read the position, fine or coarse. */
  public static boolean checkLocationPermission(@NonNull Context context)
  {
    // A coarse-only grant still yields true, so the result says nothing about precision.
    return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
           == PackageManager.PERMISSION_GRANTED
           || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
              == PackageManager.PERMISSION_GRANTED;
  }
}
