/*
 * Tracks the approach to each route maneuver in three static fields shared by every call, so
 * repeated update calls with fresh routing info post at most one notice per approach. update
 * derives a maneuver key and a distance in meters, re-arms when the maneuver changes or the
 * distance jumps up, then passes a chain of gates before post shows the text built by instruction.
 * On Android 8 and later the channel from createNotificationChannel has to exist before post, and
 * cancel removes the notice by the same fixed id post uses.
 */
package app.quadetix.routing;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.preference.PreferenceManager;

import app.quadetix.MwmActivity;
import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.routing.RoutingInfo;
import app.quadetix.sdk.util.Distance;

// Posts a silent "upcoming turn" notification while driving with the app in the
// background, and cancels it once the maneuver is passed. The decision when to
// alert is made natively.
public abstract class TurnAlerts
{
  // The notification dismisses itself after 2 minutes.
  private static final long TIMEOUT_MS = 120_000;

  /**
   * Key of the maneuver being approached. Built keys always contain "|", so the empty start value
   * makes the first update count as a new maneuver.
   */
  public static String sManeuverKey = "";
  /**
   * Distance at the previous update. MAX_VALUE plus 100 rounds back to MAX_VALUE, so no finite
   * distance counts as a jump from the start value.
   */
  public static double sLastMeters = Double.MAX_VALUE;
  /**
   * Once-per-approach latch. It is true after a notice was posted for the current key and blocks
   * further posts until the key changes or the distance jumps.
   */
  public static boolean sAlerted;

  /**
   * High importance gives a heads-up notice, while sound, vibration and lights stay off. The id
   * must match the one used in post.
   */
  public static void createNotificationChannel(@NonNull Context context)
  {
    final NotificationChannelCompat channel =
        new NotificationChannelCompat.Builder("TURN_ALERTS",
                                              NotificationManagerCompat.IMPORTANCE_HIGH)
            .setName(context.getString(R.string.turn_alerts_channel))
            .setSound(null, null)
            .setVibrationEnabled(false)
            .setLightsEnabled(false)
            .build();
    NotificationManagerCompat.from(context).createNotificationChannel(channel);
  }

  public static boolean isEnabled(@NonNull Context context)
  {
    // Defaults to true, so alerts stay on unless the preference is stored as false.
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("pref_turn_alerts", true);
  }

  public static void update(@NonNull Context context, @NonNull RoutingInfo info, double speedMps)
  {
    // Converting to meters keeps the jump test and the native decision independent of display
    // units.
    final double meters = meters(info.distToTurn);
    // A null field is joined as "null". For example, ordinal 3, exit 0 and name "Main St" with no
    // refs gives "3|0|Main St|null|null". A change in any of these fields starts a new approach.
    final String key = info.carDirection.ordinal() + "|" + info.exitNum + "|" + info.nextName + "|"
                       + info.nextRef + "|" + info.nextJunctionRef;
    // A new maneuver (key changed) or distToTurn jumping back up means we passed
    // the turn: dismiss the notice and re-arm the once-per-approach latch.
    if (!key.equals(sManeuverKey) || meters > sLastMeters + 100.0)
    {
      // Only a notice posted for the previous maneuver is cancelled. For a jump, a last value of
      // 40 m and a new one of 160 m re-arm (160 > 140), but 130 m does not.
      if (sAlerted)
        cancel(context);
      sManeuverKey = key;
      sAlerted = false;
    }
    // Stored before any early return, so the jump test always compares consecutive updates.
    sLastMeters = meters;

    if (sAlerted)
      return;
    if (!RoutingController.get().isVehicleRouterType() || !isEnabled(context))
      return;
    // Only alert while the app is not in the foreground.
    final boolean visible =
        ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    if (visible)
      return;
    // No phone notice while a car display is in use.
    if (MwmApplication.from(context).getDisplayManager().isCarDisplayUsed())
      return;
    // The native side gets the direction ordinal, meters and speed in m/s. No distance threshold
    // lives in Java.
    if (!Framework.nativeShouldAlertTurn(info.carDirection.ordinal(), meters, speedMps))
      return;
    // Android 13+ requires the POST_NOTIFICATIONS permission.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
      return;

    // The latch is set only after every gate passes, so a blocked update lets a later one in the
    // same approach still alert.
    sAlerted = true;
    // The title uses the distance formatted in its own units, and the text comes from instruction.
    post(context, context.getString(R.string.turn_alert_in, info.distToTurn.toString(context)), instruction(context, info));
  }

  public static void cancel(@NonNull Context context)
  {
    NotificationManagerCompat.from(context).cancel(12345679);
  }

  public static void reset(@NonNull Context context)
  {
    // Clears the shown notice and restores all three fields, so the next update treats its
    // maneuver as new.
    cancel(context);
    sManeuverKey = "";
    sLastMeters = Double.MAX_VALUE;
    sAlerted = false;
  }

