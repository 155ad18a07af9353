package app.quadetix.roadgoose.car;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.quadetix.MwmActivity;
import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.roadgoose.drive.DriveRecorder;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.Router;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.mydriving.MyDriving;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.util.IntentNonce;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Parked car: the notification channel, the reminder notification and the place-page
 *  actions. The parking data itself is kept in native code ({@link MyDriving}). */
public abstract class ParkedCar {
    /** Creates the silent "parked" channel and listens for parking events on the main thread. */
    public static void install(@NonNull Context context) {
        // The application context is kept because the parking callback registered below outlives
        // the caller's context.
        Context app = context.getApplicationContext();
        // The channel id "PARKED_CAR" must match the one notifyParked posts to. Low importance
        // with no sound, vibration or lights keeps parking reminders quiet.
        NotificationChannelCompat channel =
            new NotificationChannelCompat.Builder("PARKED_CAR", NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(app.getString(R.string.parked_channel))
                .setSound(null, null)
                .setVibrationEnabled(false)
                .setLightsEnabled(false)
                .build();
        NotificationManagerCompat.from(app).createNotificationChannel(channel);

        Handler handler = new Handler(Looper.getMainLooper());
        // The parking callback is moved onto the main thread, where onParked shows toasts and
        // refreshes the map.
        MyDriving.setOnParked(() -> handler.post(() -> onParked(app)));
    }

    /** Redraws the parked-car mark on the map. */
    public static void refresh() {
        MyDriving.nativeRefreshParkedMark(System.currentTimeMillis());
    }

    /** Whether the platform and the native core are both initialized. */
    public static boolean coreUp(@NonNull Context context) {
        return MwmApplication.from(context).getQuadeTix().arePlatformAndCoreInitialized();
    }

    /** Refreshes the map mark, posts the reminder for the latest parking and shows the
     *  first-park note when due. */
    public static void onParked(@NonNull Context context) {
        // Refreshing the mark needs the native core, so it is skipped until the core is up.
        if (coreUp(context)) refresh();
        try {
            // Entry 0 is taken as the latest parking. An empty history or unparsable JSON posts no
            // reminder.
            JSONArray parks = new JSONArray(MyDriving.nativeGetParkingHistory(System.currentTimeMillis()));
            if (parks.length() > 0) notifyParked(context, parks.getJSONObject(0));
        } catch (JSONException ignored) { /* no parking history → no notification */ }
        // This runs even when the history gave no reminder.
        showFirstNoteIfDue(context);
    }

    /** Shows the one-time first-park note, only while the app is in the foreground. */
    public static void showFirstNoteIfDue(@NonNull Context context) {
        // Before STARTED this returns without calling nativeTakeFirstParkNote, so the note is not
        // taken while in the background.
        if (!ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
            return;
        if (MyDriving.nativeTakeFirstParkNote())
            Toast.makeText(context.getApplicationContext(), R.string.parked_first_note, Toast.LENGTH_LONG).show();
    }

    /** Parks the car where it was disconnected and notifies listeners if a mark was placed. */
    public static void onCarDisconnected() {
        // Listeners are notified only when native code reports that a mark was placed.
        if (MyDriving.nativeParkOnCarDisconnect()) MyDriving.notifyParked();
    }

    /** Parks the car at the last saved location. Returns whether the mark was placed. */
    public static boolean parkHere(@NonNull Context context) {
        Location fix = app.quadetix.MwmApplication.from(context).getLocationHelper().getSavedLocation();
        // With no saved fix this returns false without touching the parking data.
        if (fix == null
            || !MyDriving.nativeParkHere(fix.getLatitude(), fix.getLongitude(), System.currentTimeMillis()))
            return false;
        MyDriving.notifyParked();
        return true;
    }

    /** "Not my car": removes the parking, refreshes the map and dismisses the reminder. */
    public static void notMyCar(@NonNull Context context, long parkedMs) {
        MyDriving.nativeRemoveParking(parkedMs);
        if (coreUp(context)) refresh();
        // This is the reminder's notification id. It must match the id used in notifyParked and
        // cancelReminder.
        NotificationManagerCompat.from(context).cancel(12345680);
    }

    /** Dismisses the reminder without touching the parking data. */
    public static void cancelReminder(@NonNull Context context) {
        NotificationManagerCompat.from(context).cancel(12345680);
    }

    /**
     * Posts the reminder for one parking entry. Returns silently when no notification can be
     * shown: on API 33+ without POST_NOTIFICATIONS, or when the app's notifications are off.
     */
    public static void notifyParked(@NonNull Context context, JSONObject parked) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED)
            || !NotificationManagerCompat.from(context).areNotificationsEnabled()) return;
        String place = parked.optString("title");
        // A missing "ms" gives 0, which NotMyCarReceiver ignores.
        long parkedMs = parked.optLong("ms");
        // With FLAG_UPDATE_CURRENT, a newer parking replaces the extras of the existing pending
        // intent. FLAG_IMMUTABLE is applied from API 23.
        int openFlags = PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        Intent open = IntentNonce.mark(context, new Intent(context, MwmActivity.class));
        open.putExtra("rg_recent_parking_walk",
                new double[]{parked.optDouble("lat"), parked.optDouble("lon")})
            .putExtra("rg_recent_parking_title",
                place.isEmpty() ? context.getString(R.string.parked_car) : place)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes 2 and 3 keep the open and "not my car" pending intents apart.
        PendingIntent openIntent = PendingIntent.getActivity(context, 2, open, openFlags);
        PendingIntent notMyCar = PendingIntent.getBroadcast(context, 3,
            new Intent(context, NotMyCarReceiver.class)
                .setAction("app.quadetix.roadgoose.PARKED_NOT_MY_CAR")
                .putExtra("parked_ms", parkedMs),
            openFlags);

