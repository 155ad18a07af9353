package app.quadetix.roadgoose;

import android.content.Context;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import app.quadetix.sdk.roadwarnings.RoadWarnings;

/** Detects the cellular carrier from the SIM and hands it to native. */
public abstract class CellCarrier
{
  public static void detect(@NonNull Context context)
  {
    // A carrier the user chose by hand is not overwritten here.
    if (RoadWarnings.nativeIsCellCarrierManual())
      return;
    TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    if (tm == null)
      return;
    String mccMnc = tm.getSimOperator(); // "mccmnc", or "" if no SIM
    // No SIM gives "", which still goes to native. Only null maps straight to -1.
    int carrier = (mccMnc == null) ? -1
                                   : RoadWarnings.nativeCarrierFromMccMnc(mccMnc);
    // Stored as detected, not manual, so a later detect() may replace it.
    RoadWarnings.nativeSetCellCarrier(carrier, /* manual= */ false);
  }
}
