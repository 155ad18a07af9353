package app.quadetix.sdk.util;

import androidx.annotation.NonNull;

import app.quadetix.sdk.maplayer.Mode;

/** Small flags the core keeps between runs. */
public abstract class SharedPropertiesUtils
{
  /** The layer was used, so its marker (the new-layer hint on the map) no longer shows. */
  public static void setLayerMarkerShownForLayerMode(@NonNull Mode mode)
  {
    nativeSetLayerMarkerShown(mode.ordinal());
  }

  private static native void nativeSetLayerMarkerShown(int mode);
}
