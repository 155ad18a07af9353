package app.quadetix.sdk.routing;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

/**
 * A built transit route as the core reports it: its steps in order.
 */
public class TransitRouteInfo
{
  @NonNull
  private final List<TransitStepInfo> mSteps;

  public TransitRouteInfo(@NonNull TransitStepInfo[] steps)
  {
    mSteps = Arrays.asList(steps);
  }

  @NonNull
  public List<TransitStepInfo> getTransitSteps()
  {
    return mSteps;
  }
}
