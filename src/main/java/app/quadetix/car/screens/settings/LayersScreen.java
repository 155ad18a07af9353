/*
 * Builds the Android Auto map-layers settings screen, which is a map with a list of layer rows
 * beside it. Each build reads the current state of every layer into a toggle, except wildlife,
 * which gets a three-state row. A tap changes the setting and calls invalidate, so the host asks
 * for a new template and the list re-reads those states. Turning satellite on can be refused with
 * a toast, and toggling outdoors restarts the theme engine.
 */
package app.quadetix.car.screens.settings;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.constraints.ConstraintManager;
import androidx.car.app.model.Action;
import androidx.car.app.model.Header;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.MapWithContentTemplate;

import app.quadetix.R;
import app.quadetix.car.renderer.Renderer;
import app.quadetix.car.screens.base.BaseMapScreen;
import app.quadetix.car.util.Toggle;
import app.quadetix.car.util.UiHelpers;
import app.quadetix.roadgoose.WildlifeUi;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.maplayer.Mode;
import app.quadetix.sdk.roadwarnings.RoadWarnings;
import app.quadetix.util.ThemeSwitcher;

/**
 * Android Auto screen for map layers.
 */
public class LayersScreen extends BaseMapScreen
{
  /**
   * The order here sets the row order, and entries past the host's list limit are dropped from the
   * end. title also maps GAS_PRICES, which is not listed here.
   */
  public static final Mode[] LAYERS = { Mode.TRAFFIC, Mode.ALPR, Mode.WILDLIFE, Mode.ROAD_CONDITIONS, Mode.CAMERAS, Mode.RADAR, Mode.SATELLITE, Mode.OUTDOORS, Mode.ISOLINES,
                                        Mode.SUBWAY };

  public LayersScreen(@NonNull CarContext carContext, @NonNull Renderer surfaceRenderer)
  {
    super(carContext, surfaceRenderer);
  }

  @NonNull
  @Override
  public Template onGetTemplateImpl()
  {
    final MapWithContentTemplate.Builder builder = new MapWithContentTemplate.Builder();
    builder.setMapController(UiHelpers.createMapController(getCarContext(), getSurfaceRenderer()));
    builder.setContentTemplate(createList());
    return builder.build();
  }

  @NonNull
  public ListTemplate createList()
  {
    final ConstraintManager constraintManager = getCarContext().getCarService(ConstraintManager.class);
    // The loop stops at whichever is smaller, the array or this limit. For example, a limit of 6
    // shows TRAFFIC through RADAR.
    final int maxSize = constraintManager.getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST);

    final ItemList.Builder listBuilder = new ItemList.Builder();

    for (int i = 0; i < LAYERS.length && i < maxSize; i++)
    {
      final Mode layer = LAYERS[i];
      if (layer == Mode.WILDLIFE)
        listBuilder.addItem(createWildlifeRow());
      else
      {
        // The state is captured when the list is built, and the lambda sends its inverse. A layer
        // enabled now calls toggle(layer, false) when tapped.
        final boolean isEnabled = layer.isEnabled(getCarContext());
        listBuilder.addItem(Toggle.create(getCarContext(), title(layer), () -> toggle(layer, !isEnabled), isEnabled));
      }
    }

    final Header header =
        new Header.Builder().setStartHeaderAction(Action.BACK).setTitle(getCarContext().getString(R.string.car_map_layers)).build();
    return new ListTemplate.Builder().setHeader(header).setSingleList(listBuilder.build()).build();
  }

  // A toggle only has 2 states, but the wildlife layer has 3 (0 = off, 1 = auto,
  // 2 = on). It is shown as a Row instead: tapping cycles off -> auto -> on -> off
  // and forces a re-render (invalidate) to reflect the new state.
  @NonNull
  public Row createWildlifeRow()
  {
    final int mode = RoadWarnings.nativeGetWildlifeLayerMode();
    // Any mode other than 1 or 2 is shown as off, and a tap moves it to 1.
    final int textRes = (mode == 1)
                        ? R.string.wildlife_layer_auto
                        : (mode == 2)
                          ? R.string.wildlife_layer_on
                          : R.string.wildlife_layer_off;
    return new Row.Builder().setTitle(getCarContext().getString(title(Mode.WILDLIFE)))
        .addText(getCarContext().getString(textRes))
        .setOnClickListener(() -> {
          final int nextMode =
              (mode == 1)
              ? 2
              : (mode == 2)
                ? 0
                : 1;
          // The native mode is written first, then listeners are notified, then invalidate
          // rebuilds the row from the new native value.
          RoadWarnings.nativeSetWildlifeLayerMode(nextMode);
          WildlifeUi.onLayerModeChanged();
          invalidate();
        })
        .build();
  }

  public void toggle(@NonNull Mode layer, boolean isEnabled)
  {
    // Some satellite imagery sources need a privacy warning to be accepted first,
    // which can't be done on the head unit. Ask the user to set it up on the phone.
    if (layer == Mode.SATELLITE && isEnabled)
    {
      // TextUtils.isEmpty treats null and an empty source alike, so satellite is refused whenever
      // no source is known.
      final String source = Framework.nativeGetImagerySource();
      if (TextUtils.isEmpty(source) || Framework.nativeImageryNeedsPrivacyWarning(source))
      {
        CarToast.makeText(getCarContext(), R.string.car_layer_setup_on_phone, CarToast.LENGTH_LONG).show();
        // The layer is left unchanged, so the rebuilt toggle snaps back to off.
        invalidate();
        return;
      }
    }
    // This is reached for every layer except satellite being turned on without a usable imagery
    // source.
    layer.setEnabled(getCarContext(), isEnabled);
    // Outdoor layer directly changes the map geometry. Therefore, we need to restart the rendering engine.
    if (layer == Mode.OUTDOORS)
      ThemeSwitcher.INSTANCE.restart(true);
    // This causes onGetTemplateImpl to run again, so the toggle reflects the stored state rather
    // than the captured flag.
    invalidate();
  }

  @StringRes
  public static int title(@NonNull Mode layer)
  {
    switch (layer)
    {
    case TRAFFIC:
      return R.string.button_layer_traffic;
    case ALPR:
      return R.string.button_layer_alpr;
    case WILDLIFE:
      return R.string.button_layer_wildlife;
    case ROAD_CONDITIONS:
      return R.string.button_layer_road_conditions;
    case CAMERAS:
      return R.string.button_layer_cameras;
    case RADAR:
      return R.string.button_layer_radar;
    case SATELLITE:
      return R.string.button_layer_satellite;
    case OUTDOORS:
      return R.string.button_layer_outdoor;
    case ISOLINES:
      return R.string.button_layer_isolines;
    case SUBWAY:
      return R.string.subway;
    case GAS_PRICES:
      return R.string.button_layer_gas_prices;
    }
    // The switch has no default, so Java needs this throw to end the method. Any Mode not listed
    // above fails here at runtime.
    throw new RuntimeException();
  }
}
