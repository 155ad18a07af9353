package app.quadetix.sdk.util;

/** Settings the core keeps for the app. */
public abstract class Config
{
  /** Notes that the location permission has been asked for once. */
  public static void setLocationRequested()
  {
    nativeSetLocationRequested();
  }

  private static native void nativeSetLocationRequested();

  /** The master switch of the app's sounds and voice. */
  public static abstract class Sounds
  {
    public static boolean isOn()
    {
      return nativeIsOn();
    }

    public static void setOn(boolean on)
    {
      nativeSetOn(on);
    }

    private static native boolean nativeIsOn();

    private static native void nativeSetOn(boolean on);
  }
}
