package app.quadetix.roadgoose;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.R;
import app.quadetix.sdk.roadwarnings.RoadWarnings;

/**
 * Shows the selected airport's FAA status in the place page.
 *
 * refresh() polls nativeGetSelectedAirportStatus() until the fetch settles or
 * ~12s elapse. The native call returns "…" while a fetch is in flight; any
 * other string is final. Tag equality stops the poll loop if the view is
 * re-bound with a new token.
 */
public abstract class AirportFaaUi
{
  /** Attach the FAA status panel to a newly-built place page. Call once per bind. */
  public static void bindPlacePage(@Nullable View view)
  {
    if (view == null)
      return;
    // A fresh token per bind, so polls queued by an earlier bind see a different tag and stop.
    Object token = new Object();
    view.setTag(token);
    // The panel stays hidden until a final, non-empty status arrives.
    view.setVisibility(View.GONE);
    refresh(view, token, 0);
  }

  public static void refresh(@NonNull View view, @NonNull Object token, int n)
  {
    if (view.getTag() != token)
      return;

    String status = RoadWarnings.nativeGetSelectedAirportStatus();
    if ("…".equals(status))
    {
      // Still fetching. Re-poll up to ~12s at 1.5s intervals.
      if (n < 8)
        view.postDelayed(() -> refresh(view, token, n + 1), 1500);
      return;
    }

    // Settled. An empty status, or a missing text view, hides the panel.
    TextView tv = view.findViewById(R.id.pp__airport_faa_text);
    if (status.isEmpty() || tv == null)
    {
      view.setVisibility(View.GONE);
      return;
    }
    tv.setText(status);
    view.setVisibility(View.VISIBLE);
  }
}
