/*
 * Tests gas price entry and the rules around it: the report keypad's digits and range check,
 * cents-per-litre entry for a Canadian station, stale prices that need confirming, and the arrival
 * card. Each test starts from a fresh process with one extra station placed in the search data
 * before the app starts. It then drives the place page and its report sheet by clicks.
 */
package app.quadetix.placepage;

import static app.quadetix.placepage.PlacePageJobsTest.click;
import static app.quadetix.placepage.PlacePageJobsTest.find;
import static app.quadetix.placepage.PlacePageJobsTest.fix;
import static app.quadetix.placepage.PlacePageJobsTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.R;
import app.quadetix.natives.SearchData;
import app.quadetix.natives.ShadowGasPrices;
import app.quadetix.sdk.gas.GasPrices;

/** The rules gas prices rest on: the keypad's entry, staleness, the arrival prompt. */
@RunWith(RobolectricTestRunner.class)
public class GasRulesTest
{
  private MwmActivity mMap;

  @Before
  public void setUp() throws Exception
  {
    PlacePageJobsTest.freshProcess();
    // Placed before Program.start so the started app can find it by search; the cents-per-litre
    // test uses this station.
    SearchData.place(SearchData.sMap, "Granville Fuel", "amenity-fuel", "Granville Street", 49.2827, -123.1207);
    mMap = Program.start().get();
  }

  /** The report sheet of the station's place page. */
  private View reportSheet(String station)
  {
    click(select(mMap, station).findViewById(R.id.pp__gas_report));
    // The report sheet is the Material bottom sheet inside the latest dialog.
    return ShadowDialog.getLatestDialog().findViewById(com.google.android.material.R.id.design_bottom_sheet);
  }

  private static void press(View sheet, String... keys)
  {
    // Keys are looked up by tag, so each key carries its label as its tag: "0" to "9", "⌫" and
    // "9/10".
    for (String k : keys)
      click(sheet.findViewWithTag(k));
  }

  private static TextView firstRow(View page)
  {
    // The first TextView of the first row inside the gas rows container.
    return (TextView) ((ViewGroup) ((ViewGroup) page.findViewById(R.id.pp__gas_rows)).getChildAt(0)).getChildAt(0);
  }

  @Test
  public void keypadTakesThreeDigitsAndSendsOnlyAPriceInRange()
  {
    final View sheet = reportSheet("Oak Street Fuel");
    final View send = find(sheet, mMap.getString(R.string.gas_send));
    final View hint = find(sheet, mMap.getString(R.string.gas_price_invalid));
    press(sheet, "0", "4");
    // After two digits, the price shows a placeholder for the missing cent, followed by the nine
    // tenths, which stays on until toggled off.
    assertNotNull(find(sheet, "$0.4_⁹"));
    assertFalse(hint.isShown());
    press(sheet, "9");
    // Complete but under a dollar: the hint shows and Send stays off.
    assertTrue(hint.isShown());
    assertFalse(send.isEnabled());
    // Three backspaces clear the entry; of 2 8 9 7, only the first three digits are taken, giving
    // "$2.89⁹".
    press(sheet, "⌫", "⌫", "⌫", "2", "8", "9", "7");
    assertNotNull(find(sheet, "$2.89⁹"));
    // Without nine tenths the price is whole cents.
    press(sheet, "9/10");
    assertNotNull(find(sheet, "$2.89"));
    assertTrue(send.isEnabled());
    click(send);
    assertEquals("Regular $2.89\nReported just now", firstRow(mMap.findViewById(R.id.placepage)).getText().toString());
  }

  @Test
  public void canadianStationsTakeCentsPerLitre()
  {
    final View sheet = reportSheet("Granville Fuel");
    // INVISIBLE rather than GONE, so the key keeps its place in the keypad layout.
    assertEquals(View.INVISIBLE, sheet.findViewWithTag("9/10").getVisibility());
    press(sheet, "1", "8", "4");
    // Three keys fill the whole-cents part, "184."; the next digit fills the tenth, so 1 8 4 9
    // becomes 184.9¢/L.
    assertNotNull(find(sheet, "184._¢/L"));
    press(sheet, "9");
    click(find(sheet, mMap.getString(R.string.gas_send)));
    assertEquals("Regular 184.9¢/L\nReported just now", firstRow(mMap.findViewById(R.id.placepage)).getText().toString());
  }

  @Test
  public void oldPricesAreStaleUntilConfirmed()
  {
    final String key = GasPrices.nativeStationKey(45.5230, -122.6720);
    // Reports 3.199 for regular at the station; the call is expected to return an empty string.
    assertEquals("", GasPrices.nativeReport(45.5230, -122.6720, "Oak Street Fuel", "regular", "3.199"));
    // Moves the stored report's time back 4 days, 4 × 24 × 3600 × 1000 = 345,600,000 ms, so the
    // page sees it as old without any waiting.
    ShadowGasPrices.state().mReports.get(key).get("regular").at -= 4 * 24 * 3600 * 1000L;
    final View page = select(mMap, "Oak Street Fuel");
    TextView row = firstRow(page);
    assertEquals("Regular $3.19⁹\nReported 4 d ago", row.getText().toString());
    // A stale row is dimmed to alpha 0.55; confirming the price brings it back to 1.
    assertEquals(0.55f, row.getAlpha(), 0.001);
    // Stale prices make no area estimate.
    assertEquals("", GasPrices.nativeAverageLine(45.5230, -122.6720, "regular"));
    click(find(page, mMap.getString(R.string.gas_still_right)));
    row = firstRow(page);
    assertEquals("Regular $3.19⁹\nConfirmed just now", row.getText().toString());
    assertEquals(1f, row.getAlpha(), 0.001);
    // The reported 3.199 enters the average rounded to cents, $3.20, from this one station.
    assertEquals("Area average $3.20 · 1 stations", GasPrices.nativeAverageLine(45.5230, -122.6720, "regular"));
  }

  @Test
  public void arrivalCardGoesWhenDrivingOffAndNeverComesWhenSwitchedOff()
  {
    final FrameLayout content = mMap.findViewById(android.R.id.content);
    final String question = mMap.getString(R.string.gas_arrival_title, "Oak Street Fuel");
    fix(mMap, 45.5230, -122.6720, 0);
    // Two positions at the same spot 25 s apart count as a stop and bring up the card.
    fix(mMap, 45.5230, -122.6720, 25);
    assertNotNull(find(content, question));
    fix(mMap, 45.5260, -122.6650, 40);
    assertNull(find(content, question));
    GasPrices.nativeSetArrivalPromptOn(false);
    // With the prompt off, a 100 s stop at the same spot still brings no card.
    fix(mMap, 45.5230, -122.6720, 100);
    fix(mMap, 45.5230, -122.6720, 200);
    assertNull(find(content, question));
  }
}
