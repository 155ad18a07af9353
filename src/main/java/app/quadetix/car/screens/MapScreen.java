/*
 * The head unit's main map uses a navigation template. Its action strip holds three buttons, and
 * each pushes a new screen onto the screen manager. Its map action strip comes from UiHelpers. The
 * renderer passed in goes on to the two screens that take it, so they draw on the same surface.
 */
package app.quadetix.car.screens;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.NavigationTemplate;

import app.quadetix.R;
import app.quadetix.car.renderer.Renderer;
import app.quadetix.car.screens.base.BaseMapScreen;
import app.quadetix.car.screens.roadgoose.ReportHazardScreen;
import app.quadetix.car.screens.roadgoose.StopsAheadScreen;
import app.quadetix.car.screens.settings.LayersScreen;
import app.quadetix.car.util.UiHelpers;

import java.util.function.Supplier;

/** The head unit's map: the session's first screen, with the actions that open the other screens. */
public class MapScreen extends BaseMapScreen
{
  public MapScreen(@NonNull CarContext carContext, @NonNull Renderer surfaceRenderer)
  {
    super(carContext, surfaceRenderer);
  }

  @NonNull
  @Override
  public Template onGetTemplateImpl()
  {
    // Each supplier is called only on a tap, so a screen is made fresh for each tap and not when
    // the template is built. The strip is rebuilt each time the host asks for the template.
    final ActionStrip actions = new ActionStrip.Builder()
        .addAction(action(R.string.convoy_stops_ahead, () -> new StopsAheadScreen(getCarContext(), getSurfaceRenderer())))
        .addAction(action(R.string.report_title, () -> new ReportHazardScreen(getCarContext())))
        .addAction(action(R.string.car_map_layers, () -> new LayersScreen(getCarContext(), getSurfaceRenderer())))
        .build();
    return new NavigationTemplate.Builder()
        .setActionStrip(actions)
        .setMapActionStrip(UiHelpers.createMapController(getCarContext(), getSurfaceRenderer()).getMapActionStrip())
        .build();
  }

  /**
   * title is a string resource id, resolved through the car context when the action is built.
   */
  @NonNull
  private Action action(int title, @NonNull Supplier<Screen> screen)
  {
    return new Action.Builder()
        .setTitle(getCarContext().getString(title))
        .setOnClickListener(() -> getScreenManager().push(screen.get()))
        .build();
  }
}
