/*
 * Shows scheduled departures for stops near the object selected in the shared place-page view
 * model. onCreateView builds an empty, hidden vertical column. onStart and onStop attach and
 * detach this fragment as an observer of the selected object. Each change hides the column and
 * asks TransitPlanner for departures around the object's point. Only the reply to the newest
 * request is passed to show, which rebuilds the column as a header, up to three stop groups of
 * rows and a footnote.
 */
package app.quadetix.roadgoose.transit;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.quadetix.R;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.widget.placepage.PlacePageViewModel;

import com.google.android.material.color.MaterialColors;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/// Schedule departures for the selected place-page object.
public class TransitDeparturesFragment extends Fragment implements Observer<MapObject>
{
  public PlacePageViewModel mViewModel;
  public LinearLayout mRoot;
  /**
   * Incremented on every selection change; a reply carrying an older number is dropped, so a slow
   * answer for a previous object cannot replace the current one.
   */
  public int mRequest;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
  {
    mViewModel = new ViewModelProvider(requireActivity()).get(PlacePageViewModel.class);
    mRoot = new LinearLayout(requireContext());
    mRoot.setOrientation(LinearLayout.VERTICAL);
    int pad = dp(16);
    mRoot.setPadding(pad, dp(8), pad, dp(8));
    mRoot.setVisibility(View.GONE);
    return mRoot;
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // The activity is the lifecycle owner here, so the removeObserver in onStop is what ends
    // updates while the fragment is stopped.
    mViewModel.getMapObject().observe(requireActivity(), this);
  }

  @Override
  public void onStop()
  {
    super.onStop();
    mViewModel.getMapObject().removeObserver(this);
  }

  @Override
  public void onChanged(MapObject mapObject)
  {
    int request = ++mRequest;
    mRoot.setVisibility(View.GONE);
    if (mapObject == null)
      return;
    TransitPlanner.departures(requireContext(), mapObject.getLat(), mapObject.getLon(), 80, result ->
    {
      // isAdded guards against replies that arrive after the fragment is detached, when getString
      // and requireContext would throw.
      if (request == mRequest && isAdded())
        show(result);
    });
  }

  public final void show(@Nullable JSONObject result)
  {
    mRoot.removeAllViews();
    // A null result, or one with no stops, leaves the section hidden and empty.
    JSONArray stops = result == null ? null : result.optJSONArray("stops");
    if (stops == null || stops.length() == 0)
    {
      mRoot.setVisibility(View.GONE);
      return;
    }
    // Uses the result's "tz" zone and falls back to the device zone when the key is absent.
    TimeZone zone = TimeZone.getTimeZone(
        result.optString("tz", TimeZone.getDefault().getID()));
    // Epoch seconds, the same unit as each departure's "time", which row compares against.
    long now = System.currentTimeMillis() / 1000;
    mRoot.addView(text(getString(R.string.transit_departures) + TransitTime.zoneSuffix(now, zone),
                       16, true, 0));
    // The cap counts stop indices, so a stop with no departures is skipped but still uses up one
    // of the three.
    for (int i = 0; i < stops.length() && i < 3; i++)
    {
      JSONObject stop = stops.optJSONObject(i);
      JSONArray times = stop == null ? null : stop.optJSONArray("departures");
      if (times == null || times.length() == 0)
        continue;
      TextView stopName = text(stop.optString("name"), 14, true, secondaryText());
      stopName.setPadding(0, dp(8), 0, dp(2));
      mRoot.addView(stopName);
      for (int j = 0; j < times.length(); j++)
      {
        JSONObject time = times.optJSONObject(j);
        if (time != null)
          mRoot.addView(row(time, now, zone));
      }
    }
    mRoot.addView(text(getString(R.string.transit_departures_scheduled), 12, false, secondaryText()));
    mRoot.setVisibility(View.VISIBLE);
  }

  public final View row(JSONObject departure, long nowSec, TimeZone zone)
  {
    LinearLayout row = new LinearLayout(requireContext());
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(android.view.Gravity.CENTER_VERTICAL);
    row.setPadding(0, dp(3), 0, dp(3));
    long time = departure.optLong("time");
    // Rounded to whole minutes and clamped at zero. For example, 89 s ahead gives round(1.48) = 1,
    // 29 s gives 0 and is shown as "now", and departures already past also read as 0.
    long minutes = Math.max(0, Math.round((time - nowSec) / 60.0));
    String schedule = TransitTime.format(requireContext(), time, zone);
    // From 90 minutes ahead on, the countdown is left blank and only the scheduled time shows.
    String eta = minutes < 1 ? getString(R.string.transit_now)
        : minutes < 90 ? getString(R.string.transit_minutes, (int) minutes) : "";
    row.addView(text(schedule, 14, true, 0), new LinearLayout.LayoutParams(dp(76), ViewGroup.LayoutParams.WRAP_CONTENT));
    // A delay replaces the countdown only for live data at least 60 s late; 150 s becomes
    // round(2.5) = 3 minutes late. The colour below depends on delay_s alone: red from 120 s,
    // otherwise green.
    boolean live = departure.optBoolean("live") && departure.optLong("delay_s") >= 60;
    String delay = live
        ? getString(R.string.transit_minutes_late,
                    (int) Math.round(departure.optLong("delay_s") / 60.0))
        : eta;
    row.addView(text(delay, 13, false, departure.optLong("delay_s") >= 120 ? 0xFFC62828 : 0xFF2E7D32),
                new LinearLayout.LayoutParams(dp(64), ViewGroup.LayoutParams.WRAP_CONTENT));
    int color = TransitMapLines.parseColor(departure.optString("color"), 0xFF3A6EA5);
    TextView route = text(departure.optString("route"), 13, true, 0xFFFFFFFF);
    GradientDrawable background = new GradientDrawable();
    background.setColor(color);
    background.setCornerRadius(dp(5));
    route.setBackground(background);
    route.setGravity(android.view.Gravity.CENTER);
    route.setMinWidth(dp(32));
    route.setPadding(dp(6), dp(2), dp(6), dp(2));
    LinearLayout.LayoutParams routeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    routeParams.setMarginEnd(dp(8));
    row.addView(route, routeParams);
    TextView headsign = text(departure.optString("headsign"), 14, false, 0);
    headsign.setSingleLine(true);
    headsign.setEllipsize(TextUtils.TruncateAt.END);
    // Weight 1 with zero width gives the headsign whatever width is left after the fixed columns,
    // and long text is ellipsized.
    row.addView(headsign, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    return row;
  }

  private TextView text(String value, int sp, boolean bold, int color)
  {
    TextView view = new TextView(requireContext());
    view.setText(value);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    if (bold)
      view.setTypeface(view.getTypeface(), Typeface.BOLD);
    // Zero means "keep the theme's colour", so fully transparent black cannot be requested through
    // this helper.
    if (color != 0)
      view.setTextColor(color);
    return view;
  }

  private int dp(int value)
  {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  public final int secondaryText()
  {
    // Falls back to a fixed grey when the theme does not define the attribute.
    return MaterialColors.getColor(requireContext(),
        com.google.android.material.R.attr.colorOnSurfaceVariant, 0xFF616161);
  }
}
