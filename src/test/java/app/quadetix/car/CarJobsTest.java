/*
 * Runs the head unit's tasks through Car, which binds the manifest's navigation car service and
 * drives a session. Each test connects, clicks actions and rows of the top screen's template by
 * title, and then checks the top screen's class, RoutingController's end point and planning state,
 * toasts or layer modes. RoutingController is one process-wide object shared across tests, so
 * tearDown ends the last session and cancels its route. Car's clicks and fixes idle the main
 * looper, so their effects are visible on the next line.
 */
package app.quadetix.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import androidx.car.app.model.Action;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.navigation.model.MapWithContentTemplate;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.testing.TestAppManager;
import androidx.lifecycle.Lifecycle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.car.screens.MapScreen;
import app.quadetix.car.screens.PlaceScreen;
import app.quadetix.car.screens.roadgoose.ConfirmScreen;
import app.quadetix.car.screens.roadgoose.ReportHazardScreen;
import app.quadetix.car.screens.roadgoose.ResumeRouteScreen;
import app.quadetix.car.screens.settings.LayersScreen;
import app.quadetix.car.util.CarAlerts;
import app.quadetix.roadgoose.car.RecentParkingUi;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.maplayer.Mode;
import app.quadetix.sdk.routechat.RouteReports;
import app.quadetix.sdk.routing.RoutingController;

/** The head unit's jobs, through a session as the car host starts it. */
@RunWith(RobolectricTestRunner.class)
public class CarJobsTest
{
  /**
   * Car.disconnect also cancels the routing controller, so a route planned in one test is not
   * still planned when the next test begins.
   */
  @After
  public void tearDown()
  {
    Car.disconnect();
  }

  private static Action routeHere(Car car)
  {
    // The place screen's template is a MapWithContentTemplate wrapping a PaneTemplate; either cast
    // fails with ClassCastException if the top screen has another shape.
    final Pane pane = ((PaneTemplate) ((MapWithContentTemplate) car.template()).getContentTemplate()).getPane();
    // The pane's first action is taken as the one that routes to the place.
    return pane.getActions().get(0);
  }

  @Test
  public void sessionShowsTheMapWhileTheCarUsesTheApp() throws Exception
  {
    final Car car = Car.connect();
    final MwmApplication app = MwmApplication.from(car.mContext);
    assertTrue(car.template() instanceof NavigationTemplate);
    assertTrue(app.getDisplayManager().isCarDisplayUsed());
    assertTrue(CarAlerts.isAttached());

    // The session is destroyed directly instead of through Car.disconnect, so only the session's
    // end is tested and no route is cancelled.
    car.mSession.moveToState(Lifecycle.State.DESTROYED);
    assertFalse(app.getDisplayManager().isCarDisplayUsed());
    assertFalse(CarAlerts.isAttached());
  }

  /** When the car goes away, the car is parked where the phone last was. */
  @Test
  public void carIsParkedWhereItDisconnects() throws Exception
  {
    final Car car = Car.connect();
    final Location here = new Location("gps");
    here.setLatitude(45.52);
    here.setLongitude(-122.68);
    // The location is handed to the app's location helper as if it came from the platform, so the
    // app has the phone's last position before the session ends.
    MwmApplication.from(car.mContext).getLocationHelper().onLocationChanged(here);
    car.mSession.moveToState(Lifecycle.State.DESTROYED);
    // Idling lets work queued on the main looper by the session's end run before the parking list
    // is read.
    shadowOf(Looper.getMainLooper()).idle();
    // Only the latitude of the first saved spot is compared, to within 1e-9.
    assertEquals(45.52, RecentParkingUi.spots().get(0).lat, 1e-9);
  }

  @Test
  public void layersScreenTurnsALayerOn() throws Exception
  {
    final Car car = Car.connect();
    Car.click(car.action(R.string.car_map_layers));
    assertTrue(car.top() instanceof LayersScreen);
    // Radar starts off, so the click below must turn it on rather than off.
    assertFalse(Mode.RADAR.isEnabled(car.mContext));

    Car.click(car.row(R.string.button_layer_radar));
    assertTrue(Mode.RADAR.isEnabled(car.mContext));
    // The row is fetched again from a freshly built template, and its toggle's checked state must
    // follow the mode.
    assertTrue(car.row(R.string.button_layer_radar).getToggle().isChecked());
    // Two screens: the map and the layers screen, which stays on top after the toggle.
    assertEquals(2, car.screens().getStackSize());
  }

