/*
 * Checks two rules the head-unit screens depend on, each on a connected session that tearDown ends
 * with Car.disconnect. The satellite layer turns on with one imagery source and is refused with
 * the other, which shows a toast sending the driver to the phone. Arrival alerts are refused at
 * car API level 4 and shown at level 5.
 */
package app.quadetix.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.car.app.CarContext;
import androidx.car.app.testing.TestAppManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.quadetix.R;
import app.quadetix.car.screens.MapScreen;
import app.quadetix.car.screens.settings.LayersScreen;
import app.quadetix.car.util.CarAlerts;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.maplayer.Mode;

/** The rules the head-unit screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class CarRulesTest
{
  @After
  public void tearDown()
  {
    Car.disconnect();
  }

  @Test
  public void satelliteNeedsImageryThatAsksForNoPrivacyWarning() throws Exception
  {
    final Car car = Car.connect();
    // The layers screen is built directly on the map screen's surface renderer, so toggle can be
    // called without pushing the screen.
    final LayersScreen layers = new LayersScreen(car.mContext, ((MapScreen) car.top()).getSurfaceRenderer());
    final TestAppManager host = car.mContext.getCarService(TestAppManager.class);

    Framework.nativeSetImagerySource("usgs_imagery");
    layers.toggle(Mode.SATELLITE, true);
    assertFalse(Mode.SATELLITE.isEnabled(car.mContext));
    // The refusal shows exactly this text as the host's first toast.
    assertEquals(car.mContext.getString(R.string.car_layer_setup_on_phone), host.getToastsShown().get(0).toString());

    Framework.nativeSetImagerySource("s2_mirror");
    layers.toggle(Mode.SATELLITE, true);
    assertTrue(Mode.SATELLITE.isEnabled(car.mContext));
    // Still one toast: the accepted toggle adds none.
    assertEquals(1, host.getToastsShown().size());
  }

  @Test
  public void alertsNeedCarApiFive() throws Exception
  {
    final Car car = Car.connect();
    // CarContext keeps the host's API level in a private field, so it is set by reflection to test
    // both sides of the limit.
    ReflectionHelpers.setField(CarContext.class, car.mContext, "mCarAppApiLevel", 4);
    assertFalse(CarAlerts.showArrival(car.mContext, "You have arrived"));
    ReflectionHelpers.setField(CarContext.class, car.mContext, "mCarAppApiLevel", 5);
    assertTrue(CarAlerts.showArrival(car.mContext, "You have arrived"));
  }
}
