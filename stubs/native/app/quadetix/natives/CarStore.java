/*
 * Stand-in state for what the native core keeps about the user's car (libquadetix is not in the
 * project): the vehicle and its fuel, where it was parked and the map's parked mark, which
 * ShadowMyDriving reads and writes. Like SettingsStore it belongs to the core's writable
 * directory: a new directory (a fresh install, as in each test) starts with no car and no parking.
 */
package app.quadetix.natives;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

import app.quadetix.MwmApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

final class CarStore
{
  private static CarStore sNow;
  private static String sWritablePath;

  /** The car of the core started last. */
  static CarStore now()
  {
    if (sNow == null || !Objects.equals(sWritablePath, ShadowQuadeTix.sWritablePath))
    {
      sNow = new CarStore();
      sWritablePath = ShadowQuadeTix.sWritablePath;
    }
    return sNow;
  }

  /** The catalog: tag, brand, model, efficiency (mpg, mi/kWh for "ev"), tank (gal, kWh). */
  static final String[] PRESETS = {
      "compact", "Compact", "hatchback", "36", "12",
      "sedan", "Midsize", "sedan", "30", "15",
      "suv", "Midsize", "SUV", "25", "18",
      "pickup", "Full-size", "pickup", "19", "26",
      "ev", "Electric", "car", "3.5", "75",
  };
  /** The pump price the core assumes without a local price, in dollars per gallon. */
  static final double GAS_PRICE = 3.50;

  // "" no vehicle; mpg (mi/kWh for an EV), tank (gal, kWh), fuel left 0..1, $ per kWh.
  String mVehicle = "";
  double mMpg;
  double mTank;
  double mFuel = 1;
  double mEvPrice = 0.17;

  // Parking: on by default; spots newest first; the spot marked on the map (0 none); the first
  // parking's note, once.
  boolean mRememberParking = true;
  final List<JSONObject> mSpots = new ArrayList<>();
  long mParkedMs;
  // The parked mark the map shows: {lat, lon}, null for none.
  double[] mMark;
  boolean mNoteTaken;
  // The state code of the last fix, for the state-line card; null before one in the US.
  String mState;
  // The route preview shows the cameras along the route.
  boolean mPreviewCameras = true;

  /** Marks the car parked at the point; false when parking is not remembered. */
  boolean park(double lat, double lon, long ms)
  {
    if (!mRememberParking)
      return false;
    try
    {
      mSpots.add(0, new JSONObject().put("ms", ms).put("lat", lat).put("lon", lon).put("title", ""));
    }
    catch (JSONException e)
    {
      throw new IllegalStateException(e);
    }
    mParkedMs = ms;
    return true;
  }

  /** Parks at the user's last fix; false without one. */
  boolean parkAtLastFix()
  {
    final Location l = MwmApplication.sInstance.getLocationHelper().getSavedLocation();
    return l != null && park(l.getLatitude(), l.getLongitude(), System.currentTimeMillis());
  }
}
