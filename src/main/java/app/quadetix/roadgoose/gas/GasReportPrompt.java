package app.quadetix.roadgoose.gas;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.roadgoose.GasPricesUi;
import app.quadetix.roadgoose.TabletLayout;
import app.quadetix.roadgoose.diag.Trace;
import app.quadetix.sdk.gas.GasPrices;
import app.quadetix.sdk.location.LocationListener;
import app.quadetix.sdk.mydriving.MyDriving;
import app.quadetix.sdk.routing.RoutingController;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/** Gas price reporting: the arrival prompt card shown on the map when the engine detects a
 *  stop at a station, the report bottom sheet, and the station card actions. All of them use
 *  the same EntryPad (keypad + ⁹/₁₀ key + grade chips). The grade is prefilled from the car
 *  profile. */
public final class GasReportPrompt
  implements LocationListener
{
  private static final String TAG = "GasReportPrompt";

  public static GasReportPrompt sInstance;

  public static final String[] GRADES = { "regular", "midgrade", "premium", "diesel" };

  public final Context mApp;
  public WeakReference<Activity> mActivity = new WeakReference<>(null);
  // The arrival card currently shown, if any.
  public View mCard;

  // Time of the driver's last input on the card: a clear arriving within two seconds of it
  // is delayed so the card does not vanish under the finger.
  public long mLastInputMs;

  public static void start(Activity activity)
  {
    // The listeners are registered only once per process. Later calls just retarget the activity.
    if (sInstance == null)
    {
      sInstance = new GasReportPrompt(activity.getApplicationContext());
      MwmApplication.from(activity).getLocationHelper().addListener(sInstance);
      // Report outcomes arrive as events; the prompt shows them as a toast.
      GasPricesUi.addListener(GasReportPrompt::onGasEvent);
    }
    // Held weakly so the prompt never keeps a destroyed activity alive. The newest activity
    // replaces the old one.
    sInstance.mActivity = new WeakReference<>(activity);
  }

  public static void onGasEvent(@NonNull JSONObject event)
  {
    // Only report outcomes are toasted. Other gas events, and events before start(), are ignored.
    if (!"gas_report".equals(event.optString("type")) || sInstance == null)
      return;
    final Context app = sInstance.mApp;
    Toast.makeText(app, event.optBoolean("ok") ? app.getString(R.string.gas_report_thanks) :
                          app.getString(R.string.gas_report_failed, event.optString("error")),
                   Toast.LENGTH_SHORT)
        .show();
  }

  public GasReportPrompt(Context app)
  {
    mApp = app;
  }

  @Override
  public void onLocationUpdated(Location location)
  {
    final MwmApplication app = MwmApplication.from(mApp);
    if (!app.getQuadeTix().arePlatformAndCoreInitialized())
      return;

    // A location without a timestamp reports 0, so the wall clock stands in for the fix time.
    final long gpsTimeMs = location.getTime() > 0 ? location.getTime() : System.currentTimeMillis();
    final String json =
        GasPrices.nativeArrivalFix(gpsTimeMs, location.getLatitude(), location.getLongitude(),
                                   location.hasSpeed(), location.hasSpeed() ? location.getSpeed() : 0);
    // An empty reply means the engine has nothing to change, so the card stays as it is.
    if (json.isEmpty())
      return;

    try
    {
      final JSONObject event = new JSONObject(json);
      final RoutingController rc = RoutingController.get();
      // Any action other than "show" clears the card, and so does an arrival while a route is
      // being planned or followed.
      if (!"show".equals(event.optString("action")) || rc.isPlanning() || rc.isNavigating())
      {
        // Delay the hide when the driver has just been typing on the card.
        final View card = mCard;
        // A clear within 2000 ms of the last press waits 1500 ms, and the later check drops it if
        // the card was replaced or removed in the meantime.
        if (System.currentTimeMillis() - mLastInputMs < 2000 && card != null)
          card.postDelayed(() -> {
            if (mCard == card)
              hide();
          }, 1500);
        else
          hide();
        return;
      }
      show(event);
    }
    catch (JSONException e)
    {
      Trace.err(TAG, e);
    }
  }

  // Grade from the car profile: null for an EV, diesel for a diesel truck, regular otherwise
  // (also when the profile cannot be read).
  public static String carGrade()
  {
    try
    {
      final String vehicle = new JSONObject(MyDriving.nativeGetCar(System.currentTimeMillis())).optString("vehicle");
      if ("ev".equals(vehicle))
        return null;
      return "diesel_truck".equals(vehicle) ? "diesel" : "regular";
    }
    catch (JSONException | RuntimeException e)
    {
      // A missing or unreadable car profile must not block reporting, so it counts as regular.
      return "regular";
    }
  }

  private void show(@NonNull JSONObject arrival)
  {
    final Activity activity = mActivity.get();
    final String grade = carGrade();
    // The card is shown only to a live, resumed activity and only when the car has a grade, so an
    // EV never gets the prompt.
    if (activity == null || activity.isFinishing() || grade == null || !((LifecycleOwner) activity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
    {
      // Nothing can show the card: decline the offer.
      GasPrices.nativeArrivalClose();
      return;
    }

    // At most one card exists: any earlier one is removed before the new one is built.
    hide();
    final ViewGroup host = activity.findViewById(android.R.id.content);
    // The top-gravity layout params below need a FrameLayout host.
    if (!(host instanceof FrameLayout))
      return;

    final String key = arrival.optString("key");
    final double lat = arrival.optDouble("lat");
    final double lon = arrival.optDouble("lon");
    final String name = arrival.optString("name");
    final JSONObject prices = arrival.optJSONObject("prices");
    // Only the price for the car's own grade counts. It is null when the arrival has no prices or
    // none for that grade.
    final JSONObject last = prices == null ? null : prices.optJSONObject(grade);

    // ARGB colours. The 0xF0 alpha leaves the card slightly see-through over the map.
    final int SURFACE_ARRIVAL = 0xF018171E;
    final int COLOR_CONFIRM = 0xFFBE185D;
    final int COLOR_NEUTRAL = 0xFF2B2933;
    final int SUBTITLE = 0xFFC9C3D3;

    final LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackground(rounded(activity, SURFACE_ARRIVAL, 18));
    root.setElevation(dp(activity, 12));
    root.setClickable(true);
    final int pad = dp(activity, 14);
    // Close hugs the card's top‑right corner (small inset keeps it inside the rounded edge).
    root.setPadding(pad, dp(activity, 10), dp(activity, 6), pad);

    // Header: the station name, or the question itself when no last price is known.
    final LinearLayout header = new LinearLayout(activity);
    header.setGravity(Gravity.CENTER_VERTICAL);
    final String question = name.isEmpty() ? activity.getString(R.string.gas_arrival_title_unnamed) :
                                             activity.getString(R.string.gas_arrival_title, name);
    final String header_text = name.isEmpty() ? activity.getString(R.string.along_kind_gas) : name;
    // With a known price the header names the station and the body asks "still X?". Without one
    // the header is the question.
    final String title = (last == null) ? question : header_text;
    final TextView titleView = text(activity, title, 16, Color.WHITE, true);
    titleView.setMaxLines(2);
    header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    final TextView close = text(activity, "✕", 18, SUBTITLE, true);
    close.setGravity(Gravity.CENTER);
    close.setMinWidth(dp(activity, 48));
    close.setMinHeight(dp(activity, 48));
    close.setContentDescription(activity.getString(R.string.close));
    close.setOnClickListener(v -> closeByDriver());
    header.addView(close);
    root.addView(header);

    final LinearLayout body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    // The title spans the full inner width; only the prompt line keeps clear of the close.
    body.setPadding(0, 0, dp(activity, 8), 0);
    root.addView(body);
    // Swaps the body for the keypad; shared by the No and Enter buttons and the title.
    final Runnable showEntry = () -> {
      titleView.setText(question); // header flips to the plain question while entering
      body.removeAllViews();
      final EntryPad entry = new EntryPad(activity, grade, GasPrices.nativeIsCadPerLitre(lat, lon),
                                          (g, price) -> {
                                            // The card closes only when the engine accepted the
                                            // report. On a rejected price the keypad stays open
                                            // for another try.
                                            if (send(activity, lat, lon, name, g, price))
                                              closeByDriver();
                                          });
      // Every press counts as input, which postpones clearing the card.
      entry.mOnInput = () -> GasPrices.nativeArrivalInput(mLastInputMs = System.currentTimeMillis(), true);
      body.addView(entry.view);
      // Opening the keypad counts as input too, so a clear arriving right then is postponed.
      entry.mOnInput.run();
    };

    if (last != null)
    {
      body.addView(text(activity,
                        GasPricesUi.gradeLabel(activity, grade) + " · " +
                            activity.getString(R.string.gas_arrival_still, last.optString("text")),
                        15, SUBTITLE, false));
      final LinearLayout row = new LinearLayout(activity);
      final TextView yes = button(activity, activity.getString(R.string.gas_arrival_yes), COLOR_CONFIRM);
      yes.setOnClickListener(v -> {
        // Yes confirms the exact price last shown for this grade at this station key.
        GasPrices.nativeConfirm(key, grade, last.optDouble("price"));
        closeByDriver();
      });
      final TextView no = button(activity, activity.getString(R.string.gas_arrival_no), COLOR_NEUTRAL);
      no.setOnClickListener(v -> showEntry.run());
      row.addView(yes, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      final LinearLayout.LayoutParams noLp =
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      noLp.setMarginStart(dp(activity, 8));
      row.addView(no, noLp);
      body.addView(row, below(activity, 8));
    }
    else
    {
      final TextView enter = button(activity, activity.getString(R.string.gas_arrival_enter), COLOR_CONFIRM);
      enter.setOnClickListener(v -> showEntry.run());
      body.addView(enter, below(activity, 4));
      // With no last price the title is the question, so it answers to taps too.
      titleView.setOnClickListener(v -> showEntry.run());
    }

    // Full width at the top, clear of the system bars.
    final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                     ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                     Gravity.TOP);
    // Insets can be null before the host is attached, and the card then uses plain margins.
    final WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(host);
    final Insets bars = rootInsets == null ?
        Insets.NONE :
        rootInsets.getInsets(WindowInsetsCompat.Type.systemBars());
    final int margin = dp(activity, 10);
    // No bottom margin: the card hangs from the top and wraps its content.
    lp.setMargins(bars.left + margin, bars.top + margin, bars.right + margin, 0);
    host.addView(root, lp);
    TabletLayout.cap(root, host);
    // Set only after the view is in the host, so hide() always finds a parented card.
    mCard = root;
  }

  private void hide()
  {
    // The field is cleared before removal, so a pending delayed clear sees a different card and
    // does nothing.
    final View card = mCard;
    mCard = null;
    if (card != null && card.getParent() instanceof ViewGroup)
      ((ViewGroup) card.getParent()).removeView(card);
  }

  // Closing by the driver also tells the engine the arrival offer is done.
  public void closeByDriver()
  {
    // The engine is told first, then the view goes. hide() alone, as on a "hide" event, leaves the
    // engine state untouched.
    GasPrices.nativeArrivalClose();
    hide();
  }

  public static boolean send(Context ctx, double lat, double lon, String name, String grade, String price)
  {
    // An empty reply from the engine means the report was accepted. Anything else keeps the entry
    // open after the toast.
    if (GasPrices.nativeReport(lat, lon, name, grade, price).isEmpty())
      return true;
    Toast.makeText(ctx, R.string.gas_price_invalid, Toast.LENGTH_LONG).show();
    return false;
  }

  /** Report sheet for a station: a bottom sheet with the same EntryPad as the arrival card.
   *  Without an Activity behind the context it falls back to GasPricesUi's report dialog. */
  public static void showReportSheet(@NonNull Context context, double lat, double lon,
                                     @NonNull String name)
  {
    // Unwrap ContextWrappers to reach the Activity.
    Context c = context;
    // Walks down the wrapper chain until it reaches an Activity or a context that wraps nothing.
    while (!(c instanceof Activity) && c instanceof ContextWrapper)
      c = ((ContextWrapper) c).getBaseContext();
    if (!(c instanceof Activity))
    {
      GasPricesUi.showReportDialog(context, lat, lon, name);
      return;
    }
    final Activity activity = (Activity) c;

    final String grade = carGrade();

    final LinearLayout sheet = new LinearLayout(activity);
    sheet.setOrientation(LinearLayout.VERTICAL);
    final int pad = dp(activity, 16);
    sheet.setPadding(pad, dp(activity, 12), pad, pad);
    final GradientDrawable bg = new GradientDrawable();
    bg.setColor(0xFF18171E); // the sheet surface; the dialog default is white
    final float r = dp(activity, 20);
    // Radii are x/y pairs for top-left, top-right, bottom-right and bottom-left: only the top
    // corners are rounded.
    bg.setCornerRadii(new float[]{ r, r, r, r, 0, 0, 0, 0 });
    sheet.setBackground(bg);

    final TextView title = text(activity, name.isEmpty() ? activity.getString(R.string.gas_report_price) : name, 18, Color.WHITE, true);
    sheet.addView(title);

    final BottomSheetDialog dialog = new BottomSheetDialog(activity);
    // Unlike the arrival card, an EV profile still gets a sheet, with regular preselected.
    final EntryPad entry = new EntryPad(activity, grade == null ? "regular" : grade, GasPrices.nativeIsCadPerLitre(lat, lon),
                                        (g, price) -> {
                                          if (send(activity, lat, lon, name, g, price))
                                            dialog.dismiss();
                                        });
    sheet.addView(entry.view, below(activity, 8));
    dialog.setContentView(sheet);
    // Material keeps a white container below our background; clear it so the corners
    // show through.
    dialog.setOnShowListener(
        d -> {
          final View container = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
          if (container != null)
            container.setBackgroundColor(Color.TRANSPARENT);
          // Open fully expanded.
          dialog.getBehavior().setState(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED);
        });
    dialog.show();
  }

  /** Station card actions: the last known price line for the car's grade, a Report button
   *  opening the report sheet and, when a price is known, a Confirm button for it. */
  public static android.view.View cardActions(@NonNull Activity activity, double lat, double lon,
                                              @NonNull String name)
  {
    final String carGrade = carGrade();
    // An EV profile falls back to regular here as well, so the card always shows a grade.
    final String grade = carGrade == null ? "regular" : carGrade;
    // The same key is used to read the price and to confirm it, so both refer to the one station.
    final String key = GasPrices.nativeStationKey(lat, lon);
    JSONObject last = null;
    try
    {
      final String s = GasPrices.nativeStationPrice(key, grade);
      if (!s.isEmpty())
        last = new JSONObject(s);
    }
    catch (JSONException e)
    {
      Trace.err(TAG, e);
    }

    final LinearLayout col = new LinearLayout(activity);
    col.setOrientation(LinearLayout.VERTICAL);
    if (last != null)
    {
      // A stale price is shown muted.
      col.addView(text(activity, last.optString("line"), 13, last.optBoolean("stale") ? 0xFF8E8A96 : 0xFFC9C3D3,
                       false));
    }

    final LinearLayout row = new LinearLayout(activity);
    final TextView report = button(activity, activity.getString(R.string.gas_report_price), 0xFF2B2933);
    report.setOnClickListener(v -> showReportSheet(activity, lat, lon, name));
    row.addView(report, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    if (last != null)
    {
      final double price = last.optDouble("price");
      final TextView confirm = button(activity, activity.getString(R.string.gas_confirm_price, last.optString("text")), 0xFF2B2933);
      confirm.setOnClickListener(v -> {
        // One confirmation per card: the button is disabled after the tap.
        v.setEnabled(false);
        v.setAlpha(0.5f);
        GasPrices.nativeConfirm(key, grade, price);
      });
      final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      lp.setMarginStart(dp(activity, 8));
      row.addView(confirm, lp);
    }
    col.addView(row, below(activity, 6));
    return col;
  }

  public interface OnSend
  {
    void send(String grade, String price);
  }

  /** Price keypad with grade chips, shared by the arrival card and the report sheet. */
  public static final class EntryPad
  {
    public final android.content.Context mContext;
    public final OnSend mOnSend;
    public final boolean mCad;
    public final android.widget.TextView mDisplay;
    public final android.widget.TextView mHint;
    public final android.widget.TextView mSend;
    /**
     * Indexed in step with GRADES, and render() relies on that order.
     */
    public final android.widget.TextView[] mChips = new android.widget.TextView[GRADES.length];

    public String mGrade;
    public String mDigits = "";
    /**
     * Tenth-nine mode starts on. The ⁹/₁₀ key toggles it, and the engine formats the price with
     * it.
     */
    public boolean mTenth9 = true;
    public String mPrice = "";
    /** Fired on every press. */
    public Runnable mOnInput;
    public final LinearLayout view;

    public EntryPad(android.content.Context ctx, String grade, boolean cad, OnSend onSend)
    {
      mContext = ctx;
      mCad = cad;
      mGrade = grade;
      mOnSend = onSend;

      view = new LinearLayout(ctx);
      view.setOrientation(LinearLayout.VERTICAL);

      // Grade chips, equally weighted in one row.
      final LinearLayout chips = new LinearLayout(ctx);
      for (int i = 0; i < GRADES.length; i++)
      {
        final String g = GRADES[i];
        final android.widget.TextView chip = text(ctx, GasPricesUi.gradeLabel(ctx, g), 14, Color.WHITE, true);
        chip.setGravity(Gravity.CENTER);
        chip.setMinHeight(dp(ctx, 40));
        chip.setSingleLine(true);
        chip.setOnClickListener(v -> {
          mGrade = g;
          if (mOnInput != null)
            mOnInput.run();
          render();
        });
        mChips[i] = chip;
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (i > 0)
          lp.setMarginStart(dp(ctx, 6));
        chips.addView(chip, lp);
      }
      view.addView(chips, below(ctx, 6));

      // The entered price as formatted by the engine.
      mDisplay = text(ctx, "", 40, Color.WHITE, true);
      mDisplay.setGravity(Gravity.CENTER);
      mDisplay.setTypeface(android.graphics.Typeface.MONOSPACE, Typeface.BOLD);
      view.addView(mDisplay, below(ctx, 6));

      mHint = text(ctx, ctx.getString(R.string.gas_price_invalid), 13, 0xFFF472B6, false);
      mHint.setGravity(Gravity.CENTER);
      view.addView(mHint);

      // A fixed 4x3 keypad: digits, the ⁹/₁₀ key and backspace.
      final String[] keys = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "9/10", "0", "⌫" };
      for (int row = 0; row < 4; row++)
      {
        final LinearLayout r = new LinearLayout(ctx);
        for (int col = 0; col < 3; col++)
        {
          final String k = keys[row * 3 + col];
          // The tag and press() keep the plain "9/10" key. Only the label uses the fraction
          // glyphs.
          final android.widget.TextView btn = button(ctx, k.equals("9/10") ? "⁹⁄₁₀" : k, 0xFF2B2933);
          btn.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 24);
          btn.setMinHeight(dp(ctx, 56));
          if (k.equals("⌫"))
            btn.setContentDescription(ctx.getString(R.string.gas_entry_delete));
          else if (k.equals("9/10"))
            btn.setContentDescription(ctx.getString(R.string.gas_entry_tenth));
          btn.setOnClickListener(v -> press(k));
          // render() finds the ⁹/₁₀ key by this tag to highlight it.
          btn.setTag(k);
          if (cad && k.equals("9/10"))
            btn.setVisibility(View.INVISIBLE); // reserve the cell: every row keeps its three equal buttons
          final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
          if (col > 0)
            lp.setMarginStart(dp(ctx, 6));
          r.addView(btn, lp);
        }
        view.addView(r, below(ctx, 6));
      }

      mSend = button(ctx, ctx.getString(R.string.gas_send), 0xFFBE185D);
      mSend.setOnClickListener(v -> {
        // mPrice is non-empty only after render() got a valid price from the engine, so a tap on a
        // dimmed Send does nothing.
        if (!mPrice.isEmpty())
          mOnSend.send(mGrade, mPrice);
      });
      view.addView(mSend, below(ctx, 10));

      final android.widget.TextView note = text(ctx, ctx.getString(R.string.gas_open_data_note), 13, 0xFFC9C3D3, false);
      view.addView(note, below(ctx, 6));

      render();
    }

    public void press(String k)
    {
      if (mOnInput != null)
        mOnInput.run();
      switch (k)
      {
        case "⌫":
          // Backspace on an empty entry leaves it empty.
          mDigits = mDigits.isEmpty() ? "" : mDigits.substring(0, mDigits.length() - 1);
          break;
        case "9/10":
          mTenth9 = !mTenth9;
          break;
        default:
          // Digit cap: 4 when the pad is in CAD-per-litre mode, 3 otherwise. Further digits are
          // ignored until one is deleted.
          final int cap = mCad ? 4 : 3;
          if (mDigits.length() < cap)
            mDigits += k;
      }
      render();
    }

    public void render()
    {
      boolean complete = false;
      try
      {
        final JSONObject entry =
            new JSONObject(GasPrices.nativePriceEntry(mDigits, mTenth9, mCad));
        mDisplay.setText(entry.optString("text"));
        mPrice = entry.optString("price");
        complete = entry.optBoolean("complete");
      }
      catch (JSONException e)
      {
        // A bad reply clears the price, which disables Send.
        mPrice = "";
      }
      // The hint shows only once the entry is complete and still gives no valid price.
      mHint.setVisibility(complete && mPrice.isEmpty() ? View.VISIBLE : View.GONE);
      mSend.setEnabled(!mPrice.isEmpty());
      mSend.setAlpha(mPrice.isEmpty() ? 0.4f : 1);

      for (int i = 0; i < GRADES.length; i++)
      {
        final boolean selected = GRADES[i].equals(mGrade);
        // Every chip is repainted on each render, so a grade tap needs no other bookkeeping.
        mChips[i].setBackground(rounded(mContext, selected ? 0xFFBE185D : 0xFF2B2933, 20));
        mChips[i].setSelected(selected);
      }

      // The ⁹/₁₀ key is highlighted while the tenth-nine mode is on.
      final android.view.View tenthKey = view.findViewWithTag("9/10");
      if (tenthKey != null)
        tenthKey.setBackground(rounded(mContext, mTenth9 ? 0xFF4A3442 : 0xFF2B2933, 14));
    }

  }

  public static int dp(Context ctx, float v)
  {
    // Rounds to the nearest pixel, e.g. 14 dp at density 2.75 is 38.5, which rounds to 39 px.
    return Math.round(v * ctx.getResources().getDisplayMetrics().density);
  }

  public static android.graphics.drawable.GradientDrawable rounded(Context ctx, int color, float radiusDp)
  {
    final android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
    d.setColor(color);
    d.setCornerRadius(dp(ctx, radiusDp));
    return d;
  }

  public static android.widget.TextView text(Context ctx, CharSequence s, float sp, int color, boolean bold)
  {
    final android.widget.TextView v = new android.widget.TextView(ctx);
    v.setText(s);
    v.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, sp);
    v.setTextColor(color);
    if (bold)
      v.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    return v;
  }

  public static android.widget.TextView button(Context ctx, String label, int color)
  {
    final android.widget.TextView b = text(ctx, label, 16, Color.WHITE, true);
    b.setGravity(Gravity.CENTER);
    b.setMinHeight(dp(ctx, 48));
    b.setPadding(dp(ctx, 12), dp(ctx, 6), dp(ctx, 12), dp(ctx, 6));
    b.setBackground(rounded(ctx, color, 14));
    return b;
  }

  public static LinearLayout.LayoutParams below(Context ctx, float gapDp)
  {
    final LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(ctx, gapDp);
    return lp;
  }
}
