package app.quadetix.car;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.Session;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.quadetix.MwmApplication;
import app.quadetix.car.renderer.Renderer;
import app.quadetix.car.screens.MapScreen;
import app.quadetix.car.screens.roadgoose.ResumeRouteScreen;
import app.quadetix.car.util.CarAlerts;
import app.quadetix.convoy.ConvoyController;
import app.quadetix.roadgoose.car.ParkedCar;
import app.quadetix.sdk.routing.RoutingController;

/** One connection of the car's head unit: the map on its surface while the car uses the app. */
public class NavigationSession extends Session implements DefaultLifecycleObserver
{
  public NavigationSession()
  {
    getLifecycle().addObserver(this);
  }

  @NonNull
  @Override
  public Screen onCreateScreen(@NonNull Intent intent)
  {
    // The head unit can start the app without its phone screen: the core starts here then.
    MwmApplication.from(getCarContext()).initQuadeTix(() -> {});
    final Renderer renderer = new Renderer(getCarContext());
    getLifecycle().addObserver(renderer);
    final MapScreen map = new MapScreen(getCarContext(), renderer);
    // A route saved when the app last stopped is offered over the map, as the phone offers it.
    final String destination = RoutingController.get().getSavedRouteDestination();
    if (destination == null)
      return map;
    final ScreenManager screens = getCarContext().getCarService(ScreenManager.class);
    screens.push(map);
    return new ResumeRouteScreen(getCarContext(), destination, () -> {
      RoutingController.get().resumeSavedRoute();
      screens.pop();
    }, () -> {
      RoutingController.get().declineSavedRoute();
      ConvoyController.get().onResumeOfferDeclined();
    });
  }

  @Override
  public void onCreate(@NonNull LifecycleOwner owner)
  {
    MwmApplication.from(getCarContext()).getDisplayManager().setCarDisplayUsed(true);
    CarAlerts.attach(getCarContext());
  }

  @Override
  public void onDestroy(@NonNull LifecycleOwner owner)
  {
    MwmApplication.from(getCarContext()).getDisplayManager().setCarDisplayUsed(false);
    CarAlerts.attach(null);
    // The car has gone away: it is parked where the phone is.
    ParkedCar.onCarDisconnected();
  }
}
