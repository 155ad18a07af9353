/*
 * Fixes flow one way: start registers this helper with the platform for each available provider
 * and seeds the saved location with the newest last-known fix, then the platform calls
 * onLocationChanged on the main looper, which stores the fix and hands it to every listener. The
 * saved location outlives stop, so getSavedLocation, getMyPosition and addListener still return
 * the last fix while stopped.
 */
package app.quadetix.sdk.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.bookmarks.data.MapObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one source of position fixes: it asks the platform's LocationManager for GPS and
 * network fixes, keeps the newest as the saved location, and hands each fix on to its listeners
 * on the main thread.
 */
public class LocationHelper implements android.location.LocationListener
{
  /**
   * Minimum time between fixes per provider; the distance threshold passed with it is 0, so a fix
   * is delivered however little the position moved.
   */
  private static final long INTERVAL_MS = 1000;

  @NonNull
  private final Context mContext;
  private final List<LocationListener> mListeners = new ArrayList<>();
  @Nullable
  private Location mSavedLocation;
  private boolean mActive;

  public LocationHelper(@NonNull Context context)
  {
    // Holding the application context keeps a caller's activity from being retained by this
    // helper.
    mContext = context.getApplicationContext();
  }

  /** Starts the fixes; without the location permission it stays stopped. */
  @SuppressLint("MissingPermission")
  public void start()
  {
    // A second start does not register twice; without permission mActive stays false, so calling
    // start again after a grant retries.
    if (mActive || !hasPermission())
      return;
    final LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    if (manager == null)
      return;
    for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
    {
      // A provider the device lacks is skipped, since requesting updates from an unknown provider
      // throws.
      if (!manager.getAllProviders().contains(provider))
        continue;
      manager.requestLocationUpdates(provider, INTERVAL_MS, 0, this, Looper.getMainLooper());
      final Location last = manager.getLastKnownLocation(provider);
      // The newest last-known fix wins: a GPS fix timed 1000 ms and a network fix timed 1500 ms
      // leave the network one saved.
      if (last != null && (mSavedLocation == null || last.getTime() > mSavedLocation.getTime()))
        mSavedLocation = last;
    }
    // Set even when neither provider exists, so start does nothing more until stop is called.
    mActive = true;
  }

  public void stop()
  {
    if (!mActive)
      return;
    final LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    if (manager != null)
      manager.removeUpdates(this);
    mActive = false;
  }

  public boolean isActive()
  {
    return mActive;
  }

  private boolean hasPermission()
  {
    return mContext.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
        == android.content.pm.PackageManager.PERMISSION_GRANTED
        || mContext.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        == android.content.pm.PackageManager.PERMISSION_GRANTED;
  }

  @Nullable
  public Location getSavedLocation()
  {
    return mSavedLocation;
  }

  /** The user's position as a map object, or null before the first fix. */
  @Nullable
  public MapObject getMyPosition()
  {
    final Location l = mSavedLocation;
    return l == null ? null : MapObject.createMapObject(FeatureId.EMPTY, MapObject.MY_POSITION, "", "",
                                                        l.getLatitude(), l.getLongitude());
  }

  public void addListener(@NonNull LocationListener listener)
  {
    // A duplicate is not added twice, but it still gets the replayed fix below.
    if (!mListeners.contains(listener))
      mListeners.add(listener);
    if (mSavedLocation != null)
      listener.onLocationUpdated(mSavedLocation);
  }

  public void removeListener(@NonNull LocationListener listener)
  {
    mListeners.remove(listener);
  }

  @Override
  public void onLocationChanged(@NonNull Location location)
  {
    mSavedLocation = location;
    // Iterating a copy lets a listener remove itself during its callback.
    for (LocationListener listener : new ArrayList<>(mListeners))
      listener.onLocationUpdated(location);
  }

  @Override
  public void onProviderDisabled(@NonNull String provider)
  {
    for (LocationListener listener : new ArrayList<>(mListeners))
      listener.onLocationDisabled();
  }
}
