package app.quadetix.roadgoose.drive;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import app.quadetix.MwmApplication;
import app.quadetix.roadgoose.car.ParkedCar;
import app.quadetix.roadgoose.diag.Diag;
import app.quadetix.roadgoose.work.WorkModeController;
import app.quadetix.sdk.location.LocationListener;
import app.quadetix.sdk.mydriving.MyDriving;

import java.io.File;

/**
 * Feeds location fixes to the native My Driving recorder and runs its idle check every two
 * minutes, notifying when the car has just parked.
 */
public final class DriveRecorder implements LocationListener
{
  /**
   * One recorder per process. It holds the application context.
   */
  public static DriveRecorder sInstance;

  public final Context mContext;
  public final Handler mMain = new Handler(Looper.getMainLooper());
  public boolean mListening;

  public final Runnable mIdleCheck = new Runnable() {
    @Override
    public void run()
    {
      final boolean justParked = MyDriving.nativeOnIdleCheck(System.currentTimeMillis());
      WorkModeController.idleCheck(mContext);
      if (justParked)
      {
        // When the car has just parked, ParkedCar.refresh is skipped for this cycle.
        MyDriving.notifyParked();
      }
      else if (MwmApplication.from(mContext).getQuadeTix().arePlatformAndCoreInitialized())
        ParkedCar.refresh();
      // The check reschedules itself every two minutes.
      mMain.postDelayed(this, 120_000);
    }
  };

  public DriveRecorder(Context context)
  {
    mContext = context;
    // The native ledger file lives in the app's private files directory.
    MyDriving.nativeInit(new File(context.getFilesDir(), "my_driving.tsv").getPath());
    WorkModeController.init(context);
    // First idle check in two minutes.
    mMain.postDelayed(mIdleCheck, 120_000);
  }

  /**
   * Synchronized so that racing first calls create a single recorder. The application context
   * avoids holding an activity.
   */
  public static synchronized DriveRecorder get(Context context)
  {
    if (sInstance == null)
      sInstance = new DriveRecorder(context.getApplicationContext());
    return sInstance;
  }

  /** Starts listening for location fixes. Idempotent. */
  public static void start(Context context)
  {
    final DriveRecorder recorder = get(context);
    // The flag prevents registering the listener twice.
    if (!recorder.mListening)
    {
      recorder.mListening = true;
      MwmApplication.from(context).getLocationHelper().addListener(recorder);
    }
  }

  /** Whether a trip is being recorded right now. */
  public boolean isDriving()
  {
    return MyDriving.nativeIsDriving();
  }

  /** The current trip summary, or null before the recorder exists. */
  @Nullable
  public static MyDriving.Summary summary()
  {
    // This never creates the recorder. It is null until get() has run.
    return sInstance == null ? null : MyDriving.nativeGetSummary(System.currentTimeMillis());
  }

  @Override
  public void onLocationUpdated(Location location)
  {
    final boolean mainProcess =
        MwmApplication.from(mContext).getQuadeTix().arePlatformAndCoreInitialized();
    // A fix time of 0 falls back to now. Absent speed or accuracy is sent as 0, and hasSpeed is
    // passed so native code can tell "no speed" from a stop.
    final boolean parked = MyDriving.nativeOnFix(location.getTime() > 0 ? location.getTime() : System.currentTimeMillis(),
        location.getLatitude(), location.getLongitude(),
        location.hasSpeed(), location.hasSpeed() ? location.getSpeed() : 0.0,
        location.hasAccuracy() ? location.getAccuracy() : 0.0, mainProcess);
    if (parked)
      MyDriving.notifyParked();
    if (mainProcess)
    {
      // Diagnostic location trail, only once core is initialized.
      Diag.onFix(mContext, location.getLatitude(), location.getLongitude());
    }
    WorkModeController.onFix(location);
  }

}
