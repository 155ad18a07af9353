package app.quadetix.roadgoose;

import android.content.Context;

import app.quadetix.MwmApplication;
import app.quadetix.sdk.Extras;
import app.quadetix.sdk.MapMarker;
import app.quadetix.sdk.convoy.Founder;
import app.quadetix.sdk.util.concurrency.UiThread;

import java.util.function.Consumer;

/**
 * Java side of the founder pass - a thin wrapper over the founder module's JNI surface
 * (app.quadetix.sdk.convoy.Founder).
 *
 * <p>The NATIVE side owns the state; Java renders the result it returns.  All native calls
 * run on one background worker; callbacks come back on the main thread.
 */
public final class FounderPass
{
  /**
   * One thread: native founder calls never overlap and run in submission order.
   */
  private final static java.util.concurrent.ExecutorService sExecutor =
      java.util.concurrent.Executors.newSingleThreadExecutor();
  private static boolean sStoreSet = false;
  /** The startup check runs once per run. */
  private static boolean sCheckedThisRun = false;

  private FounderPass() {}

  public static synchronized void useStore(Context context)
  {
    if (sStoreSet) return;
    // Set before the native call, so the store is installed at most once per process.
    sStoreSet = true;
    Founder.nativeUseStore(new FounderStore(context.getApplicationContext()));
  }

  /** The startup check, once per run: loads the stored extras, then runs the daily check on
   *  the worker and refreshes the map marker on the main thread. */
  public static void maybeCheck()
  {
    // Later calls in the same process return here.
    if (sCheckedThisRun)
      return;
    sCheckedThisRun = true;
    // The store goes in before loading the extras and before the worker task.
    useStore(MwmApplication.sInstance);
    Extras.loadStored();
    sExecutor.execute(() -> {
      Founder.nativeRunDailyCheck(false);
      // Re-sets the marker to its own current value on the main thread.
      UiThread.run(() -> MapMarker.nativeSet(MapMarker.nativeGet()));
    });
  }

  static boolean isFounderNow()
  {
    return Extras.hasFounder();
  }

  /** Redeems a founder code off the caller's thread; the callback gets the native result code
   *  ON the main thread. */
  static void redeem(String card, Consumer<Integer> bothRedeemCode)
  {
    useStore(MwmApplication.sInstance);
    sExecutor.execute(() -> {
      // The code goes in as given; trimming is the caller's job.
      final int result = Founder.nativeRedeemCode(card);
      UiThread.run(() -> {
        // Refresh the marker ONLY on success.
        if (result == 0)
          MapMarker.nativeSet(MapMarker.nativeGet());
        bothRedeemCode.accept(result);
      });
    });
  }

  /** isFounder, off the main thread; the callback, if any, runs on the main thread. */
  public static void isFounder(Consumer<Boolean> bothResolved)
  {
    useStore(MwmApplication.sInstance);
    sExecutor.execute(() -> {
      boolean resolved = Founder.nativeIsFounder();
      // A null callback is allowed; the native query still runs.
      if (bothResolved != null)
        UiThread.run(() -> bothResolved.accept(resolved));
    });
  }

}
