package app.quadetix.map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.roadgoose.car.HomeWorkUi;
import app.quadetix.sdk.mydriving.HomeWork;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.util.IntentNonce;

/** M10: the rules intents into the map screen rest on. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenRulesTest
{
  @Before
  public void freshProcess()
  {
    RoutingController.get().cancel();
    HomeWorkUi.sInit = false;
  }

  @Test
  public void routeExtrasCountOnlyOnTheAppsOwnIntents() throws Exception
  {
    final ActivityController<MwmActivity> controller = Program.start();
    final MwmActivity map = controller.get();
    HomeWorkUi.init(map);
    HomeWork.nativeSet(0, 45.50, -122.60, "Home");

    // Another app's intent, bare or with a made-up secret, plans nothing.
    controller.newIntent(new Intent(map, MwmActivity.class).putExtra("rg_home_work_route", 0));
    controller.newIntent(new Intent(map, MwmActivity.class).putExtra("rg_home_work_route", 0)
                             .putExtra(IntentNonce.EXTRA, "guess"));
    assertFalse(RoutingController.get().isPlanning());

    controller.newIntent(IntentNonce.mark(map, new Intent(map, MwmActivity.class)).putExtra("rg_home_work_route", 0));
    assertTrue(RoutingController.get().isPlanning());
  }
}
