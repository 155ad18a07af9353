package app.quadetix.car.screens.base;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;

import app.quadetix.car.renderer.Renderer;

/** A screen drawn over the map: it shares the session's map surface. */
public abstract class BaseMapScreen extends BaseScreen
{
  @NonNull
  private final Renderer mSurfaceRenderer;

  public BaseMapScreen(@NonNull CarContext carContext, @NonNull Renderer surfaceRenderer)
  {
    super(carContext);
    mSurfaceRenderer = surfaceRenderer;
  }

  @NonNull
  public Renderer getSurfaceRenderer()
  {
    return mSurfaceRenderer;
  }
}
