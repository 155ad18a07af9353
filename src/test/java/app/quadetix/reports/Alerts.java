package app.quadetix.reports;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.quadetix.roadgoose.BirdModeUi;
import app.quadetix.roadgoose.RoadWarningCard;
import app.quadetix.routechat.RegionRules;
import app.quadetix.routechat.ReportController;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.stubserver.BirdRoutes;

/** What the report, warning and Bird Mode tests share: a fresh process and the pack's download. */
final class Alerts
{
  private Alerts() {}

  /**
   * What a new process starts with: no route, and the reports' start (ReportController.init, which
   * only the first caller gets) done again for this test's application.
   */
  static void freshProcess()
  {
    RoutingController.get().cancel();
    ReportController.INSTANCE.mContext = null;
    RegionRules.sInstance = null;
    ReportController.get().init(RuntimeEnvironment.getApplication());
    BirdModeUi.sInstance = null;
    RoadWarningCard.sShownAtMs = 0;
    BirdRoutes.reset();
  }

  /** Waits for the Bird Mode pack's download, then its install on the main thread. */
  static void pack() throws Exception
  {
    BirdModeUi.sIo.submit(() -> {}).get();
    shadowOf(Looper.getMainLooper()).idle();
  }
}
