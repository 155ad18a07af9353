package app.quadetix.roadgoose;

import android.app.Activity;
import android.content.ActivityNotFoundException;

import app.quadetix.R;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.util.concurrency.UiThread;
import app.quadetix.sdk.util.log.Logger;
import app.quadetix.update.UpdateChecker;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Shows queued system messages from the native side as dialogs, one at a time. Each message is
 * marked shown before its dialog opens.
 */
public abstract class SystemMessages
{
  public static final String TAG = "SystemMessages";

  /** Single background thread for the native refresh. */
  public static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
  /**
   * This keeps one dialog open at a time across calls, and it is read and written only on the UI
   * thread.
   */
  public static boolean sShowing;
  /** The activity whose dialog is open; once it is destroyed its dialog is gone. */
  private static WeakReference<Activity> sOwner;

  /** Refresh the message queue off the UI thread, then show whatever is next (if anything). */
  public static void check(Activity activity, BooleanSupplier stillOpen)
  {
    sExecutor.execute(() -> {
      try
      {
        Framework.nativeSystemMessageRefresh();
      }
      catch (Throwable t) // a failed refresh still lets already queued messages show
      {
        Logger.w(TAG, "System message check failed", t);
      }
      UiThread.run(() -> showNext(activity, stillOpen));
    });
  }

  public static void showNext(Activity activity, BooleanSupplier stillOpen)
  {
    final Activity owner = sOwner == null ? null : sOwner.get();
    if (sShowing && (owner == null || owner.isDestroyed()))
      sShowing = false; // the owner went away without its dialog being dismissed
    // The activity may have closed while the refresh ran.
    if (sShowing || activity.isFinishing() || activity.isDestroyed() || !stillOpen.getAsBoolean())
      return;
    final String[] m = Framework.nativeSystemMessageNext();
    // The fields are id, level, title, message and kind; with fewer than five, nothing is shown.
    if (m == null || m.length < 5)
      return;
    final String id = m[0];
    final boolean hard = parseLevel(m[1]) == 2;
    final boolean isUpdate = "update".equals(m[4]);
    MaterialAlertDialogBuilder builder =
        new MaterialAlertDialogBuilder(activity).setTitle(m[2]).setMessage(m[3]);
    if (isUpdate)
    {
      builder.setPositiveButton(R.string.system_message_update, (d, w) -> openUpdate(activity));
      builder.setNegativeButton(R.string.ok, null);
    }
    else
      builder.setPositiveButton(R.string.ok, null);
    builder.setCancelable(!hard); // level 2 messages cannot be cancelled
    builder.setOnDismissListener(d -> {
      sShowing = false;
      // This chains the queue: each dismissal shows the next message until none is left.
      showNext(activity, stillOpen); // show the next queued message, if any
    });
    sShowing = true;
    sOwner = new WeakReference<>(activity);
    // The message is marked while sShowing is set, before the dialog can be dismissed and showNext
    // asks for the next one.
    Framework.nativeSystemMessageMarkShown(id);
    builder.show();
  }

  public static int parseLevel(String s)
  {
    try
    {
      return Integer.parseInt(s);
    }
    catch (NumberFormatException e)
    {
      // A level that is not a number counts as 0, so it is never hard.
      return 0;
    }
  }

  /** Opens the app's update page; logs when nothing can handle it. */
  public static void openUpdate(Activity activity)
  {
    try
    {
      activity.startActivity(UpdateChecker.updateIntent(activity));
    }
    catch (ActivityNotFoundException e)
    {
      Logger.w(TAG, "No store to open for the update", e);
    }
  }
}
