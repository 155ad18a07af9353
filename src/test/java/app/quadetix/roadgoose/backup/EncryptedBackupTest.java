/*
 * Walks the encrypted backup settings page through its passcode dialog, backing up, restoring and
 * turning off. It also calls the backup code directly with a damaged blob and a hand-made zip. The
 * page is reached from the map screen's settings, as a user would reach it. The settle helper
 * waits for the work the page hands to EncryptedBackupFragment.sIo, and each tap and passcode
 * entry calls it before anything is read. Page state is read as the text of all its TextViews, and
 * buttons are found by their exact label.
 */
package app.quadetix.roadgoose.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.quadetix.MwmActivity;
import app.quadetix.MwmApplication;
import app.quadetix.Program;
import app.quadetix.natives.StandInKeyStore;
import app.quadetix.roadgoose.SettingsPages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The encrypted backup page: passcode, back up, restore on a new phone, turn off. */
@RunWith(RobolectricTestRunner.class)
public class EncryptedBackupTest
{
  private MwmActivity mMap;
  private EncryptedBackupFragment mPage;
  /**
   * This is settings.ini in the app's files directory. The first test writes it so it can see
   * which of its lines a restore brings back.
   */
  private File mSettings;

  @Before
  public void setUp() throws Exception
  {
    mMap = Program.start().get();
    mSettings = new File(mMap.getFilesDir(), "settings.ini");
  }

  /** The backup page, from the map screen's settings. */
  private void open()
  {
    // Each call starts a new settings activity, so the page read afterwards is built again from
    // the current backup state.
    mPage = SettingsPages.tap(SettingsPages.open(mMap), "ux4_sec_app", "ux4_page_backup");
  }

  private static void settle() throws Exception
  {
    // Blocks on a no-op task submitted to sIo, then drains the main looper. Results that the
    // background work posted are applied before any assertion.
    EncryptedBackupFragment.sIo.submit(() -> {}).get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String page()
  {
    final StringBuilder sb = new StringBuilder();
    for (TextView t : SettingsPages.all(mPage.requireView(), TextView.class))
      sb.append(t.getText()).append('\n');
    return sb.toString();
  }

  private void tap(String label) throws Exception
  {
    for (Button b : SettingsPages.all(mPage.requireView(), Button.class))
      if (b.getText().toString().equals(label))
      {
        b.performClick();
        settle();
        return;
      }
    throw new AssertionError("No button " + label + " in\n" + page());
  }

  /** Types the passcode twice in the passcode dialog and confirms it. */
  private static AlertDialog passcode(String first, String again) throws Exception
  {
    // The dialog stays the latest one while it is open, so a later call refills the same two
    // fields after a rejected entry.
    final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    final List<EditText> fields = SettingsPages.all(dialog.getWindow().getDecorView(), EditText.class);
    fields.get(0).setText(first);
    fields.get(1).setText(again);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    settle();
    return dialog;
  }

  private void restoreWith(String code) throws Exception
  {
    SettingsPages.all(mPage.requireView(), EditText.class).get(0).setText(code);
    tap("Restore");
  }

  @Test
  public void backupIsSealedRestoredOnANewPhoneAndTurnedOff() throws Exception
  {
    final SharedPreferences prefs = MwmApplication.prefs(mMap);
    prefs.edit().putString("home_name", "Goose Pond").commit();
    Files.writeString(mSettings.toPath(), "units=1\nfounder_pass=F-7788\n");
    open();
    assertTrue(page().contains("Backup is off."));
    tap("Set passcode");
    passcode("honk-honk-42", "honk-honk-42");
    assertEquals("Backed up.", ShadowToast.getTextOfLatestToast());
    assertTrue(page().contains("Backup is on. Last backup:"));
    final byte[] sealed = Files.readAllBytes(EncryptedBackup.blob(mMap).toPath());
    // ISO-8859-1 maps each byte to one char, so a plain copy of the stored name anywhere in the
    // blob would be found.
    assertFalse(new String(sealed, StandardCharsets.ISO_8859_1).contains("Goose Pond"));

    // A new phone: Android's backup brings the blob back, and nothing else.
    prefs.edit().clear().commit();
    // Only the blob survives. The preferences, settings.ini and every file in the no-backup
    // directory are removed, and a new key store is installed before the page reopens.
    assertTrue(mSettings.delete());
    for (File f : mMap.getNoBackupFilesDir().listFiles())
      assertTrue(f.delete());
    StandInKeyStore.install();
    open();
    assertTrue(page().contains("Restore your backup?"));
    // A passcode one character off is refused. The right one then writes the default preferences
    // file back with the stored name.
    restoreWith("honk-honk-41");
    assertEquals("Wrong passcode.", ShadowToast.getTextOfLatestToast());
    restoreWith("honk-honk-42");
    assertEquals("Restored. Restart the app to see everything.", ShadowToast.getTextOfLatestToast());
    final File restored = new File(mMap.getFilesDir().getParentFile(), "shared_prefs/" + mMap.getPackageName() + "_preferences.xml");
    assertTrue(Files.readString(restored.toPath()).contains("Goose Pond"));
    // The founder state stayed out of the backup.
    assertEquals("units=1\n", Files.readString(mSettings.toPath()));

    // Later backups keep the passcode; turning off removes the key and the blob.
    tap("Back up now");
    assertEquals("Backed up.", ShadowToast.getTextOfLatestToast());
    tap("Turn off backup");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    settle();
    assertFalse(EncryptedBackup.blob(mMap).exists());
    assertTrue(page().contains("Backup is off."));
  }

  @Test
  public void passcodeRulesAndDamagedOrStrayData() throws Exception
  {
    open();
    tap("Set passcode");
    // Five characters are refused and the dialog stays open. The later 13-character passcode is
    // accepted, so the minimum length lies between the two.
    final AlertDialog dialog = passcode("short", "short");
    assertTrue(dialog.isShowing());
    // Mismatched entries keep the dialog open and backup off. Matching entries close it.
    passcode("long-enough-1", "long-enough-2");
    assertTrue(dialog.isShowing());
    assertFalse(EncryptedBackup.isOn(mMap));
    passcode("long-enough-1", "long-enough-1");
    assertFalse(dialog.isShowing());

    // A damaged blob reads as a wrong passcode.
    final byte[] blob = EncryptedBackup.read(EncryptedBackup.blob(mMap));
    // Flipping the lowest bit of the last byte must make the restore fail the same way a wrong
    // passcode does.
    blob[blob.length - 1] ^= 1;
    try
    {
      EncryptedBackup.restore(mMap, blob, "long-enough-1".toCharArray());
      throw new AssertionError("restored a damaged backup");
    }
    catch (BackupCrypto.WrongPasscodeException expected) {}

    // Only the entries a backup is made of are restored, none outside the app's data.
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes))
    {
      // Each entry holds its own name as its content. The bookmark and prefs entries are of kinds
      // a backup holds, and the other entries must not be written.
      for (String name : new String[] {"files/bookmarks/trip.kml", "files/../../evil.txt", "files/other.bin",
                                       "shared_prefs/x.xml"})
      {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(name.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
      }
    }
    final File root = mMap.getFilesDir().getParentFile();
    EncryptedBackup.unzip(mMap, bytes.toByteArray());
    assertTrue(new File(root, "files/bookmarks/trip.kml").isFile());
    assertTrue(new File(root, "shared_prefs/x.xml").isFile());
    assertFalse(new File(root, "files/other.bin").exists());
    assertFalse(new File(root.getParentFile().getParentFile(), "evil.txt").exists());
  }
}
