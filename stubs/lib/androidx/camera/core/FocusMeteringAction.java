/*
 * Stand-in for androidx.camera (CameraX is not served here): only the members that
 * ConvoyScanActivity calls. See ProcessCameraProvider for where the frames come from.
 */
package androidx.camera.core;

import java.util.concurrent.TimeUnit;

public final class FocusMeteringAction
{
  public static final int FLAG_AF = 1;
  public static final int FLAG_AE = 2;

  public final MeteringPoint mPoint;
  public final int mFlags;

  FocusMeteringAction(MeteringPoint point, int flags)
  {
    mPoint = point;
    mFlags = flags;
  }

  public static final class Builder
  {
    private final MeteringPoint mPoint;
    private final int mFlags;

    public Builder(MeteringPoint point, int flags)
    {
      mPoint = point;
      mFlags = flags;
    }

    public Builder setAutoCancelDuration(long duration, TimeUnit unit)
    {
      return this;
    }

    public FocusMeteringAction build()
    {
      return new FocusMeteringAction(mPoint, mFlags);
    }
  }
}
