/*
 * Base for head-unit screens. Each screen is registered as an observer of its own lifecycle, so
 * subclasses only override the callbacks they need. onGetTemplate is final, so every subclass
 * builds its template in onGetTemplateImpl.
 */
package app.quadetix.car.screens.base;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Template;
import androidx.lifecycle.DefaultLifecycleObserver;

/** A head-unit screen that observes its own lifecycle; subclasses build its template. */
public abstract class BaseScreen extends Screen implements DefaultLifecycleObserver
{
  public BaseScreen(@NonNull CarContext carContext)
  {
    super(carContext);
    // Registered in the constructor, so the screen gets its lifecycle callbacks from its first
    // state on.
    getLifecycle().addObserver(this);
  }

  @NonNull
  @Override
  public final Template onGetTemplate()
  {
    return onGetTemplateImpl();
  }

  @NonNull
  public abstract Template onGetTemplateImpl();
}
