package app.quadetix.sdk.util.log;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** The app's log: lines go to logcat; warnings and errors also to the trace sink, when one is set. */
public abstract class Logger
{
  public static void i(@NonNull String tag, @NonNull String msg)
  {
    Log.i(tag, msg);
  }

  public static void w(@NonNull String tag, @NonNull String msg)
  {
    Log.w(tag, msg);
    TraceHook.emit("warn", tag + " " + msg);
  }

  public static void w(@NonNull String tag, @NonNull String msg, @Nullable Throwable tr)
  {
    Log.w(tag, msg, tr);
    TraceHook.emit("warn", tag + " " + msg + describe(tr));
  }

  public static void e(@NonNull String tag, @NonNull String msg, @Nullable Throwable tr)
  {
    Log.e(tag, msg, tr);
    TraceHook.emit("err", tag + " " + msg + describe(tr));
  }

  private static String describe(@Nullable Throwable tr)
  {
    return tr == null ? "" : ": " + tr.getClass().getSimpleName() + " " + tr.getMessage();
  }
}
