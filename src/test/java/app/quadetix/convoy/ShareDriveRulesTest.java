/*
 * Robolectric tests of the rules behind sharing and watching a drive: the allowed durations,
 * expiry for the sharer and for watchers, saving a share and resuming it after a reboot, wiping a
 * tampered or ended save, removing viewers and replacing the link, and which links count as share
 * links. Each test starts from ShareDriveScreens.freshProcess and shares through
 * ShareDrive.nativeStartSharing. Other phones are played by posting JSON to the stub relay with
 * relay(). Time moves only through ShadowSystemClock, and the main looper is drained with idle(),
 * so hour limits are reached without waiting.
 */
package app.quadetix.convoy;

import static app.quadetix.convoy.ShareDriveScreens.idle;
import static app.quadetix.convoy.ShareDriveScreens.open;
import static app.quadetix.convoy.ShareDriveScreens.relay;
import static app.quadetix.convoy.ShareDriveScreens.shows;
import static app.quadetix.convoy.ShareDriveScreens.tap;
import static app.quadetix.convoy.ShareDriveScreens.typeName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import app.quadetix.sdk.convoy.ShareDrive;
import app.quadetix.stubserver.ShareDriveRoutes;

import java.io.RandomAccessFile;
import java.time.Duration;

/** The rules share and watch rest on: hours, expiry, saving and resuming, viewers, links. */
@RunWith(RobolectricTestRunner.class)
public class ShareDriveRulesTest
{
  /**
   * The Robolectric application, used to find the saved file, read component states and inspect
   * started and stopped services.
   */
  private final Application mApp = RuntimeEnvironment.getApplication();

  @Before
  public void setUp()
  {
    // The controller singleton outlives each test, so resetting it here keeps one test's share,
    // listeners and known viewers out of the next.
    ShareDriveScreens.freshProcess();
  }

  /** Shares as the Start button does; returns the watch token. */
  private static String share(String name, long hours)
  {
    // The duration is passed in seconds, so share("Dana", 2) asks for 7200 s; a refused start
    // fails the calling test at once.
    assertTrue(ShareDrive.nativeStartSharing(name, hours * 3600));
    // Lets the controller publish the state that carries the new link before it is read below.
    idle();
    final String link = ShareDriveController.getState().optJSONObject("sharing").optString("link");
    return link.substring(link.indexOf('#') + 1);
  }

  /** Another phone watches {@code token}; returns its viewer id. */
  private static String watcher(String token, String name) throws Exception
  {
    // The JSON is built by concatenation, so a token or name holding a quote would break the
    // request body.
    return relay("watch", "{\"token\":\"" + token + "\",\"name\":\"" + name + "\"}").getString("node_id");
  }

  private static String endedFor(String token, String node) throws Exception
  {
    // optString gives "" when the relay sends no "ended" field, which the tests read as the viewer
    // still watching.
    return relay("view", "{\"token\":\"" + token + "\",\"node_id\":\"" + node + "\"}").optString("ended");
  }

  /** This phone watches a drive shared from another phone. */
  private ShareDriveActivity watchFromHere(String token)
  {
    // The watch link travels in the share_drive_link extra; the screen then needs a name in its
    // first text field before Watch is tapped.
    final ShareDriveActivity screen = open(new Intent(mApp, ShareDriveActivity.class)
                                               .putExtra("share_drive_link", "liveroad://drive/watch#" + token));
    typeName(screen, "Kim");
    tap(screen, "Watch");
    return screen;
  }

  @Test
  public void sharesLastOneToTwelveHours() throws Exception
  {
    // Bounds in seconds: 3599 is one under an hour and 12 * 3600 + 1 = 43201 is one over twelve
    // hours; a blank name and a 33-character name are refused as well.
    assertFalse(ShareDrive.nativeStartSharing("Dana", 3599));
    assertFalse(ShareDrive.nativeStartSharing("Dana", 12 * 3600 + 1));
    assertFalse(ShareDrive.nativeStartSharing(" ", 3600));
    assertFalse(ShareDrive.nativeStartSharing("D".repeat(33), 3600));
    // The relay keeps the same ceiling: 46800 s is thirteen hours and is answered with an error.
    assertTrue(relay("start", "{\"name\":\"Dana\",\"duration_s\":46800}").has("error"));

    // Read in seconds from the stub server's clock before sharing, so expires should be now +
    // 43200.
    final long now = ShareDriveRoutes.nowMs() / 1000;
    share("Dana", 12);
    // The delta of 2 s covers time passing between reading the clock and the share starting.
    assertEquals(now + 12 * 3600, ShareDriveController.getState().getJSONObject("sharing").getLong("expires"), 2);
    // A second start while one share is running is refused.
    assertFalse("one share at a time", ShareDrive.nativeStartSharing("Dana", 3600));
  }

