/*
 * Tests the gaggle feature from a started map activity: before every test the convoy state is
 * reset as for a new process, and the program is started through its launcher. Tests drive
 * ConvoyActivity and the screens it opens by the visible text of their fields and buttons, read
 * them back with shows, and check state through the JSON that ConvoyController.getState returns,
 * as well as toasts and started services and activities. The other phones in a gaggle are played
 * through ShadowConvoy calls that host, join, talk or add stops. The helpers host, hostWithBea and
 * planRoute build the common starting points, and ShareDriveScreens.idle or short sleep loops let
 * queued and background work finish before the checks.
 */
package app.quadetix.convoy;

import static app.quadetix.convoy.ConvoyScreens.press;
import static app.quadetix.convoy.ConvoyScreens.type;
import static app.quadetix.convoy.ConvoyScreens.open;
import static app.quadetix.convoy.ConvoyScreens.openGaggle;
import static app.quadetix.convoy.ShareDriveScreens.shows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.session.MediaSession;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.appcompat.app.AlertDialog;
import androidx.camera.lifecycle.ProcessCameraProvider;

import app.quadetix.MwmActivity;
import app.quadetix.MwmApplication;
import app.quadetix.Program;
import app.quadetix.R;
import app.quadetix.natives.ShadowConvoy;
import app.quadetix.placepage.PlacePageJobsTest;
import app.quadetix.sdk.bike.BikeMode;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.sdk.convoy.Convoy;
import app.quadetix.sdk.routing.RoutingController;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.time.Duration;

/** The gaggle, from the map screen. */
@RunWith(RobolectricTestRunner.class)
public class ConvoyJobsTest
{
  /**
   * The Robolectric application, whose shadow keeps the queues of started and stopped services and
   * activities and the granted permissions these tests read.
   */
  private final Application mApp = RuntimeEnvironment.getApplication();
  /**
   * Kept so that tests can hand the map new intents and pause and resume it.
   */
  private ActivityController<MwmActivity> mProgram;
  private MwmActivity mMap;

  @Before
  public void setUp() throws Exception
  {
    // Runs before Program.start, so the program starts against convoy state as a new process would
    // find it.
    ConvoyScreens.freshProcess();
    mProgram = Program.start();
    mMap = mProgram.get();
  }


  @Test
  public void createAGaggle()
  {
    final ConvoyActivity screen = openGaggle(mMap);
    type(screen, "Your name", "Dana");
    type(screen, "Gaggle name", "Coast run");
    press(screen, "Start a gaggle");

    // The checks look for quoted strings, so each must match a whole shown text, such as the
    // member line joined with middle dots.
    final String s = shows(screen);
    assertTrue(s, s.contains("\"Coast run\"") && s.contains("\"Dana \u00b7 host \u00b7 you\""));
    // A started gaggle has an invite link in the app's own liveroad scheme.
    assertTrue(ConvoyController.getState().optString("invite_url").startsWith("liveroad://convoy/join#"));
    // Starting the gaggle asks for ConvoyService, which the application's shadow records instead
    // of running.
    final Intent service = shadowOf(mApp).getNextStartedService();
    assertEquals(ConvoyService.class.getName(), service.getComponent().getClassName());
  }

  @Test
  public void joinByPastedLink()
  {
    // The link for another phone's gaggle, which Ann hosts.
    final String link = ShadowConvoy.otherHost("Ann", "Lake trip");
    final ConvoyActivity screen = openGaggle(mMap);
    type(screen, "Your name", "Bo");
    // The link sits inside a sentence with a trailing full stop, so the field must find the link
    // within pasted text.
    type(screen, "Invite link", "Come along: " + link + ".");
    press(screen, "Join a gaggle");

    final String s = shows(screen);
    assertTrue(s, s.contains("\"Lake trip\"") && s.contains("Ann \u00b7 host") && s.contains("\"Bo \u00b7 you\""));
  }

