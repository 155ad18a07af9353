package app.quadetix.sdk.util.concurrency;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

/** Runs work on the main thread. */
public abstract class UiThread
{
  private static final Handler sHandler = new Handler(Looper.getMainLooper());

  /** Runs the task now when called on the main thread, else posts it there. */
  public static void run(@NonNull Runnable task)
  {
    if (Looper.myLooper() == Looper.getMainLooper())
      task.run();
    else
      sHandler.post(task);
  }
}
