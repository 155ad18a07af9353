package app.quadetix.transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.R;
import app.quadetix.drive.Drives;
import app.quadetix.natives.ShadowFramework;
import app.quadetix.roadgoose.transit.TransitPlanner;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.bookmarks.data.MapObject;
import app.quadetix.stubserver.TransitRoutes;
import app.quadetix.widget.placepage.PlacePageViewModel;

import java.time.LocalDate;

/** The transit jobs through the map screen: directions with the transit router, a stop's departures. */
@RunWith(RobolectricTestRunner.class)
public class TransitJobsTest
{
  private MwmActivity mMap;

  @Before
  public void setUp() throws Exception
  {
    // Clears the delays, forgery and expiry set by earlier tests before the map starts.
    TransitRoutes.reset();
    mMap = Program.start().get();
  }

  private static MapObject point(String title, double lat, double lon)
  {
    // A bare map object at a point, with an empty feature id.
    return MapObject.createMapObject(FeatureId.EMPTY, 1, title, "", lat, lon);
  }

  /**
   * Plans a route from Goose Hollow, where the user is, to Lloyd Center, picks transit on the
   * planning card and waits for the answer.
   */
  private void plan() throws Exception
  {
    Drives.fix(System.currentTimeMillis(), TransitRulesTest.TRIP[0], TransitRulesTest.TRIP[1], 0);
    mMap.startLocationToPointByCar(point("Lloyd Center", TransitRulesTest.TRIP[2], TransitRulesTest.TRIP[3]));
    shadowOf(Looper.getMainLooper()).idle();
    // The transit button is found by its label text inside the planning frame.
    Drives.find(mMap.findViewById(R.id.routing_plan_frame), mMap.getString(R.string.transit_mode_other)).performClick();
    settle();
  }

  private static void settle() throws Exception
  {
    // Each round waits for a no-op task on the planner's executor, then runs the main looper; a
    // second round drains work queued during the first.
    for (int i = 0; i < 2; i++)
    {
      TransitPlanner.sExecutor.submit(() -> {}).get();
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private String shown()
  {
    return Program.describe(mMap.findViewById(android.R.id.content));
  }

  @Test
  public void planBetweenTwoStopsShowsTheJourney() throws Exception
  {
    TransitRoutes.delay("12", 180);
    plan();
    final String shown = shown();
    assertTrue(shown, shown.contains(mMap.getString(R.string.transit_options_title)));
    // The line label reads as the icon followed by the line number, closed by the quote that
    // describe adds.
    assertTrue(shown, shown.contains("\uD83D\uDE8C 12\""));
    assertTrue(shown, shown.contains(mMap.getString(R.string.transit_direct)));
    // The live feed has the bus three minutes late, and shows where the buses of the line are.
    assertTrue(shown, shown.contains(mMap.getString(R.string.transit_live_late, 3)));
    assertTrue(ShadowFramework.sTransitLines.containsKey("veh0"));
    // The bus leg is drawn in its line's colour, from Goose Hollow's stop to Lloyd Center's.
    final double[] ride = ShadowFramework.sTransitLines.get("leg1");
    // The first value is the line colour as an ARGB integer, and the last is the end longitude.
    assertEquals(0xFF0E6BA8, (int) ride[0]);
    assertEquals(-122.66, ride[ride.length - 1], 1e-6);
  }

  @Test
  public void closingThePlanWhileTransitIsPlannedShowsNoJourneys() throws Exception
  {
    Drives.fix(System.currentTimeMillis(), TransitRulesTest.TRIP[0], TransitRulesTest.TRIP[1], 0);
    mMap.startLocationToPointByCar(point("Lloyd Center", TransitRulesTest.TRIP[2], TransitRulesTest.TRIP[3]));
    shadowOf(Looper.getMainLooper()).idle();
    Drives.find(mMap.findViewById(R.id.routing_plan_frame), mMap.getString(R.string.transit_mode_other)).performClick();
    // The plan is closed before the planner finishes, so its answer must not show any journeys.
    mMap.findViewById(R.id.routing_plan_close).performClick();
    settle();
    assertFalse(shown().contains(mMap.getString(R.string.transit_options_title)));
  }

  @Test
  public void placePageOfAStopShowsItsDepartures() throws Exception
  {
    plan();
    // Setting a map object on the place page model opens that stop's place page.
    new ViewModelProvider(mMap).get(PlacePageViewModel.class)
        .setMapObject(point("Pioneer Square", 45.52, -122.68));
    settle();
    final View departures = mMap.findViewById(R.id.pp__transit_departures);
    final String shown = Program.describe(departures);
    assertTrue(shown, shown.contains(mMap.getString(R.string.transit_departures)));
    assertTrue(shown, shown.contains("\"Pioneer Square\""));
    assertTrue(shown, shown.contains("\"Red\"") && shown.contains("\"South Waterfront\""));
  }

  @Test
  public void expiredPackFallsBackWithANote() throws Exception
  {
    // The pack expired yesterday.
    TransitRoutes.validTo(LocalDate.now().minusDays(1).toString());
    plan();
    // The toast names the agency whose pack is out of date, and routing falls back without transit
    // options.
    assertEquals(mMap.getString(R.string.transit_out_of_date, "Rose City Transit"),
                 ShadowToast.getTextOfLatestToast());
    assertFalse(shown().contains(mMap.getString(R.string.transit_options_title)));
    assertTrue(TransitPlanner.sNoteShown);
  }

  @Test
  public void indexWithABadSignatureIsRefused() throws Exception
  {
    // The stub serves an index whose signature does not verify, so planning shows only the
    // unavailable toast.
    TransitRoutes.forge();
    plan();
    assertEquals(mMap.getString(R.string.transit_unavailable), ShadowToast.getTextOfLatestToast());
    assertFalse(shown().contains(mMap.getString(R.string.transit_options_title)));
  }
}
