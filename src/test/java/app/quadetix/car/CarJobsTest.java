package app.quadetix.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import androidx.car.app.model.Action;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.navigation.model.MapWithContentTemplate;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.car.screens.settings.LayersScreen;
import app.quadetix.roadgoose.car.RecentParkingUi;
import app.quadetix.sdk.maplayer.Mode;

/** The head unit's jobs, through a session as the car host starts it. */
@RunWith(RobolectricTestRunner.class)
public class CarJobsTest
{
  private static Action action(Car car, int title)
  {
    for (Action a : ((NavigationTemplate) car.template()).getActionStrip().getActions())
      if (car.mContext.getString(title).equals(a.getTitle().toString()))
        return a;
    throw new AssertionError("no action " + car.mContext.getString(title));
  }

  private static Row row(Car car, int title)
  {
    final ListTemplate list = (ListTemplate) ((MapWithContentTemplate) car.template()).getContentTemplate();
    for (Object item : list.getSingleList().getItems())
      if (car.mContext.getString(title).equals(((Row) item).getTitle().toString()))
        return (Row) item;
    throw new AssertionError("no row " + car.mContext.getString(title));
  }

  @Test
  public void sessionShowsTheMapWhileTheCarUsesTheApp() throws Exception
  {
    final Car car = Car.connect();
    final MwmApplication app = MwmApplication.from(car.mContext);
    assertTrue(car.template() instanceof NavigationTemplate);
    assertTrue(app.getDisplayManager().isCarDisplayUsed());

    car.mSession.moveToState(Lifecycle.State.DESTROYED);
    assertFalse(app.getDisplayManager().isCarDisplayUsed());
  }

  /** D8: when the car goes away, the car is parked where the phone last was. */
  @Test
  public void carIsParkedWhereItDisconnects() throws Exception
  {
    final Car car = Car.connect();
    final Location here = new Location("gps");
    here.setLatitude(45.52);
    here.setLongitude(-122.68);
    MwmApplication.from(car.mContext).getLocationHelper().onLocationChanged(here);
    car.mSession.moveToState(Lifecycle.State.DESTROYED);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(45.52, RecentParkingUi.spots().get(0).lat, 1e-9);
  }

  @Test
  public void layersScreenTurnsALayerOn() throws Exception
  {
    final Car car = Car.connect();
    Car.click(action(car, R.string.car_map_layers));
    assertTrue(car.top() instanceof LayersScreen);
    assertFalse(Mode.RADAR.isEnabled(car.mContext));

    Car.click(row(car, R.string.button_layer_radar));
    assertTrue(Mode.RADAR.isEnabled(car.mContext));
    assertTrue(row(car, R.string.button_layer_radar).getToggle().isChecked());
    assertEquals(2, car.screens().getStackSize());
  }
}
