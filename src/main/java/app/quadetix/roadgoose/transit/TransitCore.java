/*
 * Each query method first gets the native pointer through handle(), which rejects a closed
 * wrapper, then passes it with its arguments to a static native method that returns a JSON string.
 * The constructor opens the pointer from a config string, and close releases it and zeroes the
 * field. Queries are only valid between construction and close.
 */
package app.quadetix.roadgoose.transit;

import androidx.annotation.NonNull;

import java.io.Closeable;

/// JNI wrapper for the native transit_core library: an opaque native handle with
/// JSON strings in and out. Every call throws IllegalStateException after close().
public final class TransitCore implements Closeable
{
  static
  {
    // Runs once, when the class is first initialised and before any constructor, so the native
    // methods are bound before nativeOpen is called.
    System.loadLibrary("transit_core");
  }

  // Zero once closed.
  public long mHandle;

  public TransitCore(@NonNull String configJson)
  {
    mHandle = nativeOpen(configJson);
  }

  public String route(double fromLat, double fromLon, double toLat, double toLon,
                      long departSec, int maxTransfers, int maxRoutes)
  {
    return nativeRoute(handle(), fromLat, fromLon, toLat, toLon,
                       departSec, maxTransfers, maxRoutes);
  }

  public String departures(double lat, double lon, int radiusM, long nowSec, int maxPerStop)
  {
    return nativeDepartures(handle(), lat, lon, radiusM, nowSec, maxPerStop);
  }

  public String rtTripUpdates(@NonNull byte[] gzippedPb, long nowSec)
  {
    return nativeRtTripUpdates(handle(), gzippedPb, nowSec);
  }

  public String rtVehicles(@NonNull byte[] gzippedPb, long nowSec)
  {
    return nativeRtVehicles(handle(), gzippedPb, nowSec);
  }

  @Override
  public void close()
  {
    // Only a nonzero pointer is released, and the field is then zeroed, so calling close a second
    // time does nothing.
    long h = mHandle;
    if (h != 0)
      nativeClose(h);
    mHandle = 0;
  }

  /**
   * Every query method goes through here, which is how the closed-state rule is enforced for all
   * of them.
   */
  public final long handle()
  {
    long h = mHandle;
    if (h == 0)
      throw new IllegalStateException("TransitCore is closed");
    return h;
  }

  private static native long nativeOpen(String config);
  private static native String nativeRoute(long handle, double fromLat, double fromLon,
      double toLat, double toLon, long departSec, int maxTransfers, int maxRoutes);
  private static native String nativeDepartures(long handle, double lat, double lon,
      int radiusM, long nowSec, int maxPerStop);
  private static native String nativeRtTripUpdates(long handle, byte[] gzippedPb, long nowSec);
  private static native String nativeRtVehicles(long handle, byte[] gzippedPb, long nowSec);
  private static native void nativeClose(long handle);
}
