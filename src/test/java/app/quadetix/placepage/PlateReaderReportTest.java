/*
 * Tests the place page's plate reader row across sharing settings. With drive-summary sharing off,
 * a tap only explains that sharing is needed. With both the summary and its sharing on, the report
 * is sent and the row is disabled, and places other than a plate reader don't show the row.
 */
package app.quadetix.placepage;

import static app.quadetix.placepage.PlacePageJobsTest.click;
import static app.quadetix.placepage.PlacePageJobsTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.R;
import app.quadetix.sdk.mydriving.DriveSummary;

/** The place page's plate reader row: a missing reader is reported only while sharing is on. */
@RunWith(RobolectricTestRunner.class)
public class PlateReaderReportTest
{
  @Test
  public void aMissingPlateReaderIsReportedOnlyWithSharingOn() throws Exception
  {
    // There is no @Before here, so the process is reset and the app started inside the test.
    PlacePageJobsTest.freshProcess();
    final MwmActivity map = Program.start().get();
    final View row = select(map, "Plate reader").findViewById(R.id.pp__plate_reader_fix);
    assertTrue(row.isShown());
    click(row);
    assertEquals(map.getString(R.string.alpr_not_there_needs_sharing), ShadowToast.getTextOfLatestToast());
    // The row stays enabled after the refusal, so it can be tapped again once sharing is on.
    assertTrue(row.isEnabled());

    // The drive summary and its sharing switched on in settings.
    DriveSummary.nativeSetSummaryOn(true);
    DriveSummary.nativeSetShareOn(true);
    click(row);
    assertEquals(map.getString(R.string.alpr_not_there_sent), ShadowToast.getTextOfLatestToast());
    assertFalse(row.isEnabled());

    assertFalse(select(map, "Blue Door Cafe").findViewById(R.id.pp__plate_reader_fix).isShown());
  }
}
