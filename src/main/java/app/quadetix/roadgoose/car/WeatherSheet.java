package app.quadetix.roadgoose.car;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.quadetix.R;
import app.quadetix.roadgoose.weather.RouteWeather;
import app.quadetix.sdk.maplayer.RadarLayer;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/// The weather route sheet: the summary plus every alert along the route, each tagged with the
/// road name and distance, with a shortcut to show the weather radar on the map.
public abstract class WeatherSheet
{
  /**
   * Each alert object supplies route, dist, icon, title and rgb. Missing strings read as empty and
   * a missing rgb reads as 0.
   */
  public static void show(Activity a, JSONArray alerts, String summary)
  {
    LinearLayout root = new LinearLayout(a);
    root.setOrientation(LinearLayout.VERTICAL);
    // Holder so the listeners can reach the dialog created below.
    final BottomSheetDialog[] sheet = new BottomSheetDialog[1];
    root.addView(RouteStyle.header(a, a.getString(R.string.weather_route_title),
                                   () -> sheet[0].dismiss()));
    LinearLayout col = new LinearLayout(a);
    col.setOrientation(LinearLayout.VERTICAL);
    int pad = RouteStyle.dp(a, 16);
    col.setPadding(pad, RouteStyle.dp(a, 4), pad, pad);
    if (!summary.isEmpty())
    {
      // Summary row: weather icon followed by the summary text.
      LinearLayout summaryRow = new LinearLayout(a);
      // Turns off baseline alignment so the larger icon does not push the summary text down.
      summaryRow.setBaselineAligned(false);
      summaryRow.setPadding(RouteStyle.dp(a, 14), RouteStyle.dp(a, 12), RouteStyle.dp(a, 14), RouteStyle.dp(a, 12));
      summaryRow.setBackground(RouteStyle.rounded(a, 0xFF2B2933, 12));
      TextView ic = RouteStyle.text(a, RouteWeather.lastIcon(), 22, 0xFFFFFFFF, false);
      ic.setPadding(0, 0, RouteStyle.dp(a, 12), 0);
      summaryRow.addView(ic);
      summaryRow.addView(RouteStyle.text(a, summary, 16, 0xFFFFFFFF, false),
                   new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
      col.addView(summaryRow);
    }
    col.addView(RouteStyle.section(a, R.string.weather_alerts_header));
    if (alerts.length() == 0)
      col.addView(RouteStyle.text(a, a.getString(R.string.weather_no_alerts), 15, 0xFFC9C3D3, false));
    for (int i = 0; i < alerts.length(); i++)
    {
      JSONObject o = alerts.optJSONObject(i);
      String road = o.optString("route");
      String dist = o.optString("dist");
      // One row per alert with a 48 dp minimum height.
      LinearLayout row = new LinearLayout(a);
      row.setOrientation(LinearLayout.VERTICAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setMinimumHeight(RouteStyle.dp(a, 48));
      row.setPadding(RouteStyle.dp(a, 12), RouteStyle.dp(a, 8), RouteStyle.dp(a, 12), RouteStyle.dp(a, 8));
      row.setBackground(RouteStyle.rounded(a, 0xFF2B2933, 12));
      TextView t = RouteStyle.text(a,
          o.optString("icon") + " " + o.optString("title") + (road.isEmpty() ? "" : " \u00b7 " + road),
          16, 0xFF000000 | o.optInt("rgb"), true);
      t.setMaxLines(2);
      row.addView(t);
      // An empty dist means the alert applies at the current position.
      row.addView(RouteStyle.text(a, dist.isEmpty() ? a.getString(R.string.weather_here)
                                                   : a.getString(R.string.route_cam_ahead, dist),
                                  13, 0xFFC9C3D3, false));
      // The first alert sits flush under the section title. Later ones are spaced 8 dp apart.
      col.addView(row, RouteStyle.below(a, i == 0 ? 0 : 8));
    }
    // Shortcut: turn on the radar layer and close the sheet.
    col.addView(RouteStyle.primaryButton(a, a.getString(R.string.weather_show_radar), v -> {
      RadarLayer.setEnabled(a, true);
      sheet[0].dismiss();
    }), RouteStyle.below(a, 16));
    // Only the body scrolls, so the header and its Done button stay visible.
    ScrollView scroll = new ScrollView(a);
    scroll.addView(col);
    root.addView(scroll);
    sheet[0] = RouteStyle.sheet(a, root);
    sheet[0].show();
  }
}