  @Test
  public void stopsAheadOpensAPlaceToRouteTo() throws Exception
  {
    final Car car = Car.connect();
    // A fix near the test places gives the stops-ahead list a position to search from; Car.fix
    // idles the main looper so the fix is in before the first click.
    Car.fix(45.5200, -122.6800);
    Car.click(car.action(R.string.convoy_stops_ahead));
    Car.click(car.row(R.string.convoy_gas_on_the_way));
    Car.click(car.row("Oak Street Fuel"));
    assertTrue(car.top() instanceof PlaceScreen);

    Car.click(routeHere(car));
    assertTrue(car.top() instanceof MapScreen);
    assertEquals("Oak Street Fuel", RoutingController.get().getEndPoint().getTitle());
  }

  @Test
  public void confirmScreenAsksBeforeReplacingARoute() throws Exception
  {
    final Car car = Car.connect();
    Car.fix(45.5200, -122.6800);
    // A route to Laurel Park is planned first, so picking a station must ask before replacing it
    // instead of opening the place screen.
    RoutingController.get().prepare(null, MapObject.createMapObject(FeatureId.EMPTY, 1, "Laurel Park", "", 45.5120, -122.6900));
    Car.click(car.action(R.string.convoy_stops_ahead));
    Car.click(car.row(R.string.convoy_gas_on_the_way));
    Car.click(car.row("Oak Street Fuel"));
    assertTrue(car.top() instanceof ConfirmScreen);
    Car.click(car.action(R.string.cancel));
    // Cancelling leaves the planned route's end point as it was.
    assertEquals("Laurel Park", RoutingController.get().getEndPoint().getTitle());

    // Clicking the station again brings back the confirm screen, whose route-there action is
    // clicked next.
    Car.click(car.row("Oak Street Fuel"));
    Car.click(car.action(R.string.car_stops_route_there));
    assertTrue(car.top() instanceof PlaceScreen);
    // After confirming, the old plan is dropped and nothing is being planned while the place
    // screen shows.
    assertFalse(RoutingController.get().isPlanning());
  }

  @Test
  public void reportHazardSendsAReport() throws Exception
  {
    final Car car = Car.connect();
    // The core knows where the car is.
    RouteReports.nativeUpdateRegionRules(45.5200, -122.6800, 0);
    Car.click(car.action(R.string.report_title));
    assertTrue(car.top() instanceof ReportHazardScreen);
    Car.click(car.row(R.string.report_crash));
    // get(0) is the first toast of this session, so no other toast may come before the report's.
    assertEquals(car.mContext.getString(R.string.report_sent),
                 car.mContext.getCarService(TestAppManager.class).getToastsShown().get(0).toString());
    assertTrue(car.top() instanceof MapScreen);
  }

  @Test
  public void savedRouteIsOfferedWhenTheCarConnects() throws Exception
  {
    // A first session is opened and ended at once, so the route below is built and started with no
    // car attached.
    Car.connect().mSession.moveToState(Lifecycle.State.DESTROYED);
    Car.fix(45.5200, -122.6800);
    final RoutingController routing = RoutingController.get();
    routing.prepare(null, MapObject.createMapObject(FeatureId.EMPTY, 1, "Laurel Park", "", 45.5120, -122.6900));
    // start runs only once the route is built; idling the main looper lets the build finish and
    // the callback run.
    routing.runWhenBuilt(routing::start);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(routing.isNavigating());

    // The app stops while the route is followed; the car connects to a new start.
    final Car car = Car.connect();
    // The new session opens on the resume offer while navigation to Laurel Park is running.
    assertTrue(car.top() instanceof ResumeRouteScreen);
    Car.click(car.action(R.string.resume_route_no_thanks));
    assertTrue(car.top() instanceof MapScreen);
    // Declining returns to the map and also clears the saved destination.
    assertNull(routing.getSavedRouteDestination());
  }
}