  @Test
  public void aShareEndsWhenItsTimeRunsOutForSharerAndWatchers() throws Exception
  {
    final String mine = share("Dana", 1);
    final String sam = watcher(mine, "Sam");
    // Alex shares from another phone and sends one position, which this phone then watches.
    final JSONObject alex = relay("start", "{\"name\":\"Alex\",\"duration_s\":3600}");
    relay("pos", "{\"key\":\"" + alex.getString("key") + "\",\"lat\":47.61,\"lon\":-122.33}");
    final ShareDriveActivity screen = watchFromHere(alex.getString("token"));

    // Alex's position grows stale while Alex's phone sends nothing.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
    // Only the opening of the label is matched, as the rest of the "Last seen" text varies.
    assertTrue(shows(screen).contains("\"Last seen 12"));

    // 2 + 58 = 60 minutes, exactly the hour both shares were given, so both run out together.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(58));
    idle();
    assertFalse(ShareDrive.nativeIsSharing());
    // Sam, watching this phone's share, is told the reason "expired".
    assertEquals("expired", endedFor(mine, sam));
    assertTrue(ShadowToast.showedToast("Drive sharing ended: the time ran out"));
    assertTrue(ShadowToast.showedToast("Alex's drive sharing ended: the time ran out"));
    // The watching screen falls back to the form for starting a share.
    assertTrue(shows(screen).contains("\"Start sharing\""));
  }

  @Test
  public void aSavedShareResumesAfterAReboot() throws Exception
  {
    final String token = share("Dana", 2);
    // Sharing writes a save and enables the boot receiver, so a reboot can bring the share back.
    assertTrue(ShareDriveStore.hasSaved(mApp));
    final ComponentName boot = new ComponentName(mApp, ShareDriveBootReceiver.class);
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                 mApp.getPackageManager().getComponentEnabledSetting(boot));

    // The phone restarts: a new process, woken by the boot broadcast.
    shadowOf(mApp).clearStartedServices();
    // Clearing in-memory state leaves only the saved file to restore the share from; started
    // services were cleared first so the next one is the receiver's.
    ShareDriveScreens.freshProcess();
    new ShareDriveBootReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
    final Intent resume = shadowOf(mApp).getNextStartedService();
    // The receiver only asks for the service; the test builds and starts it by hand.
    Robolectric.buildService(ShareDriveService.class, resume).create().startCommand(0, 1);
    idle();

    assertTrue(ShareDrive.nativeIsSharing());
    // The resumed share keeps its old token rather than making a new link.
    assertTrue(ShareDriveController.getState().getJSONObject("sharing").getString("link").endsWith(token));
    assertEquals(ShareDriveService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());

