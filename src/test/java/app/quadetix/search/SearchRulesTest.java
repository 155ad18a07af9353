/*
 * Checks the rules behind the search rows by calling the static merge functions directly.
 * AddressResults.merge puts address hits and hints around the engine's rows; typedAddressFirst and
 * onePerPlace order and dedupe those rows; OverturePlaces.merge places Overture places among them.
 * Further tests cover the online-search notice and its failures, place fixes, the reading of
 * opening hours, and search-this-area. setUp resets the static sources and the online results, and
 * pins the search centre at 45.52, -122.68. engine() builds a bare engine row, and inner() maps
 * each merged row back to its index in the engine array, with -1 for a row added by the merge, so
 * tests can check both the titles and where each row came from.
 */
package app.quadetix.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.quadetix.MwmActivity;
import app.quadetix.Program;
import app.quadetix.R;
import app.quadetix.natives.SearchData;
import app.quadetix.roadgoose.addresses.AddressResults;
import app.quadetix.sdk.Framework;
import app.quadetix.roadgoose.addresses.OnlineSearch;
import app.quadetix.roadgoose.addresses.PlaceFix;
import app.quadetix.roadgoose.places.OverturePlaces;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.search.Popularity;
import app.quadetix.sdk.search.SearchResult;
import app.quadetix.sdk.util.Distance;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The rules the search rows rest on: how the sources merge and blend, hints, online search. */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest
{
  private MwmActivity mMap;

  @Before
  public void setUp() throws Exception
  {
    SearchData.reset();
    SearchData.sLat = 45.52;
    SearchData.sLon = -122.68;
    AddressResults.reset();
    OverturePlaces.reset();
    OnlineSearch.sFound.clear();
    mMap = Program.start().get();
  }

  private static SearchResult engine(String name, double lat, double lon)
  {
    // Only the name and coordinates vary: the kind is "Place" and the distance is -1 with an empty
    // label.
    return new SearchResult(name, new SearchResult.Description(FeatureId.EMPTY, "Place", "",
        new Distance(-1, "", (byte) 0), "", 0, 0, 0, false), lat, lon, null, null, Popularity.defaultInstance());
  }

  private static String[] names(Activity a, SearchResult[] rows)
  {
    // Titles come from getTitle, which takes the activity for context.
    return Arrays.stream(rows).map(r -> r.getTitle(a)).toArray(String[]::new);
  }

  private int[] inner(int count)
  {
    final int[] out = new int[count];
    for (int i = 0; i < count; i++)
      out[i] = OverturePlaces.nativeIndex(AddressResults.innerIndex(i));
    return out;
  }

  @Test
  public void addressHitsGoAroundTheEngineRowsAndMapBackToIt()
  {
    final SearchResult[] engine = {engine("Oak Street Fuel", 45.523, -122.672)};
    // A house number that exists: its row leads.
    SearchResult[] rows = AddressResults.merge(mMap, "210 oak", engine);
    // With a house number that exists, the address row leads, and the engine's row follows at its
    // original index 0.
    assertArrayEquals(new String[] {"210 Oak Street", "Oak Street Fuel"}, names(mMap, rows));
    assertArrayEquals(new int[] {-1, 0}, inner(rows.length));
    // No number: the street itself, after the engine's rows.
    rows = AddressResults.merge(mMap, "oak", engine);
    // A bare street name adds the street after the engine's rows, so the result is [0, -1].
    assertArrayEquals(new String[] {"Oak Street Fuel", "Oak Street"}, names(mMap, rows));
    assertArrayEquals(new int[] {0, -1}, inner(rows.length));
    // The engine already shows the street nearby under that name: no second row.
    rows = AddressResults.merge(mMap, "oak street", new SearchResult[] {engine("Oak street ", 45.5221, -122.6748)});
    assertEquals(1, rows.length);
  }

  @Test
  public void typedAddressesLeadAndTheSamePlaceShowsOnce()
  {
    final SearchResult[] rows = {engine("Pine Avenue Deli", 45.515, -122.686), engine("12 Pine Avenue", 45.5151, -122.685),
                                 engine("Riverside Market", 45.515, -122.685), engine("riverside market!", 45.5151, -122.6851),
                                 engine("Riverside Market", 45.53, -122.685)};
    AddressResults.sInner = null;
    // typedAddressFirst moves "12 Pine Avenue" to the front because it matches "12 pine", and
    // onePerPlace then drops near duplicates.
    final SearchResult[] merged = AddressResults.onePerPlace(mMap, AddressResults.typedAddressFirst(rows, "12 pine"));
    assertArrayEquals(new String[] {"12 Pine Avenue", "Pine Avenue Deli", "Riverside Market", "Riverside Market"},
                      names(mMap, merged));
    // The second market is the first one again; the far one is another shop.
    assertArrayEquals(new int[] {1, 0, 2, 4}, inner(merged.length));
  }

  @Test
  public void overturePlacesTakeTheirPositionAmongTheEngineRows()
  {
    final SearchResult[] engine = {engine("Book Nook", 45.51, -122.69), engine("Central Library", 45.519, -122.683)};
    SearchResult[] rows = OverturePlaces.merge(mMap, "book", engine);
    assertArrayEquals(new String[] {"Book Nook", "Lantern Books", "Central Library"}, names(mMap, rows));
    // Lantern Books comes from Overture and sits between the two engine rows, as -1.
    assertArrayEquals(new int[] {0, -1, 1}, inner(rows.length));
    // Overture's copy of a place the engine found is dropped.
    rows = OverturePlaces.merge(mMap, "blue door", new SearchResult[] {engine("Blue Door Cafe", 45.5205, -122.679)});
    assertArrayEquals(new String[] {"Blue Door Cafe"}, names(mMap, rows));
    // The row that is left is a plain SearchResult, which is the engine's own row.
    assertTrue(rows[0].getClass() == SearchResult.class);
  }

  @Test
  public void hintsOfferTheMissingPackOrSayAddressesAreMissing()
  {
    // The last argument true stands for a tap, after which hints may show; in this case the hint
    // offers the missing regional pack along with its size.
    SearchResult[] rows = AddressResults.merge(mMap, "salem", new SearchResult[0], true);
    assertEquals("Addresses for Oregon aren't on this phone", rows[0].name);
    assertEquals("Download Salem addresses (3 MB)", rows[0].description.note);
    // With online search off, an address that no pack knows gets the generic hint.
    SearchData.sOnlineEnabled = false;
    rows = AddressResults.merge(mMap, "77 nowhere", new SearchResult[0], true);
    assertEquals(mMap.getString(R.string.addresses_hint_generic), rows[0].name);
    // Without a tap hints stay away.
    assertEquals(0, AddressResults.merge(mMap, "78 nowhere", new SearchResult[0], false).length);
  }

  /** Runs what online search left on its thread and then on the main thread. */
  private static void settle() throws Exception
  {
    // Waits on an empty task on OnlineSearch.sIo so that any request queued before it has
    // finished, then idles so that its main-thread part runs.
    OnlineSearch.sIo.submit(() -> {}).get(5, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void onlineSearchAsksFirstThenBlendsItsRowsWithTheLocalOnes() throws Exception
  {
    // This is a one-element array, so the lambda can count how often the rows are refreshed.
    final int[] refreshed = {0};
    AddressResults.setOnlineRefresh(() -> refreshed[0]++);
    final SearchResult[] local = {engine("Willow Park", 45.51, -122.69)};
    // With something found on the phone, no row says online search is under way.
    SearchResult[] rows = AddressResults.merge(mMap, "willow bakery", local, true);
    // Something was found locally, so no "searching online" row is added.
    assertEquals(1, rows.length);
    // After the pause in typing, the notice; agreeing sends the search.
    shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The notice appears after a 400 ms pause in typing, and its positive button sends the query.
    shadowOf(Looper.getMainLooper()).idle();
    settle();
    // Agreeing clears the pending notice, and the finished search asks the rows to refresh.
    assertFalse(SearchData.sNoticePending);
    assertTrue(refreshed[0] > 0);
    rows = AddressResults.merge(mMap, "willow bakery", local, true);
    assertArrayEquals(new String[] {"Willow Bakery", "Willow Park"}, names(mMap, rows));
    // The online row leads, is labelled "Online", and maps to -1, while the local park keeps index
    // 0.
    assertEquals("Online", rows[0].description.note);
    assertArrayEquals(new int[] {-1, 0}, inner(rows.length));
  }

  @Test
  public void onlineFailuresShowAsATapToRetryRow() throws Exception
  {
    // The notice is treated as already agreed, and the network is off, so the request fails.
    SearchData.sNoticePending = false;
    SearchData.sNetwork = false;
    AddressResults.setOnlineRefresh(() -> {});
    AddressResults.merge(mMap, "inn", new SearchResult[0], true);
    shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
    settle();
    final SearchResult[] rows = AddressResults.merge(mMap, "inn", new SearchResult[0], true);
    // The failure shows as a first row that offers a retry.
    assertEquals(mMap.getString(R.string.online_search_offline), rows[0].name);
    // Personal text never leaves the phone: no offer to search online, only the address hint.
    OnlineSearch.reset();
    // A query that reads like a phone number gets only the address hint, and no offer to search
    // online.
    final SearchResult[] phone = AddressResults.merge(mMap, "555 123 4567", new SearchResult[0], true);
    assertArrayEquals(new String[] {mMap.getString(R.string.addresses_hint_generic)}, names(mMap, phone));
  }

  @Test
  public void dismissedNoticeSendsNothingAndOffersTheTapRow()
  {
    // As on the search screen, each refresh merges the rows again.
    AddressResults.setOnlineRefresh(() -> AddressResults.merge(mMap, "willow", new SearchResult[0], true));
    AddressResults.merge(mMap, "willow", new SearchResult[0], true);
    shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
    final AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
    // Cancelling the notice leaves it pending, and after a further pause no new dialog appears.
    notice.cancel();
    shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
    assertTrue(SearchData.sNoticePending);
    assertSame(notice, ShadowDialog.getLatestDialog());
    final SearchResult[] rows = AddressResults.merge(mMap, "willow", new SearchResult[0], true);
    // The notice is still pending, so the last row offers a tap to search online.
    assertEquals(mMap.getString(R.string.online_search_tap), rows[rows.length - 1].description.note);
  }

  @Test
  public void declinedNoticeKeepsSearchOnThePhone()
  {
    AddressResults.setOnlineRefresh(() -> {});
    AddressResults.merge(mMap, "willow", new SearchResult[0], true);
    shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Declining turns online search off, and a toast says that search stays local.
    assertFalse(SearchData.sOnlineEnabled);
    assertEquals(mMap.getString(R.string.online_search_keep_local_note), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void placeFixesForUnnamedPlacesOfferOnlyAddressAndOtherAndReportFailures() throws Exception
  {
    SearchData.sNetwork = false;
    PlaceFix.show(mMap, "4400 Ridge Road", 45.543, -122.695, true);
    final AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
    // Only two kinds of fix are offered for this place.
    assertEquals(2, list.getListView().getCount());
    PlaceFix.send(mMap, "address", true, "4400 Ridge Road", 45.543, -122.695, "4410 Ridge Road");
    PlaceFix.sIo.submit(() -> {}).get(5, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(mMap.getString(R.string.place_fix_offline), ShadowToast.getTextOfLatestToast());
    // With the network off, the failure is reported by toast and no fix is recorded.
    assertTrue(SearchData.sFixes.isEmpty());
  }

  @Test
  public void openingHoursReadAsLinesAndBadOnesAreLeftOut()
  {
    // "24/7" reads as every day, open for 24 hours.
    assertEquals("Mon\u2013Sun 24 hours", OverturePlaces.hoursText(mMap, "24/7").toString());
    assertEquals("Mon, Wed\u2013Thu 09:00\u201312:00", OverturePlaces.hoursText(mMap, "Mo,We-Th 09:00-12:00").toString());
    // Text that cannot be read as hours gives null, so nothing is shown.
    assertNull(OverturePlaces.hoursText(mMap, "sometimes"));
  }

  @Test
  public void draggingTheMapOffersSearchingThisAreaAroundItsCentre()
  {
    mMap.showSearch("cafe");
    shadowOf(Looper.getMainLooper()).idle();
    // A fresh query fits its results: the one cafe.
    assertArrayEquals(new double[] {45.5205, -122.679}, Framework.nativeGetScreenRectCenter(), 1e-9);
    final long t = SystemClock.uptimeMillis();
    // A single move event counts as a drag, and it shows the search-this-area button.
    mMap.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, 5, 0));
    assertTrue(mMap.findViewById(R.id.search_this_area).isShown());
    Framework.nativeSetViewportCenter(45.53, -122.67, 15);
    mMap.findViewById(R.id.search_this_area).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The search centre moves to the map's current centre.
    assertEquals(45.53, SearchData.sLat, 1e-9);
    // Its results leave the map where the user put it.
    assertArrayEquals(new double[] {45.53, -122.67}, Framework.nativeGetScreenRectCenter(), 1e-9);
    assertFalse(mMap.findViewById(R.id.search_this_area).isShown());
  }
}
