/*
 * Tests the place page and holds the helpers the other test classes import. freshProcess clears
 * static app state between tests, and select opens a place page through search as a user would.
 * fix hands a location straight to the app's location helper. click, fix and select each idle the
 * main looper afterwards, so posted work has run before the next assertion, while waitFor polls
 * for results from worker threads. The tests cover gas estimates and reports, routing to a search
 * result, airport status, street photos, the camera star, the gas layer card, the arrival card and
 * chain logos.
 */
package app.quadetix.placepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.quadetix.MwmActivity;
import app.quadetix.MwmApplication;
import app.quadetix.Program;
import app.quadetix.R;
import app.quadetix.natives.SearchData;
import app.quadetix.roadgoose.ChainLogo;
import app.quadetix.roadgoose.FavoriteCams;
import app.quadetix.roadgoose.GasPricesUi;
import app.quadetix.roadgoose.RoadCamFrames;
import app.quadetix.roadgoose.car.CamCarousel;
import app.quadetix.roadgoose.car.CamFullScreen;
import app.quadetix.roadgoose.car.RouteExtras;
import app.quadetix.roadgoose.gas.GasReportPrompt;
import app.quadetix.sdk.Router;
import app.quadetix.sdk.maplayer.Mode;
import app.quadetix.sdk.routing.RoutingController;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** The place page of a selected object and the parts bound into it, gas prices, chain logos. */
@RunWith(RobolectricTestRunner.class)
public class PlacePageJobsTest
{
  private MwmActivity mMap;

  @Before
  public void setUp() throws Exception
  {
    // Clears static state before Program.start, so the new activity inherits nothing from an
    // earlier test.
    freshProcess();
    mMap = Program.start().get();
  }

  /**
   * A new process: the gas hooks are installed again at start, on the new core; no camera frames
   * are cached, no route is followed or covered, and the saved cameras are read again from the (new) files.
   */
  static void freshProcess() throws ReflectiveOperationException
  {
    // Static fields outlive each test's application, so every cache, listener flag and singleton
    // the tests touch is reset here by hand.
    SearchData.reset();
    SearchData.sOnlineEnabled = false;
    GasPricesUi.sNativeListenerSet = false;
    GasPricesUi.sListeners.clear();
    GasReportPrompt.sInstance = null;
    // Drops any route an earlier test planned or followed.
    RoutingController.get().cancel();
    RoadCamFrames.sIndexes.clear();
    RoadCamFrames.sBundles.clear();
    RoadCamFrames.sLive.clear();
    CamFullScreen.sTaken.clear();
    CamCarousel.sCache.evictAll();
    CamCarousel.sLoading.clear();
    RouteExtras.sCovered = false;
    // getDeclaredField finds the field whatever its access, setAccessible(true) lifts the access
    // check, and set with a null target writes the static field.
    final Field saved = FavoriteCams.class.getDeclaredField("sCams");
    saved.setAccessible(true);
    saved.set(null, null);
  }

  /** Searches for {@code name} and opens its row, as the user does; returns the place page. */
  public static View select(MwmActivity map, String name)
  {
    // Opens search with an empty query; setting the text afterwards runs the search, and the idle
    // delivers its results.
    map.showSearch("");
    ((EditText) map.findViewById(R.id.search_query)).setText(name);
    shadowOf(Looper.getMainLooper()).idle();
    // The matched text sits inside a result row, so its parent is clicked, as a tap on the row
    // would be.
    click((View) find(map.findViewById(R.id.search_results), name).getParent());
    final View page = map.findViewById(R.id.placepage);
    assertTrue(page.isShown());
    assertEquals(name, ((TextView) page.findViewById(R.id.pp__title)).getText().toString());
    return page;
  }

