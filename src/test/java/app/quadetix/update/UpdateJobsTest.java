/*
 * Runs the update flow end to end under Robolectric. UpdateRoutes offers a release from the stub
 * server, Program.start launches the map screen, and Updates.checked waits for the startup check
 * before anything is asserted. The tests then follow the notification into UpdateActivity and
 * press its one button to download. Each checks either the installer intent it receives or the
 * failure status it shows. The auto-update test also switches to Wi-Fi, checks again and moves the
 * process to the background, which is what opens a package installer session.
 */
package app.quadetix.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.R;
import app.quadetix.stubserver.UpdateRoutes;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** A newer release found at start, its download, verification and install. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest
{
  @Before
  public void setUp() throws Exception
  {
    // Resets the signing key, the notification and install permissions and a metered network, and
    // drains any check an earlier test left running; everything below depends on this starting
    // state.
    Updates.installed();
  }

  /** The update screen as the update notification opens it. */
  private static UpdateActivity fromNotification()
  {
    // Recovers the Intent wrapped by the pending intent of notification 19538, so the activity
    // starts with exactly what a tap would deliver.
    final Intent tap = shadowOf(Updates.notification(19538).contentIntent).getSavedIntent();
    return Robolectric.buildActivity(UpdateActivity.class, tap).setup().get();
  }

  @Test
  public void newerReleaseAtStartIsNotifiedAndNudgedAbout() throws Exception
  {
    // A minVersionCode of 0 and a final false give an optional release signed by the expected key,
    // which is what yields the nudge rather than the required banner.
    UpdateRoutes.offer(Updates.NEXT, "2026.11.13-1", "Quieter goose", 0, false);
    final MwmActivity map = Program.start().get();
    // Without this wait the startup check may still be on the executor, and the notification would
    // not exist yet.
    Updates.checked();

    final Notification notice = Updates.notification(19538);
    assertEquals("Version 2026.11.13-1 is available", notice.extras.getString(Notification.EXTRA_TITLE));
    // It goes to the channel made at start, which neither vibrates nor blinks.
    assertEquals("app_update", notice.getChannelId());
    assertFalse(map.getSystemService(NotificationManager.class).getNotificationChannel("app_update").shouldVibrate());
    assertEquals(UpdateActivity.class.getName(),
                 shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

    // The nudge is found by its tag under the content root, and its message is the first TextView
    // inside it.
    final View nudge = map.findViewById(android.R.id.content).findViewWithTag("live_road_update_nudge");
    assertEquals("Version 2026.11.13-1 is available. Tap to update.", Updates.find(nudge, TextView.class).getText().toString());
    // An optional release must not also show the required-update banner.
    assertNull(map.findViewById(android.R.id.content).findViewWithTag("live_road_update_banner"));
    nudge.performClick();
    assertEquals(UpdateActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void downloadIsVerifiedAndHandedToTheInstaller() throws Exception
  {
    UpdateRoutes.offer(Updates.NEXT, "2026.11.13-1", "Quieter goose", 0, false);
    Program.start();
    Updates.checked();
    final UpdateActivity screen = fromNotification();
    // The screen has one Button, found depth-first, and its label tracks the state: Download
    // before fetching, Install after verification.
    final Button button = Updates.find(screen.getWindow().getDecorView(), Button.class);
    assertEquals("Download", button.getText().toString());

    button.performClick();
    // Download and verification run off the main thread. waitFor idles the main looper and sleeps
    // 20 ms for up to 1500 rounds, about 30 s, until an activity launch appears.
    Updates.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
    final Intent installer = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    // Without this flag the installer could not read the content URI it is handed.
    assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    final Uri apk = installer.getData();
    // The URI names the app's FileProvider rather than a file path, so the installer reads it from
    // the app's cache.
    assertEquals("app.roadgoose.web.provider", apk.getAuthority());
    // The installer reads through the provider exactly the file that was verified.
    final File verified = new File(screen.getCacheDir(), "updates/LiveRoad-" + Updates.NEXT + ".apk");
    try (InputStream in = screen.getContentResolver().openInputStream(apk))
    {
      // Byte-for-byte equality shows the installer receives the verified file itself, with no
      // other copy in between.
      assertArrayEquals(Files.readAllBytes(verified.toPath()), in.readAllBytes());
    }
    assertEquals("Install", button.getText().toString());
  }

  @Test
  public void tamperedDownloadIsRefusedAndDeleted() throws Exception
  {
    UpdateRoutes.offer(Updates.NEXT, "2026.11.13-1", "Quieter goose", 0, false);
    // tamper makes the served bytes differ from the advertised hash, so only the SHA-256 check can
    // catch it.
    UpdateRoutes.tamper();
    Program.start();
    Updates.checked();
    final UpdateActivity screen = fromNotification();
    Updates.find(screen.getWindow().getDecorView(), Button.class).performClick();
    // Polls the status line instead of sleeping a fixed time, because the failure is posted from a
    // background thread.
    Updates.waitFor(() -> Updates.status(screen).startsWith("Update failed"));

    assertEquals("Update failed: SHA-256 mismatch", Updates.status(screen));
    // The updates folder must be empty: neither the whole file nor a partial one is kept after a
    // mismatch.
    assertEquals(0, Updates.downloads(screen).length);
    // A rejected file must never reach the installer.
    assertNull(shadowOf(screen).getNextStartedActivity());
  }

  @Test
  public void autoUpdateWaitsForAnUnmeteredNetworkAndInstallsInTheBackground() throws Exception
  {
    // Each test offers its own version: the auto-updater remembers what it already fetched.
    UpdateRoutes.offer(Updates.NEXT + 10, "2026.11.13-2", "", 0, false);
    // The controller is kept so the map activity can later be paused and stopped.
    final ActivityController<MwmActivity> controller = Program.start();
    final MwmActivity map = controller.get();
    Updates.checked();
    // On mobile data the auto-updater fetches nothing, even though it knows of a newer release.
    assertEquals(0, Updates.downloads(map).length);

    // The next check, on Wi-Fi, fetches and verifies it; leaving the app installs it.
    Updates.network(true);
    // With a null callback, the outcome is read from the cache folder and from installer sessions
    // instead.
    UpdateChecker.checkNow(map, null);
    Updates.checked();
    final PackageInstaller installer = map.getPackageManager().getPackageInstaller();
    // Downloading alone opens no install session.
    assertTrue(installer.getMySessions().isEmpty());
    // Waits on the auto-updater's own executor, which is separate from the checker's.
    Updates.autoDownloaded();
    assertTrue(new File(map.getCacheDir(), "updates/LiveRoad-" + (Updates.NEXT + 10) + ".apk").isFile());
    controller.pause().stop();
    // Stopping the activity does not move the process lifecycle under Robolectric; background()
    // does, and the install waits for that move.
    Updates.background();
    Updates.autoDownloaded();
    // The session belongs to the app's own package, so the install goes through PackageInstaller
    // rather than an intent.
    assertEquals("app.roadgoose.web", installer.getMySessions().get(0).getAppPackageName());
  }
}
