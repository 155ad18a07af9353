package app.quadetix.car.util;

import androidx.car.app.model.CarColor;

/** Colours of the head-unit screens' actions. */
public final class Colors
{
  /** The action that starts or resumes a route. */
  public static final CarColor START_NAVIGATION = CarColor.GREEN;

  private Colors() {}
}
