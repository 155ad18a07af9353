package app.quadetix.routechat;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.R;
import app.quadetix.car.util.CarAlerts;
import app.quadetix.roadgoose.Honks;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.routechat.RouteReports;
import app.quadetix.sdk.sound.TtsPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Android half of the crowd-reports feature: takes the engine's listener slot, turns its
 * events into toasts, car notifications and sounds, and explains why a report was not sent.
 * Decisions about what to filter or alert are made by the engine; this code only presents them.
 */
public final class ReportController implements RouteReports.Listener
{
  public static ReportController get()
  {
    return INSTANCE;
  }

  /** Idempotent: the first caller wins. */
  public void init(@NonNull Context context)
  {
    if (mContext != null)
      return;
    // The application context keeps no activity alive and outlives the caller.
    mContext = context.getApplicationContext();
    // Set after mContext so events arriving straight away can already toast.
    RouteReports.nativeSetListener(this);
    // Start following the region rules as soon as reports are set up.
    RegionRules.start(mContext);
  }

  // RouteReports.Listener ----------------------------------------------------------------------

  @Override
  public void onReportsEvent(@NonNull String json)
  {
    final JSONObject event;
    try
    {
      event = new JSONObject(json);
    }
    catch (JSONException e)
    {
      // Unparseable events are dropped and not forwarded to mListeners.
      return;
    }
    switch (event.optString("type"))
    {
      case "sent" ->
        {
          if (event.optBoolean("pending"))
            toast(R.string.report_sent_pending);
          else
            toast(R.string.report_sent);
        }
      case "queued" -> toast(R.string.report_queued);
      case "send_failed", "error" ->
        {
          Context context = mContext;
          // A missing "error" field still produces the message, with an empty placeholder.
          toast(context != null ? context.getString(R.string.report_send_failed,
                                                    event.optString("error")) : "");
        }
      case "alert" ->
        alert(event.optString("title"), event.optString("text"), event.optBoolean("important"),
              event.optBoolean("closure"));
      default ->
        {
        }
    }
    // Every parsed event, including unknown types, goes on to mListeners; iterating a copy lets a
    // listener add or remove listeners during the call.
    for (RouteReports.Listener listener : new ArrayList<>(mListeners))
      listener.onReportsEvent(json);
  }

  // Internals ----------------------------------------------------------------------------------

  /** Toasts why a report was not sent; an empty verdict means there is nothing to say. */
  public void onSendResult(@NonNull String verdict)
  {
    if (verdict.isEmpty())
      return;

    Context context = mContext;
    if (context == null)
      return;
    // no_position gets its own message; every other verdict is wrapped in report_blocked.
    if ("no_position".equals(verdict))
    {
      toast(R.string.report_no_position);
      return;
    }
    toast(context.getString(R.string.report_blocked, describeVerdict(verdict)));
  }

  @NonNull
  public static String describeVerdict(@NonNull String verdict)
  {
    return switch (verdict)
    {
      case "Empty" -> "nothing to send";
      case "TooLong" -> "too long (140 characters at most)";
      case "Plate" -> "licence plates aren't allowed";
      case "PhoneNumber" -> "phone numbers aren't allowed";
      case "Address" -> "street addresses aren't allowed";
      case "Blocked" -> "that word isn't allowed";
      case "Link" -> "links aren't allowed";
      case "Threat" -> "threats aren't allowed";
      case "not_allowed_here" -> "police and camera warnings aren't allowed in this country";
      default -> verdict; // unknown verdicts must still tell the driver something
    };
  }

  /** Presents an alert from the engine. Alert mode 0 silences it; otherwise the delivery level
   *  decides: 0 shows nothing, 1 shows the toast and car notification only, anything higher also
   *  plays the honk, followed by the spoken text in alert mode 2 when TTS is ready. */
  public final void alert(@NonNull String title, @NonNull String text, boolean important, boolean closure)
  {
    Context context = mContext;
    if (context == null)
      return;
    final int alertMode = RouteReports.nativeGetAlertMode();
    if (alertMode == 0)
      return;
    int delivery = Framework.nativeAlertDelivery(4, important);
    if (delivery == 0)
      return;
    // The toast prefers the body text; the car notification uses the title as heading. For title
    // "" and text "Jam": toast "Jam", car heading "Jam" with an empty body.
    toast(text.isEmpty() ? title : text);
    CarAlerts.show(title.isEmpty() ? text : title, title.isEmpty() ? "" : text);
    if (delivery == 1)
      return; // shown only, no sound
    final int sound = closure ? R.raw.honk_closure : R.raw.honk_report;
    // Speech needs alert mode 2, non-empty text and a ready TTS; otherwise only the honk plays.
    if (alertMode == 2
        && !text.isEmpty() && TtsPlayer.isReady())
    {
      // Honk first, then the spoken text.
      Honks.play(context, sound, () -> TtsPlayer.INSTANCE.speak(text));
    }
    else
      Honks.play(context, sound, null);
  }

  /**
   * Resource toasts are short; string toasts are long and skip empty text.
   */
  public final void toast(int resId)
  {
    Context context = mContext;
    if (context != null)
      Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
  }

  public final void toast(@NonNull String text)
  {
    Context context = mContext;
    // Skipping empty text keeps the send_failed path silent when mContext is null.
    if (context != null && !text.isEmpty())
      Toast.makeText(context, text, Toast.LENGTH_LONG).show();
  }

  public static final ReportController INSTANCE = new ReportController();

  /**
   * Not synchronized; onReportsEvent iterates a copy.
   */
  public final List<RouteReports.Listener> mListeners = new ArrayList<>();

  @Nullable
  public Context mContext;
}