  public static void post(@NonNull Context context, @NonNull String title, @NonNull String text)
  {
    // FLAG_IMMUTABLE exists only from API 23. FLAG_UPDATE_CURRENT with request code 1 reuses one
    // PendingIntent that opens MwmActivity.
    final int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0;
    final PendingIntent intent = PendingIntent.getActivity(context, 1, new Intent(context, MwmActivity.class),
                                                           PendingIntent.FLAG_UPDATE_CURRENT | flags);

    final NotificationCompat.Builder b =
        new NotificationCompat.Builder(context, "TURN_ALERTS")
            .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSmallIcon(R.drawable.ic_logo_small)
            .setColor(ContextCompat.getColor(context, R.color.notification))
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(intent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setTimeoutAfter(TIMEOUT_MS);

    // A fixed id means a new post replaces the previous notice instead of stacking, and
    // setOnlyAlertOnce keeps the replacement from re-alerting.
    NotificationManagerCompat.from(context).notify(12345679, b.build());
  }

  // Converts a distance in any unit to meters.
  public static double meters(@NonNull Distance d)
  {
    // For example, 0.5 miles gives 804.672 m. Meters and any unlisted unit are returned unchanged.
    switch (d.mUnits)
    {
      case Kilometers:
        return d.mDistance * 1000.0;
      case Miles:
        return d.mDistance * 1609.344;
      case Feet:
        return d.mDistance * 0.3048;
      default:
        return d.mDistance;
    }
  }

  public static String clean(@Nullable String s)
  {
    // Null becomes empty, so callers only need an emptiness test.
    return (s == null) ? "" : s.trim();
  }

  // Builds the instruction text, e.g. “Turn right onto Main St”.
  public static String instruction(@NonNull Context context, @NonNull RoutingInfo info)
  {
    String street = clean(info.nextName);
    // Falls back to the road ref, e.g. an empty name with ref "A7" gives "A7".
    if (street.isEmpty())
      street = clean(info.nextRef);
    String toward = clean(info.nextDestination);
    // Only the first of several ';'-separated destinations is kept, so "Berlin;Hamburg" becomes
    // "Berlin".
    final int semicolon = toward.indexOf(';');
    if (semicolon >= 0)
      toward = toward.substring(0, semicolon).trim();
    if (toward.isEmpty())
      toward = clean(info.nextDestinationRef);
    final String exitNumber = clean(info.nextJunctionRef);

    final String action;
    // Highway exits set this so the destination is preferred over the street below.
    boolean nextRoad = false;
    switch (info.carDirection)
    {
      case TURN_RIGHT:
        action = context.getString(R.string.turn_alert_right);
        break;
      case TURN_SHARP_RIGHT:
        action = context.getString(R.string.turn_alert_sharp_right);
        break;
      case TURN_SLIGHT_RIGHT:
        action = context.getString(R.string.turn_alert_slight_right);
        break;
      case TURN_LEFT:
        action = context.getString(R.string.turn_alert_left);
        break;
      case TURN_SHARP_LEFT:
        action = context.getString(R.string.turn_alert_sharp_left);
        break;
      case TURN_SLIGHT_LEFT:
        action = context.getString(R.string.turn_alert_slight_left);
        break;
      case U_TURN_LEFT:
      case U_TURN_RIGHT:
        action = context.getString(R.string.turn_alert_uturn);
        break;
      case ENTER_ROUND_ABOUT:
      case LEAVE_ROUND_ABOUT:
      case STAY_ON_ROUND_ABOUT:
        // A positive exit number selects the numbered roundabout text.
        action = (info.exitNum > 0)
                     ? context.getString(R.string.turn_alert_roundabout_exit, info.exitNum)
                     : context.getString(R.string.turn_alert_roundabout);
        break;
      case EXIT_HIGHWAY_TO_LEFT:
      case EXIT_HIGHWAY_TO_RIGHT:
        action = exitNumber.isEmpty() ? context.getString(R.string.turn_alert_exit)
                                      : context.getString(R.string.turn_alert_exit_number, exitNumber);
        nextRoad = true;
        break;
      case REACHED_YOUR_DESTINATION:
      {
        // Arrival returns early without the street or destination suffix. It falls back to the
        // plain text when the end point is null or its name is blank.
        final MapObject endPoint = RoutingController.get().getEndPoint();
        final String dest = clean((endPoint == null) ? null : endPoint.getName());
        return dest.isEmpty() ? context.getString(R.string.turn_alert_arrive)
                              : context.getString(R.string.turn_alert_arrive_at, dest);
      }
      default:
        action = context.getString(R.string.turn_alert_continue);
        break;
    }

    // Exits and links prefer the destination over the street name.
    if ((nextRoad || info.nextIsLink) && !toward.isEmpty())
      return context.getString(R.string.turn_alert_toward, action, toward);
    if (!street.isEmpty())
      return context.getString(R.string.turn_alert_onto, action, street);
    if (!toward.isEmpty())
      return context.getString(R.string.turn_alert_toward, action, toward);
    return action;
  }
}
