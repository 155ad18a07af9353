package app.quadetix.sdk.routing;

import androidx.annotation.NonNull;

/**
 * One step of a transit route as the core reports it.
 */
public class TransitStepInfo
{
  @NonNull
  private final TransitStepType mType;

  /** The core passes the step type's ordinal. */
  public TransitStepInfo(int type)
  {
    mType = TransitStepType.values()[type];
  }

  @NonNull
  public TransitStepType getType()
  {
    return mType;
  }
}
