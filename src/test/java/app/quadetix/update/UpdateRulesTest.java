/*
 * Checks the separate rules the update path rests on, each test starting from a device reset by
 * Updates.installed. Most tests go through start(), which offers one release, launches the map and
 * waits for the check. The rest call UpdateChecker, UpdateDownloader, AutoUpdater or
 * AutoUpdateReceiver directly. Package verification failures are read through failure(), which
 * unwraps the IOException that verify() rethrows as a RuntimeException. mController and mMap are
 * meaningful only after start() or a test sets them.
 */
package app.quadetix.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.Preference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.R;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.settings.UpdateSettingsFragment;
import app.quadetix.stubserver.UpdateRoutes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/** The rules the update jobs rest on: what is shown, what is verified, and when it installs. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest
{
  /**
   * Set by start(); tests that pause, resume or stop the map use it.
   */
  private ActivityController<MwmActivity> mController;
  private MwmActivity mMap;

  @Before
  public void setUp() throws Exception
  {
    Updates.installed();
  }

  /**
   * Derives the version name from the code: NEXT = 26111301 gives 26111301 - 26111300 = 1, so
   * "2026.11.13-1", and NEXT + 3 gives "-4". Passing the same code as minVersionCode makes the
   * release required.
   */
  private void start(long versionCode, long minVersionCode) throws Exception
  {
    UpdateRoutes.offer(versionCode, "2026.11.13-" + (versionCode - 26111300), "", minVersionCode, false);
    mController = Program.start();
    mMap = mController.get();
    Updates.checked();
  }

  /**
   * Returns null when no view under the content root carries the tag, which is how "not shown" is
   * asserted.
   */
  private View shown(String tag)
  {
    return mMap.findViewById(android.R.id.content).findViewWithTag(tag);
  }

  /**
   * Expects the RuntimeException from verify(), so getCause() is the original IOException whose
   * message is compared; if verification passes, the test fails instead.
   */
  private static String failure(Runnable verify)
  {
    try
    {
      verify.run();
    }
    catch (RuntimeException e)
    {
      return e.getCause().getMessage();
    }
    fail("verified");
    return null;
  }

  @Test
  public void requiredUpdateShowsTheBannerInsteadOfTheNudge() throws Exception
  {
    // The minimum equals the offered version, so the installed app no longer qualifies and the
    // release is required.
    start(Updates.NEXT, Updates.NEXT);
    assertEquals("An update is required to keep using the app",
                 Updates.notification(19538).extras.getString(Notification.EXTRA_TITLE));
    final TextView banner = (TextView) shown("live_road_update_banner");
    assertEquals(mMap.getString(R.string.app_update_required_banner), banner.getText().toString());
    assertNull(shown("live_road_update_nudge"));
    // Clicking the banner opens the update screen, just as the nudge does.
    banner.performClick();
    assertEquals(UpdateActivity.class.getName(), shadowOf(mMap).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void dismissedNudgeStaysAwayUntilANewerReleaseAndNoticesNeedPermission() throws Exception
  {
    // Denies the permission setUp granted: the check must still run and show the nudge, but post
    // no notification.
    shadowOf(RuntimeEnvironment.getApplication())
        .denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    start(Updates.NEXT, 0);
    assertNull(Updates.notification(19538));
    final ViewGroup nudge = (ViewGroup) shown("live_road_update_nudge");
    // The nudge's second child is its dismiss control; clicking it removes the nudge at once.
    nudge.getChildAt(1).performClick();
    assertNull(shown("live_road_update_nudge"));
    // A pause and resume makes the map re-read what to show, and the dismissal holds for this
    // release.
    mController.pause().resume();
    assertNull(shown("live_road_update_nudge"));

    // A higher code, NEXT + 1, is what brings the nudge back after a dismissal.
    UpdateRoutes.offer(Updates.NEXT + 1, "2026.11.13-2", "", 0, false);
    UpdateChecker.checkNow(mMap, null);
    Updates.checked();
    mController.pause().resume();
    assertEquals("Version 2026.11.13-2 is available. Tap to update.",
                 Updates.find(shown("live_road_update_nudge"), TextView.class).getText().toString());
  }

  @Test
  public void forgedReleaseMetadataIsRefused() throws Exception
  {
    UpdateRoutes.offer(Updates.NEXT, "2026.11.13-1", "", 0, false);
    // forge keeps the release but spoils its metadata signature, so the check reports
    // bad_signature.
    UpdateRoutes.forge();
    mMap = Program.start().get();
    Updates.checked();
    final String[] status = new String[1];
    // The callback's status string is written into a one-element array so the lambda can hand it
    // out.
    UpdateChecker.checkNow(mMap, (s, release, required) -> status[0] = s);
    Updates.checked();
    assertEquals("bad_signature", status[0]);
    // A refused release is not stored, so load returns null and the map shows no nudge.
    assertNull(UpdateChecker.load(mMap));
    assertNull(shown("live_road_update_nudge"));
  }

  @Test
  public void settingsRowsCheckNowAndOpenTheUpdate() throws Exception
  {
    // With this first offer the install row stays hidden; only the later NEXT offer reveals it.
    start(26111201, 0);
    final UpdateSettingsFragment page = new UpdateSettingsFragment();
    // commitNow attaches the page synchronously, so its preferences exist before findPreference is
    // called.
    mMap.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
    final Preference install = page.findPreference("app_update_install");
    assertFalse(install.isVisible());

    UpdateRoutes.offer(Updates.NEXT, "2026.11.13-1", "", 0, false);
    // Check-now runs a fresh check against the release just offered; Updates.checked then waits
    // for it and delivers its result to the page.
    page.findPreference("app_update_check_now").performClick();
    Updates.checked();
    assertTrue(page.findPreference("app_update_check_now").getSummary().toString().startsWith("Last checked"));
    assertTrue(install.isVisible());
    assertEquals("Version 2026.11.13-1 is available", install.getTitle().toString());
    install.performClick();
    assertEquals(UpdateActivity.class.getName(), shadowOf(mMap).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void archiveMustBeThisAppAtTheAdvertisedVersionSignedByItsKey() throws Exception
  {
    final Context context = RuntimeEnvironment.getApplication();
    final File other = new File(context.getCacheDir(), "other.apk");
    // makeApk builds an archive with a chosen package, version code and key; each of the three
    // files below breaks exactly one rule.
    Files.write(other.toPath(), UpdateRoutes.makeApk("app.someone.else", Updates.NEXT, "x", false));
    assertEquals("other package app.someone.else", failure(() -> verify(context, other, Updates.NEXT)));
    final File later = new File(context.getCacheDir(), "later.apk");
    Files.write(later.toPath(), UpdateRoutes.makeApk(UpdateRoutes.PACKAGE, Updates.NEXT + 1, "x", false));
    assertEquals("versionCode differs from the manifest", failure(() -> verify(context, later, Updates.NEXT)));
    final File junk = new File(context.getCacheDir(), "junk.apk");
    // A four-byte file is too short to be read as a package.
    Files.write(junk.toPath(), new byte[] {'P', 'K', 0, 0});
    assertEquals("not an APK", failure(() -> verify(context, junk, Updates.NEXT)));

    // An update signed by someone else arrives whole, and is still refused and deleted.
    UpdateRoutes.offer(Updates.NEXT + 2, "2026.11.13-3", "", 0, true);
    mMap = Program.start().get();
    Updates.checked();
    try
    {
      // Called directly with the stored release and no progress callback; it must throw rather
      // than return a file.
      UpdateDownloader.downloadAndVerify(mMap, UpdateChecker.load(mMap), null);
      fail("verified");
    }
    catch (IOException e)
    {
      assertEquals("signed by another key", e.getMessage());
    }
    // The refused archive is deleted from the updates folder.
    assertEquals(0, Updates.downloads(mMap).length);
  }

  /**
   * Wraps the checked IOException so the call fits a Runnable for failure(). The Release carries
   * the given version code, with its other fields set to fixed strings and zero.
   */
  private static void verify(Context context, File apk, long versionCode)
  {
    try
    {
      UpdateDownloader.verifyPackage(context, apk, new UpdateChecker.Release(versionCode, "x", "", "", 0, ""));
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }

  @Test
  public void partialDownloadResumesAndABadOneStartsOver() throws Exception
  {
    // A version code of its own, NEXT + 3, so this test's files do not collide with those of other
    // tests.
    start(Updates.NEXT + 3, 0);
    final UpdateChecker.Release release = UpdateChecker.load(mMap);
    final File dir = new File(mMap.getCacheDir(), "updates");
    final File part = new File(dir, "LiveRoad-" + release.versionCode + ".apk.part");
    // A first full download supplies the reference bytes.
    final File whole = UpdateDownloader.downloadAndVerify(mMap, release, null);
    final byte[] apk = Files.readAllBytes(whole.toPath());

    // The first half survived an earlier attempt: the rest is fetched and the whole verified.
    Files.write(part.toPath(), Arrays.copyOf(apk, apk.length / 2));
    // The call resumes from the .part file, so its result must equal the full archive byte for
    // byte.
    assertTrue(Arrays.equals(apk, Files.readAllBytes(UpdateDownloader.downloadAndVerify(mMap, release, null).toPath())));

    // A first half that went bad fails the SHA-256 and is dropped, so the next attempt starts clean.
    final byte[] bad = Arrays.copyOf(apk, apk.length / 2);
    // Flipping one bit of byte 10 keeps the length but changes the hash.
    bad[10] ^= 1;
    Files.write(part.toPath(), bad);
    try
    {
      UpdateDownloader.downloadAndVerify(mMap, release, null);
      fail("verified");
    }
    catch (IOException e)
    {
      assertEquals("SHA-256 mismatch", e.getMessage());
    }
    // The .part file is removed on a mismatch, so the next call does not resume from bad bytes.
    assertFalse(part.exists());
    // With the .part file gone, a clean download verifies.
    assertTrue(UpdateDownloader.downloadAndVerify(mMap, release, null).isFile());
  }

  @Test
  public void installWaitsForTheUserToAllowInstallingApps() throws Exception
  {
    // Install permission is withdrawn before the screen opens, so the button ends up asking the
    // user to allow installs.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setCanRequestPackageInstalls(false);
    start(Updates.NEXT, 0);
    // Built without the notification's intent, so the screen works from the release stored by
    // start().
    final ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class).setup();
    final UpdateActivity screen = controller.get();
    final Button button = Updates.find(screen.getWindow().getDecorView(), Button.class);
    button.performClick();
    // Waits until the screen finds it may not install and relabels its button.
    Updates.waitFor(() -> "Allow installs".contentEquals(button.getText()));
    button.performClick();
    final Intent allow = shadowOf(screen).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.getAction());
    // The settings page opens for this app's own package.
    assertEquals("package:app.roadgoose.web", allow.getDataString());

    shadowOf(screen.getPackageManager()).setCanRequestPackageInstalls(true);
    // On resume with the permission now granted, the screen goes straight to the installer without
    // another tap.
    controller.pause().resume();
    assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
  }

  @Test
  public void autoUpdateKeepsToItsSwitch() throws Exception
  {
    // Wi-Fi from the start, so only the switch keeps the startup check from downloading.
    Updates.network(true);
    // Turned off before start(), so the startup check already sees the switch off.
    AutoUpdater.setEnabled(RuntimeEnvironment.getApplication(), false);
    start(Updates.NEXT + 4, 0);
    assertEquals(0, Updates.downloads(mMap).length);

    // Turned off once the update is downloaded, leaving the app does not install it.
    AutoUpdater.setEnabled(mMap, true);
    UpdateChecker.checkNow(mMap, null);
    Updates.checked();
    Updates.autoDownloaded();
    // Exactly one file: the verified archive, with no .part file left over.
    assertEquals(1, Updates.downloads(mMap).length);
    AutoUpdater.setEnabled(mMap, false);
    // This background move opens a session when the switch is on, as the jobs test shows; with it
    // off, no session may appear.
    Updates.background();
    Updates.autoDownloaded();
    assertTrue(mMap.getPackageManager().getPackageInstaller().getMySessions().isEmpty());
  }

  @Test
  public void autoUpdateWaitsForTheTripToEnd() throws Exception
  {
    Updates.network(true);
    // On Wi-Fi the startup check downloads at once.
    start(Updates.NEXT + 5, 0);
    Updates.autoDownloaded();
    final PackageInstaller installer = mMap.getPackageManager().getPackageInstaller();
    // No routing stand-in drives a trip yet: the test puts the route into navigation itself.
    final Class<?> state = Class.forName("app.quadetix.sdk.routing.RoutingController$State");
    // Puts the routing controller's private state into NAVIGATION by reflection.
    ReflectionHelpers.setField(RoutingController.get(), "mState", ReflectionHelpers.getStaticField(state, "NAVIGATION"));
    try
    {
      Updates.background();
      Updates.autoDownloaded();
      assertTrue(installer.getMySessions().isEmpty());
    }
    finally
    {
      // Reset in finally, so a failed assertion does not leave the shared controller navigating
      // for later tests.
      ReflectionHelpers.setField(RoutingController.get(), "mState", ReflectionHelpers.getStaticField(state, "NONE"));
    }
    // With the trip over, the same background move opens one session, so navigation alone held the
    // install back.
    Updates.background();
    Updates.autoDownloaded();
    assertEquals(1, installer.getMySessions().size());
  }

  @Test
  public void installResultsOfferTheSystemPromptOrTheUpdateScreen()
  {
    final Context context = RuntimeEnvironment.getApplication();
    final Intent prompt = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    // The receiver is called directly with the extras PackageInstaller sends.
    new AutoUpdateReceiver().onReceive(context, new Intent()
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, prompt));
    // On pending user action, notification 19539 wraps the system's confirm prompt, so a tap opens
    // that prompt.
    assertEquals(prompt.getAction(), shadowOf(Updates.notification(19539).contentIntent).getSavedIntent().getAction());

    // A failure status, here a conflict, falls back to a notification that opens UpdateActivity.
    new AutoUpdateReceiver().onReceive(context, new Intent()
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT));
    // It takes the place of the earlier notification under the same id.
    final Notification ready = Updates.notification(19539);
    assertEquals("Update ready to install", ready.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(UpdateActivity.class.getName(),
                 shadowOf(ready.contentIntent).getSavedIntent().getComponent().getClassName());
  }
}
