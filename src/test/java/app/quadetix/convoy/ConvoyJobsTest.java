package app.quadetix.convoy;

import static app.quadetix.convoy.ConvoyScreens.press;
import static app.quadetix.convoy.ConvoyScreens.type;
import static app.quadetix.convoy.ConvoyScreens.open;
import static app.quadetix.convoy.ShareDriveScreens.shows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import androidx.camera.lifecycle.ProcessCameraProvider;

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.natives.ShadowConvoy;
import app.quadetix.sdk.convoy.Convoy;

import java.nio.charset.StandardCharsets;

/** C1-C21 the gaggle, from the map screen. */
@RunWith(RobolectricTestRunner.class)
public class ConvoyJobsTest
{
  private final Application mApp = RuntimeEnvironment.getApplication();
  private ActivityController<MwmActivity> mProgram;
  private MwmActivity mMap;

  @Before
  public void setUp() throws Exception
  {
    ConvoyScreens.freshProcess();
    mProgram = Program.start();
    mMap = mProgram.get();
  }

  /** The goose menu's gaggle tile opens the gaggle screen. */
  private ConvoyActivity openGaggle()
  {
    mMap.onConvoyOptionSelected();
    return open(ConvoyActivity.class, shadowOf(mMap).getNextStartedActivity());
  }

  @Test
  public void createAGaggle()
  {
    final ConvoyActivity screen = openGaggle();
    type(screen, "Your name", "Dana");
    type(screen, "Gaggle name", "Coast run");
    press(screen, "Start a gaggle");

    final String s = shows(screen);
    assertTrue(s, s.contains("\"Coast run\"") && s.contains("\"Dana \u00b7 host \u00b7 you\""));
    assertTrue(ConvoyController.getState().optString("invite_url").startsWith("liveroad://convoy/join#"));
    final Intent service = shadowOf(mApp).getNextStartedService();
    assertEquals(ConvoyService.class.getName(), service.getComponent().getClassName());
  }

  @Test
  public void joinByPastedLink()
  {
    final String link = ShadowConvoy.otherHost("Ann", "Lake trip");
    final ConvoyActivity screen = openGaggle();
    type(screen, "Your name", "Bo");
    type(screen, "Invite link", "Come along: " + link + ".");
    press(screen, "Join a gaggle");

    final String s = shows(screen);
    assertTrue(s, s.contains("\"Lake trip\"") && s.contains("Ann \u00b7 host") && s.contains("\"Bo \u00b7 you\""));
  }

  @Test
  public void joinByDeepLink()
  {
    final String link = ShadowConvoy.otherHost("Ann", "Lake trip").replace("liveroad://convoy/join", "https://maps-app.example/c/");
    mProgram.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    final ConvoyActivity screen = open(ConvoyActivity.class, shadowOf(mMap).getNextStartedActivity());
    type(screen, "Your name", "Bo");
    press(screen, "Join a gaggle");
    assertTrue(shows(screen).contains("\"Lake trip\""));
  }

  /** Dana hosts "Coast run" from the gaggle screen. */
  private ConvoyActivity host()
  {
    final ConvoyActivity screen = openGaggle();
    type(screen, "Your name", "Dana");
    type(screen, "Gaggle name", "Coast run");
    press(screen, "Start a gaggle");
    return screen;
  }

