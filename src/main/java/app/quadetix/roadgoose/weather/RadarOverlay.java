/*
 * Keeps one shared instance that listens for radar layer changes and, while the layer is on, runs
 * the native tick on the main thread and reposts it every 1250 ms. attach counts host screens,
 * creates the instance on first use, registers it as listener and syncs it with the current
 * enabled state. detach lowers the count, never below zero, and only when it reaches zero cancels
 * the pending tick and unregisters the listener.
 */
package app.quadetix.roadgoose.weather;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.quadetix.sdk.Framework;
import app.quadetix.sdk.maplayer.RadarLayer;
import app.quadetix.sdk.routing.RoutingController;

// Drives the radar map layer: Framework.nativeSetRadarEnabled toggles it, nativeRadarTick
// advances it while enabled. Refcounted attach/detach across the host screens so ticking
// stops when the last one detaches.
public final class RadarOverlay implements RadarLayer.Listener {
  public static RadarOverlay sInstance;
  public static int sScreens;

  public final Context mContext;
  public final Handler mMain = new Handler(Looper.getMainLooper());
  public final Runnable mTick = new Runnable() {
    @Override
    public void run() {
      tick();
      mMain.postDelayed(this, 1250L);
    }
  };

  public RadarOverlay(Context context) {
    mContext = context.getApplicationContext();
  }

  public static void attach(Context context) {
    sScreens++;
    if (sInstance == null) sInstance = new RadarOverlay(context);
    RadarLayer.setListener(sInstance);
    sInstance.onRadarChanged(RadarLayer.isEnabled(context));
  }

  public static void detach() {
    sScreens = Math.max(0, sScreens - 1);
    if (sScreens > 0) return;
    if (sInstance != null) sInstance.mMain.removeCallbacks(sInstance.mTick);
    RadarLayer.setListener(null);
  }

  @Override
  public void onRadarChanged(boolean enabled) {
    // Dropping any queued tick first keeps a single repost loop even when the change arrives twice
    // in a row.
    mMain.removeCallbacks(mTick);
    Framework.nativeSetRadarEnabled(enabled);
    if (enabled) mMain.post(mTick);
  }

  public final void tick() {
    Framework.nativeRadarTick(RoutingController.get().isNavigating());
  }
}
