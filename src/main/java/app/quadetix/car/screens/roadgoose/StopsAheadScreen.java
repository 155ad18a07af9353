/*
 * Lets the driver pick a kind of stop and then browse places of that kind ahead on the route. Mode
 * zero shows four browsable rows, each pushing a new instance in its own mode. Any other mode
 * registers with ConvoyController when created and fires a native search. It then shows a loading
 * list until onConvoyChanged delivers a matching JSON payload. Tapping a place goes through
 * routeTo, which may first push a ConfirmScreen, and ends in openPreview, which drops routing and
 * opens a place preview.
 */
package app.quadetix.car.screens.roadgoose;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.car.app.CarContext;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.Header;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.LifecycleOwner;

import app.quadetix.R;
import app.quadetix.car.renderer.Renderer;
import app.quadetix.car.screens.PlaceScreen;
import app.quadetix.car.screens.base.BaseScreen;
import app.quadetix.convoy.ConvoyController;
import app.quadetix.roadgoose.ChainLogo;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.convoy.Convoy;
import app.quadetix.sdk.routing.RoutingController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Along-the-route discovery on the head unit: a kind chooser
 * (gas/food/rest/parking) that drills into a live list of places. Picking one
 * opens a place preview, asking first when a route is already active.
 */
public class StopsAheadScreen extends BaseScreen implements ConvoyController.StateListener
{
  // 0 = chooser, 1 = gas, 2 = rest areas, 3 = food, 4 = parking.
  private static final int MODE_CHOICE = 0;
  private static final int MODE_GAS = 1;
  private static final int MODE_REST = 2;
  private static final int MODE_FOOD = 3;
  private static final int MODE_PARKING = 4;

  public final Renderer mSurfaceRenderer;
  public final int mMode;
  /**
   * Latest payload that matched this screen's mode. It stays null until the first one arrives, and
   * that null keeps the template in its loading state.
   */
  public JSONObject mResult;

  public StopsAheadScreen(@NonNull CarContext carContext, @NonNull Renderer surfaceRenderer)
  {
    this(carContext, surfaceRenderer, MODE_CHOICE);
  }

  public StopsAheadScreen(@NonNull CarContext carContext, @NonNull Renderer surfaceRenderer, int mode)
  {
    super(carContext);
    mSurfaceRenderer = surfaceRenderer;
    mMode = mode;
  }

  @Override
  public void onCreate(@NonNull LifecycleOwner owner)
  {
    super.onCreate(owner);
    // The chooser needs no data, so it neither listens nor searches. onDestroy mirrors this check,
    // so only screens that registered remove their listener.
    if (mMode == MODE_CHOICE)
      return;
    final ConvoyController ctrl = ConvoyController.get();
    ctrl.init(getCarContext());
    ctrl.addListener(this);
    // Request the list; results arrive through onConvoyChanged.
    if (mMode == MODE_REST)
      Convoy.nativeFindRestAhead();
    else
      Convoy.nativeFindStopsAhead(category(), true);
  }

  /**
   * Native category code for the stops search; it also filters incoming payloads. Gas, rest and
   * any unknown mode all yield 1, though rest mode sends a different request and its filter does
   * not use this value.
   */
  public final int category()
  {
    if (mMode == MODE_FOOD)
      return 3; // food
    if (mMode == MODE_PARKING)
      return 7; // parking
    return 1;   // gas
  }

  @Override
  public void onDestroy(@NonNull LifecycleOwner owner)
  {
    if (mMode != MODE_CHOICE)
      ConvoyController.get().removeListener(this);
    super.onDestroy(owner);
  }

  @Override
  public void onConvoyChanged(@NonNull JSONObject fleet, @Nullable JSONObject convoy)
  {
    if (convoy == null)
      return;
    final String type = convoy.optString("type");
    // Rest mode accepts only "rest_ahead" payloads. The other modes accept "stops_ahead" payloads
    // whose cat equals category(), so a food screen (cat 3) ignores a gas result (cat 1) arriving
    // on the same listener.
    final boolean fits = (mMode == MODE_REST) ? "rest_ahead".equals(type)
        : "stops_ahead".equals(type) && convoy.optInt("cat") == category();
    if (fits)
    {
      mResult = convoy;
      invalidate();
    }
  }