  @Test
  public void theSessionRunsInTheBackgroundAndLeavesFromItsNotification() throws Exception
  {
    host();
    final Intent start = shadowOf(mApp).getNextStartedService();
    final ConvoyService service = Robolectric.buildService(ConvoyService.class, start).create().get();
    service.onStartCommand(start, 0, 1);
    final Notification n = shadowOf(service).getLastForegroundNotification();
    assertEquals("Gaggle", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Leave gaggle", n.actions[0].title.toString());

    n.actions[0].actionIntent.send();
    service.onStartCommand(shadowOf(mApp).getNextStartedService(), 0, 2);
    ShareDriveScreens.idle();
    assertEquals("You left the gaggle.", ShadowToast.getTextOfLatestToast());
    assertFalse(Convoy.nativeIsActive());
    assertEquals(ConvoyService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void aSavedGaggleResumesAfterARestartOrReboot()
  {
    host();
    assertTrue(ConvoyStore.hasSaved(mApp));
    // The app process ends; on the next start the gaggle comes back.
    ConvoyScreens.freshProcess();
    ShareDriveScreens.idle();
    assertEquals("Reconnected to Coast run", ShadowToast.getTextOfLatestToast());
    assertTrue(Convoy.nativeIsActive());

    // After a reboot the boot receiver starts the service to resume it.
    ConvoyScreens.freshProcess();
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, mApp.getPackageManager()
        .getComponentEnabledSetting(new ComponentName(mApp, ConvoyBootReceiver.class)));
    shadowOf(mApp).clearStartedServices();
    new ConvoyBootReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertEquals("app.quadetix.convoy.RESUME", shadowOf(mApp).getNextStartedService().getAction());
  }

  @Test
  public void joinByScanningTheInviteCode() throws Exception
  {
    final String link = ShadowConvoy.otherHost("Ann", "Lake trip");
    System.setProperty(ProcessCameraProvider.IMAGE_PROPERTY, ConvoyScreens.qrImage(link).getPath());
    shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
    final ConvoyActivity screen = openGaggle();
    type(screen, "Your name", "Bo");
    press(screen, "Scan invite code");

    final Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
    final ConvoyScanActivity camera = open(ConvoyScanActivity.class, scan);
    for (int i = 0; i < 100 && !camera.isFinishing(); i++)
    {
      Thread.sleep(50);
      ShareDriveScreens.idle();
    }
    assertEquals(link, shadowOf(camera).getResultIntent().getStringExtra(ConvoyActivity.EXTRA_INVITE_URL));
    shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
    assertTrue(shows(screen).contains("\"Lake trip\""));
  }

  @Test
  public void shareAnInvite()
  {
    final ConvoyActivity screen = host();
    final String link = ConvoyController.getState().optString("invite_web_url");
    assertTrue(link, link.startsWith("https://maps-app.example/c/#"));
    assertTrue(shows(screen).contains("ImageView [Invite]"));

    press(screen, "Copy link");
    assertEquals(link, mApp.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    press(screen, "Share");
    final Intent chooser = shadowOf(screen).getNextStartedActivity();
    assertEquals("Join my gaggle: " + link,
        chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

    // A new invite replaces the link; the old one no longer lets anyone in.
    press(screen, "New invite");
    shows(screen);
    assertFalse(link.equals(ConvoyController.getState().optString("invite_web_url")));
    ShadowConvoy.reset();
    assertFalse(Convoy.nativeJoin(link, "Bo"));
    assertEquals("invite expired", ConvoyController.getState().optString("join_error"));
  }

  @Test
  public void offerTheInviteByNfc()
  {
    host();
    final String link = ConvoyController.getState().optString("invite_web_url");
    final ConvoyNfcService tag = Robolectric.setupService(ConvoyNfcService.class);
    // A reader selects the NDEF application, then the NDEF file, and reads it.
    assertArrayEquals(ConvoyNfcService.OK, tag.processCommandApdu(ConvoyNfcService.SELECT_NDEF_APP, null));
    assertArrayEquals(ConvoyNfcService.OK, tag.processCommandApdu(
        new byte[] {0, (byte) 0xA4, 0, 0x0C, 2, (byte) 0xE1, 0x04}, null));
    final byte[] read = tag.processCommandApdu(new byte[] {0, (byte) 0xB0, 0, 0, (byte) 0xF0}, null);
    final String text = new String(read, StandardCharsets.ISO_8859_1);
    assertTrue(text, text.contains(link.substring("https://".length())));
  }

  @Test
  public void theHostApprovesDeniesAndRemovesMembers()
  {
    final ConvoyActivity screen = host();
    final String link = ConvoyController.getState().optString("invite_url");
    ShadowConvoy.otherJoins(link, "Bea");
    String s = shows(screen);
    assertTrue(s, s.contains("\"Bea wants to join\""));
    press(screen, "Approve");
    assertTrue(shows(screen).contains("\"Bea\""));
    assertEquals("Bea joined the gaggle.", ShadowToast.getTextOfLatestToast());

    ShadowConvoy.otherJoins(link, "Cy");
    shows(screen);
    press(screen, "Deny");
    s = shows(screen);
    assertFalse(s, s.contains("Cy"));

    press(screen, "More");
    press(screen, "Remove");
    assertFalse(shows(screen).contains("\"Bea"));
    assertEquals("Bea left the gaggle.", ShadowToast.getTextOfLatestToast());
  }
}
