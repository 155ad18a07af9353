/*
 * Robolectric tests of the gaggle rules, run through the real screens, the link parser, the voice
 * gate and the saved files. Each test resets the process-wide controller and native shadow, then
 * starts the app and drives the map screen. The ConvoyScreens helpers tap buttons and fill fields
 * found by their visible words, and idle runs pending work between steps. Results are read from
 * toasts, from the quoted text a screen shows, from the controller's JSON state and from the
 * native getters. The voice gate test drives the gate object alone, with explicit millisecond
 * times.
 */
package app.quadetix.convoy;

import static app.quadetix.convoy.ConvoyScreens.open;
import static app.quadetix.convoy.ConvoyScreens.openGaggle;
import static app.quadetix.convoy.ConvoyScreens.press;
import static app.quadetix.convoy.ConvoyScreens.type;
import static app.quadetix.convoy.ShareDriveScreens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.natives.ShadowConvoy;
import app.quadetix.sdk.convoy.Convoy;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The rules the gaggle jobs rest on: names and relays, invite links, the voice gate, the sealed save. */
@RunWith(RobolectricTestRunner.class)
public class ConvoyRulesTest
{
  private final Application mApp = RuntimeEnvironment.getApplication();
  /**
   * Kept so later steps can hand new intents to the running map screen, as a link opened from
   * outside the app would.
   */
  private ActivityController<MwmActivity> mProgram;
  private MwmActivity mMap;

  @Before
  public void setUp() throws Exception
  {
    // Must come before the app starts, since the controller outlives a test and would otherwise
    // carry the last test's gaggle and listeners.
    ConvoyScreens.freshProcess();
    mProgram = Program.start();
    mMap = mProgram.get();
  }


  @Test
  public void aNameOf1To32AndAnHttpsRelayAreNeeded()
  {
    final ConvoyActivity screen = openGaggle(mMap);
    press(screen, "Start a gaggle");
    // The first press comes with the name field still empty; the second uses 33 characters, one
    // over the limit, and gets the same toast.
    assertEquals("Enter your name (up to 32 characters).", ShadowToast.getTextOfLatestToast());
    type(screen, "Your name", "x".repeat(33));
    press(screen, "Start a gaggle");
    assertEquals("Enter your name (up to 32 characters).", ShadowToast.getTextOfLatestToast());

    type(screen, "Your name", "Dana");
    press(screen, "Use a custom relay");
    type(screen, "https://relay.example", "http://relay.lan");
    press(screen, "Start a gaggle");
    assertEquals("The relay URL must start with https://", ShadowToast.getTextOfLatestToast());
    // The refused start stored nothing: there is no display name and no gaggle is active.
    assertEquals("", Convoy.nativeGetDisplayName());
    assertFalse(Convoy.nativeIsActive());

    // Without a gaggle name the gaggle takes the user's.
    type(screen, "https://relay.example", "https://relay.lan");
    press(screen, "Start a gaggle");
    assertEquals("https://relay.lan", Convoy.nativeGetRelayUrl());
    // shows wraps each visible text in quotes; the member row joins name, role and "you" with
    // middle dots.
    assertTrue(shows(screen).contains("\"Dana \u00b7 host \u00b7 you\""));
    assertEquals("Dana", ConvoyController.getState().optString("convoy_name"));
  }

