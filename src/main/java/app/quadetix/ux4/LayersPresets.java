package app.quadetix.ux4;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import app.quadetix.MwmApplication;
import app.quadetix.roadgoose.Welcome;
import app.quadetix.roadgoose.WildlifeUi;
import app.quadetix.sdk.bike.BikeMode;
import app.quadetix.sdk.maplayer.Mode;
import app.quadetix.sdk.mydriving.MyDriving;
import app.quadetix.sdk.roadwarnings.RoadWarnings;

/**
 * The map-layers presets (Clean / Driving / Bike / Everything). Bike is an app-level mode, not a
 * display layer.
 */
public abstract class LayersPresets {
  /** The display-layer dials a preset drives. */
  public static final Mode[] SAFETY = {
      Mode.ALPR, Mode.CAMERAS, Mode.WILDLIFE, Mode.ROAD_CONDITIONS, Mode.RADAR, Mode.TRAFFIC
  };

  public enum Preset {CLEAN, DRIVING, BIKE, EVERYTHING}

  /** Applies a preset: bike mode, every safety layer and, outside Driving and Bike, the elevation readout. */
  public static void apply(@NonNull Context ctx, @NonNull Preset preset) {
    // The bike mode is written only when it differs from the wanted state, so re-applying the same
    // preset leaves it untouched.
    boolean wantBike = preset == Preset.BIKE;
    if (wantBike != BikeMode.isOn())
      BikeMode.setOn(wantBike, true);
    for (final Mode mode : SAFETY) {
      // Wildlife is not an on/off dial: it is driven through a three-level native mode, and
      // wants() is never consulted for it.
      if (mode == Mode.WILDLIFE) {
        // Wildlife layer mode: 0 off, 1 default, 2 everything.
        RoadWarnings.nativeSetWildlifeLayerMode(switch (preset) {
          case CLEAN -> 0;
          case EVERYTHING -> 2;
          default -> 1;
        });
        WildlifeUi.onLayerModeChanged();
      }
      else {
        final boolean enabled = wants(preset, mode);
        // The layer is written only when its state differs, so layers already in the wanted state
        // are not set again.
        if (mode.isEnabled(ctx) != enabled)
          mode.setEnabled(ctx, enabled);
      }
    }
    // The elevation readout is shown only by Everything; Driving and Bike leave it as it is.
    if (preset != Preset.DRIVING && preset != Preset.BIKE)
      MyDriving.nativeSetElevationReadout(preset == Preset.EVERYTHING);
  }

  /** Whether the preset turns the given (non-wildlife) layer on. */
  public static boolean wants(@NonNull Preset preset, @NonNull Mode mode) {
    return switch (preset) {
      case CLEAN -> false;
      // Driving turns on ALPR, CAMERAS, ROAD_CONDITIONS and TRAFFIC, and leaves RADAR off.
      case DRIVING -> mode != Mode.RADAR;
      // Bike leaves only ROAD_CONDITIONS and RADAR on.
      case BIKE -> mode != Mode.ALPR && mode != Mode.CAMERAS && mode != Mode.TRAFFIC;
      case EVERYTHING -> true;
    };
  }

  /** The preset the current driving mode and layer state form — null when nothing matches. */
  public static Preset current(@NonNull Context ctx) {
    // Bike mode decides on its own, whatever the layers show, so BIKE is never tested through
    // matches() here.
    if (BikeMode.isOn())
      return Preset.BIKE;
    // The first match in declaration order wins.
    for (final Preset p : Preset.values()) {
      if (p == Preset.BIKE)
        continue;
      if (matches(ctx, p))
        return p;
    }
    // Reached when the layers were set to a mix no preset produces.
    return null;
  }

  /**
   * Whether the elevation readout and layer state equal what apply() would leave for the preset.
   * Bike mode itself is not checked here.
   */
  public static boolean matches(@NonNull Context ctx, @NonNull Preset preset) {
    // The elevation readout is part of the contract (everything shows it; the rest except Driving and Bike must not).
    if (preset != Preset.DRIVING && preset != Preset.BIKE
        && app.quadetix.sdk.mydriving.MyDriving.nativeGetElevationReadout() != (preset == Preset.EVERYTHING))
      return false;
    for (final Mode mode : SAFETY) {
      final boolean enabled = mode.isEnabled(ctx);
      if (mode == Mode.WILDLIFE) {
        final int lm = RoadWarnings.nativeGetWildlifeLayerMode();
        // Everything accepts any non-zero mode (1 or 2), although apply() writes 2. Clean needs
        // exactly 0, and the rest need exactly 1.
        if (switch (preset) {
          case CLEAN -> lm != 0;
          case EVERYTHING -> lm == 0;
          default -> lm != 1;
        })
          return false;
      } else if (enabled != wants(preset, mode))
        return false;
    }
    return true;
  }

  /** Seeds the Driving preset once, for users who haven't finished the welcome flow. */
  public static void seedOnce(@NonNull Context ctx) {
    final SharedPreferences prefs = MwmApplication.prefs(ctx);
    if (prefs.getBoolean("ux4_layers_seeded", false))
      return;
    // The flag is written before the welcome check, so users who already finished the welcome flow
    // are never seeded later either.
    prefs.edit().putBoolean("ux4_layers_seeded", true).apply();
    if (!Welcome.isFinished(ctx))
      apply(ctx, Preset.DRIVING);
  }
}
