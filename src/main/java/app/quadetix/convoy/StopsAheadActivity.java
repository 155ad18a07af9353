/*
 * Shows places ahead on the convoy's route in one of four modes: smart fuel or charge picks, gas
 * stations, rest areas, or a category list with a detail view. The launch extras pick the mode,
 * and the buttons it draws switch it. search clears the previous result and sends native requests.
 * Answers come back as convoy events through onConvoyChanged and gas prices through mGasListener;
 * each stores its data in a field and calls rebuild. rebuild discards every child of mContent and
 * redraws the whole screen from those fields, so all UI state lives in the fields, not in the
 * views. Both listeners are registered in onResume, which also restarts the search, and are
 * removed in onPause.
 */
package app.quadetix.convoy;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.quadetix.R;
import app.quadetix.base.BaseMwmFragmentActivity;
import app.quadetix.roadgoose.ChainLogo;
import app.quadetix.roadgoose.GasPricesUi;
import app.quadetix.roadgoose.car.AlongSheets;
import app.quadetix.roadgoose.car.CarUi;
import app.quadetix.roadgoose.car.HiddenPlacesUi;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.convoy.Convoy;
import app.quadetix.sdk.mydriving.MyDriving;
import app.quadetix.search.SearchActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stops ahead of the convoy: category picker plus ranked list. */
public class StopsAheadActivity extends BaseMwmFragmentActivity implements ConvoyController.StateListener
{
  /** Set while the gas list is open, so startGas does not open a second one. */
  public static boolean sGasShowing;

  /**
   * Vertical container inside the scroll view; rebuild clears and refills it on every update.
   */
  public LinearLayout mContent;
  /**
   * Selected stop category id as listed by nativeGetStopCategories; for 0, search sends no native
   * request and rebuild shows only the map-center and search buttons.
   */
  public int mCat = 1;
  /**
   * Sort order passed to nativeFindStopsAhead; the sort button flips it and searches again.
   */
  public boolean mByDistance;
  public boolean mRest;
  public boolean mGas;
  public boolean mSmart;
  /** Station keys last requested, so re-renders do not re-ask. */
  public String mGasAsked = "";
  /**
   * Last stops_ahead or rest_ahead event; null means no answer since the last search, which the
   * builders show as the spinner.
   */
  public JSONObject mResult;
  /**
   * Last smart_gas event; findSmartGas clears it and onConvoyChanged fills it.
   */
  public JSONObject mSmartResult;
  /**
   * Last gas_prices payload, read by buildGas for exact per-station prices.
   */
  public JSONObject mGasPrices;
  /**
   * True from a native stops or rest request until its matching event arrives.
   */
  public boolean mSearching;
  /**
   * Place whose detail view is open; when non-null, rebuild shows buildDetails instead of the
   * list.
   */
  public JSONObject mSelected;

  public static void start(Context context, int cat)
  {
    context.startActivity(new Intent(context, StopsAheadActivity.class).putExtra("cat", cat));
  }

  public static void startRest(Context context)
  {
    // The rest extra also keeps this screen open when no convoy is active, as checked in
    // onConvoyChanged.
    context.startActivity(new Intent(context, StopsAheadActivity.class).putExtra("rest", true));
  }

