/*
 * Robolectric tests of sharing one's own drive and watching someone else's, started from the map
 * screen. A stub relay stands in for the server. relay makes calls as another phone would, fix
 * feeds a location, and shows reads the quoted text a screen displays. The first test starts
 * sharing, checks the expiry, the foreground service and a watcher's view, then stops sharing from
 * the notification. The others open watch links through the map screen: one valid link, which ends
 * on the map centred on the sharer, and one token the relay never issued.
 */
package app.quadetix.convoy;

import static app.quadetix.convoy.ShareDriveScreens.fix;
import static app.quadetix.convoy.ShareDriveScreens.open;
import static app.quadetix.convoy.ShareDriveScreens.relay;
import static app.quadetix.convoy.ShareDriveScreens.shows;
import static app.quadetix.convoy.ShareDriveScreens.tap;
import static app.quadetix.convoy.ShareDriveScreens.typeName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.sdk.Framework;
import app.quadetix.stubserver.ShareDriveRoutes;

import java.time.Duration;

/** Share my drive, watch someone's drive, from the map screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareDriveJobsTest
{
  private final Application mApp = RuntimeEnvironment.getApplication();
  /**
   * Kept so a link can be delivered to the running map screen with newIntent.
   */
  private ActivityController<MwmActivity> mProgram;
  private MwmActivity mMap;

  @Before
  public void setUp() throws Exception
  {
    // Resets shared drive-sharing state before the app starts, so no share or watch carries over
    // between tests.
    ShareDriveScreens.freshProcess();
    mProgram = Program.start();
    mMap = mProgram.get();
  }

  @Test
  public void shareMyDriveThenStop() throws Exception
  {
    mMap.onShareDriveOptionSelected();
    final ShareDriveActivity screen = open(shadowOf(mMap).getNextStartedActivity());
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    typeName(screen, "Dana");
    tap(screen, "4 h");
    // Taken before Start so the expiry can be checked: 4 h is 14,400 s after startS, with up to 2
    // s of slack allowed.
    final long startS = ShareDriveRoutes.nowMs() / 1000;
    tap(screen, "Start sharing");

    String s = shows(screen);
    assertTrue(s, s.contains("\"Sharing your drive\"") && s.contains("\"Watching: 0\""));
    final JSONObject sharing = ShareDriveController.getState().getJSONObject("sharing");
    assertEquals(startS + 4 * 3600, sharing.getLong("expires"), 2);
    final String link = sharing.getString("web_link");
    assertTrue(link, link.startsWith("https://maps-app.example/d/#"));

    // Sharing runs as a location service with a Stop action in its notification.
    final Intent service = shadowOf(mApp).getNextStartedService();
    assertEquals(ShareDriveService.class.getName(), service.getComponent().getClassName());
    // Robolectric records a started service but does not run it, so the test builds it and
    // delivers the start command itself.
    final ShareDriveService running = Robolectric.buildService(ShareDriveService.class, service).create().get();
    running.onStartCommand(service, 0, 1);
    final Notification n = shadowOf(running).getLastForegroundNotification();
    assertEquals("Stop sharing", n.actions[0].title.toString());

    // A friend opens the link on their phone; the sharer's next fix reaches them.
    final String token = link.substring(link.indexOf('#') + 1);
    // Sam registers as a watcher; the returned node_id identifies Sam in later view calls.
    final JSONObject friend = relay("watch", "{\"token\":\"" + token + "\",\"name\":\"Sam\"}");
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    fix(45.5231, -122.6765);
    s = shows(screen);
    assertTrue(s, s.contains("\"Watching: 1\"") && s.contains("\"Sam\""));
    // Reads the share as Sam's phone would, after the sharer's fix has reached the relay.
    JSONObject seen = relay("view", "{\"token\":\"" + token + "\",\"node_id\":\"" + friend.getString("node_id") + "\"}");
    assertEquals("Dana", seen.getString("sharer_name"));
    assertEquals(45.5231, seen.getDouble("lat"), 1e-9);

    // Stop from the notification.
    n.actions[0].actionIntent.send();
    final Intent stop = shadowOf(mApp).getNextStartedService();
    running.onStartCommand(stop, 0, 2);
    ShareDriveScreens.idle();
    assertEquals("Drive sharing ended: sharing stopped", ShadowToast.getTextOfLatestToast());
    assertEquals(ShareDriveService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
    seen = relay("view", "{\"token\":\"" + token + "\",\"node_id\":\"" + friend.getString("node_id") + "\"}");
    // A watcher still asking after the stop is told that the host ended the share.
    assertEquals("host_ended", seen.getString("ended"));
    assertTrue(shows(screen).contains("\"Start sharing\""));
  }

  @Test
  public void watchADriveByLinkAndShowItOnTheMap() throws Exception
  {
    // Alex shares a drive on another phone and is on the way.
    final JSONObject alex = relay("start", "{\"name\":\"Alex\",\"duration_s\":7200}");
    relay("pos", "{\"key\":\"" + alex.getString("key") + "\",\"lat\":47.61,\"lon\":-122.33,"
                 + "\"dest\":\"Pike Place\",\"eta_min\":12}");

    final Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("liveroad://drive/watch#" + alex.getString("token")));
    // The drive link resolves to the map screen, which then opens the watch screen.
    assertEquals(MwmActivity.class.getName(),
                 mApp.getPackageManager().resolveActivity(link, 0).activityInfo.name);
    mProgram.newIntent(link);
    final ShareDriveActivity screen = open(shadowOf(mMap).getNextStartedActivity());
    assertTrue(shows(screen).contains("\"Watch a drive\""));
    typeName(screen, "Kim");
    tap(screen, "Watch");

    final String s = shows(screen);
    // The card shows the sharer's name, the destination and ETA given by the position call, and an
    // update time.
    assertTrue(s, s.contains("\"Alex's drive\"") && s.contains("\"Arriving at Pike Place in 12 min\"")
                  && s.contains("\"Updated "));
    tap(screen, "Show on map");
    // The map centre is latitude, then longitude, equal to Alex's last position.
    final double[] centre = Framework.nativeGetScreenRectCenter();
    assertEquals(47.61, centre[0], 1e-9);
    assertEquals(-122.33, centre[1], 1e-9);
    assertEquals(MwmActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    // Show on map goes back to the map screen and closes the watch screen.
    assertTrue(screen.isFinishing());
  }

  @Test
  public void aBadLinkIsRefused() throws Exception
  {
    // The token has the right link form, but the relay never issued it.
    mProgram.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("liveroad://drive/watch#not-a-drive")));
    final ShareDriveActivity screen = open(shadowOf(mMap).getNextStartedActivity());
    typeName(screen, "Kim");
    tap(screen, "Watch");
    assertEquals("That isn't a valid drive link.", ShadowToast.getTextOfLatestToast());
    // After the refusal the watch screen's title is gone from what the screen shows.
    assertFalse(shows(screen).contains("\"Watch a drive\""));
  }
}
