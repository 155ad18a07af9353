package app.quadetix.car.util;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.navigation.model.MapController;

import app.quadetix.car.renderer.Renderer;

/** Parts the head-unit screens share. */
public final class UiHelpers
{
  private UiHelpers() {}

  /** The map's own controls: panning, whose moves and zooms reach the renderer as surface events. */
  @NonNull
  public static MapController createMapController(@NonNull CarContext context, @NonNull Renderer renderer)
  {
    return new MapController.Builder()
        .setMapActionStrip(new ActionStrip.Builder().addAction(Action.PAN).build())
        .build();
  }
}
