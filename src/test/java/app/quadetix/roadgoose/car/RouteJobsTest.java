package app.quadetix.roadgoose.car;

import static app.quadetix.roadgoose.car.RouteScreens.dialog;
import static app.quadetix.roadgoose.car.RouteScreens.fix;
import static app.quadetix.roadgoose.car.RouteScreens.idle;
import static app.quadetix.roadgoose.car.RouteScreens.shows;
import static app.quadetix.roadgoose.car.RouteScreens.tap;
import static app.quadetix.roadgoose.car.RouteScreens.tapDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.lifecycle.ViewModelProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.R;
import app.quadetix.convoy.ConvoyActivity;
import app.quadetix.convoy.ConvoyScreens;
import app.quadetix.convoy.StopsAheadActivity;
import app.quadetix.natives.SearchData;
import app.quadetix.natives.ShadowMyDriving;
import app.quadetix.natives.ShadowRouteReports;
import app.quadetix.roadgoose.diag.Trace;
import app.quadetix.roadgoose.transit.TransitPlanner;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.Router;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.mydriving.HomeWork;
import app.quadetix.sdk.mydriving.MyDriving;
import app.quadetix.sdk.roadwarnings.RoadWarnings;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.search.SearchActivity;
import app.quadetix.widget.placepage.PlacePageViewModel;

/** The route panel and the car helpers, from the map screen. */
@RunWith(RobolectricTestRunner.class)
public class RouteJobsTest
{
  private ActivityController<MwmActivity> mProgram;
  private MwmActivity mMap;

  @Before
  public void setUp() throws Exception
  {
    RouteScreens.freshProcess();
    Program.welcomeFinished();
    mProgram = Program.start();
    mMap = mProgram.get();
  }

  private void driveTo(double lat, double lon)
  {
    mMap.startLocationToPointByCar(MapObject.createMapObject(FeatureId.EMPTY, 1, "Depot", "", lat, lon));
    idle(1);
  }

  /** Taps what the route-planning card shows as {@code text}. */
  private void card(String text)
  {
    tap(mMap.findViewById(R.id.routing_plan_frame), text);
  }

  /**
   * The route panel's gas tile opens the along sheet: the gas stop ahead with its price and
   * fill-up, then the food ahead; a place long-pressed is hidden from it until unhidden from the
   * hidden places.
   */
  @Test
  public void alongTheRouteSheetAndHiddenPlaces()
  {
    SearchData.place(SearchData.sMap, "Midway Fuel", "amenity-fuel", "", 45.5010, -122.5500);
    SearchData.place(SearchData.sMap, "Halfway Diner", "amenity-restaurant", "", 45.5020, -122.5400);
    MyDriving.nativeSetVehicle("sedan", 30, 15);
    fix(45.5000, -122.6000);
    driveTo(45.5000, -122.5000);
    final View screen = mMap.getWindow().getDecorView();
    tap(screen, "⛽ 1 gas stop");
    final View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    String s = dialog();
    assertTrue(s, s.contains("\"Midway Fuel\"") && s.contains("Along the way"));
    tap(sheet, "Food");
    assertTrue(dialog().contains("\"Halfway Diner\""));
    RouteScreens.clickable(sheet, "Halfway Diner").performLongClick();
    RouteScreens.pick(0);
    tap(sheet, "Food");
    assertTrue(Program.describe(sheet).contains("Nothing found ahead on your route."));
    HiddenPlacesUi.showList(mMap);
    tapDialog("Unhide");
    assertTrue(dialog().contains("No hidden places."));
  }