  /** Opens the gas-on-the-way list unless it is already showing. */
  public static void startGas(Context context)
  {
    if (sGasShowing)
      return;
    // NEW_TASK allows starting from a non-activity context; cat 1 together with gas makes search
    // request category 1 sorted by distance.
    context.startActivity(new Intent(context, StopsAheadActivity.class)
        .putExtra("cat", 1)
        .putExtra("gas", true)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }

  @Override
  public void onSafeCreate(Bundle savedInstanceState)
  {
    super.onSafeCreate(savedInstanceState);
    // The controller and hidden-places helper are set up before any search or rebuild uses them.
    ConvoyController.get().init(this);
    HiddenPlacesUi.init(this);
    mGas = getIntent().getBooleanExtra("gas", false);
    if (mGas)
    {
      sGasShowing = true;
      // The gas list is sorted by distance.
      mByDistance = true;
    }
    mCat = getIntent().getIntExtra("cat", 1);
    mRest = getIntent().getBooleanExtra("rest", false);
    // In search and rebuild, smart wins over gas, gas over rest, and rest over the category list.
    mSmart = getIntent().getBooleanExtra("smart", false);

    final ScrollView scroll = new ScrollView(this);
    mContent = new LinearLayout(this);
    mContent.setOrientation(LinearLayout.VERTICAL);
    final int pad = dp(16);
    mContent.setPadding(pad, pad, pad, pad);
    scroll.addView(mContent);
    scroll.setBackgroundColor(0xFF18171E);
    setContentView(scroll);
    // Pads the scroll view by the system bar insets so content is not drawn under them, and
    // consumes the insets so children do not pad again.
    ViewCompat.setOnApplyWindowInsetsListener(scroll, (v, windowInsets) -> {
      final Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
      v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return WindowInsetsCompat.CONSUMED;
    });
  }

  @Override
  public void onResume()
  {
    super.onResume();
    ConvoyController.get().addListener(this);
    GasPricesUi.addListener(mGasListener);
    // Clearing the remembered station keys makes the next buildGas request prices again after a
    // resume.
    mGasAsked = "";
    // Every resume starts a fresh search, so results are redrawn from new native answers.
    search();
  }

  /** Gas prices arrive asynchronously; only the gas list reacts to them. */
  public final GasPricesUi.Listener mGasListener = prices ->
  {
    final String type = prices.optString("type");
    // Ignored unless in gas mode and the payload is prices or averages; averages are not stored
    // here and only trigger a rebuild.
    if (!mGas || !("gas_prices".equals(type) || "gas_averages".equals(type)))
      return;
    if ("gas_prices".equals(type))
      mGasPrices = prices;
    rebuild(ConvoyController.getState());
  };

  @Override
  public void onPause()
  {
    // Events arriving while paused are not received; the search in onResume requests them again.
    ConvoyController.get().removeListener(this);
    GasPricesUi.removeListener(mGasListener);
    super.onPause();
  }

  public final void search()
  {
    // Clearing mSelected closes any open detail view, and a null mResult makes the builders show
    // the spinner.
    mResult = null;
    mSelected = null;
    // Gas mode also asks for smart picks, which buildGas draws above the station list.
    if (mSmart || mGas)
      findSmartGas();
    // Example: a gas launch has mSmart false, mRest false and mCat 1, so mSearching is true and
    // nativeFindStopsAhead(1, true) runs; with mCat 0 and mRest false nothing is requested and
    // mSearching stays false.
    mSearching = !mSmart && (mRest || mCat != 0);
    if (mRest && !mSmart)
      Convoy.nativeFindRestAhead();
    else if (mSearching)
      Convoy.nativeFindStopsAhead(mCat, mByDistance);
    // Redraws at once so the spinner shows while the request is pending.
    rebuild(ConvoyController.getState());
  }

  @Override
  public void onConvoyChanged(JSONObject state, JSONObject event)
  {
    // Checks the launch extras rather than mRest, so a screen opened for rest or smart stays open
    // after the convoy ends; any other screen closes unless the state is active.
    if (!"active".equals(state.optString("state")) && !getIntent().getBooleanExtra("rest", false)
        && !getIntent().getBooleanExtra("smart", false))
    {
      finish();
      return;
    }
    // A null event means only the state changed, so nothing is redrawn.
    if (event == null)
      return;
    final String type = event.optString("type");
    if ("smart_gas".equals(type))
    {
      mSmartResult = event;
      rebuild(state);
    }
    else if (mRest ? "rest_ahead".equals(type)
                   : "stops_ahead".equals(type) && event.optInt("cat") == mCat)
    {
      mResult = event;
      mSearching = false;
      rebuild(state);
    }
    else if ("stops_changed".equals(type) || "suggestions_changed".equals(type))
      rebuild(state);
  }

  @Override
  public void onSafeDestroy()
  {
    // Only a gas-mode instance clears the flag; showRest and the stops button already cleared it
    // when leaving gas mode.
    if (mGas)
      sGasShowing = false;
    super.onSafeDestroy();
  }

  private void rebuild(JSONObject state)
  {
    // Every rebuild starts from an empty container, so any view state not held in fields is lost.
    mContent.removeAllViews();
    // driver picks larger rows and a shorter list, and only the category list and its detail view
    // use it.
    final boolean driver = ConvoySuggestUi.isDriverLayout(state);
    if (mSmart)
    {
      buildSmart();
      return;
    }
    if (mGas)
    {
      buildGas();
      return;
    }
    if (mRest)
    {
      buildRest();
      return;
    }

    final LinearLayout head = row();
    rowText(head, getString(R.string.convoy_stops_ahead), 22).setTypeface(Typeface.DEFAULT_BOLD);
    final MaterialSwitch pass = new MaterialSwitch(this);
    pass.setText(R.string.convoy_passenger);
    pass.setTextColor(0xFFFFFFFF);
    pass.setChecked(state.optBoolean("passenger"));
    // Toggling sends the new value natively and redraws from the controller's state.
    pass.setOnCheckedChangeListener((v, on) -> {
      Convoy.nativeSetPassenger(on);
      rebuild(ConvoyController.getState());
    });
    head.addView(pass);

    button(getString(R.string.convoy_rest_ahead), v -> showRest());
    final HorizontalScrollView cats = new HorizontalScrollView(this);
    final LinearLayout catRow = new LinearLayout(this);
    catRow.setOrientation(LinearLayout.HORIZONTAL);
    String otherKey = "other";
    for (String c : Convoy.nativeGetStopCategories())
    {
      // parts[0] is the numeric id, parts[1] the button text and parts[2] the label key; the limit
      // of 3 keeps any further bar inside the key.
      final String[] parts = c.split("\\|", 3);
      final int id = Integer.parseInt(parts[0]);
      // Remembers the selected category's key for the header; it stays other if mCat is not in the
      // list.
      if (id == mCat)
        otherKey = parts[2];
      MaterialButton category = new MaterialButton(this);
      // The icon is the button text; the category name goes to accessibility.
      category.setText(parts[1]);
      category.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
      category.setContentDescription(ConvoySuggestUi.categoryLabel(this, parts[2]));
      category.setMinHeight(dp(64));
      category.setMinWidth(dp(64));
      // Unselected categories are dimmed.
      category.setAlpha(id == mCat ? 1.0f : 0.6f);
      category.setOnClickListener(v -> {
        mCat = id;
        search();
      });
      final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.setMarginEnd(dp(6));
      catRow.addView(category, lp);
    }
    cats.addView(catRow);
    mContent.addView(cats);
    final String categoryLabel = ConvoySuggestUi.categoryLabel(this, otherKey);

    // Category 0 has no list, only the map-center and search buttons.
    if (mCat == 0)
    {
      buildOther(state);
      return;
    }
    if (mSelected != null)
    {
      buildDetails(state, mSelected, driver);
      return;
    }

    final LinearLayout sort = row();
    // hasResult is true while no answer has arrived, so the header shows the sort text during the
    // search; it turns false only when the answer reports has_route false.
    final boolean hasResult = mResult == null || mResult.optBoolean("has_route");
    rowText(sort, hasResult ? getString(R.string.convoy_stops_ahead_header, categoryLabel,
                                  getString(mByDistance ? R.string.convoy_by_distance : R.string.convoy_by_added_time))
                            : getString(R.string.convoy_no_route_header, categoryLabel),
            14);
    if (hasResult)
      rowButton(sort, "\u21c5", v -> {
        mByDistance = !mByDistance;
        search();
      });
    if (mSearching || mResult == null)
    {
      searching();
      return;
    }

    final JSONArray rows = mResult.optJSONArray("rows");
    // The driver layout caps the list at 5 rows, others at 20; 12 rows show 5 or 12.
    final int count = rows == null ? 0 : Math.min(rows.length(), driver ? 5 : 20);
    if (count == 0)
      body(getString(R.string.convoy_nothing_ahead));
    for (int i = 0; i < count; ++i)
    {
      final JSONObject place = rows.optJSONObject(i);
      final LinearLayout block = new LinearLayout(this);
      block.setOrientation(LinearLayout.VERTICAL);
      block.setPadding(0, dp(driver ? 14 : 10), 0, dp(driver ? 14 : 10));
      block.setMinimumHeight(dp(driver ? 72 : 56));

      final LinearLayout line1 = new LinearLayout(this);
      line1.setOrientation(LinearLayout.HORIZONTAL);
      final TextView name = text(rowName(place), driver ? 20 : 17, true);
      // Chain logo next to the name.
      ChainLogo.bind(name, place.optString("chain", null));
      line1.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      final TextView det = text(detour(place), driver ? 20 : 17, false);
      line1.addView(det);
      block.addView(line1);
      block.addView(text(subline(place), driver ? 16 : 14, false));
      // Tapping a row opens its detail view without a new search.
      block.setOnClickListener(v -> {
        mSelected = place;
        rebuild(ConvoyController.getState());
      });
      // The helper receives search as its callback, which reruns the request and clears mResult
      // and mSelected.
      HiddenPlacesUi.attach(this, block, place, this::search);
      mContent.addView(block);
    }
    if (hasResult && count > 0)
      small(getString(R.string.convoy_plus_min_note));
    // Leaves this screen for the general search.
    button(getString(R.string.convoy_more_places), v -> {
      SearchActivity.start(this, "");
      finish();
    });
  }

  /** Added time for the detour, or empty when unknown. */
  public final String detour(JSONObject place)
  {
    // No detour_min gives an empty string, the quick flag wins over the number, and otherwise
    // detour_min 4 gives the plus-minutes text with 4.
    if (!place.has("detour_min"))
      return "";
    if (place.optBoolean("quick"))
      return getString(R.string.convoy_quick_detour);
    return getString(R.string.convoy_plus_min, place.optInt("detour_min"));
  }

  /** Exit number (if any) followed by the distance. */
  public final String subline(JSONObject place)
  {
    // optString gives an empty string for a missing exit, so such places show only the distance.
    final String exit = place.optString("exit");
    final String dist = place.optString("dist");
    if (exit.isEmpty())
      return dist;
    return getString(R.string.convoy_exit, exit) + " \u00b7 " + dist;
  }

  /** Display name: restroom title, then the place name, then the category label; EV places get a tag. */
  public final String rowName(JSONObject place)
  {
    // A null restroom title falls back to the place name, and an empty name to the label of mCat
    // rather than of the place itself.
    String name = AlongSheets.restroomTitle(this, place);
    if (name == null)
      name = place.optString("name");
    if (name.isEmpty())
      name = ConvoySuggestUi.categoryLabel(this, keyOf(mCat));
    if (place.optBoolean("ev"))
      name += "  [" + getString(R.string.convoy_ev_tag) + "]";
    return name;
  }

  public final String keyOf(int cat)
  {
    // Scans the native category list on each call; an unknown id maps to other, the same default
    // rebuild uses.
    for (String c : Convoy.nativeGetStopCategories())
    {
      final String[] parts = c.split("\\|", 3);
      if (Integer.parseInt(parts[0]) == cat)
        return parts[2];
    }
    return "other";
  }

  public final void buildDetails(JSONObject state, JSONObject place, boolean driver)
  {
    // The summary joins the name, the exit when present, the distance and the detour with dots;
    // setMaxLines below allows three lines instead of two.
    String summary = rowName(place);
    final boolean hasExit = !place.optString("exit").isEmpty();
    if (hasExit)
      summary += " \u00b7 " + getString(R.string.convoy_exit, place.optString("exit"));
    summary += " \u00b7 " + place.optString("dist");
    final String det = detour(place);
    if (!det.isEmpty())
      summary += " \u00b7 " + det;
    final TextView info = text(summary, driver ? 22 : 18, true);
    info.setMaxLines(3);
    mContent.addView(info);
    final boolean inList = place.optBoolean("in_list");
    final boolean full = mResult != null && mResult.optBoolean("stops_full");
    final boolean host = state.optBoolean("is_host");
    // Label precedence is already listed, then list full, then host adds directly, else
    // suggestion; a host whose list is full sees the full message.
    final int labelRes = inList ? R.string.convoy_already_in_list
                                : full ? R.string.convoy_stop_list_full
                                       : host ? R.string.convoy_add_to_route_short : R.string.convoy_suggest_to_convoy;
    final MaterialButton suggest = button(getString(labelRes), v -> {
      final String placeName = place.optString("name");
      // An empty name falls back to the category label; the activity closes after sending.
      Convoy.nativeSuggest(mCat, placeName.isEmpty() ? ConvoySuggestUi.categoryLabel(this, keyOf(mCat)) : placeName,
                           place.optDouble("lat"), place.optDouble("lon"));
      Toast.makeText(this, host ? R.string.convoy_added_to_route : R.string.convoy_suggestion_sent, Toast.LENGTH_SHORT)
          .show();
      finish();
    });
    suggest.setMinHeight(dp(72));
    // Disabled for listed places or a full list, matching the first two labels.
    suggest.setEnabled(!inList && !full);
    button(getString(R.string.convoy_back), v -> {
      mSelected = null;
      rebuild(ConvoyController.getState());
    });
  }

  /** Gas stations ahead, with buttons to rest areas and the other stops. */
  public final void buildGas()
  {
    mContent.addView(text(getString(R.string.convoy_gas_on_the_way), 22, true));
    // Smart picks are drawn above the station list, even while the stations are still loading.
    smartLines();
    if (mSearching || mResult == null)
    {
      searching();
      return;
    }
    if (!mResult.optBoolean("has_route"))
      small(getString(R.string.convoy_gas_no_route));
    final JSONArray rows = mResult.optJSONArray("rows");
    String average = "";
    int shown = 0;
    final java.util.ArrayList<String> gasKeys = new java.util.ArrayList<>();
    // Shows at most three stations; null and EV rows are skipped without counting, so rows EV, A,
    // B, EV, C, D show A, B and C.
    for (int i = 0; rows != null && i < rows.length() && shown < 3; ++i)
    {
      final JSONObject place = rows.optJSONObject(i);
      // EV chargers are left out here.
      if (place == null || place.optBoolean("ev"))
        continue;
      ++shown;
      final String key =
          app.quadetix.sdk.gas.GasPrices.nativeStationKey(place.optDouble("lat"), place.optDouble("lon"));
      gasKeys.add(key);
      // Name, distance, then prices.
      final LinearLayout block = new LinearLayout(this);
      block.setOrientation(LinearLayout.VERTICAL);
      block.setPadding(0, dp(14), 0, dp(14));
      block.setMinimumHeight(dp(72));
      final TextView name = text(rowName(place), 20, true);
      ChainLogo.bind(name, place.optString("chain", null));
      block.addView(name);
      block.addView(text(subline(place), 16, false));
      // Exact prices when known, otherwise one average line below the list.
      final String exact = mGasPrices != null && mGasPrices.optBoolean("ok")
                               ? GasPricesUi.priceLines(this, mGasPrices, key)
                               : null;
      if (exact != null)
        block.addView(text(exact, 16, false));
      else if (average.isEmpty())
        average = GasPricesUi.averageLine(place.optDouble("lat"), place.optDouble("lon"));
      block.setOnClickListener(v -> openPlace(place));
      HiddenPlacesUi.attach(this, block, place, this::search);
      mContent.addView(block);
    }
    if (!average.isEmpty())
      small(average);
    // Request prices only when the set of stations changed.
    final String keys = TextUtils.join(";", gasKeys);
    // The price listener rebuilds this list on every payload; comparing the joined keys with
    // mGasAsked keeps each rebuild from requesting the same stations again, so a;b;c seen twice
    // sends one request.
    if (!gasKeys.isEmpty() && !keys.equals(mGasAsked))
    {
      mGasAsked = keys;
      app.quadetix.sdk.gas.GasPrices.nativeRequestPrices(gasKeys.toArray(new String[0]));
    }
    if (shown == 0)
      body(getString(R.string.convoy_nothing_ahead));
    button(getString(R.string.convoy_rest_ahead), v -> showRest());
    // Switches to the category list using the stored category-1 result without a new search;
    // mByDistance keeps its value.
    button(getString(R.string.convoy_stops_ahead), v -> {
      mGas = false;
      sGasShowing = false;
      rebuild(ConvoyController.getState());
    });
  }

  public final void findSmartGas()
  {
    // Without a car no request is sent, so mSmartResult stays null.
    mSmartResult = null;
    if (CarUi.isSet(CarUi.car()))
      MyDriving.nativeFindSmartGas();
  }

  public final int smartLines()
  {
    // Returns how many non-null picks it drew; buildSmart shows the none message when this is 0.
    final JSONArray picks = mSmartResult == null ? null : mSmartResult.optJSONArray("picks");
    int shown = 0;
    for (int i = 0; picks != null && i < picks.length(); ++i)
    {
      final JSONObject pick = picks.optJSONObject(i);
      if (pick == null)
        continue;
      ++shown;
      final TextView line = text(pick.optString("line"), 18, true);
      line.setPadding(0, dp(12), 0, dp(12));
      line.setMinHeight(dp(56));
      line.setOnClickListener(v -> openPlace(pick));
      HiddenPlacesUi.attach(this, line, pick, this::search);
      mContent.addView(line);
    }
    return shown;
  }

  public final void buildSmart()
  {
    final JSONObject car = CarUi.car();
    final boolean ev = CarUi.isEv(car);
    mContent.addView(text(getString(ev ? R.string.smart_charge_title : R.string.smart_gas_title), 22, true));
    // Without a car only a setup button is shown, and search is passed as its callback.
    if (!CarUi.isSet(car))
    {
      body(getString(R.string.smart_gas_needs_car));
      button(getString(R.string.car_setup_title), v -> CarUi.showVehicleSetup(this, () -> search()));
      return;
    }
    small(CarUi.carLine(this, car) + " \u00b7 " + CarUi.fuelLine(this, car));
    // A null result shows the spinner; the no-route note appears only when at least one pick was
    // drawn.
    if (mSmartResult == null)
      searching();
    else if (smartLines() == 0)
      body(getString(ev ? R.string.smart_charge_none : R.string.smart_gas_none));
    else if (!mSmartResult.optBoolean("has_route"))
      small(getString(R.string.convoy_gas_no_route));
    button(getString(ev ? R.string.car_charge_title : R.string.car_fuel_title), v -> CarUi.showFuel(this, () -> search()));
  }

  public final void showRest()
  {
    // Leaving gas mode clears the static flag so startGas can open a new gas list.
    if (mGas)
      sGasShowing = false;
    mGas = false;
    // In rest mode mCat is ignored and search requests rest areas.
    mRest = true;
    search();
  }

  public final void buildRest()
  {
    mContent.addView(text(getString(R.string.convoy_rest_ahead), 22, true));
    if (mSearching || mResult == null)
    {
      searching();
      return;
    }
    if (!mResult.optBoolean("has_route"))
      small(getString(R.string.convoy_gas_no_route));
    final JSONArray rows = mResult.optJSONArray("rows");
    int shown = 0;
    // Shows at most eight rows; null rows are skipped without counting.
    for (int i = 0; rows != null && i < rows.length() && shown < 8; ++i)
    {
      final JSONObject place = rows.optJSONObject(i);
      if (place == null)
        continue;
      ++shown;
      final String note = place.optString("note");
      final LinearLayout block = new LinearLayout(this);
      block.setOrientation(LinearLayout.HORIZONTAL);
      block.setGravity(Gravity.CENTER_VERTICAL);
      block.setPadding(0, dp(14), 0, dp(14));
      block.setMinimumHeight(dp(72));
      // Places whose note mentions a rest area pass no name to the badge.
      final String brand = note.toLowerCase(java.util.Locale.ROOT).contains("rest")
                               ? null
                               : place.optString("name");
      final View logo = ChainLogo.badge(this, place.optString("chain", null), "\uD83D\uDEE3\uFE0F", brand);
      final LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      logoParams.setMarginEnd(dp(12));
      block.addView(logo, logoParams);
      final LinearLayout copy = new LinearLayout(this);
      copy.setOrientation(LinearLayout.VERTICAL);
      // Without a name the note becomes the title and is left out of the facts; hours, when
      // present, lead the facts line, as in hours, note, exit, distance.
      copy.addView(text(place.optString("name").isEmpty() ? note : place.optString("name"), 20, true));
      final String hours = place.optString("hours");
      String facts = place.optString("name").isEmpty() ? subline(place) : note + " \u00b7 " + subline(place);
      if (!hours.isEmpty())
        facts = hours + " \u00b7 " + facts;
      copy.addView(text(facts, 16, false));
      block.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      block.setOnClickListener(v -> openPlace(place));
      HiddenPlacesUi.attach(this, block, place, this::search);
      mContent.addView(block);
    }
    if (shown == 0)
      body(getString(R.string.convoy_rest_none));
    // The way back to the category list is offered only while the convoy is active.
    if (ConvoyController.isActive())
      button(getString(R.string.convoy_stops_ahead), v -> {
        mRest = false;
        search();
      });
  }

  public final void openPlace(JSONObject place)
  {
    // Show the exact place when known, otherwise zoom to its coordinates.
    if (!Convoy.nativeShowPlace(place.optString("key")))
      Framework.nativeZoomToPoint(place.optDouble("lat"), place.optDouble("lon"), 17, true);
    // REORDER_TO_FRONT brings an existing map activity forward instead of stacking a new one; this
    // screen then closes.
    startActivity(new android.content.Intent(this, app.quadetix.MwmActivity.class)
                      .addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    finish();
  }

  public final void buildOther(JSONObject state)
  {
    button(getString(R.string.convoy_use_map_center), v -> {
      // Suggests the current map center as category 0 under the generic map-point name.
      final double[] center = Framework.nativeGetScreenRectCenter();
      Convoy.nativeSuggest(0, getString(R.string.convoy_map_point), center[0], center[1]);
      Toast.makeText(this, R.string.convoy_suggestion_sent, Toast.LENGTH_SHORT).show();
      finish();
    });
    button(getString(R.string.convoy_more_places), v -> {
      SearchActivity.start(this, "");
      finish();
    });
  }

  private int dp(int px)
  {
    return ConvoySuggestUi.dp(this, px);
  }

  public final TextView text(String s, int sp, boolean bold)
  {
    final TextView view = new TextView(this);
    view.setText(s);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    view.setTextColor(textColor(android.R.attr.textColorPrimary));
    // Two lines at most; callers may raise this, as buildDetails does.
    view.setMaxLines(2);
    if (bold)
      view.setTypeface(Typeface.DEFAULT_BOLD);
    return view;
  }

  public final void searching()
  {
    final LinearLayout progress = new LinearLayout(this);
    progress.setGravity(Gravity.CENTER_VERTICAL);
    progress.setPadding(0, dp(8), 0, dp(8));
    progress.addView(app.quadetix.roadgoose.GooseSpinner.create(this, 28));
    final TextView label = text(getString(R.string.convoy_searching), 16, false);
    label.setPadding(dp(12), 0, 0, 0);
    progress.addView(label);
    mContent.addView(progress);
  }

  private void body(String s)
  {
    final TextView view = text(s, 16, false);
    view.setPadding(0, dp(8), 0, dp(8));
    mContent.addView(view);
  }

  private void small(String s)
  {
    final TextView view = text(s, 13, false);
    // Overrides the primary color set by text with the secondary one.
    view.setTextColor(textColor(android.R.attr.textColorSecondary));
    mContent.addView(view);
  }

  private MaterialButton button(String label, View.OnClickListener onClick)
  {
    final MaterialButton b = new MaterialButton(this);
    b.setText(label);
    b.setAllCaps(false);
    b.setMinHeight(dp(56));
    b.setOnClickListener(onClick);
    // Buttons span the full width.
    mContent.addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return b;
  }

  private LinearLayout row()
  {
    final LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    // Rows span the full width so a weighted label can fill the remaining space.
    mContent.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return row;
  }

  public final TextView rowText(LinearLayout row, String label, int sp)
  {
    final TextView view = text(label, sp, false);
    // Weight 1 takes the width left over, pushing the row's later views to the end.
    row.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    return view;
  }

  private void rowButton(LinearLayout row, String label, View.OnClickListener onClick)
  {
    final MaterialButton button = new MaterialButton(this);
    button.setText(label);
    button.setAllCaps(false);
    button.setMinHeight(dp(56));
    button.setOnClickListener(onClick);
    row.addView(button);
  }

  // Fixed text colors for the dark background.
  public final int textColor(int attr)
  {
    // Any attribute other than textColorSecondary gets the primary color.
    return attr == android.R.attr.textColorSecondary ? 0xFFC9C3D3 : 0xFFFFFFFF;
  }
}