    // Stopping deletes the save and disables the boot receiver, so a later boot does nothing.
    ShareDrive.nativeStopSharing();
    idle();
    assertFalse(ShareDriveStore.hasSaved(mApp));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                 mApp.getPackageManager().getComponentEnabledSetting(boot));
  }

  @Test
  public void aTamperedOrEndedSaveIsWipedNotResumed() throws Exception
  {
    share("Dana", 2);
    // Flips the lowest bit of the byte at offset 20 of the saved file; load must notice the
    // change.
    try (RandomAccessFile f = new RandomAccessFile(ShareDriveStore.file(mApp), "rw"))
    {
      f.seek(20);
      final int b = f.read();
      f.seek(20);
      f.write(b ^ 1);
    }
    // A tampered file yields null and is deleted rather than resumed.
    assertNull(ShareDriveStore.load(mApp));
    assertFalse(ShareDriveStore.hasSaved(mApp));

    // Saved, then the share ran out while the phone was off.
    ShareDrive.nativeStopSharing();
    idle();
    share("Dana", 1);
    ShadowSystemClock.advanceBy(Duration.ofHours(1));
    // No boot broadcast here: the init inside freshProcess alone finds the ended save and deletes
    // it.
    ShareDriveScreens.freshProcess();
    idle();
    assertFalse(ShareDrive.nativeIsSharing());
    assertFalse(ShareDriveStore.hasSaved(mApp));
  }

  @Test
  public void aShareThatRanOutStopsItsServiceAfterAReboot() throws Exception
  {
    share("Dana", 1);
    ShadowSystemClock.advanceBy(Duration.ofHours(1));
    shadowOf(mApp).clearStartedServices();
    ShareDriveScreens.freshProcess();
    new ShareDriveBootReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
    // The save is still on disk, so the receiver starts the service; the service must find the
    // share ended, delete the save and stop itself.
    Robolectric.buildService(ShareDriveService.class, shadowOf(mApp).getNextStartedService()).create().startCommand(0, 1);
    idle();
    assertFalse(ShareDriveStore.hasSaved(mApp));
    assertEquals(ShareDriveService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void theSharerRemovesViewersAndReplacesTheLink() throws Exception
  {
    final String old = share("Dana", 2);
    final String sam = watcher(old, "Sam");
    final String lee = watcher(old, "Lee");
    final ShareDriveActivity screen = open(new Intent(mApp, ShareDriveActivity.class));
    // The viewer count is read only after five seconds have passed.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    assertTrue(shows(screen).contains("\"Watching: 2\""));

    // The first Remove button found belongs to Sam; Lee keeps watching, so his "ended" stays
    // empty.
    tap(screen, "Remove");
    assertEquals("removed", endedFor(old, sam));
    assertEquals("", endedFor(old, lee));
    assertTrue(shows(screen).contains("\"Watching: 1\""));

    // A new link gets a fresh token and ends every viewer of the old one with "removed".
    tap(screen, "New link");
    final String link = ShareDriveController.getState().getJSONObject("sharing").getString("link");
    assertNotEquals(old, link.substring(link.indexOf('#') + 1));
    assertEquals("removed", endedFor(old, lee));
    // The old token no longer accepts new watchers, and the count drops to zero.
    assertTrue(relay("watch", "{\"token\":\"" + old + "\",\"name\":\"Max\"}").has("error"));
    assertTrue(shows(screen).contains("\"Watching: 0\""));
  }

  @Test
  public void aWatcherRemovedByTheSharerIsTold() throws Exception
  {
    final JSONObject alex = relay("start", "{\"name\":\"Alex\",\"duration_s\":3600}");
    watchFromHere(alex.getString("token"));
    // This phone is the only viewer, so the first entry in Alex's owner listing is its own viewer
    // id.
    final String me = relay("owner", "{\"key\":\"" + alex.getString("key") + "\"}")
        .getJSONArray("viewers").getJSONObject(0).getString("node_id");
    relay("remove", "{\"key\":\"" + alex.getString("key") + "\",\"node_id\":\"" + me + "\"}");
    // After the sharer removes it, the watcher learns why within five seconds and shows a toast.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    idle();
    assertEquals("Alex's drive sharing ended: you were removed", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aLinkWithNoDriveBehindItFailsToWatch()
  {
    // A freshly made token that was never shared: the relay has no drive for it and the screen
    // stays on the start form.
    final ShareDriveActivity screen = watchFromHere(ShareDriveRoutes.newToken());
    assertEquals("Could not watch the drive: no such drive", ShadowToast.getTextOfLatestToast());
    assertTrue(shows(screen).contains("\"Start sharing\""));
  }

  @Test
  public void onlyWatchLinksWithAHostAndATokenAreShareLinks()
  {
    assertTrue(ShareDriveLinks.isShareLink("https://maps-app.example/d/#abc"));
    assertTrue(ShareDriveLinks.isShareLink("liveroad://drive/watch#abc"));
    assertFalse(ShareDriveLinks.isShareLink("liveroad://drive/watch#"));
    assertFalse(ShareDriveLinks.isShareLink("https://maps-app.example/d/#"));
    assertFalse(ShareDriveLinks.isShareLink("https:///d/#abc"));
    assertFalse(ShareDriveLinks.isShareLink("https://me@maps-app.example/d/#abc"));
    assertFalse(ShareDriveLinks.isShareLink("https://maps-app.example/x/d/#abc"));
    assertFalse(ShareDriveLinks.isShareLink("http://maps-app.example/d/#abc"));
  }
}