  @Test
  public void inviteLinks()
  {
    assertTrue(ConvoyLinks.isInviteLink("liveroad://convoy/join#abc"));
    // A link with an empty fragment is refused, so the part after '#' must be non-empty.
    assertFalse(ConvoyLinks.isInviteLink("liveroad://convoy/join#"));
    assertTrue(ConvoyLinks.isInviteLink("https://maps-app.example/c/#abc"));
    // Refused: an empty fragment, user info before the host, an extra path segment, a query in
    // place of the path, and plain http.
    for (String bad : new String[] {"https://maps-app.example/c/#", "https://evil@maps-app.example/c/#abc",
        "https://maps-app.example/x/c/#abc", "https://maps-app.example?c/#abc", "http://maps-app.example/c/#abc"})
      assertFalse(bad, ConvoyLinks.isInviteLink(bad));
    // The earliest link in shared text, without the punctuation around it.
    assertEquals("https://a.example/c/#x1", ConvoyLinks.find("Join (https://a.example/c/#x1). or liveroad://convoy/join#y"));
    // An https link that is not an invite is skipped, and the trailing "!" is dropped.
    assertEquals("liveroad://convoy/join#y", ConvoyLinks.find("see https://a.example/about then liveroad://convoy/join#y!"));
    // With no link found the result is an empty string, not null.
    assertEquals("", ConvoyLinks.find("no link here"));

    final ConvoyActivity screen = openGaggle(mMap);
    type(screen, "Your name", "Bo");
    // A drive-share link (path /d/) is well formed but is not a gaggle invite.
    type(screen, "Invite link", "https://maps-app.example/d/#drive");
    press(screen, "Join a gaggle");
    assertEquals("That isn't a valid gaggle invite link.", ShadowToast.getTextOfLatestToast());
    // A link no relay issued fails; one replaced by a new invite says it expired.
    type(screen, "Invite link", "liveroad://convoy/join#nobody");
    press(screen, "Join a gaggle");
    assertTrue(shows(screen).contains("\"Could not join the gaggle.\""));

    // An invite opened while already in a gaggle never replaces it.
    Convoy.nativeJoin(ShadowConvoy.otherHost("Ann", "Lake trip"), "Bo");
    ShareDriveScreens.idle();
    // The second invite reaches the map screen as a VIEW intent, which starts the gaggle screen
    // and shows the refusal there.
    mProgram.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(ShadowConvoy.otherHost("Cy", "Other"))));
    open(ConvoyActivity.class, shadowOf(mMap).getNextStartedActivity());
    assertEquals("You're already in a gaggle. Leave it before joining another.", ShadowToast.getTextOfLatestToast());
    assertEquals("Lake trip", ConvoyController.getState().optString("convoy_name"));
  }

  @Test
  public void theVoiceGateQueuesCatchUpAndHoldsTheFocus()
  {
    final ConvoyVoiceGate gate = new ConvoyVoiceGate();
    // Times are in milliseconds, so now - 600_000 below is exactly ten minutes old.
    final long now = 10_000_000;
    // Too old (10 min), a repeat, and a full queue of six are refused.
    assertFalse(gate.offer(new ConvoyVoiceGate.CatchUp("old", "Ann", now - 600_000, new byte[0][]), now));
    for (int i = 0; i < 6; i++)
      assertTrue(gate.offer(new ConvoyVoiceGate.CatchUp("k" + i, "Ann", now, new byte[0][]), now));
    // k0 is refused both as a repeat key and because six are already queued; k6 is refused only
    // because the queue is full.
    assertFalse(gate.offer(new ConvoyVoiceGate.CatchUp("k0", "Ann", now, new byte[0][]), now));
    assertFalse(gate.offer(new ConvoyVoiceGate.CatchUp("k6", "Ann", now, new byte[0][]), now));
    // Catch-up waits for TTS, live talk, playing and 1 s of quiet after live audio.
    gate.onLiveFrame(now);
    // The live frame came at now, so now + 999 is still inside the one second of quiet.
    assertNull(gate.next(now + 999, false, false, false));
    assertNull(gate.next(now + 1000, true, false, false));
    // Once nothing blocks it, the first catch-up offered comes out first.
    assertEquals("k0", gate.next(now + 1000, false, false, false).mKey);

    // Audio takes the focus once, keeps it to the latest end, while TTS speaks, and 300 ms more.
    assertSame(ConvoyVoiceGate.Focus.REQUEST, gate.onAudio(now + 500));
    // An earlier end neither shortens the hold nor asks for the focus again.
    assertSame(ConvoyVoiceGate.Focus.NONE, gate.onAudio(now + 200));
    // At now + 799 the 300 ms after now + 500 has not yet run out.
    assertSame(ConvoyVoiceGate.Focus.NONE, gate.tick(now + 799, false));
    assertSame(ConvoyVoiceGate.Focus.NONE, gate.tick(now + 800, true));
    assertSame(ConvoyVoiceGate.Focus.ABANDON, gate.tick(now + 800, false));
  }

  @Test
  public void theSaveIsSealedAndATamperedOneIsWiped() throws Exception
  {
    final ConvoyActivity screen = openGaggle(mMap);
    type(screen, "Your name", "Dana");
    type(screen, "Gaggle name", "Coast run");
    press(screen, "Start a gaggle");
    // Sends a message so there is private text that the save must not hold in plain form.
    type(screen, "Message the gaggle", "Secret meeting point");
    press(screen, "Send");
    final File state = ConvoyStore.file(mApp, "convoy.state");
    final File local = ConvoyStore.file(mApp, "convoy.local");
    assertTrue(state.exists() && local.exists());
    // ISO-8859-1 maps each byte to one char, so the raw file can be searched for the plain text.
    assertFalse(new String(Files.readAllBytes(local.toPath()), StandardCharsets.ISO_8859_1).contains("Secret"));

    try (RandomAccessFile f = new RandomAccessFile(state, "rw"))
    {
      // Flips the lowest bit of the byte at offset 20; the second seek is needed because read
      // moved the file pointer.
      f.seek(20);
      final int b = f.read();
      f.seek(20);
      f.write(b ^ 1);
    }
    // load returns null for a save that fails the check, and deletes both files.
    assertNull(ConvoyStore.load(mApp));
    assertFalse(state.exists() || local.exists());
    // The boot receiver is turned off as well, so the device will not try to resume the wiped
    // gaggle at boot.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, mApp.getPackageManager()
        .getComponentEnabledSetting(new ComponentName(mApp, ConvoyBootReceiver.class)));
    // The next start has nothing to resume.
    ConvoyScreens.freshProcess();
    ShareDriveScreens.idle();
    assertFalse(Convoy.nativeIsActive());
  }
}
