package app.quadetix.convoy;

import static app.quadetix.convoy.ConvoyScreens.press;
import static app.quadetix.convoy.ConvoyScreens.type;
import static app.quadetix.convoy.ConvoyScreens.open;
import static app.quadetix.convoy.ShareDriveScreens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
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

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.natives.ShadowConvoy;
import app.quadetix.sdk.convoy.Convoy;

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
}
