package app.quadetix.widget.placepage;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.convoy.ConvoyActivity;
import app.quadetix.convoy.ConvoyController;
import app.quadetix.roadgoose.AirportFaaUi;
import app.quadetix.roadgoose.FavoriteCams;
import app.quadetix.roadgoose.GasPricesUi;
import app.quadetix.roadgoose.StreetPhotos;
import app.quadetix.roadgoose.car.HomeWorkUi;
import app.quadetix.roadgoose.car.ParkedCar;
import app.quadetix.roadgoose.drive.PlateReaderFix;
import app.quadetix.roadgoose.transit.TransitDeparturesFragment;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.bookmarks.data.MapObject;

/**
 * The place page on the map screen: the selected object's name and kind, and the parts that show
 * what the core knows about it (gas prices, airport status, a road camera's star, a street photo,
 * a plate reader reported missing, the parked car's actions, a stop's departures), the buttons
 * that route to it, hand it to the gaggle while one is on, and make it Home or Work.
 * It follows PlacePageViewModel: open on an object, closed on null.
 */
public final class PlacePage
{
  private PlacePage() {}

  /** Opens and closes the page with the view model's object. */
  public static void attach(@NonNull FragmentActivity activity)
  {
    final PlacePageViewModel model = new ViewModelProvider(activity).get(PlacePageViewModel.class);
    model.getMapObject().observe(activity, object -> show(activity, object));
    activity.findViewById(R.id.pp__close).setOnClickListener(v -> model.setMapObject(null));
    if (activity.getSupportFragmentManager().findFragmentById(R.id.pp__transit_departures) == null)
      activity.getSupportFragmentManager().beginTransaction()
          .add(R.id.pp__transit_departures, new TransitDeparturesFragment()).commit();
  }

  /** Shows {@code object} with each part bound to it, or hides the page for null. */
  public static void show(@NonNull FragmentActivity activity, @Nullable MapObject object)
  {
    final View page = activity.findViewById(R.id.placepage);
    page.setVisibility(object == null ? View.GONE : View.VISIBLE);
    if (object == null)
      return;
    ((TextView) page.findViewById(R.id.pp__title)).setText(object.getTitle());
    ((TextView) page.findViewById(R.id.pp__subtitle)).setText(object.getSubtitle());
    AirportFaaUi.bindPlacePage(page.findViewById(R.id.pp__airport_faa));
    GasPricesUi.bindPlacePage(page.findViewById(R.id.pp__gas));
    FavoriteCams.bindStar(page.findViewById(R.id.pp__cam_favorite), object.getTitle(),
                          object.getLat(), object.getLon());
    StreetPhotos.bind(page.findViewById(R.id.pp__street_photos), object.getLat(), object.getLon(),
                      !object.isMyPosition());
    PlateReaderFix.bindPlacePage(page.findViewById(R.id.pp__plate_reader_fix));
    ParkedCar.bindPlacePage(page.findViewById(R.id.pp__parked), object);
    // The route card takes over from the page.
    page.findViewById(R.id.pp__route).setOnClickListener(v -> {
      ((MwmActivity) activity).startLocationToPointByCar(object);
      Framework.nativeDeactivatePopup();
    });
    // The gaggle screen offers the place: the host adds it to the route, a member suggests it.
    final View gaggle = page.findViewById(R.id.pp__gaggle);
    gaggle.setVisibility("active".equals(ConvoyController.getState().optString("state")) ? View.VISIBLE : View.GONE);
    gaggle.setOnClickListener(v -> activity.startActivity(new Intent(activity, ConvoyActivity.class)
        .putExtra("place_lat", object.getLat()).putExtra("place_lon", object.getLon())
        .putExtra("place_title", object.getTitle())));
    page.findViewById(R.id.pp__home_work).setOnClickListener(v -> HomeWorkUi.showPlaceChooser(activity, object));
  }
}