  static void click(View v)
  {
    // performClick runs the listener at once, and the idle then runs whatever it posted, so
    // callers can assert straight after.
    v.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until {@code done}, for answers that come from worker threads. */
  static void waitFor(BooleanSupplier done) throws InterruptedException
  {
    // Polls at most 1500 times, 20 ms apart, so about 30 s of wall time, idling the looper each
    // round; the final assertion fails the test if the condition never came true.
    for (int i = 0; i < 1500 && !done.getAsBoolean(); i++)
    {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  static View find(View root, String text)
  {
    return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
  }

  static View find(View root, Predicate<View> test)
  {
    // Checks parent before children, so the first match in that order wins; null means nothing in
    // the tree matches.
    if (test.test(root))
      return root;
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
      {
        final View v = find(((ViewGroup) root).getChildAt(i), test);
        if (v != null)
          return v;
      }
    return null;
  }

  static String text(View page, int id)
  {
    // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
    // page has no view with that id.
    return ((TextView) page.findViewById(id)).getText().toString();
  }

  @Test
  public void gasStationShowsEstimateThenTheReportedPrice()
  {
    final View page = select(mMap, "Oak Street Fuel");
    // The airport test checks that this gas block is hidden for a non-station.
    assertTrue(page.findViewById(R.id.pp__gas).isShown());
    // No station price yet: the West Coast regional average stands in.
    assertEquals("~$4.29/gal (est.)\n" + mMap.getString(R.string.gas_eia_credit), text(page, R.id.pp__gas_average));
    // Report: the keypad sheet, 3 4 9 with nine tenths, Send.
    click(page.findViewById(R.id.pp__gas_report));
    final View sheet = ShadowDialog.getLatestDialog().findViewById(com.google.android.material.R.id.design_bottom_sheet);
    for (String k : new String[] {"3", "4", "9"})
      click(find(sheet, k));
    assertNotNull(find(sheet, "$3.49⁹"));
    click(find(sheet, mMap.getString(R.string.gas_send)));
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertEquals(mMap.getString(R.string.gas_report_thanks), ShadowToast.getTextOfLatestToast());
    final TextView row = (TextView) ((ViewGroup) ((ViewGroup) page.findViewById(R.id.pp__gas_rows)).getChildAt(0)).getChildAt(0);
    assertEquals("Regular $3.49⁹\nReported just now", row.getText().toString());
    // Once the station has a reported price, the regional estimate is hidden.
    assertFalse(page.findViewById(R.id.pp__gas_average).isShown());
  }

  /** A place found by search is routed to from its page, which gives way to the route card. */
  @Test
  public void routeHereFromASearchResult()
  {
    // Gives the app a current position before routing from the page.
    fix(mMap, 45.5000, -122.6000, 0);
    final View page = select(mMap, "Central Library");
    click(find(page, mMap.getString(R.string.p2p_to_here)));
    assertFalse(page.isShown());
    final RoutingController routing = RoutingController.get();
    // The route is both planning and built by the time the click and its idle return.
    assertTrue(routing.isPlanning() && routing.isBuilt());
    assertEquals(Router.Vehicle, routing.getRouterType());
    assertEquals("Central Library", routing.getEndPoint().getTitle());
    assertTrue(mMap.findViewById(R.id.routing_plan_frame).isShown());
  }

  @Test
  public void airportShowsItsStatusOnceFetched()
  {
    final View page = select(mMap, "Portland International Airport");
    assertFalse(page.findViewById(R.id.pp__airport_faa).isShown());
    assertFalse(page.findViewById(R.id.pp__gas).isShown());
    // The status row stays hidden until 2 s of looper time pass; idleFor moves the clock forward
    // and runs what became due.
    shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    assertTrue(page.findViewById(R.id.pp__airport_faa).isShown());
    assertEquals("Departures delayed 15-30 minutes: low clouds", text(page, R.id.pp__airport_faa_text));
  }

  @Test
  public void streetPhotoLoadsOnTapWithItsCredit() throws Exception
  {
    final View page = select(mMap, "Blue Door Cafe");
    assertTrue(page.findViewById(R.id.pp__street_photos).isShown());
    click(page.findViewById(R.id.pp__street_photos_button));
    // The photo loads off the main thread, so the test polls for the credit line instead of
    // relying on one idle.
    waitFor(() -> page.findViewById(R.id.pp__street_photo_credit).isShown());
    assertFalse(page.findViewById(R.id.pp__street_photos_button).isShown());
    assertNotNull(((ImageView) page.findViewById(R.id.pp__street_photo)).getDrawable());
    assertEquals("Street Photos · 2025-06-01\nPhoto by street photo contributors, CC BY-SA 4.0",
                 text(page, R.id.pp__street_photo_credit));
    assertEquals("Open on Street Photos", text(page, R.id.pp__street_photo_open));
  }

  @Test
  public void cameraStarSavesTheCamera()
  {
    final View page = select(mMap, "Morrison Bridge camera");
    final TextView star = page.findViewById(R.id.pp__cam_favorite);
    assertTrue(star.isShown());
    assertEquals("☆  " + mMap.getString(R.string.cam_favorite_save), star.getText().toString());
    click(star);
    // The star switches from empty to filled, with the saved label.
    assertEquals("★  " + mMap.getString(R.string.cam_favorite_saved), star.getText().toString());
    // Another object hides the star; closing hides the page.
    assertFalse(select(mMap, "Oak Street Fuel").findViewById(R.id.pp__cam_favorite).isShown());
    // select returns the same placepage view each time, so page now shows the fuel station, and
    // closing it hides that shared view.
    click(page.findViewById(R.id.pp__close));
    assertFalse(page.isShown());
  }

  /** A fix at (lat, lon), standing still, {@code s} seconds into the drive. */
  static void fix(MwmActivity map, double lat, double lon, int s)
  {
    final Location l = new Location("gps");
    l.setLatitude(lat);
    l.setLongitude(lon);
    l.setSpeed(0);
    // Times are a fixed base plus s seconds, so the gap between two calls is the difference of
    // their s values; for example, calls at 0 and 25 are 25 s apart.
    l.setTime(1_700_000_000_000L + s * 1000L);
    // Hands the location straight to the application's location helper; the idle then runs what
    // that posts.
    MwmApplication.from(map).getLocationHelper().onLocationChanged(l);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void gasLayerShowsTheRegionalCard()
  {
    // Turning on the gas layer opens its card as a bottom-sheet dialog, and the idle lets it show.
    Mode.GAS_PRICES.setEnabled(mMap, true);
    shadowOf(Looper.getMainLooper()).idle();
    final View sheet = ShadowDialog.getLatestDialog().findViewById(com.google.android.material.R.id.design_bottom_sheet);
    assertNotNull(find(sheet, "Gas prices · West Coast"));
    assertNotNull(find(sheet, "$4.29"));
    assertNotNull(find(sheet, "+2¢ from last week"));
  }

  @Test
  public void stopAtAStationAsksForItsPrice()
  {
    final FrameLayout content = mMap.findViewById(android.R.id.content);
    final String question = mMap.getString(R.string.gas_arrival_title, "Oak Street Fuel");
    fix(mMap, 45.5230, -122.6720, 0);
    // A single position is not yet a stop, so there is no card.
    assertNull(find(content, question));
    // A point 0.0001° of longitude away, 25 s later, still counts as the same spot, and the card
    // asks its question.
    fix(mMap, 45.5230, -122.6721, 25);
    assertNotNull(find(content, question));
    click(find(content, mMap.getString(R.string.gas_arrival_enter)));
    for (String k : new String[] {"3", "5", "9"})
      click(find(content, k));
    click(find(content, mMap.getString(R.string.gas_send)));
    assertNull(find(content, question));
    assertEquals(mMap.getString(R.string.gas_report_thanks), ShadowToast.getTextOfLatestToast());
    // Next time the card offers the price given.
    fix(mMap, 45.5300, -122.6800, 60);
    fix(mMap, 45.5230, -122.6720, 100);
    fix(mMap, 45.5230, -122.6720, 130);
    // The card offers the price sent with keys 3 5 9 as "$3.59⁹", with the nine tenths on.
    assertNotNull(find(content, "Regular · " + mMap.getString(R.string.gas_arrival_still, "$3.59⁹")));
  }

  @Test
  public void arrivalCardWaitsForTheDriversKeysAndCloses()
  {
    final FrameLayout content = mMap.findViewById(android.R.id.content);
    final String question = mMap.getString(R.string.gas_arrival_title, "Oak Street Fuel");
    fix(mMap, 45.5230, -122.6720, 0);
    fix(mMap, 45.5230, -122.6720, 25);
    click(find(content, mMap.getString(R.string.gas_arrival_enter)));
    click(find(content, "3"));
    // The car rolls off while a key was just pressed: the card waits 30 s for more.
    fix(mMap, 45.5260, -122.6650, 40);
    // At 20 s the card is still there; 11 s more takes the time since the key press past 30 s, and
    // the next position away removes it.
    shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.SECONDS);
    assertNotNull(find(content, question));
    shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS);
    fix(mMap, 45.5261, -122.6650, 80);
    shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    assertNull(find(content, question));

    // Back at the pump, the driver closes the card: the offer is declined.
    fix(mMap, 45.5230, -122.6720, 100);
    fix(mMap, 45.5230, -122.6720, 125);
    // The close control is the second child of the card title's parent; its content description is
    // checked before the click.
    final View close = ((ViewGroup) find(content, question).getParent()).getChildAt(1);
    assertEquals(mMap.getString(R.string.close), close.getContentDescription());
    click(close);
    assertNull(find(content, question));
  }

  @Test
  public void chainLogoComesFromTheServerThenTheCache() throws Exception
  {
    final View badge = ChainLogo.badge(mMap, "Harbor Pizza", "⛽", "Harbor Pizza");
    // Until the logo arrives, the badge holds the name's initials: "HP" for Harbor Pizza.
    assertEquals("HP", ((TextView) ((ViewGroup) badge).getChildAt(0)).getText().toString());
    // The initials give way to an ImageView once the logo has loaded on another thread.
    waitFor(() -> ((ViewGroup) badge).getChildAt(0) instanceof ImageView);
    assertNotNull(ChainLogo.cached(mMap, "Harbor Pizza"));
    // A Q-code names the same logo; a brand the server lacks keeps its initials.
    final TextView row = new TextView(mMap);
    ChainLogo.bind(row, "Q1002");
    // bind sets the logo as the row's start compound drawable once it has loaded.
    waitFor(() -> row.getCompoundDrawablesRelative()[0] != null);
    // fetch returns null for a brand the server lacks, and nothing is cached under that name.
    assertNull(ChainLogo.fetch(mMap, ChainLogo.pathFor("Nowhere Fuel")));
    assertNull(ChainLogo.cached(mMap, "Nowhere Fuel"));
  }
}
