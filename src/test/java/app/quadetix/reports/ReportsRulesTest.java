/*
 * Checks the cases where turn alerts must stay silent, and how the navigation content provider
 * answers with no route or an unknown path. Robolectric ties no process lifecycle to the
 * activities. The test therefore moves ProcessLifecycleOwner to started by hand to put the app in
 * front, and uses Drive.background to leave it.
 */
package app.quadetix.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.database.Cursor;
import android.net.Uri;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.provider.NavigationContract;
import app.quadetix.sdk.routing.RoutingController;

/** The rules under turn alerts and the navigation provider. */
@RunWith(RobolectricTestRunner.class)
public class ReportsRulesTest
{
  @After
  public void tearDown()
  {
    RoutingController.get().cancel();
  }

  @Test
  public void turnAlertsStayQuietInTheForegroundOnFootAndWhenOff() throws Exception
  {
    final MwmActivity map = Program.start().get();
    shadowOf(map.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    final NotificationManager nm = map.getSystemService(NotificationManager.class);
    Drive.fix(45.5200, -122.6800, 12);
    Drive.follow(map, "Car", Drive.point("Stop", 45.5200, -122.6600), Drive.point("Home", 45.5350, -122.6600));
    ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_START);
    // This fix is about 234 m before the turn, where a backgrounded car route posts a notice in
    // ReportsJobsTest. In the foreground nothing is posted.
    Drive.fix(45.5200, -122.6630, 12);
    assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

    Drive.background();
    // commit writes the preference synchronously, so the next fix already sees turn alerts off. At
    // 0.002°, about 156 m from the turn, nothing is posted.
    PreferenceManager.getDefaultSharedPreferences(map).edit().putBoolean("pref_turn_alerts", false).commit();
    Drive.fix(45.5200, -122.6620, 12);
    assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

    PreferenceManager.getDefaultSharedPreferences(map).edit().putBoolean("pref_turn_alerts", true).commit();
    // A walking route at 1 m/s, about 78 m from the turn, also stays silent with alerts switched
    // back on.
    Drive.follow(map, "Walk", Drive.point("Stop", 45.5200, -122.6600), Drive.point("Home", 45.5350, -122.6600));
    Drive.fix(45.5200, -122.6610, 1);
    assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
  }

  @Test
  public void providerAnswersEmptyWithoutARouteAndNothingForOtherUris() throws Exception
  {
    final MwmActivity map = Program.start().get();
    try (Cursor live = map.getContentResolver().query(NavigationContract.LIVE_NAVIGATION_DATA_URI,
                                                      new String[] {"dist_to_turn"}, null, null, null))
    {
      // Without a route the cursor is empty, but it keeps the requested projection as its columns.
      assertEquals(0, live.getCount());
      assertEquals("dist_to_turn", live.getColumnName(0));
    }
    // A path the provider doesn't serve gives a null cursor rather than an empty one.
    assertNull(map.getContentResolver().query(Uri.parse("content://" + NavigationContract.AUTHORITY + "/stops"),
                                              null, null, null, null));
  }
}
