package app.quadetix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import app.quadetix.convoy.ConvoyController;
import app.quadetix.convoy.ConvoyService;
import app.quadetix.convoy.ShareDriveController;
import app.quadetix.convoy.ShareDriveService;
import app.quadetix.display.DisplayManager;
import app.quadetix.roadgoose.CellCarrier;
import app.quadetix.roadgoose.FounderPass;
import app.quadetix.roadgoose.car.ParkedCar;
import app.quadetix.roadgoose.diag.Diag;
import app.quadetix.roadgoose.drive.DriveRecorder;
import app.quadetix.roadgoose.drive.DriveWatchService;
import app.quadetix.roadgoose.voice.NaturalVoice;
import app.quadetix.routechat.ReportController;
import app.quadetix.routing.TurnAlerts;
import app.quadetix.sdk.QuadeTix;
import app.quadetix.sdk.location.LocationHelper;
import app.quadetix.sdk.maplayer.IsolinesManager;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.routing.RoutingInfo;
import app.quadetix.sdk.sound.TtsPlayer;
import app.quadetix.update.UpdateChecker;
import app.quadetix.ux4.LayersPresets;

import java.lang.ref.WeakReference;

/**
 * The application: it loads and initialises the native core at start, then starts the parts that
 * must run for the whole process, and keeps the app-wide helpers.
 */
public class MwmApplication extends Application implements Application.ActivityLifecycleCallbacks
{
  public static final String VERSION_NAME = "2026.11.12-1";

  @SuppressWarnings("NotNullFieldNotInitialized")
  @NonNull
  public static MwmApplication sInstance;

  private final QuadeTix mQuadeTix = new QuadeTix();
  private final DisplayManager mDisplayManager = new DisplayManager();
  @SuppressWarnings("NotNullFieldNotInitialized")
  @NonNull
  private LocationHelper mLocationHelper;
  @Nullable
  private WeakReference<Activity> mTopActivity;
  private final IsolinesManager mIsolinesManager = new IsolinesManager();

  @NonNull
  public static MwmApplication from(@NonNull Context context)
  {
    return (MwmApplication) context.getApplicationContext();
  }

  @NonNull
  public static SharedPreferences prefs(@NonNull Context context)
  {
    return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    sInstance = this;
    registerActivityLifecycleCallbacks(this);
    // A crash is kept for the next start, while the user shares crash reports.
    Diag.installCrashCatcher(this);
    mLocationHelper = new LocationHelper(this);
    mLocationHelper.addListener(RoutingController.get());
    // The parked-car reminders' channel; a parked car is announced from here on.
    ParkedCar.install(this);
    mQuadeTix.init(this, VERSION_NAME);
    // The founder pass: the stored extras load and the daily check runs, once the core is up.
    FounderPass.maybeCheck();
    UpdateChecker.init();
    UpdateChecker.createNotificationChannel(this);
    TtsPlayer.INSTANCE.init(this);
    // The natural voice says the voice lines when one is chosen; it loads as navigation starts.
    NaturalVoice.install(this);
    RoutingController.get().addRouteChangedListener(() -> {
      if (RoutingController.get().isNavigating())
        NaturalVoice.prewarm(this);
    });
    // Share drive: its notification channel, and a saved share resumes.
    ShareDriveService.createNotificationChannel(this);
    ShareDriveController.get().init(this);
    // Gaggle: its notification channel, and a saved gaggle resumes.
    ConvoyService.createNotificationChannel(this);
    ConvoyController.get().init(this);
    // My Driving: the recorder takes every fix (and feeds work mode); the drive watch resumes.
    DriveRecorder.start(this);
    DriveWatchService.startIfEnabled(this);
    // While a route is followed, the routing info of each fix drives the turn alerts.
    TurnAlerts.createNotificationChannel(this);
    mLocationHelper.addListener(location -> {
      final RoutingInfo info = RoutingController.get().getCachedRoutingInfo();
      if (RoutingController.get().isNavigating() && info != null)
        TurnAlerts.update(this, info, location.getSpeed());
    });
    RoutingController.get().addRouteChangedListener(() -> {
      if (!RoutingController.get().isNavigating())
        TurnAlerts.reset(this);
    });
    CellCarrier.detect(this);
    // A new install starts with the Driving layers.
    LayersPresets.seedOnce(this);
    // Crowd reports: the engine's events become toasts and honks; the region rules follow each fix.
    ReportController.get().init(this);
  }

  /** Starts the core if it has not started yet, then runs then; throws when the core cannot start. */
  public void initQuadeTix(@NonNull Runnable then)
  {
    mQuadeTix.init(this, VERSION_NAME);
    if (!mQuadeTix.arePlatformAndCoreInitialized())
      throw new IllegalStateException("The core did not start");
    then.run();
  }

  @NonNull
  public QuadeTix getQuadeTix()
  {
    return mQuadeTix;
  }

  @NonNull
  public LocationHelper getLocationHelper()
  {
    return mLocationHelper;
  }

  @NonNull
  public IsolinesManager getIsolinesManager()
  {
    return mIsolinesManager;
  }

  @NonNull
  public DisplayManager getDisplayManager()
  {
    return mDisplayManager;
  }

  /** The activity last resumed, while it is alive. */
  @Nullable
  public Activity getTopActivity()
  {
    return mTopActivity == null ? null : mTopActivity.get();
  }

  @Override
  public void onActivityResumed(@NonNull Activity activity)
  {
    mTopActivity = new WeakReference<>(activity);
  }

  @Override
  public void onActivityDestroyed(@NonNull Activity activity)
  {
    if (getTopActivity() == activity)
      mTopActivity = null;
  }

  @Override
  public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {}

  @Override
  public void onActivityStarted(@NonNull Activity activity) {}

  @Override
  public void onActivityPaused(@NonNull Activity activity) {}

  @Override
  public void onActivityStopped(@NonNull Activity activity) {}

  @Override
  public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}
}
