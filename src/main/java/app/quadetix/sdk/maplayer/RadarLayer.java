package app.quadetix.sdk.maplayer;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The weather radar overlay on the map. Holds the persisted setting and tells whoever is listening when it
 * flips.
 */
public abstract class RadarLayer
{
  /** Told when the radar setting flips. */
  public interface Listener
  {
    void onRadarChanged(boolean enabled);
  }

  public static Listener sListener;

  public static boolean isEnabled(@NonNull Context ctx)
  {
    // Defaults to off when the key has never been written.
    return ctx.getSharedPreferences("roadgoose_layers", Context.MODE_PRIVATE).getBoolean("radar_enabled", false);
  }

  public static void setEnabled(@NonNull Context ctx, boolean on)
  {
    ctx.getSharedPreferences("roadgoose_layers", Context.MODE_PRIVATE).edit().putBoolean("radar_enabled", on).apply();
    // Read the field once, so a setListener(null) from another thread between the null check and
    // the call cannot cause a null dereference.
    final Listener listener = sListener;
    if (listener != null)
      listener.onRadarChanged(on);
  }

  public static void setListener(@Nullable Listener listener)
  {
    sListener = listener;
  }
}
