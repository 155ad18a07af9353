/*
 * Looks up settings entries matching a query and appends them to a caller-owned container under a
 * Settings heading built by the sheet's groupTitle. Each row shows the entry's title with its
 * location below, and tapping it closes the sheet before opening that entry.
 */
package app.quadetix.ux4;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.quadetix.R;

/**
 * Renders settings search matches (at most 12) under a Settings group title. Returns false and
 * renders nothing when nothing matches.
 */
public abstract class SettingsHits {
  public static boolean render(@NonNull final Ux4Sheet sheet, @NonNull final ViewGroup groups,
      @NonNull final String query) {
    final Context ctx = sheet.requireContext();
    final java.util.List<app.quadetix.settings.SettingsIndex.Hit> hits =
        app.quadetix.settings.SettingsIndex.search(ctx, query);
    if (hits.isEmpty())
      return false;
    final float d = ctx.getResources().getDisplayMetrics().density;
    final TextView title = sheet.groupTitle(ctx.getString(R.string.ux4_btn_settings));
    final LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Only a group that follows earlier content gets a gap above it, so a lone Settings group sits
    // flush; at density 2.0 the gap is 36 px.
    tlp.topMargin = Math.round(groups.getChildCount() > 0 ? 18 * d : 0);
    tlp.bottomMargin = Math.round(6 * d);
    groups.addView(title, tlp);
    // With 20 hits, indices 0 through 11 are drawn and the rest are dropped.
    for (int i = 0; i < Math.min(12, hits.size()); i++) {
      final app.quadetix.settings.SettingsIndex.Hit h = hits.get(i);
      final LinearLayout row = new LinearLayout(ctx);
      row.setOrientation(LinearLayout.VERTICAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      // The 52 dp minimum keeps each tap target tall even when the location text is short.
      row.setMinimumHeight(Math.round(52 * d));
      row.setClickable(true);
      row.setFocusable(true);
      final TextView rt = new TextView(ctx);
      rt.setText(h.title);
      rt.setTextColor(ctx.getColor(R.color.ux4_text));
      rt.setTextSize(16);
      rt.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
      row.addView(rt);
      final TextView rs = new TextView(ctx);
      rs.setText(h.where);
      rs.setTextColor(ctx.getColor(R.color.ux4_text_dim));
      rs.setTextSize(12);
      row.addView(rs);
      row.setOnClickListener(v -> {
        // Dismissing with state loss allowed avoids an exception if the sheet's state was already
        // saved.
        sheet.dismissAllowingStateLoss();
        h.open(ctx);
      });
      groups.addView(row, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    return true;
  }
}
