package app.quadetix.roadgoose.drive;

import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.quadetix.R;
import app.quadetix.sdk.mydriving.DriveSummary;

/**
 * The place page row for reporting a plate reader as not there. The report
 * itself is handled natively (DriveSummary); this class is what the place
 * page calls at bind time.
 */
public abstract class PlateReaderFix
{
  /**
   * Binds the row on a place page: it appears only while a plate reader is
   * selected, and tapping it flags that reader as missing.
   */
  public static void bindPlacePage(@Nullable View row)
  {
    if (row == null)
      return;
    String plateReader = DriveSummary.nativeSelectedPlateReader();
    // An empty selection means no plate reader is picked. The row is then hidden and gets no new
    // listener.
    row.setVisibility(plateReader.isEmpty() ? View.GONE : View.VISIBLE);
    // The row is re-enabled on every bind because a recorded report disables it.
    row.setEnabled(true);
    if (plateReader.isEmpty())
      return;
    // The listener keeps the reader that was selected at bind time.
    row.setOnClickListener(v -> {
      var ctx = v.getContext();
      // True when the report was recorded; otherwise the user is told sharing is needed.
      boolean newlyRecorded = DriveSummary.nativeFlagMissing(
          "alpr", plateReader, System.currentTimeMillis());
      Toast.makeText(ctx,
                     newlyRecorded ? R.string.alpr_not_there_sent : R.string.alpr_not_there_needs_sharing,
                     Toast.LENGTH_LONG).show();
      // The row stays tappable when the report was not recorded, so the user can try again once
      // sharing is on.
      if (newlyRecorded)
        v.setEnabled(false);
    });
  }

}