        String title = place.isEmpty()
            ? context.getString(R.string.parked_reminder_no_place)
            : context.getString(R.string.parked_reminder, place);
        NotificationCompat.Builder b =
            new NotificationCompat.Builder(context, "PARKED_CAR")
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setSmallIcon(R.drawable.ic_logo_small)
                .setColor(ContextCompat.getColor(context, R.color.notification))
                .setContentText(title)
                // BigTextStyle: collapsed peeks one line; pulled down, full words.
                .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
                .setContentIntent(openIntent)
                .addAction(0, context.getString(R.string.parked_not_my_car), notMyCar)
                .setAutoCancel(true)
                .setSilent(true)
                .setTimeoutAfter(24 * 60 * 60 * 1000L);
        // The fixed id replaces any earlier reminder, so at most one is shown.
        NotificationManagerCompat.from(context).notify(12345680, b.build());
    }

    /**
     * Handles the reminder's "Not my car" action.
     */
    public static final class NotMyCarReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!"app.quadetix.roadgoose.PARKED_NOT_MY_CAR".equals(intent.getAction())) return;
            // The extra defaults to 0 when absent, and 0 removes nothing.
            long parkedMs = intent.getLongExtra("parked_ms", 0);
            DriveRecorder.get(context);
            if (parkedMs <= 0) return;
            notMyCar(context, parkedMs);
        }
    }

    /** Shows the parked-car actions on the place page when the parked car is selected. */
    public static void bindPlacePage(View actions, MapObject mo) {
        if (actions == null) return;
        // Any other selection hides the parked-car actions.
        boolean parked = MyDriving.nativeIsParkedCarSelected();
        actions.setVisibility(parked ? View.VISIBLE : View.GONE);
        if (!parked) return;

        actions.findViewById(R.id.pp__parked_walk).setOnClickListener(v -> {
            MapObject from = app.quadetix.MwmApplication.from(v.getContext())
                .getLocationHelper().getMyPosition();
            // Plans a walking route from the current position to the selected parked car.
            RoutingController.get().prepare(from, mo, Router.Pedestrian);
        });
        actions.findViewById(R.id.pp__parked_clear).setOnClickListener(v -> {
            MyDriving.nativeClearParked();
            refresh();
            Framework.nativeDeactivatePopup();
        });
        actions.findViewById(R.id.pp__parked_not_mine).setOnClickListener(v -> {
            try {
                // A missing or non-positive parked_ms disclaims nothing. The popup is closed
                // either way.
                long parkedMs = new JSONObject(MyDriving.nativeGetCar(System.currentTimeMillis()))
                    .optLong("parked_ms");
                if (parkedMs > 0) notMyCar(v.getContext(), parkedMs);
            } catch (JSONException ignored) { /* no parking to disclaim */ }
            Framework.nativeDeactivatePopup();
        });
    }
}
