/*
 * Shows one map object in a pane over the map. The screen is made through the nested Builder,
 * which carries the car context, the shared renderer and the object. The same title goes in both
 * the header and the row. The button hands the object to RoutingController, asks it to start once
 * the route is built, and returns to the root screen.
 */
package app.quadetix.car.screens;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.model.Action;
import androidx.car.app.model.Header;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.MapWithContentTemplate;

import app.quadetix.R;
import app.quadetix.car.renderer.Renderer;
import app.quadetix.car.screens.base.BaseMapScreen;
import app.quadetix.car.util.Colors;
import app.quadetix.car.util.UiHelpers;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.routing.RoutingController;

import java.util.Locale;

/** A place's preview on the map: its name and where it is, with a button that routes there. */
public class PlaceScreen extends BaseMapScreen
{
  /**
   * setMapObject must be called before build, because this field is read whenever the template is
   * built.
   */
  @NonNull
  private final MapObject mMapObject;

  private PlaceScreen(@NonNull Builder builder)
  {
    super(builder.mCarContext, builder.mSurfaceRenderer);
    mMapObject = builder.mMapObject;
  }

  @NonNull
  @Override
  public Template onGetTemplateImpl()
  {
    // With an empty title the coordinates are used as the title; lat 52.520008 and lon 13.404954
    // give "52.52001, 13.40495". Locale.US keeps a dot as the decimal mark whatever the device's
    // locale.
    final String title = mMapObject.getTitle().isEmpty()
                         ? String.format(Locale.US, "%.5f, %.5f", mMapObject.getLat(), mMapObject.getLon())
                         : mMapObject.getTitle();
    final Pane pane = new Pane.Builder()
        .addRow(new Row.Builder().setTitle(title)
                    .addText(String.format(Locale.US, "%.5f, %.5f", mMapObject.getLat(), mMapObject.getLon()))
                    .build())
        .addAction(new Action.Builder()
                       .setBackgroundColor(Colors.START_NAVIGATION)
                       .setTitle(getCarContext().getString(R.string.p2p_to_here))
                       .setOnClickListener(this::routeHere)
                       .build())
        .build();
    // The map stays visible beside the pane, and the header's back action leaves this screen.
    return new MapWithContentTemplate.Builder()
        .setMapController(UiHelpers.createMapController(getCarContext(), getSurfaceRenderer()))
        .setContentTemplate(new PaneTemplate.Builder(pane)
                                .setHeader(new Header.Builder().setStartHeaderAction(Action.BACK)
                                               .setTitle(title).build())
                                .build())
        .build();
  }

  /** Routes from the driver's position to the place and follows the route once it is built. */
  private void routeHere()
  {
    final RoutingController controller = RoutingController.get();
    // prepare runs before runWhenBuilt, so the start callback is tied to this route. popToRoot
    // returns to the map at once, without waiting for the build.
    controller.prepare(null, mMapObject);
    controller.runWhenBuilt(controller::start);
    getScreenManager().popToRoot();
  }

  public static class Builder
  {
    @NonNull
    private final CarContext mCarContext;
    @NonNull
    private final Renderer mSurfaceRenderer;
    private MapObject mMapObject;

    /**
     * Both arguments are required; the map object is added afterwards with setMapObject.
     */
    public Builder(@NonNull CarContext carContext, @NonNull Renderer surfaceRenderer)
    {
      mCarContext = carContext;
      mSurfaceRenderer = surfaceRenderer;
    }

    @NonNull
    public Builder setMapObject(@NonNull MapObject mapObject)
    {
      // Returns the same builder so the calls can be chained.
      mMapObject = mapObject;
      return this;
    }

    @NonNull
    public PlaceScreen build()
    {
      return new PlaceScreen(this);
    }
  }
}
