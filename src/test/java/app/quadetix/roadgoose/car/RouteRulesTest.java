package app.quadetix.roadgoose.car;

import static app.quadetix.roadgoose.car.RouteScreens.fix;
import static app.quadetix.roadgoose.car.RouteScreens.clickable;
import static app.quadetix.roadgoose.car.RouteScreens.idle;
import static app.quadetix.roadgoose.car.RouteScreens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.mydriving.MyDriving;
import app.quadetix.sdk.routing.RoutingController;

import java.util.List;

/** The rules the route panel and the car helpers rest on. */
@RunWith(RobolectricTestRunner.class)
public class RouteRulesTest
{
  private MwmActivity mMap;

  @Before
  public void setUp() throws Exception
  {
    RouteScreens.freshProcess();
    mMap = Program.start().get();
  }

  /**
   * A fill-up costs the price times the share of the tank still empty on arrival (none past full);
   * rows run in route order, the best pick flagged; an EV or a car without a tank gets no cost.
   */
  @Test
  public void fillUpCost() throws Exception
  {
    final JSONObject gas = new JSONObject("{\"grade\":\"regular\",\"ahead\":["
        + "{\"key\":\"far\",\"name\":\"Far\",\"price\":3.5,\"fuel_on_arrival\":0.25,\"ahead_m\":9000},"
        + "{\"key\":\"near\",\"name\":\"Near\",\"price\":3.2,\"fuel_on_arrival\":1.2,\"ahead_m\":2000}],"
        + "\"picks\":[{\"key\":\"far\"}]}");
    List<AlongSheets.Place> rows = AlongSheets.gasRows(mMap, gas, 15);
    assertEquals("Near", rows.get(0).coreName);
    assertEquals(0, rows.get(0).fill, 1e-9);
    assertEquals(3.5 * 15 * 0.75, rows.get(1).fill, 1e-9);
    assertTrue(rows.get(1).best && !rows.get(0).best);
    assertNull(AlongSheets.gasRows(mMap, gas, 0).get(1).fill);
    gas.put("ev", true);
    assertNull(AlongSheets.gasRows(mMap, gas, 15).get(1).fill);
  }

  /** The parking history lists the newest spot first; a spot disowned goes; with remembering off none is kept. */
  @Test
  public void parkingHistoryNewestFirst() throws Exception
  {
    fix(45.5000, -122.6000);
    assertTrue(ParkedCar.parkHere(mMap));
    Thread.sleep(5);
    fix(45.5100, -122.6000);
    assertTrue(ParkedCar.parkHere(mMap));
    List<RecentParkingUi.Spot> spots = RecentParkingUi.spots();
    assertEquals(2, spots.size());
    assertEquals(45.51, spots.get(0).lat, 1e-9);
    assertTrue(spots.get(0).ms > spots.get(1).ms);
    assertEquals("1.1 km", spots.get(1).dist);
    ParkedCar.notMyCar(mMap, spots.get(0).ms);
    assertEquals(45.50, RecentParkingUi.spots().get(0).lat, 1e-9);
    MyDriving.nativeSetRememberParking(false);
    assertFalse(RecentParkingUi.rememberParking());
    assertFalse(ParkedCar.parkHere(mMap));
    assertEquals(1, RecentParkingUi.count());
  }

  /** A drive replanned within the preview's minute waits for a fix without the preview's poll failing. */
  @Test
  public void replanWaitsForAFix()
  {
    RoutingController.get().prepare(MapObject.createMapObject(FeatureId.EMPTY, 1, "Start", "", 45.5, -122.6),
                                    MapObject.createMapObject(FeatureId.EMPTY, 1, "Depot", "", 45.5, -122.3));
    idle(1);
    mMap.startLocationToPointByCar(MapObject.createMapObject(FeatureId.EMPTY, 1, "Depot", "", 45.5, -122.4));
    idle(2);
    fix(45.5000, -122.6000);
    final String s = shows(mMap);
    assertTrue(s, s.contains("[Route A, Fastest, 19 min · 15.6 km]"));
  }

  /** A route row from a batch the engine has since replaced is refused: the route stays as it is. */
  @Test
  public void staleAlternativeRefused()
  {
    fix(45.5000, -122.6000);
    mMap.startLocationToPointByCar(MapObject.createMapObject(FeatureId.EMPTY, 1, "Depot", "", 45.5, -122.3));
    idle(1);
    final View oldRow = clickable(mMap.getWindow().getDecorView(), "Route B");
    RoutingController.get().checkAndBuildRoute();
    idle(1);
    ShadowToast.reset();
    oldRow.performClick();
    idle(1);
    assertNull(ShadowToast.getTextOfLatestToast());
    assertTrue(shows(mMap).contains("[Route A, Fastest, 28 min · 23.4 km]\n                      LinearLayout"));
  }
}
