/*
 * Follows a car route with a left turn and checks what the app puts out during it: the background
 * turn notification and the navigation data other apps can query. It also checks the wildlife and
 * radar map layers. Routes are planned from the last fix through the Stop point to Home. tearDown
 * cancels the routing so the next test starts without an active route.
 */
package app.quadetix.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.natives.ShadowFramework;
import app.quadetix.natives.ShadowRoadWarnings;
import app.quadetix.provider.NavigationContract;
import app.quadetix.sdk.maplayer.Mode;
import app.quadetix.sdk.routing.RoutingController;

/** Turn alerts, the wildlife and radar layers, navigation data for other apps. */
@RunWith(RobolectricTestRunner.class)
public class ReportsJobsTest
{
  @After
  public void tearDown()
  {
    RoutingController.get().cancel();
  }

  @Test
  public void turnAheadIsNotifiedInTheBackgroundAndClearedAtTheEnd() throws Exception
  {
    final MwmActivity map = Program.start().get();
    shadowOf(map.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    Drive.fix(45.5200, -122.6800, 12);
    // The stop is 0.02° of longitude east of the start, and Home is 0.015° north of the stop.
    // Heading east and then north makes the turn at the stop a left one.
    Drive.follow(map, "Car", Drive.point("Stop", 45.5200, -122.6600), Drive.point("Home", 45.5350, -122.6600));
    // The notice is expected only after the process has gone to the background.
    Drive.background();
    final NotificationManager nm = map.getSystemService(NotificationManager.class);

    // At 45.52° latitude one degree of longitude is about 78 km, so this fix is about 780 m before
    // the turn and no notice is posted yet. The next fix, 0.0030° off, is about 234 m away and is
    // shown as 230 m with a no-break space.
    Drive.fix(45.5200, -122.6700, 12);
    assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    Drive.fix(45.5200, -122.6630, 12);
    final Notification notice = shadowOf(nm).getNotification(12345679);
    assertEquals("TURN_ALERTS", notice.getChannelId());
    assertEquals("In 230\u00a0m", notice.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Turn left", notice.extras.getString(Notification.EXTRA_TEXT));

    // At the end the turn notice goes (the parked car's reminder may take its place).
    Drive.fix(45.5350, -122.6600, 5);
    assertNull(shadowOf(nm).getNotification(12345679));
  }

  @Test
  public void wildlifeLayerShowsItsLegendAndATappedZone() throws Exception
  {
    Program.welcomeFinished();
    final MwmActivity map = Program.start().get();
    Mode.WILDLIFE.setEnabled(map, true);
    shadowOf(Looper.getMainLooper()).idle();
    final View content = map.findViewById(android.R.id.content);
    assertTrue(Program.describe(content).contains("\"Wildlife risk\""));

    // The tap must land inside a zone. The sheet it opens is then read from the latest dialog.
    assertTrue(ShadowRoadWarnings.mapTap(45.5401, -122.6001));
    shadowOf(Looper.getMainLooper()).idle();
    final String sheet = Program.describe(Drive.dialog());
    assertTrue(sheet, sheet.contains("\"Deer crossings · 1.8 km\""));
    assertTrue(sheet, sheet.contains("Busiest months: Sep\u2013Dec"));
  }

  @Test
  public void radarLayerAnimatesWhileOn() throws Exception
  {
    final MwmActivity map = Program.start().get();
    Mode.RADAR.setEnabled(map, true);
    shadowOf(Looper.getMainLooper()).idle();
    // After 2.6 s of looper time with the layer on, the shown radar frame index is 3. Once the
    // layer is off, the same span leaves the index at -1.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
    assertEquals(3, ShadowFramework.sRadarFrame);

    Mode.RADAR.setEnabled(map, false);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
    assertEquals(-1, ShadowFramework.sRadarFrame);
  }

  @Test
  public void otherAppsReadTheRouteBeingFollowed() throws Exception
  {
    final MwmActivity map = Program.start().get();
    Drive.fix(45.5200, -122.6800, 12);
    Drive.follow(map, "Car", Drive.point("Stop", 45.5200, -122.6600), Drive.point("Home", 45.5350, -122.6600));
    // This fix is about 780 m before the left turn, the same distance the notification test uses.
    Drive.fix(45.5200, -122.6700, 12);

    try (Cursor live = map.getContentResolver().query(NavigationContract.LIVE_NAVIGATION_DATA_URI,
                                                      null, null, null, null))
    {
      assertNotNull(live);
      assertTrue(live.moveToFirst());
      assertEquals("TURN_LEFT", live.getString(live.getColumnIndexOrThrow("car_direction")));
      assertEquals("780\u00a0m", live.getString(live.getColumnIndexOrThrow("dist_to_turn")));
      assertEquals("Home", live.getString(live.getColumnIndexOrThrow("dest_title")));
      // The three route points are the start, the stop and Home. Column 1 of the requested seq,
      // lat, lon projection is the latitude, and in the last row it is Home's.
      assertEquals(3, live.getInt(live.getColumnIndexOrThrow("route_point_count")));
    }
    try (Cursor route = map.getContentResolver().query(NavigationContract.ROUTE_GEOMETRY_URI,
                                                       new String[] {"seq", "lat", "lon"}, null, null, null))
    {
      assertEquals(3, route.getCount());
      route.moveToLast();
      assertEquals(45.5350, route.getDouble(1), 1e-9);
    }
  }
}
