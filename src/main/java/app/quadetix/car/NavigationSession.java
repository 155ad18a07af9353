package app.quadetix.car;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.quadetix.MwmApplication;
import app.quadetix.car.renderer.Renderer;
import app.quadetix.car.screens.MapScreen;
import app.quadetix.roadgoose.car.ParkedCar;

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
    return new MapScreen(getCarContext(), renderer);
  }

  @Override
  public void onCreate(@NonNull LifecycleOwner owner)
  {
    MwmApplication.from(getCarContext()).getDisplayManager().setCarDisplayUsed(true);
  }

  @Override
  public void onDestroy(@NonNull LifecycleOwner owner)
  {
    MwmApplication.from(getCarContext()).getDisplayManager().setCarDisplayUsed(false);
    // The car has gone away: it is parked where the phone is.
    ParkedCar.onCarDisconnected();
  }
}
