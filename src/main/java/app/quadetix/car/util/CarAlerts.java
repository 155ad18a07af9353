/*
 * Shows Android Auto alerts through a weakly held CarContext that attach stores. Every overload
 * ends in the CarContext-taking show, which builds the Alert and reports success. The camera-ahead
 * and state-line variants stay silent while an earlier alert's window, recorded in sUpUntilMs on
 * success, is still running.
 */
package app.quadetix.car.util;

import android.os.SystemClock;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.car.app.AppManager;
import androidx.car.app.CarContext;
import androidx.car.app.model.Alert;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.CarText;
import androidx.core.graphics.drawable.IconCompat;

import app.quadetix.R;
import app.quadetix.roadgoose.car.StateLineCard;
import app.quadetix.sdk.util.log.Logger;

import java.lang.ref.WeakReference;

public abstract class CarAlerts
{
  public static final String TAG = CarAlerts.class.getSimpleName();

  /**
   * Held weakly so this static does not keep the car session's context alive; a null or cleared
   * reference makes the overloads without a context do nothing.
   */
  @Nullable
  public static WeakReference<CarContext> sCarContext;

  // Uptime until which the last shown alert stays on screen.
  public static long sUpUntilMs;

  public static void attach(@Nullable final CarContext carContext)
  {
    // Passing null clears the attachment, and StateLineCard is notified in both cases.
    sCarContext = carContext == null ? null : new WeakReference<>(carContext);
    StateLineCard.onCarChanged();
  }

  public static boolean isAttached()
  {
    // Read once into a local so the null check and get() act on the same reference even if attach
    // replaces it meanwhile.
    final WeakReference<CarContext> ref = sCarContext;
    return ref != null && ref.get() != null;
  }

  public static void show(String title, String subTitle)
  {
    show(title, subTitle, R.drawable.warning_icon, 8000);
  }

  public static void showCamera(String title, String subTitle, long durationMs)
  {
    show(title, subTitle, R.drawable.ic_alpr_badge, durationMs);
  }

  public static void showCameraAhead(String title, String subTitle, long durationMs)
  {
    // For example, an alert shown at uptime 1000 for 8000 ms blocks this call until uptime 9000.
    if (SystemClock.uptimeMillis() < sUpUntilMs)
      return;
    show(title, subTitle, R.drawable.ic_traffic_camera, durationMs);
  }

  public static void showStateLine(String state, long durationMs)
  {
    final WeakReference<CarContext> ref = sCarContext;
    final CarContext carContext = ref == null ? null : ref.get();
    if (carContext == null || SystemClock.uptimeMillis() < sUpUntilMs)
      return;
    // Uses the same id, 7301, as generic alerts, while arrival alerts use 7302.
    show(carContext, 7301, carContext.getString(R.string.state_line_welcome, state), "",
         R.drawable.ic_flag_mark, durationMs);
  }

  public static boolean showArrival(@NonNull CarContext carContext, String message)
  {
    return show(carContext, 7302, message, "", R.drawable.ic_checkmark, 10000);
  }

  public static void show(String title, String subTitle, @DrawableRes int icon, long durationMs)
  {
    final WeakReference<CarContext> ref = sCarContext;
    final CarContext carContext = ref == null ? null : ref.get();
    if (carContext != null)
      show(carContext, 7301, title, subTitle, icon, durationMs);
  }

  public static boolean show(@NonNull CarContext carContext, int alertId, @NonNull String title,
                             @NonNull String subTitle, @DrawableRes int icon, long durationMs)
  {
    // Alerts require car app API level 5; below that, or with an empty title, nothing is sent and
    // false is returned.
    if (title.isEmpty() || carContext.getCarAppApiLevel() < 5)
      return false;

    final Alert.Builder builder = new Alert.Builder(alertId, CarText.create(title), durationMs);
    // The subtitle is dropped when it is empty or repeats the title.
    if (!subTitle.isEmpty() && !subTitle.equals(title))
      builder.setSubtitle(CarText.create(subTitle));
    builder.setIcon((new CarIcon.Builder(IconCompat.createWithResource(carContext, icon)).build()));

    try
    {
      carContext.getCarService(AppManager.class).showAlert(builder.build());
      // Set only after showAlert returns, so a failed alert never blocks showCameraAhead or
      // showStateLine.
      sUpUntilMs = SystemClock.uptimeMillis() + durationMs;
      return true;
    }
    catch (RuntimeException e)
    {
      Logger.w(TAG, "Car alert not shown", e);
      return false;
    }
  }
}
