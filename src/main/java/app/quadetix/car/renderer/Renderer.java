package app.quadetix.car.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.car.app.AppManager;
import androidx.car.app.CarContext;
import androidx.car.app.SurfaceCallback;
import androidx.car.app.SurfaceContainer;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.quadetix.sdk.Framework;

/**
 * The map on the head unit's surface. The map engine is not in the project, so this is a plain
 * stand-in for its renderer: it takes the surface the host gives, paints it as a plain map with
 * the viewport's centre marked, and moves the map's viewport when the driver pans or zooms.
 */
public class Renderer implements DefaultLifecycleObserver, SurfaceCallback
{
  private static final int MIN_ZOOM = 3;
  private static final int MAX_ZOOM = 19;

  @NonNull
  private final CarContext mCarContext;
  @Nullable
  private SurfaceContainer mSurface;
  private int mZoom = 15;
  // Pinch zoom not yet applied, in levels; hosts send many small factors.
  private double mPendingZoom;

  public Renderer(@NonNull CarContext carContext)
  {
    mCarContext = carContext;
  }

  @Override
  public void onCreate(@NonNull LifecycleOwner owner)
  {
    mCarContext.getCarService(AppManager.class).setSurfaceCallback(this);
  }

  @Override
  public void onDestroy(@NonNull LifecycleOwner owner)
  {
    mCarContext.getCarService(AppManager.class).setSurfaceCallback(null);
    mSurface = null;
  }

  @Override
  public void onSurfaceAvailable(@NonNull SurfaceContainer surfaceContainer)
  {
    mSurface = surfaceContainer;
    draw();
  }

  @Override
  public void onSurfaceDestroyed(@NonNull SurfaceContainer surfaceContainer)
  {
    mSurface = null;
  }

  @Override
  public void onScroll(float distanceX, float distanceY)
  {
    final double[] centre = Framework.nativeGetScreenRectCenter();
    // Degrees a pixel spans at this zoom (256-pixel tiles).
    final double degrees = 360.0 / (256 * Math.pow(2, mZoom));
    final double lat = centre[0] - distanceY * degrees * Math.cos(Math.toRadians(centre[0]));
    Framework.nativeSetViewportCenter(Math.max(-85, Math.min(85, lat)), centre[1] + distanceX * degrees, mZoom);
    draw();
  }

  @Override
  public void onScale(float focusX, float focusY, float scaleFactor)
  {
    // A double tap comes as a negative factor: one level in.
    if (scaleFactor < 0)
    {
      zoom(1);
      return;
    }
    mPendingZoom += Math.log(scaleFactor) / Math.log(2);
    final int levels = (int) Math.round(mPendingZoom);
    if (levels == 0)
      return;
    mPendingZoom -= levels;
    zoom(levels);
  }

  /** Zooms in (positive levels) or out around the viewport's centre. */
  private void zoom(int levels)
  {
    mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, mZoom + levels));
    final double[] centre = Framework.nativeGetScreenRectCenter();
    Framework.nativeSetViewportCenter(centre[0], centre[1], mZoom);
    draw();
  }

  private void draw()
  {
    final Surface surface = mSurface == null ? null : mSurface.getSurface();
    if (surface == null || !surface.isValid())
      return;
    final Canvas canvas = surface.lockCanvas(null);
    try
    {
      canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
      final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
      dot.setColor(Color.rgb(0x2B, 0x57, 0x97));
      final Rect area = new Rect(0, 0, mSurface.getWidth(), mSurface.getHeight());
      canvas.drawCircle(area.exactCenterX(), area.exactCenterY(), 12, dot);
    }
    finally
    {
      surface.unlockCanvasAndPost(canvas);
    }
  }
}
