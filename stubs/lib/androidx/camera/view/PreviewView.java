/*
 * Stand-in for androidx.camera (CameraX is not served here): only the members that
 * ConvoyScanActivity calls. See ProcessCameraProvider for where the frames come from.
 */
package androidx.camera.view;

import android.content.Context;
import android.view.View;

import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;

/** The viewfinder view: a plain view, since the still frames are not drawn. */
public class PreviewView extends View
{
  private final Preview.SurfaceProvider mSurfaceProvider = new Preview.SurfaceProvider() {};

  public PreviewView(Context context)
  {
    super(context);
  }

  /** Points on this view, by its size in pixels. */
  public MeteringPointFactory getMeteringPointFactory()
  {
    return new SurfaceOrientedMeteringPointFactory(Math.max(1, getWidth()), Math.max(1, getHeight()));
  }

  public Preview.SurfaceProvider getSurfaceProvider()
  {
    return mSurfaceProvider;
  }
}