  /** A branded station's row on the along sheet shows its chain's logo, fetched from the logo server. */
  @Test
  public void alongSheetRowShowsItsChainLogo() throws InterruptedException
  {
    SearchData.place(SearchData.sMap, "Midway Fuel", "amenity-fuel", "", 45.5010, -122.5500).brand = "Cascade Gas";
    MyDriving.nativeSetVehicle("sedan", 30, 15);
    fix(45.5000, -122.6000);
    driveTo(45.5000, -122.5000);
    tap(mMap.getWindow().getDecorView(), "⛽ 1 gas stop");
    final View row = RouteScreens.clickable(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Midway Fuel");
    final ViewGroup badge = (ViewGroup) ((ViewGroup) row).getChildAt(0);
    for (int i = 0; i < 250 && !(badge.getChildAt(0) instanceof ImageView); i++)
    {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(badge.getChildAt(0) instanceof ImageView);
  }

  /** The driver card takes a nickname, sets up the car and its fuel, and shows them. */
  @Test
  public void driverCardSetsUpTheCar()
  {
    DriverCardActivity.start(mMap);
    final DriverCardActivity card = Robolectric.buildActivity(DriverCardActivity.class,
        shadowOf(mMap).getNextStartedActivity()).setup().get();
    String s = shows(card);
    assertTrue(s, s.contains("\"No car set\"") && !s.contains("Fuel level"));
    RouteScreens.field(card.getWindow().getDecorView()).setText("Dana");
    tap(card.getWindow().getDecorView(), "Your car");
    tapDialog("Midsize  sedan");
    s = dialog();
    assertTrue(s, s.contains("\"Midsize sedan\"") && s.contains("\"30\"") && s.contains("\"15\""));
    tapDialog("Save");
    tap(card.getWindow().getDecorView(), "Fuel level");
    tapDialog("Filled up");
    s = shows(card);
    assertTrue(s, s.contains("\"Dana\"") && s.contains("\"Midsize sedan · 7.8 L/100 km\"")
               && s.contains("\"Fuel: 100%\""));
  }

  /**
   * A planned drive shows its route rows and the trip's cost, whose tile opens the car setup;
   * the planning card's close ends planning.
   */
  @Test
  public void routePanelShowsRowsAndTripCost()
  {
    MyDriving.nativeSetVehicle("sedan", 30, 15);
    fix(45.5000, -122.6000);
    driveTo(45.5000, -122.3000);
    String s = shows(mMap);
    // 23.4 km is 14.5 mi: 0.48 gal at 30 mpg, $1.70 at $3.50.
    assertTrue(s, s.contains("\"Route A\"") && s.contains("\"Route C\"") && s.contains("\"💵 Trip cost\"")
               && s.contains("\"$1.70 · 0.5 gal\""));
    tap(mMap.getWindow().getDecorView(), "💵 Trip cost");
    assertTrue(dialog().contains("\"Your car\""));
    ShadowDialog.getLatestDialog().dismiss();
    card("Close");
    assertFalse(RoutingController.get().isPlanning());
    final String s2 = shows(mMap);
    assertFalse(s2, s2.contains("Route A") || s2.contains("routing_plan_frame"));
  }

  /**
   * A drive through rain, past a plate reader and to an airport shows their tiles; the weather
   * tile opens the rain ahead.
   */
  @Test
  public void routePanelShowsWhatLiesAlongTheRoute()
  {
    RoadWarnings.nativeSetKindOn("airport", true);
    fix(45.5229, -122.8200);
    driveTo(45.5887, -122.5975);
    RoutingController.get().addNextStop(MapObject.createMapObject(FeatureId.EMPTY, 1, "Bridge", "", 45.5229, -122.6400));
    final String s = shows(mMap);
    assertTrue(s, s.contains("\"✈️ Airport\"\n") && s.contains("\"Departures delayed 15-30 minutes: low clouds\"")
               && s.contains("\"🛡️ 1 plate reader\"\n") && s.contains("\"First in 10.9 km\"")
               && s.contains("\"🌤️ 1 weather alert\""));
    // The preview fits the whole route in the map.
    assertEquals(45.5558, Framework.nativeGetScreenRectCenter()[0], 1e-4);
    tap(mMap.getWindow().getDecorView(), "🌤️ 1 weather alert");
    assertTrue(dialog().contains("\"🌧️ Rain\"\n                        TextView \"480 m ahead\""));
    tapDialog("Done");
    tap(mMap.getWindow().getDecorView(), "🛡️ 1 plate reader");
    assertTrue(dialog().contains("\"Plate reader · W Burnside Street\"\n                        TextView \"10.9 km ahead\""));
  }

  /** A planned ride shows its own panel, with the wind along it and the daylight left against its arrival. */
  @Test
  public void ridePanelWeighsWindAndDaylight()
  {
    fix(45.5000, -122.6000);
    driveTo(45.5000, -122.5000);
    card("Bike");
    assertEquals(Router.Bicycle, RoutingController.get().getRouterType());
    final String s = shows(mMap);
    // The westerly is behind a ride east.
    assertTrue(s, s.contains("\"Tailwind\"\n                      TextView \"11 mph the whole way\"")
               || s.contains("\"Tailwind\"\n                      TextView \"18 km/h the whole way\""));
    assertTrue(s, s.contains("\"Along the way\"") && (s.contains("\"Daylight\"") && s.contains(" · sunset ")
               || s.contains("Arriving after dark") || s.contains("It is already dark.")));
  }

  /**
   * Another route is picked from the rows, and the faster one is offered back; guidance starts
   * with a brief, and the alternatives it asks for can be switched to.
   */
  @Test
  public void alternativesFasterOfferAndBrief()
  {
    fix(45.5000, -122.6000);
    driveTo(45.5000, -122.3000);
    tap(mMap.getWindow().getDecorView(), "Route B");
    assertEquals("Switched to the new route", ShadowToast.getTextOfLatestToast());
    idle(2);
    String s = shows(mMap);
    assertTrue(s, s.contains("[Route B, 32 min · 27.0 km]") && s.contains("\"Faster route found: saves 4 min\""));
    tap(mMap.getWindow().getDecorView(), "Use this route");
    assertTrue(shows(mMap).contains("[Route A, Fastest, 28 min · 23.4 km]"));
    card("Start");
    fix(45.5000, -122.5990);
    idle(3);
    s = shows(mMap);
    assertTrue(s, s.contains("\"About 28 min to go, 23.4 km.\"") && s.contains("\"2 alternative routes\""));
    tap(mMap.getWindow().getDecorView(), "2 alternative routes");
    assertEquals("Switched to the new route", ShadowToast.getTextOfLatestToast());
  }

  /** A later guidance session asks for its own alternatives. */
  @Test
  public void alternativesAgainInALaterSession()
  {
    fix(45.5000, -122.6000);
    driveTo(45.5000, -122.3000);
    card("Start");
    fix(45.5000, -122.5990);
    assertTrue(shows(mMap).contains("\"2 alternative routes\""));
    RoutingController.get().cancel();
    fix(45.5000, -122.5980);
    driveTo(45.5000, -122.4000);
    card("Start");
    fix(45.5000, -122.5970);
    final String s = shows(mMap);
    assertTrue(s, s.contains("\"2 alternative routes\""));
  }

  /** A road closed ahead on the followed route moves it around the closure; the driver may keep it. */
  @Test
  public void closureOnTheRouteAhead()
  {
    fix(45.5000, -122.6000);
    driveTo(45.5000, -122.3000);
    mMap.onRoutingStart();
    fix(45.5000, -122.5990);
    ShadowRouteReports.arrive("Bea", 6, "Bridge out", 45.5000, -122.4500, true);
    fix(45.5000, -122.5980);
    final String s = shows(mMap);
    assertTrue(s, s.contains("\"Road closed ahead: rerouted around it, +4 min\"\n                TextView \"Keep my route\""));
    fix(45.5000, -122.5970);
    assertEquals(26.8, RoutingController.get().getCachedRoutingInfo().distToTarget.mDistance, 0.1);
    tap(mMap.getWindow().getDecorView(), "Keep my route");
    fix(45.5000, -122.5960);
    assertEquals(23.2, RoutingController.get().getCachedRoutingInfo().distToTarget.mDistance, 0.1);
    assertFalse(shows(mMap).contains("Road closed ahead"));
  }

  /** A drive's end parks the car; its reminder walks back to it, or forgets it as not my car. */
  @Test
  public void parkedAtRouteEndThenWalkBack()
  {
    fix(45.5000, -122.6000);
    driveTo(45.5000, -122.5900);
    card("Start");
    fix(45.5001, -122.5900);
    assertFalse(RoutingController.get().isNavigating());
    final NotificationManager nm = mMap.getSystemService(NotificationManager.class);
    final Notification n = shadowOf(nm).getAllNotifications().get(0);
    assertEquals("Your car is parked. Tap to walk back.", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(1, RecentParkingUi.count());
    fix(45.5100, -122.5900);
    mProgram.newIntent(shadowOf(n.contentIntent).getSavedIntent());
    idle(1);
    assertTrue(RoutingController.get().isPlanning() && RoutingController.get().isBuilt());
    assertEquals(Router.Pedestrian, RoutingController.get().getRouterType());
    assertEquals("Parked car", RoutingController.get().getEndPoint().getTitle());
    final Intent notMine = shadowOf(n.actions[0].actionIntent).getSavedIntent();
    mMap.sendBroadcast(notMine);
    idle(1);
    assertEquals(0, RecentParkingUi.count());
    assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
  }

  /** The parked car's mark tapped on the map opens its page: walk there, then clear it. */
  @Test
  public void parkedCarTappedOnTheMap()
  {
    fix(45.5000, -122.6000);
    RecentParkingUi.showSheet(mMap);
    tapDialog("I parked here");
    fix(45.5100, -122.6000);
    assertTrue(ShadowMyDriving.mapTap(45.5001, -122.6000));
    idle(1);
    final View page = mMap.findViewById(R.id.placepage);
    tap(page, "Walk to car");
    assertEquals(Router.Pedestrian, RoutingController.get().getRouterType());
    assertEquals(45.5000, RoutingController.get().getEndPoint().getLat(), 1e-9);
    tap(page, "Clear");
    assertFalse(page.isShown());
    assertFalse(ShadowMyDriving.mapTap(45.5000, -122.6000));
  }

  /** A route followed when the app stopped is offered at the next start, and resumes. */
  @Test
  public void savedRouteOfferedAtStart() throws Exception
  {
    fix(45.5000, -122.6000);
    driveTo(45.5000, -122.3000);
    card("Start");
    mProgram.pause().stop().destroy();
    RouteScreens.freshProcess();
    mProgram = Program.start();
    mMap = mProgram.get();
    assertTrue(dialog().contains("\"🚗  Resume your route to Depot?\""));
    tapDialog("Resume");
    fix(45.5000, -122.6000);
    assertTrue(RoutingController.get().isNavigating());
    assertEquals("Depot", RoutingController.get().getEndPoint().getTitle());
  }

  /** Crossing into another state shows its welcome card with the state's flag; a tap dismisses it. */
  @Test
  public void stateLineCard()
  {
    fix(45.5000, -122.6000);
    idle(2);
    fix(47.0000, -122.6000);
    idle(2);
    final View card = RouteScreens.clickable(mMap.getWindow().getDecorView(), "Welcome to Washington");
    assertTrue(shows(mMap).contains("ImageView"));
    card.performClick();
    assertFalse(shows(mMap).contains("Welcome to Washington"));
  }

  /** Transit with no transit data builds a walk and offers to drive instead. */
  @Test
  public void transitFallbackOffersDriving() throws Exception
  {
    fix(45.5000, -122.6000);
    driveTo(45.5000, -122.5000);
    card("Transit");
    // The transit planner looks for a pack covering both ends first, and hands the request back.
    TransitPlanner.sExecutor.submit(() -> {}).get();
    idle(1);
    assertTrue(RoutingController.get().isTransitFallback());
    tap(mMap.getWindow().getDecorView(), "Drive instead");
    assertEquals(Router.Vehicle, RoutingController.get().getRouterType());
    assertTrue(((RadioButton) RouteScreens.find(mMap.findViewById(R.id.routing_plan_frame), "Car")).isChecked());
    assertFalse(shows(mMap).contains("No transit info"));
  }

  /** While a route is followed with the trace on, the mark button stamps a numbered mark. */
  @Test
  public void markButtonStampsTheTrace()
  {
    Trace.sOn = true;
    try
    {
      fix(45.5000, -122.6000);
      driveTo(45.5000, -122.5000);
      card("Start");
      final int before = Trace.sMarks;
      tap(mMap.getWindow().getDecorView(), "Add a trace mark");
      assertEquals("Marked #" + (before + 1), ShadowToast.getTextOfLatestToast());
    }
    finally
    {
      Trace.sOn = false;
    }
    RoutingController.get().cancel();
    assertFalse(shows(mMap).contains("Add a trace mark"));
  }

  /**
   * Home is set from the fix, then its chip drives there; arriving ends the route. A place's
   * page makes it Work, whose chip then shows.
   */
  @Test
  public void homeFromHereThenGoHome()
  {
    fix(52.5200, 13.4050);
    final View bar = mMap.findViewById(R.id.coordinator);
    tap(bar, "+ Home");
    tapDialog("Use my current location");
    mProgram.pause().resume();
    fix(52.5380, 13.4050);
    tap(bar, "Home");
    final RoutingController routing = RoutingController.get();
    assertTrue(routing.isPlanning() && routing.isBuilt());
    assertEquals(2, routing.getRouteGeometry().getPointCount());
    assertNull(routing.getSavedRouteDestination());
    idle(5);
    assertTrue(routing.isNavigating());
    assertEquals("Home", routing.getSavedRouteDestination());
    assertEquals(2000, routing.getCachedRoutingInfo().distToTarget.mDistance * 1000, 30);

    fix(52.5201, 13.4050);
    assertFalse(routing.isNavigating());
    assertNull(routing.getSavedRouteDestination());

    new ViewModelProvider(mMap).get(PlacePageViewModel.class)
        .setMapObject(MapObject.createMapObject(FeatureId.EMPTY, 1, "Depot", "", 52.5300, 13.4200));
    tap(bar, "Home / Work");
    RouteScreens.pick(1);
    assertEquals("Work saved", ShadowToast.getTextOfLatestToast());
    mProgram.pause().resume();
    assertTrue(shows(mMap).contains("#where_to_work \"Work\""));
  }

  /**
   * The search screen (the gaggle's stops ahead, More places) offers Home, Work and the
   * recent parking before a query: Home is removed, Work moved to here, a parked spot walked to.
   */
  @Test
  public void searchScreenChangesHomeWorkAndWalksToParking()
  {
    fix(45.5000, -122.6000);
    driveTo(45.5000, -122.5900);
    mMap.onRoutingStart();
    fix(45.5001, -122.5900);
    final View bar = mMap.findViewById(R.id.coordinator);
    tap(bar, "+ Home");
    tapDialog("Use my current location");
    final PlacePageViewModel page = new ViewModelProvider(mMap).get(PlacePageViewModel.class);
    page.setMapObject(MapObject.createMapObject(FeatureId.EMPTY, 1, "Depot", "", 45.5300, -122.6700));
    tap(bar, "Home / Work");
    RouteScreens.pick(1);
    page.setMapObject(null);

    ConvoyScreens.freshProcess();
    final ConvoyActivity gaggle = ConvoyScreens.openGaggle(mMap);
    ConvoyScreens.type(gaggle, "Your name", "Dana");
    ConvoyScreens.type(gaggle, "Gaggle name", "Coast run");
    ConvoyScreens.press(gaggle, "Start a gaggle");
    ConvoyScreens.press(gaggle, "Find stops ahead");
    final Activity stops = ConvoyScreens.open(StopsAheadActivity.class, shadowOf(gaggle).getNextStartedActivity());
    ConvoyScreens.press(stops, "More places");
    final Activity search = ConvoyScreens.open(SearchActivity.class, shadowOf(stops).getNextStartedActivity());
    final View screen = search.getWindow().getDecorView();

    fix(45.5100, -122.5900);
    RouteScreens.clickable(screen, "Go home").performLongClick();
    RouteScreens.pick(1);
    RouteScreens.clickable(screen, "Go to work").performLongClick();
    RouteScreens.pick(0);
    tapDialog("Use my current location");
    assertArrayEquals(new double[] {45.5100, -122.5900}, HomeWork.nativeGetPoint(1), 1e-9);
    tap(screen, "Parked car");
    // The map, under the screens over it, takes the walk and comes back to the front.
    mProgram.pause().newIntent(shadowOf(search).getNextStartedActivity()).resume();
    idle(1);
    assertTrue(search.isFinishing());
    assertEquals(Router.Pedestrian, RoutingController.get().getRouterType());
    assertEquals(45.5001, RoutingController.get().getEndPoint().getLat(), 1e-9);
    assertTrue(shows(mMap).contains("#where_to_home \"+ Home\""));
  }
}
