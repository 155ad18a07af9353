/*
 * Builds a bottom sheet for one report item from the JSON the engine returns for its id. show
 * parses that JSON, then adds the title, source, optional quoted text and counts to a column. It
 * then adds action buttons chosen by the item's flags. Each button goes through addButton, which
 * runs its engine call (vote, flag or mute) and then dismisses the dialog.
 */
package app.quadetix.routechat;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.R;
import app.quadetix.sdk.routechat.RouteReports;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The action sheet for one feed entry/map pin: the item's own text and source, the community
 * counts, and the vote, flag and mute buttons the engine's item data allows.
 */
public abstract class ReportActions
{
  /** Shows the sheet for the item with the given id; does nothing if the engine has no such
   *  item or its data can't be parsed. */
  public static void show(@NonNull Activity activity, @NonNull String itemId)
  {
    // Missing keys fall back to optString's "", optBoolean's false and optInt's 0, so a partial
    // item still renders.
    final JSONObject item;
    try
    {
      final String json = RouteReports.nativeItemJson(itemId);
      // The engine returns an empty string for an unknown id.
      if (json.isEmpty())
        return;
      item = new JSONObject(json);
    }
    catch (JSONException e)
    {
      return;
    }

    final BottomSheetDialog dialog = new BottomSheetDialog(activity);
    final LinearLayout column = ReportSheet.column(activity);

    column.addView(ReportSheet.text(activity, item.optString("title"), 22, true));
    final String source = item.optString("source");
    column.addView(ReportSheet.text(activity, source, 14, false));

    final String text = item.optString("text");
    if (!text.isEmpty() && !"text".equals(item.optString("kind")))
      column.addView(ReportSheet.text(activity, "\u201c" + text + "\u201d", 16, false));

    // Counts appear only for votable items that are no longer pending.
    if (item.optBoolean("can_vote") && !item.optBoolean("pending"))
    {
      column.addView(ReportSheet.text(activity,
          activity.getString(R.string.report_counts,
                             item.optInt("still_there"), item.optInt("gone")), 13, false));
    }

    // Own items get no flag or mute buttons.
    final boolean own = item.optBoolean("own");

    // A pending item offers confirm (vote 0), any other offers still there (vote 1), and both
    // offer gone (vote 2). Each button is hidden once the user has cast that vote.
    if (item.optBoolean("can_vote"))
    {
      if (item.optBoolean("pending"))
      {
        if (!item.optBoolean("voted_confirm"))
          addButton(activity, column, dialog, "\u2705 " + activity.getString(R.string.report_confirm),
                    () -> RouteReports.nativeVote(itemId, 0));
      }
      else
      {
        if (!item.optBoolean("voted_still_there"))
          addButton(activity, column, dialog, "\uD83D\uDC4D " + activity.getString(R.string.report_still_there),
                    () -> RouteReports.nativeVote(itemId, 1));
      }
      if (!item.optBoolean("voted_gone"))
        addButton(activity, column, dialog, "\uD83D\uDC4B " + activity.getString(R.string.report_gone),
                  () -> RouteReports.nativeVote(itemId, 2));
    }

    if (own && "report".equals(item.optString("kind")))
    {
      // Removing an own report is a "gone" vote.
      addButton(activity, column, dialog, activity.getString(R.string.report_remove_mine),
                () -> RouteReports.nativeVote(itemId, 2));
    }

    // Flag appears for every item that is not the user's own; mute also needs can_mute.
    if (!own)
    {
      addButton(activity, column, dialog, "\uD83D\uDEA9 " + activity.getString(R.string.report_flag),
                () -> RouteReports.nativeFlag(itemId));
      if (item.optBoolean("can_mute"))
        addButton(activity, column, dialog, "\uD83D\uDD07 " + activity.getString(R.string.report_mute_sender),
                  () -> {
                    RouteReports.nativeMuteSender(itemId);
                    Toast.makeText(activity, R.string.report_muted, Toast.LENGTH_SHORT).show();
                  });
    }

    // A null action makes this button only dismiss the sheet.
    addButton(activity, column, dialog, activity.getString(R.string.report_close), null);

    ReportSheet.showSheet(dialog, column);
  }

  /**
   * Buttons are appended in call order, so the order of calls in show sets the on-screen order;
   * the action runs before the dialog is dismissed.
   */
  public static void addButton(@NonNull Activity activity, @NonNull LinearLayout column,
                               @NonNull BottomSheetDialog dialog, @NonNull String label,
                               @Nullable Runnable action)
  {
    final View button = ReportSheet.wideButton(activity, label);
    button.setOnClickListener(v -> {
      if (action != null)
        action.run();
      dialog.dismiss();
    });
    column.addView(button);
  }
}