  @Test
  public void joinByDeepLink()
  {
    // The same invite in web form: only the part before the '#' changes.
    final String link = ShadowConvoy.otherHost("Ann", "Lake trip").replace("liveroad://convoy/join", "https://maps-app.example/c/");
    // The map activity receives the link as a view intent, as it would from a browser, and starts
    // the gaggle screen, which open builds from the recorded intent.
    mProgram.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    final ConvoyActivity screen = open(ConvoyActivity.class, shadowOf(mMap).getNextStartedActivity());
    type(screen, "Your name", "Bo");
    // No link is typed, because the screen took it from the intent.
    press(screen, "Join a gaggle");
    assertTrue(shows(screen).contains("\"Lake trip\""));
  }

  /** Dana hosts "Coast run" from the gaggle screen. */
  private ConvoyActivity host()
  {
    final ConvoyActivity screen = openGaggle(mMap);
    type(screen, "Your name", "Dana");
    type(screen, "Gaggle name", "Coast run");
    press(screen, "Start a gaggle");
    return screen;
  }

  @Test
  public void theSessionRunsInTheBackgroundAndLeavesFromItsNotification() throws Exception
  {
    host();
    // host() queued one start of the service, and this call takes it.
    final Intent start = shadowOf(mApp).getNextStartedService();
    // Robolectric does not run a started service, so the service is built here and its start is
    // delivered by hand with start id 1.
    final ConvoyService service = Robolectric.buildService(ConvoyService.class, start).create().get();
    service.onStartCommand(start, 0, 1);
    final Notification n = shadowOf(service).getLastForegroundNotification();
    assertEquals("Gaggle", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Leave gaggle", n.actions[0].title.toString());
    assertEquals(ConvoyActivity.class.getName(),
        shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

    // Sending the notification action's pending intent queues a second start, which is delivered
    // below with start id 2.
    n.actions[0].actionIntent.send();
    service.onStartCommand(shadowOf(mApp).getNextStartedService(), 0, 2);
    ShareDriveScreens.idle();
    assertEquals("You left the gaggle.", ShadowToast.getTextOfLatestToast());
    assertFalse(Convoy.nativeIsActive());
    // The service stops itself once the gaggle is left.
    assertEquals(ConvoyService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void aSavedGaggleResumesAfterARestartOrReboot()
  {
    host();
    // Hosting saved the gaggle, and the restart below picks it up.
    assertTrue(ConvoyStore.hasSaved(mApp));
    // The app process ends; on the next start the gaggle comes back.
    ConvoyScreens.freshProcess();
    ShareDriveScreens.idle();
    assertEquals("Reconnected to Coast run", ShadowToast.getTextOfLatestToast());
    assertTrue(Convoy.nativeIsActive());

    // After a reboot the boot receiver starts the service to resume it.
    ConvoyScreens.freshProcess();
    // With a gaggle saved, the boot receiver's component is enabled.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, mApp.getPackageManager()
        .getComponentEnabledSetting(new ComponentName(mApp, ConvoyBootReceiver.class)));
    // Clearing the queue makes the next started service the one the boot receiver starts.
    shadowOf(mApp).clearStartedServices();
    new ConvoyBootReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
    // The receiver asks the service to resume the gaggle rather than start anew.
    assertEquals("app.quadetix.convoy.RESUME", shadowOf(mApp).getNextStartedService().getAction());
  }

  @Test
  public void joinByScanningTheInviteCode() throws Exception
  {
    final String link = ShadowConvoy.otherHost("Ann", "Lake trip");
    // This system property gives the camera an image of the invite's QR code, made by
    // ConvoyScreens.qrImage.
    System.setProperty(ProcessCameraProvider.IMAGE_PROPERTY, ConvoyScreens.qrImage(link).getPath());
    // The camera permission is granted beforehand, so the scan does not ask for it.
    shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
    final ConvoyActivity screen = openGaggle(mMap);
    type(screen, "Your name", "Bo");
    press(screen, "Scan invite code");

    // The scan screen is started for a result, and its intent is kept to match the result later.
    final Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
    final ConvoyScanActivity camera = open(ConvoyScanActivity.class, scan);
    // Up to 100 rounds of 50 ms, about 5 s, for the camera screen to decode the code and finish;
    // each round idles the main looper so that posted results run.
    for (int i = 0; i < 100 && !camera.isFinishing(); i++)
    {
      Thread.sleep(50);
      ShareDriveScreens.idle();
    }
    assertEquals(link, shadowOf(camera).getResultIntent().getStringExtra(ConvoyActivity.EXTRA_INVITE_URL));
    // The result is delivered back to the gaggle screen, as the system does when the camera screen
    // finishes.
    shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
    assertTrue(shows(screen).contains("\"Lake trip\""));
  }

  @Test
  public void shareAnInvite()
  {
    final ConvoyActivity screen = host();
    // The web form of the invite, which is the link that is copied, shared and offered over NFC.
    final String link = ConvoyController.getState().optString("invite_web_url");
    assertTrue(link, link.startsWith("https://maps-app.example/c/#"));
    // The invite image is found by its content description, which appears in brackets.
    assertTrue(shows(screen).contains("ImageView [Invite]"));

    press(screen, "Copy link");
    assertEquals(link, mApp.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    press(screen, "Share");
    // Share starts a chooser, and the send intent carrying the text is inside its EXTRA_INTENT.
    final Intent chooser = shadowOf(screen).getNextStartedActivity();
    assertEquals("Join my gaggle: " + link,
        chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

    // A new invite replaces the link; the old one no longer lets anyone in.
    press(screen, "New invite");
    shows(screen);
    // A new invite replaces the web link.
    assertFalse(link.equals(ConvoyController.getState().optString("invite_web_url")));
    ShadowConvoy.reset();
    // After ShadowConvoy.reset, joining with the old link fails, and the state names the reason.
    assertFalse(Convoy.nativeJoin(link, "Bo"));
    assertEquals("invite expired", ConvoyController.getState().optString("join_error"));
  }

  @Test
  public void offerTheInviteByNfc() throws Exception
  {
    host();
    final String link = ConvoyController.getState().optString("invite_web_url");
    // The service answers reader commands as an NFC tag would; setupService creates it the way the
    // system does.
    final ConvoyNfcService tag = Robolectric.setupService(ConvoyNfcService.class);
    // A reader selects the NDEF application, then the NDEF file, and reads it.
    assertArrayEquals(ConvoyNfcService.OK, tag.processCommandApdu(ConvoyNfcService.SELECT_NDEF_APP, null));
    assertArrayEquals(ConvoyNfcService.OK, tag.processCommandApdu(
        new byte[] {0, (byte) 0xA4, 0, 0x0C, 2, (byte) 0xE1, 0x04}, null));
    final byte[] read = tag.processCommandApdu(new byte[] {0, (byte) 0xB0, 0, 0, (byte) 0xF0}, null);
    // ISO-8859-1 maps every byte to one character, so binary bytes around the link cannot break
    // the decoding, and the link can be searched as text.
    final String text = new String(read, StandardCharsets.ISO_8859_1);
    // Only the part after the scheme is looked for, so the check holds whether or not the tag
    // stores the scheme in full.
    assertTrue(text, text.contains(link.substring("https://".length())));

    // Another phone, in no gaggle, reads it: the system hands the tag's link to the map screen,
    // which opens the join.
    ConvoyStore.wipe(mApp);
    ConvoyScreens.freshProcess();
    // The first two bytes of the read give the message's length, high byte first, and the message
    // follows them. With 0 and 45, the message is bytes 2 to 46. Masking the second byte keeps a
    // value above 127 from turning negative.
    final NdefMessage ndef = new NdefMessage(Arrays.copyOfRange(read, 2, 2 + (read[0] << 8 | read[1] & 0xFF)));
    // The tap carries the URI of the message's first record, as the system passes it on.
    final Intent tapped = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, ndef.getRecords()[0].toUri());
    // The manifest must route this intent to the map activity.
    assertEquals(MwmActivity.class.getName(), mApp.getPackageManager().resolveActivity(tapped, 0).activityInfo.name);
    mProgram.newIntent(tapped);
    final ConvoyActivity screen = open(ConvoyActivity.class, shadowOf(mMap).getNextStartedActivity());
    type(screen, "Your name", "Bo");
    press(screen, "Join a gaggle");
    assertTrue(shows(screen).contains("\"Coast run\""));
  }

  @Test
  public void theHostApprovesDeniesAndRemovesMembers()
  {
    final ConvoyActivity screen = host();
    final String link = ConvoyController.getState().optString("invite_url");
    // Another phone asks to join with the invite link.
    ShadowConvoy.otherJoins(link, "Bea");
    String s = shows(screen);
    assertTrue(s, s.contains("\"Bea wants to join\""));
    press(screen, "Approve");
    assertTrue(shows(screen).contains("\"Bea\""));
    assertEquals("Bea joined the gaggle.", ShadowToast.getTextOfLatestToast());

    ShadowConvoy.otherJoins(link, "Cy");
    shows(screen);
    // Denying drops Cy's request without adding Cy to the gaggle.
    press(screen, "Deny");
    s = shows(screen);
    assertFalse(s, s.contains("Cy"));

    // Remove is reached through More.
    press(screen, "More");
    press(screen, "Remove");
    assertFalse(shows(screen).contains("\"Bea"));
    assertEquals("Bea left the gaggle.", ShadowToast.getTextOfLatestToast());
  }

  /** Dana hosts and Bea, on another phone, is let in. */
  private ConvoyActivity hostWithBea()
  {
    final ConvoyActivity screen = host();
    ShadowConvoy.otherJoins(ConvoyController.getState().optString("invite_url"), "Bea");
    shows(screen);
    press(screen, "Approve");
    return screen;
  }

  @Test
  public void muteAndUnmuteGaggleVoice()
  {
    final ConvoyActivity screen = host();
    // A fresh gaggle speaks unless the voice setting is off.
    assertTrue(shows(screen).contains("\"Gaggle voice is on\""));
    press(screen, "Mute");
    assertTrue(ConvoyController.isGaggleMuted());
    press(screen, "Unmute");
    assertFalse(ConvoyController.isGaggleMuted());
  }

  @Test
  public void messagesQuickRepliesTapsAndPhrases()
  {
    final ConvoyActivity screen = hostWithBea();
    type(screen, "Message the gaggle", "Gas at exit 5");
    press(screen, "Send");
    press(screen, "On my way");
    // A quick reply and a tap both send, and the toast after the tap confirms it.
    press(screen, "Pull over");
    assertEquals("Sent", ShadowToast.getTextOfLatestToast());
    // More messages shows the longer phrases, among them Running late.
    press(screen, "More messages");
    press(screen, "Running late");
    ShadowConvoy.otherSays("Bea", "See you there");
    final String s = shows(screen);
    // The pull-over tap appears in the list in lower case, unlike its button.
    for (String line : new String[] {"Gas at exit 5", "On my way", "pull over", "Running late", "See you there"})
      assertTrue(line + "\n" + s, s.contains("\"" + line + "\""));
    // A message from another member also shows as a toast with the sender's name.
    assertEquals("Bea: See you there", ShadowToast.getTextOfLatestToast());
  }

  /** On the bike the riders' phrases take the place of the car's taps; one tapped is sent. */
  @Test
  public void riderPhrasesOnTheBike()
  {
    // Bike mode is turned on before hosting, so the screen is built with the riders' phrases.
    BikeMode.setOn(true, true);
    final ConvoyActivity screen = host();
    assertFalse(shows(screen).contains("\"Pull over\""));
    press(screen, "Car back");
    assertEquals("Sent", ShadowToast.getTextOfLatestToast());
    final String s = shows(screen);
    // Splitting on the quoted phrase gives three pieces when the phrase occurs twice inside the
    // text: once as the button and once as the sent line.
    assertTrue(s, s.contains("\"You · ") && s.split("\"Car back\"").length == 3);
  }

  @Test
  public void gaggleRouteAndStops()
  {
    final ConvoyActivity screen = host();
    // The fix sets where the host's location stop is placed.
    ShareDriveScreens.fix(45.0, -122.0);
    press(screen, "Add my location");
    press(screen, "Add map center");
    String s = shows(screen);
    // Stops are numbered in order, and the host's location is added as a regroup stop.
    assertTrue(s, s.contains("\"1. Dana's location · regroup\"") && s.contains("\"2. Map point\""));
    press(screen, "More");
    // The up arrow, reached through More, moves the map point to first place.
    press(screen, "\u2191");
    assertTrue(shows(screen).contains("\"1. Map point\""));

    press(screen, "Navigate through the stops");
    assertTrue(screen.isFinishing());
    // Pausing and resuming the map makes it take up the gaggle's route; the end point is the last
    // stop, which is now the host's location.
    mProgram.pause().resume();
    assertEquals("Dana's location", RoutingController.get().getEndPoint().getTitle());
  }

  /** While the gaggle is on, a place's page hands it to the gaggle screen, where the host adds it. */
  @Test
  public void aPlaceFromTheMapBecomesAStop()
  {
    final ConvoyActivity screen = host();
    // Selecting the place opens its page on the map, where the gaggle button shows while a gaggle
    // runs.
    PlacePageJobsTest.select(mMap, "Blue Door Cafe");
    press(mMap, "Gaggle route");
    // The page starts a second gaggle screen that carries the place and offers to add it.
    final ConvoyActivity offer = open(ConvoyActivity.class, shadowOf(mMap).getNextStartedActivity());
    press(offer, "Add Blue Door Cafe to the route");
    // The first gaggle screen then lists the place as the first stop.
    assertTrue(shows(screen).contains("\"1. Blue Door Cafe\""));
  }

  /** The host routes to a place from its page: the map asks whether to send the route to the gaggle. */
  private AlertDialog planRoute(String place)
  {
    PlacePageJobsTest.select(mMap, place);
    press(mMap, "Route here");
    ShareDriveScreens.idle();
    // Every shown dialog is searched for one that is still showing and whose message starts with
    // the new-route question for this place.
    for (Dialog d : ShadowDialog.getShownDialogs())
      if (d.isShowing() && d.findViewById(android.R.id.message) instanceof TextView message
          && message.getText().toString().startsWith("Your new route: " + place))
        return (AlertDialog) d;
    throw new AssertionError("the map asked nothing");
  }

  /** The host keeps the gaggle's route, then sends a new one, which a member joining gets. */
  @Test
  public void theHostKeepsTheGagglesRouteOrSendsItsNewOne()
  {
    final ConvoyActivity screen = host();
    // A fix gives the route plans below a start position.
    ShareDriveScreens.fix(45.5150, -122.6800);
    press(screen, "Add map center");
    // The negative button keeps the gaggle's route, so the map point stays its only stop.
    planRoute("Laurel Park").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    assertTrue(shows(screen).contains("\"1. Map point\""));

    // The host plans anew and sends that route.
    final AlertDialog ask = planRoute("Central Library");
    // The positive button sends the new route, which replaces the gaggle's stops.
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertTrue(shows(screen).contains("\"1. Central Library\""));

    // Bo's phone joins the gaggle: its route is the one the host sent.
    final String link = ConvoyController.getState().optString("invite_url");
    // Bo's phone is played by wiping the saved gaggle and restarting, then joining with the same
    // link.
    ConvoyStore.wipe(mApp);
    ConvoyScreens.freshProcess();
    final ConvoyActivity member = openGaggle(mMap);
    type(member, "Your name", "Bo");
    type(member, "Invite link", link);
    press(member, "Join a gaggle");
    final String s = shows(member);
    // The member gets the route the host sent last, not the earlier map point.
    assertTrue(s, s.contains("\"1. Central Library\"") && !s.contains("Map point"));
  }

  @Test
  public void aMemberSkipsAStopAndFollowsTheHostsRoute()
  {
    final ConvoyActivity screen = openGaggle(mMap);
    type(screen, "Your name", "Bo");
    type(screen, "Invite link", ShadowConvoy.otherHost("Ann", "Lake trip"));
    press(screen, "Join a gaggle");
    // A fix, then a pause and resume, put the map in front with a position before the host's stops
    // arrive.
    ShareDriveScreens.fix(45.0, -122.0);
    mProgram.pause().resume();
    ShadowConvoy.otherHostAddsStop("Diner", 45.1, -122.1);
    ShadowConvoy.otherHostAddsStop("Lake", 45.2, -122.2);
    // Idling lets the host's two stops reach the app.
    ShareDriveScreens.idle();
    // The host's new route is followed at once while the map shows.
    assertEquals("Lake", RoutingController.get().getEndPoint().getTitle());
    press(screen, "Skip for me");
    // Skipping marks the first stop for this member only.
    assertTrue(shows(screen).contains("\"1. Diner (skipping)\""));
  }

  @Test
  public void suggestStopsAndDecide()
  {
    // A member suggests a place handed over from the map; the host (another phone) takes it in.
    Convoy.nativeJoin(ShadowConvoy.otherHost("Ann", "Lake trip"), "Bo");
    ShareDriveScreens.idle();
    // A gaggle screen opened with a place's title and position offers to suggest that place.
    final Intent place = new Intent(mApp, ConvoyActivity.class).putExtra("place_title", "Pie Shop")
        .putExtra("place_lat", 45.2).putExtra("place_lon", -122.2);
    final ConvoyActivity member = Robolectric.buildActivity(ConvoyActivity.class, place).setup().get();
    press(member, "Suggest Pie Shop to the gaggle");
    // The host on the other phone approves the suggestion, and the stop joins the route.
    assertEquals("Ann approved your stop, Pie Shop.", ShadowToast.getTextOfLatestToast());
    assertTrue(shows(member).contains("\"1. Pie Shop\""));
    // The membership ends, so the second part starts hosting with no gaggle running.
    Convoy.nativeEndOrLeave();
    ShareDriveScreens.idle();

    // The host decides a member's suggestion from its card.
    final ConvoyActivity screen = hostWithBea();
    // Bea's suggestion shows in its own card until the host decides on it.
    ShadowConvoy.otherSuggests("Bea", "Blue Diner", 45.1, -122.1);
    assertTrue(shows(screen).contains("\"Suggested stops\""));
    press(screen, "Add stop");
    assertTrue(shows(screen).contains("\"1. Blue Diner\""));
  }

  @Test
  public void regroupAtAStop()
  {
    final ConvoyActivity screen = host();
    ShareDriveScreens.fix(45.0, -122.0);
    // The host's location at the fix becomes a regroup stop.
    press(screen, "Add my location");
    // A move of 0.0005° of latitude, about 56 m, keeps the host at the stop, so the screen asks
    // the gaggle to regroup there.
    ShareDriveScreens.fix(45.0005, -122.0);
    final String s = shows(screen);
    assertTrue(s, s.contains("\"Regroup at Dana's location\""));
    press(screen, "Everyone's here. Continue");
    assertEquals("Everyone is at Dana's location.", ShadowToast.getTextOfLatestToast());
    // Once the host continues, the regroup card is gone.
    assertFalse(shows(screen).contains("Regroup at"));
  }

  @Test
  public void rosterBoardAndMapCard()
  {
    final ConvoyActivity screen = hostWithBea();
    ShareDriveScreens.fix(45.0, -122.0);
    // Bea is 0.01° of latitude north of the host, about 1.11 km, which the roster shows rounded as
    // 1.1 km.
    ShadowConvoy.otherAt("Bea", 45.01, -122.0);
    // The screen asks for a new map card every 10 s; dots on it redraw the page.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    final String s = shows(screen);
    assertTrue(s, s.contains("\"Bea \u00b7 1.1 km away\"") && s.contains("\"Gaggle board\""));
    // The map card is found by its content description.
    assertTrue(s, s.contains("GaggleMapCard [Gaggle map]"));
  }

  @Test
  public void gaggleSettings()
  {
    final ConvoyActivity screen = host();
    press(screen, "More");
    press(screen, "I'm a passenger");
    // The passenger flag is kept in the gaggle state.
    assertTrue(ConvoyController.getState().optBoolean("passenger"));
    // With auto-add on, nobody waits for the host.
    press(screen, "Add suggested stops automatically");
    ShadowConvoy.otherJoins(ConvoyController.getState().optString("invite_url"), "Bea");
    // Bea is in at once, with no Approve pressed.
    assertTrue(shows(screen).contains("\"Bea\""));
    press(screen, "Gap alert: Off");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
    // Choosing list position 1, the second item, stores the gap alert as 1.
    assertEquals("1", Convoy.nativeGetGapAlert());
    ShareDriveScreens.fix(45.0, -122.0);
    // Bea is 0.02° of latitude, about 2.2 km, away from the host's fix, which sets off the gap
    // alert below.
    ShadowConvoy.otherAt("Bea", 45.02, -122.0);
    ShareDriveScreens.idle();
    assertEquals("Bea is 1 kilometres behind.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void endTheGaggleAndShareTheRecap()
  {
    final ConvoyActivity screen = host();
    press(screen, "End gaggle");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The end is confirmed in its dialog, and idling lets the ending finish and the recap start.
    ShareDriveScreens.idle();
    // The recap shows up in the application's queue of started activities, not in the gaggle
    // screen's queue.
    final TripRecapActivity recap = open(TripRecapActivity.class, shadowOf(mApp).getNextStartedActivity());
    assertTrue(shows(recap).contains("\"Coast run\""));
    press(recap, "Share recap");
    final Intent share = shadowOf(recap).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    // The recap is shared as a PNG image through a content URI.
    assertEquals("image/png", share.getType());
    assertEquals("content://app.roadgoose.web.provider/share/roadgoose-gaggle-recap.png",
        share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
  }

  @Test
  public void pushToTalkSendsAndTheOthersTalkPlays() throws Exception
  {
    final ConvoyActivity screen = hostWithBea();
    // The microphone hears a steady tone; the speaker keeps what it is given.
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
    {
      @Override
      public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking)
      {
        // Every byte read is 0x35, so the playback can be traced back to this source.
        Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0x35);
        // A microphone gives 20 ms of 8 kHz PCM16 (320 bytes) every 20 ms.
        try
        {
          // 8 kHz PCM16 is 16 bytes per millisecond, so a 320-byte read sleeps 20 ms, as a
          // microphone would take.
          Thread.sleep(sizeInBytes / 16);
        }
        catch (InterruptedException e)
        {
          return 0;
        }
        return sizeInBytes;
      }
    });
    final ByteArrayOutputStream played = new ByteArrayOutputStream();
    // Every buffer written to any audio track is collected for the checks below.
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));

    press(screen, "Talk");
    assertTrue(ConvoyController.get().isTalking());
    // 300 ms of real time lets the recorder read about fifteen 20 ms chunks.
    Thread.sleep(300);
    ConvoyScreens.click(screen, "Stop talking");
    // Bea's phone plays our talk back as hers: the map shows who talks, and the speaker plays it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    // The map screen's text is read through Program.describe, because the talking notice shows on
    // the map, not on the gaggle screen.
    assertTrue(Program.describe(mMap.getWindow().getDecorView()).contains("\"Bea is talking\""));
    // Up to 100 waits of 20 ms, about 2 s, for the speaker to be given data.
    for (int i = 0; i < 100 && played.size() == 0; i++)
      Thread.sleep(20);
    assertTrue(played.size() > 0);
    // The first byte played is the tone byte the microphone gave.
    assertEquals(0x35, played.toByteArray()[0]);
  }

  @Test
  public void theGaggleTalksOverBluetoothWithoutTheRelay() throws Exception
  {
    // Advertising, scanning and connecting each need their own Bluetooth permission.
    shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT);
    final BluetoothAdapter adapter = mApp.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    final ConvoyActivity screen = hostWithBea();
    // As in the background test, the service is built by hand and given the start that host()
    // queued.
    final Intent start = shadowOf(mApp).getNextStartedService();
    Robolectric.buildService(ConvoyService.class, start).create().get().onStartCommand(start, 0, 1);
    // The mesh advertises its link beacon and listens for the others' adverts.
    assertTrue(shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids()
        .contains(new ParcelUuid(GaggleMeshGatt.SERVICE)));

    // Bea's phone sends a message in its advert; we hear it with no relay.
    final byte[] packet = ShadowConvoy.otherMeshMessage("Bea", "Tunnel ahead");
    final ByteArrayOutputStream advert = new ByteArrayOutputStream();
    // One advertising data structure: the length byte counts everything after it, which is three
    // 0xFF bytes and the packet, so a 20-byte packet gives 23.
    advert.write(packet.length + 3);
    advert.write(0xFF);
    advert.write(0xFF);
    advert.write(0xFF);
    advert.write(packet);
    // A scan result from a made-up device with an RSSI of -60, carrying the advert parsed as a
    // scan record.
    final ScanResult heard = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), 0, 1, 0, 0, 0, -60, 0,
        ScanRecord.parseFromBytes(advert.toByteArray()), 0);
    // The result goes to every scan callback the app registered, as the scanner would send it.
    for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
      scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, heard);
    // Up to 50 rounds of 20 ms, about 1 s, for the state to report the Bluetooth link as live.
    for (int i = 0; i < 50 && !ConvoyController.getState().optBoolean("bluetooth_live"); i++)
    {
      Thread.sleep(20);
      ShareDriveScreens.idle();
    }
    assertEquals("Bea: Tunnel ahead", ShadowToast.getTextOfLatestToast());
    assertTrue(shows(screen).contains("\"Tunnel ahead\""));
  }

  @Test
  public void theMapBarShowsTheGaggleAndTheWheelKeyTalks() throws Exception
  {
    // Wheel talk is turned on before hosting, and the steering-wheel key below relies on it.
    MwmApplication.prefs(mApp).edit().putBoolean("pref_gaggle_wheel_talk", true).apply();
    host();
    ShadowConvoy.otherJoins(ConvoyController.getState().optString("invite_url"), "Bea");
    ShareDriveScreens.idle();
    // The map's gaggle chip says who waits (the status line leaves that to the chip), and a tap on
    // it opens the gaggle screen.
    final TextView status = mMap.findViewById(R.id.chip_gaggle);
    // The chip shows the pending join request.
    assertEquals("Bea wants to join", status.getText().toString());
    assertTrue(status.isShown());
    status.performClick();
    assertEquals(ConvoyActivity.class.getName(), shadowOf(mMap).getNextStartedActivity().getComponent().getClassName());

    // A steering-wheel media key toggles talk while the gaggle runs: the system hands the key to
    // the active session's callback (Robolectric has no media-key routing, so it is called here).
    final Field handler = MediaSession.class.getDeclaredField("mCallback");
    // MediaSession keeps its callback behind a private wrapper, and its mCallback field holds that
    // wrapper.
    handler.setAccessible(true);
    final Object messages = handler.get(SteeringWheelTalk.sSession);
    // The wrapper's own mCallback field holds the MediaSession.Callback that the app set.
    final Field callback = messages.getClass().getDeclaredField("mCallback");
    callback.setAccessible(true);
    ((MediaSession.Callback) callback.get(messages)).onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
    // A headset-hook key press toggles talk on.
    assertTrue(ConvoyController.get().isTalking());
    // Toggling again ends the talk that the key started.
    ConvoyController.get().toggleTalk(mApp);
  }

  @Test
  public void stopsAheadOnTheRoute()
  {
    final ConvoyActivity screen = host();
    ShareDriveScreens.fix(45.5150, -122.6800);
    // A car route from the fix to a park a little to the north-east.
    mMap.startLocationToPointByCar(MapObject.createMapObject(FeatureId.EMPTY, 1, "Park", "", 45.5300, -122.6700));
    ShareDriveScreens.idle();
    press(screen, "Find stops ahead");
    final StopsAheadActivity stops = open(StopsAheadActivity.class, shadowOf(screen).getNextStartedActivity());
    final String s = shows(stops);
    // Oak Street Fuel lies ahead on the route, and Blue Door Cafe does not appear.
    assertTrue(s, s.contains("\"Oak Street Fuel\"") && !s.contains("Blue Door Cafe"));

    // The host picks the station: it joins the gaggle's route.
    ((View) ConvoyScreens.text(stops, "Oak Street Fuel").getParent().getParent()).performClick();
    // The station's row is selected first, by clicking the text view's grandparent, and then it is
    // added.
    press(stops, "Add to route");
    assertEquals("Added to the route", ShadowToast.getTextOfLatestToast());
    // The picked station becomes the gaggle's first stop.
    assertTrue(shows(screen).contains("\"1. Oak Street Fuel\""));
  }
}