  @NonNull
  @Override
  public Template onGetTemplateImpl()
  {
    final int titleRes = switch (mMode)
    {
      case MODE_CHOICE -> R.string.convoy_stops_ahead;
      case MODE_FOOD -> R.string.along_pill_food;
      case MODE_REST -> R.string.convoy_rest_ahead;
      case MODE_PARKING -> R.string.along_pill_parking;
      default -> R.string.convoy_gas_on_the_way;
    };
    final ListTemplate.Builder template =
        new ListTemplate.Builder().setHeader(new Header.Builder()
                                                 .setStartHeaderAction(Action.BACK)
                                                 .setTitle(getCarContext().getString(titleRes))
                                                 .build());

    if (mMode != MODE_CHOICE && mResult == null)
      return template.setLoading(true).build();

    final ItemList.Builder list = new ItemList.Builder();
    if (mMode == MODE_CHOICE)
    {
      list.addItem(choice(R.string.convoy_gas_on_the_way, MODE_GAS));
      list.addItem(choice(R.string.along_pill_food, MODE_FOOD));
      list.addItem(choice(R.string.convoy_rest_ahead, MODE_REST));
      list.addItem(choice(R.string.along_pill_parking, MODE_PARKING));
    }
    else
    {
      final JSONArray rows = mResult.optJSONArray("rows");
      int added = 0;
      // At most six places are listed. Null or ev-flagged entries are skipped without counting
      // toward that limit, so with eight rows of which two are EV, all six non-EV rows are shown.
      for (int i = 0; rows != null && i < rows.length() && added < 6; i++)
      {
        final JSONObject o = rows.optJSONObject(i);
        // EV entries are not listed.
        if (o == null || o.optBoolean("ev"))
          continue;
        ++added;
        list.addItem(mMode == MODE_PARKING ? parkingRow(o) : row(o));
      }
      // When nothing qualifies, for example rows are missing or every entry is EV, the list shows
      // a mode-specific empty message.
      if (added == 0)
        list.setNoItemsMessage(getCarContext().getString(
            mMode == MODE_REST      ? R.string.convoy_rest_none
            : mMode == MODE_PARKING ? R.string.along_pk_none
                                    : R.string.convoy_nothing_ahead));
    }
    return template.setSingleList(list.build()).build();
  }

  @NonNull
  public final Row choice(int titleRes, int mode)
  {
    return new Row.Builder()
        .setTitle(getCarContext().getString(titleRes))
        .setBrowsable(true)
        .setOnClickListener(
            () -> getScreenManager().push(new StopsAheadScreen(getCarContext(), mSurfaceRenderer, mode)))
        .build();
  }

  @NonNull
  public final Row row(@NonNull JSONObject o)
  {
    final String note = o.optString("note");
    // The title falls back from name to note, then to the generic food label in food mode or "?"
    // elsewhere.
    String label = mMode == MODE_FOOD ? getCarContext().getString(R.string.along_kind_food) : "?";
    if (!o.optString("name").isEmpty())
      label = o.optString("name");
    else if (!note.isEmpty())
      label = note;
    final String exit = o.optString("exit");
    // The second line grows by prepending: distance first, then exit text, then hours. The note is
    // added only when the name took the title, so it is never shown twice. With everything present
    // the line reads hours · note · exit · distance.
    String line2 = o.optString("dist");
    if (!exit.isEmpty())
      line2 = getCarContext().getString(R.string.convoy_exit, exit) + " \u00b7 " + line2;
    if (!o.optString("name").isEmpty() && !note.isEmpty())
      line2 = note + " \u00b7 " + line2;
    final String hours = o.optString("hours");
    if (!hours.isEmpty())
      line2 = hours + " \u00b7 " + line2;

    final Row.Builder row = new Row.Builder().setTitle(label);
    if (!line2.isEmpty())
      row.addText(line2);
    // Chain logo, when one is cached.
    final Bitmap logo = ChainLogo.cached(getCarContext(), o.optString("chain", null));
    if (logo != null)
      row.setImage(new CarIcon.Builder(IconCompat.createWithBitmap(logo)).build(),
                   Row.IMAGE_TYPE_ICON);
    final String title = label;
    row.setOnClickListener(() -> routeTo(title, o.optDouble("lat"), o.optDouble("lon")));
    return row.build();
  }

