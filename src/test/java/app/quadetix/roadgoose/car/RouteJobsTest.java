package app.quadetix.roadgoose.car;

import static app.quadetix.roadgoose.car.RouteScreens.dialog;
import static app.quadetix.roadgoose.car.RouteScreens.fix;
import static app.quadetix.roadgoose.car.RouteScreens.idle;
import static app.quadetix.roadgoose.car.RouteScreens.tap;
import static app.quadetix.roadgoose.car.RouteScreens.tapDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.R;
import app.quadetix.sdk.routing.RoutingController;

/** D1-D12: the route panel and the car helpers, from the map screen. */
@RunWith(RobolectricTestRunner.class)
public class RouteJobsTest
{
  private ActivityController<MwmActivity> mProgram;
  private MwmActivity mMap;

  @Before
  public void setUp() throws Exception
  {
    RouteScreens.freshProcess();
    mProgram = Program.start();
    mMap = mProgram.get();
  }

  /** D6: Home is set from the fix, then its chip drives there; arriving ends the route. */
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
  }
}
