package app.quadetix.sdk.location;

import android.location.Location;

import androidx.annotation.NonNull;

/** Receives the fixes that LocationHelper hands on. */
public interface LocationListener
{
  void onLocationUpdated(@NonNull Location location);

  default void onLocationDisabled() {}
}