  @NonNull
  public final Row parkingRow(@NonNull JSONObject o)
  {
    final Context c = getCarContext();
    final String kind = o.optString("pk_kind");
    final String charge = o.optString("pk_charge");
    final String kindText = c.getString(switch (kind)
    {
      case "garage" -> R.string.along_pk_garage;
      case "street" -> R.string.along_pk_street;
      case "underground" -> R.string.along_pk_underground;
      case "park_and_ride" -> R.string.along_pk_park_and_ride;
      default -> R.string.along_pk_lot;
    });
    // The parking kind becomes the title when there is no name and otherwise leads the detail
    // line, so it appears once either way.
    final String title =
        o.optString("name").isEmpty() ? kindText : o.optString("name");
    final List<String> parts = new ArrayList<>();
    if (!o.optString("name").isEmpty())
      parts.add(kindText);
    final String fee = o.optString("fee");
    // A fee of "free" gives the free text, and "fee" gives a paid text chosen by whether a charge
    // string is present. Any other value, including a missing one, gives the unknown text. A
    // present charge is then appended as its own part.
    if (fee.equals("free"))
      parts.add(c.getString(R.string.along_rr_free));
    else if (fee.equals("fee"))
      parts.add(c.getString(charge.isEmpty() ? R.string.along_pk_paid_unlisted
                                             : R.string.along_pk_paid));
    else
      parts.add(c.getString(R.string.along_pk_fee_unknown));
    if (!charge.isEmpty())
      parts.add(charge);
    if (o.optBoolean("customers"))
      parts.add(c.getString(R.string.along_rr_customers));
    final String cap = o.optString("pk_capacity");
    if (!cap.isEmpty())
      parts.add(c.getString(R.string.along_pk_spaces, cap));
    final String dist = o.optString("dist");
    if (!dist.isEmpty())
      parts.add(c.getString(R.string.along_pk_walk, dist));
    return new Row.Builder()
        .setTitle(title)
        .addText(TextUtils.join(" \u00b7 ", parts))
        .setOnClickListener(() -> routeTo(title, o.optDouble("lat"), o.optDouble("lon")))
        .build();
  }

  // Replace-route confirm when a route is active, then a preview for the
  // point before any routing starts.
  public final void routeTo(String name, double lat, double lon)
  {
    final RoutingController controller = RoutingController.get();
    // An active or planned route triggers a replace-route confirm whose confirm button calls
    // openPreview. Cancelling that confirm leaves the current route untouched.
    if (controller.isNavigating() || controller.isPlanning())
    {
      getScreenManager().push(
          new ConfirmScreen(getCarContext(), getCarContext().getString(R.string.home_work_replace_route),
                            getCarContext().getString(R.string.car_stops_route_there),
                            () -> openPreview(name, lat, lon)));
    }
    else
    {
      openPreview(name, lat, lon);
    }
  }

  public final void openPreview(String name, double lat, double lon)
  {
    final RoutingController controller = RoutingController.get();
    // Checked again because this also runs from the confirm callback. Any active navigation or
    // planning is cancelled before the preview opens.
    if (controller.isNavigating() || controller.isPlanning())
      controller.cancel();
    final MapObject mapObject =
        MapObject.createMapObject(FeatureId.EMPTY, 1, name, "", lat, lon);
    // popToRoot clears this screen, any parent chooser and the ConfirmScreen, so the preview is
    // pushed directly above the root.
    getScreenManager().popToRoot();
    getScreenManager().push(new PlaceScreen.Builder(getCarContext(), mSurfaceRenderer)
                                .setMapObject(mapObject)
                                .build());
  }
}
