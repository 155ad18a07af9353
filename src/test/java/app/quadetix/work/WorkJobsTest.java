/*
 * Tests work mode through its own screen. setUp starts a fresh process and the map, opens
 * WorkModeActivity from the intent the map launches, and taps the Work mode toggle. It then
 * records one drive while that screen is paused, so the log shows a trip on resume. Tests read the
 * screen through Program.describe and find rows and buttons by their visible text. export() drives
 * the export dialog and returns the file the share intent points to, and WorkRulesTest reuses it.
 */
package app.quadetix.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.R;
import app.quadetix.drive.Drives;
import app.quadetix.natives.StandInKeyStore;
import app.quadetix.roadgoose.backup.EncryptedBackup;
import app.quadetix.roadgoose.work.WorkModeActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Work mode: the toggle, a trip logged and listed, edited, deleted, exported as PDF and CSV, backed up. */
@RunWith(RobolectricTestRunner.class)
public class WorkJobsTest
{
  /**
   * The map activity, kept because work mode must also show a badge on the map.
   */
  private ActivityController<MwmActivity> mProgram;
  private ActivityController<WorkModeActivity> mScreen;
  private WorkModeActivity mWork;

  @Before
  public void setUp() throws Exception
  {
    Drives.freshProcess();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    mProgram = Program.start();
    WorkModeActivity.start(mProgram.get());
    // The screen is built from the exact intent the map started.
    mScreen = Robolectric.buildActivity(WorkModeActivity.class, shadowOf(mProgram.get()).getNextStartedActivity());
    mWork = mScreen.setup().get();
    // Work mode is switched on before the drive, since only trips made while on are logged.
    tap("Work mode");
    // A drive, then back to the log.
    mScreen.pause();
    Drives.drive(45.52, -122.68, 10, 5);
    mScreen.resume();
    // Lets work posted by the drive and the resume run before the tests look.
    Drives.idle(1);
  }

  @Test
  public void aTripIsLoggedWhileOnAndListed()
  {
    final String s = shows();
    // Endpoints are printed to five decimals with an arrow between them, and the distance in miles
    // to one decimal.
    assertTrue(s, s.contains("·  4.5 mi\"") && s.contains("\"45.52000, -122.68000  →  45.52000, -122.58769\""));
    // The map screen wears the hard hat while work mode is on.
    mProgram.pause().resume();
    assertEquals(View.VISIBLE, mProgram.get().findViewById(R.id.work_badge).getVisibility());
    tap("Work mode");
    assertEquals(View.GONE, mProgram.get().findViewById(R.id.work_badge).getVisibility());
  }

  @Test
  public void aTripIsEditedThenDeleted()
  {
    trip().performClick();
    // Clicking the trip row opens an edit dialog, and collect() gathers its first three text
    // fields in tree order.
    AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
    final EditText[] fields = new EditText[3];
    collect(edit.getWindow().getDecorView(), fields, new int[1]);
    // A comma is typed as the decimal separator; the summary then shows $4.50, so the comma is
    // read as a decimal point.
    fields[0].setText("4,50");
    fields[2].setText("Client visit");
    edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Drives.idle(1);
    assertTrue(shows(), shows().contains("\"Tolls $4.50  ·  Client visit\""));

    // A long click asks to delete the trip, and the positive button confirms.
    trip().performLongClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Drives.idle(1);
    // A period with no trips shows its placeholder line.
    assertTrue(shows(), shows().contains("\"No work trips in this period.\""));
  }

  @Test
  public void theLogIsExportedAsPdfAndCsv() throws Exception
  {
    // Rate 0,5 is read as 0.5, so 4.5 mi × $0.5 = $2.25 appears in the PDF.
    final String pdf = export(mWork, true, "0,5");
    assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("(Business mileage log)")
                    && pdf.contains("(45.52000, -122.68000)") && pdf.contains("(Mileage amount at $0.5/mi: $2.25)"));
    // The same rate typed with a point gives the same amount in the CSV.
    final String csv = export(mWork, false, "0.5");
    final String[] lines = csv.split("\n");
    assertEquals("Date,Start,End,From,To,Distance (mi),Tolls,Parking,Note", lines[0]);
    // Distance 4.5 is followed by three empty cells for tolls, parking and note.
    assertTrue(csv, lines[1].contains(",\"45.52000, -122.68000\",") && lines[1].endsWith(",4.5,,,"));
    // The totals row prints 0.00 for tolls and parking even though the trip's own cells are empty.
    assertEquals("Total,,,,,4.5,0.00,0.00,", lines[2]);
    assertEquals("Mileage amount at $0.5/mi,,,,,,,,$2.25", lines[3]);
  }

  @Test
  public void theLogIsBackedUpAndComesBackOnANewPhone() throws Exception
  {
    // The passcode protects the backup blob, and the same characters must be given to restore it.
    EncryptedBackup.setPasscode(mWork, "honk-honk-42".toCharArray());
    final byte[] blob = EncryptedBackup.read(EncryptedBackup.blob(mWork));
    // A new phone: neither the work log nor its key.
    for (File f : new File(mWork.getFilesDir(), "work_mode").listFiles())
      assertTrue(f.delete());
    // The key lives in no-backup storage, so on a new phone only the passcode brings the log back.
    assertTrue(new File(mWork.getNoBackupFilesDir(), "work-key.bin").delete());
    StandInKeyStore.install();
    EncryptedBackup.restore(mWork, blob, "honk-honk-42".toCharArray());
    // The app starts again: the core takes the restored log in.
    Drives.freshProcess();
    mScreen.pause().resume();
    assertNotNull(shows(), trip());
  }

  /** Export, with the rate typed, as PDF or CSV; what the share sheet is handed. */
  static String export(WorkModeActivity work, boolean pdf, String rate) throws Exception
  {
    Drives.find(work.findViewById(R.id.fragment_container), "Export").performClick();
    Drives.idle(1);
    final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    final EditText[] fields = new EditText[2];
    // The dialog's first EditText is the rate field.
    collect(dialog.getWindow().getDecorView(), fields, new int[1]);
    fields[0].setText(rate);
    // The positive button exports a PDF and the neutral one a CSV.
    dialog.getButton(pdf ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEUTRAL).performClick();
    Drives.idle(1);
    final Intent chooser = shadowOf(work).getNextStartedActivity();
    // The started activity is a chooser, and the actual send intent travels in its EXTRA_INTENT.
    final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(pdf ? "application/pdf" : "text/csv", send.getType());
    final Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    try (InputStream in = work.getContentResolver().openInputStream(uri))
    {
      // ISO-8859-1 maps each byte to one char, so binary PDF content survives for the contains
      // checks.
      return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
    }
  }

  private View trip()
  {
    // The row is the parent of the text view holding the trip's endpoints.
    final View row = (View) Drives.find(mWork.findViewById(R.id.fragment_container), "45.52000, -122.68000  →  "
        + "45.52000, -122.58769").getParent();
    assertNotNull(row);
    return row;
  }

  private void tap(String text)
  {
    Drives.find(mWork.findViewById(R.id.fragment_container), text).performClick();
    Drives.idle(1);
  }

  private String shows()
  {
    return Program.describe(mWork.findViewById(R.id.fragment_container));
  }

  /**
   * Fills out depth-first and stops once it is full; n is a one-element array so the count
   * survives the recursion.
   */
  private static void collect(View v, EditText[] out, int[] n)
  {
    if (v instanceof EditText && n[0] < out.length)
      out[n[0]++] = (EditText) v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
        collect(((ViewGroup) v).getChildAt(i), out, n);
  }
}
