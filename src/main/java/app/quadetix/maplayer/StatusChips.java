/*
 * Keeps up to two status chips in step with the convoy and work-mode controllers. bind finds the
 * chips in a root view and gives each a click action. It registers each chip's controller listener
 * only while that chip is attached to a window and removes it on detach. Convoy updates redraw the
 * gaggle chip's text and visibility through syncGaggle, and work-mode updates toggle the work chip
 * through syncWork. onResume re-reads both controllers.
 */
package app.quadetix.maplayer;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.R;
import app.quadetix.convoy.ConvoyController;
import app.quadetix.roadgoose.work.WorkModeActivity;
import app.quadetix.roadgoose.work.WorkModeController;

import com.google.android.material.chip.Chip;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wires the gaggle / work status chips to their live controllers.
 * Chips are optional; pass whichever exist in the host layout.
 */
public final class StatusChips
{
  private final Chip mGaggle;
  private final Chip mWork;

  /**
   * These are fields so that the same listener instance is added on attach and removed on detach.
   * The convoy error argument is ignored.
   */
  private final ConvoyController.StateListener mConvoyListener = (state, error) -> syncGaggle(state);
  private final Runnable mWorkListener = this::syncWork;

  private StatusChips(@Nullable Chip gaggle, @Nullable Chip work)
  {
    mGaggle = gaggle; mWork = work;
  }

  @Nullable
  public static StatusChips bind(@NonNull View root, @NonNull Runnable onGaggleClick)
  {
    final Chip gaggle = root.findViewById(R.id.chip_gaggle);
    final Chip work = root.findViewById(R.id.chip_work);
    // Returns null only when the layout has neither chip, so callers must null-check the result.
    if (gaggle == null && work == null)
      return null;

    final StatusChips chips = new StatusChips(gaggle, work);

    if (gaggle != null)
    {
      gaggle.setOnClickListener(v -> onGaggleClick.run());
      gaggle.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        @Override public void onViewAttachedToWindow(View v) { ConvoyController.get().addListener(chips.mConvoyListener); }
        @Override public void onViewDetachedFromWindow(View v) { ConvoyController.get().removeListener(chips.mConvoyListener); }
      });
    }
    if (work != null)
    {
      // Initialised before the syncWork call below, which reads the controller's availability and
      // on state.
      WorkModeController.init(work.getContext());
      work.setOnClickListener(v -> WorkModeActivity.start(v.getContext()));
      work.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        @Override public void onViewAttachedToWindow(View v)
        {
          WorkModeController.addListener(chips.mWorkListener);
          // Re-syncs on attach because changes made while detached reached no listener.
          chips.syncWork();
        }
        @Override public void onViewDetachedFromWindow(View v) { WorkModeController.removeListener(chips.mWorkListener); }
      });
      chips.syncWork();
    }
    return chips;
  }

  /** Refresh from the controllers (call from onResume). */
  public void onResume()
  {
    syncWork();
    if (mGaggle != null)
      syncGaggle(ConvoyController.getState());
  }

  private void syncWork()
  {
    if (mWork == null)
      return;
    // The chip is visible only when work mode is both available and on. Otherwise it is GONE and
    // takes no layout space.
    mWork.setVisibility(WorkModeController.isAvailable() && WorkModeController.isOn()
        ? View.VISIBLE : View.GONE);
  }

  private void syncGaggle(@NonNull JSONObject state)
  {
    if (mGaggle == null)
      return;
    if (!ConvoyController.isActive())
    {
      mGaggle.setVisibility(View.GONE);
      return;
    }
    JSONArray members = state.optJSONArray("members");
    // The count is at least one. A missing or empty members array gives n = 1, and three members
    // give n = 3 for the plural lookup.
    int n = Math.max(1, members == null ? 0 : members.length());
    // A pending-join message takes precedence over the member count.
    String waiting = ConvoyController.joinWaiting(mGaggle.getContext(), state);
    if (waiting != null)
      mGaggle.setText(waiting);
    else if (state.optBoolean("nobody_connected"))
      mGaggle.setText(R.string.ux4_chip_gaggle_alone);
    else
      mGaggle.setText(mGaggle.getResources().getQuantityString(R.plurals.ux4_chip_gaggle, n, n));
    mGaggle.setVisibility(View.VISIBLE);
  }
}
