package app.quadetix.sdk.util;

/** The power-saving scheme the core runs the map under; 3 turns 3D buildings off. */
public abstract class PowerManagment
{
  public static int getScheme()
  {
    return nativeGetScheme();
  }

  private static native int nativeGetScheme();
}
