package app.quadetix.sdk.maplayer;

import android.content.Context;

import androidx.annotation.NonNull;

import app.quadetix.sdk.Framework;
import app.quadetix.sdk.roadwarnings.RoadWarnings;

/**
 * The map's layers, each on or off. Radar is kept by RadarLayer, satellite is the imagery switch,
 * road cameras, wildlife and gas prices have their own core settings; the core keeps the rest by
 * the constant's ordinal.
 */
public enum Mode
{
  ALPR,
  CAMERAS,
  WILDLIFE,
  ROAD_CONDITIONS,
  RADAR,
  TRAFFIC,
  SATELLITE,
  GAS_PRICES,
  OUTDOORS,
  ISOLINES,
  SUBWAY;

  public boolean isEnabled(@NonNull Context context)
  {
    return switch (this)
    {
      case RADAR -> RadarLayer.isEnabled(context);
      case SATELLITE -> Framework.nativeIsImageryEnabled();
      case CAMERAS -> Framework.nativeAreRoadCamerasShown();
      case WILDLIFE -> RoadWarnings.nativeGetWildlifeLayerMode() != 0;
      case GAS_PRICES -> RoadWarnings.nativeGetGasLayerMode() != 0;
      default -> nativeIsEnabled(ordinal());
    };
  }

  public void setEnabled(@NonNull Context context, boolean enabled)
  {
    switch (this)
    {
      case RADAR -> RadarLayer.setEnabled(context, enabled);
      case SATELLITE -> Framework.nativeSetImageryEnabled(enabled);
      case CAMERAS -> Framework.nativeSetRoadCamerasShown(enabled);
      // 1 is the wildlife layer's default (auto) mode.
      case WILDLIFE -> RoadWarnings.nativeSetWildlifeLayerMode(enabled ? 1 : 0);
      case GAS_PRICES -> RoadWarnings.nativeSetGasLayerMode(enabled ? 1 : 0);
      default -> nativeSetEnabled(ordinal(), enabled);
    }
  }

  private static native boolean nativeIsEnabled(int mode);

  private static native void nativeSetEnabled(int mode, boolean enabled);
}
