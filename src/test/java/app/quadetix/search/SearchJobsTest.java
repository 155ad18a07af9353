/*
 * Drives the search panel on the map and what its rows lead to: the place page, the address card
 * and its route, the place card's phone and fix actions, the editor for a new place, the position
 * chooser, and the separate search screen. setUp resets the static fake sources in SearchData,
 * AddressResults and OverturePlaces, and turns online search off. It then starts the program and
 * feeds a GPS fix at 45.52, -122.68, from which the row distances are measured. Helpers type into
 * the query field, find a row by its first line, and search view trees depth first. Dialogs are
 * always taken as the latest one raised, so each step acts on the dialog that the previous click
 * opened.
 */
package app.quadetix.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.quadetix.MwmActivity;
import app.quadetix.MwmApplication;
import app.quadetix.Program;
import app.quadetix.R;
import app.quadetix.editor.EditorActivity;
import app.quadetix.natives.SearchData;
import app.quadetix.roadgoose.addresses.AddressResults;
import app.quadetix.roadgoose.addresses.PlaceFix;
import app.quadetix.roadgoose.places.OverturePlaces;
import app.quadetix.sdk.Framework;
import app.quadetix.sdk.editor.data.FeatureCategory;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.widget.placepage.PlacePageViewModel;

import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** The search panel from the map, its results, and what a result opens. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest
{
  /**
   * The controller is kept alongside the activity so that a test can pause and resume the map, as
   * happens when another screen finishes.
   */
  private ActivityController<MwmActivity> mController;
  private MwmActivity mMap;

  @Before
  public void setUp() throws Exception
  {
    // SearchData holds static lists, such as sFixes, sMap and sSelected, that the tests read; it
    // is reset so that nothing one test added is seen by the next.
    SearchData.reset();
    // Online search stays out of these jobs: its own rules are tested apart.
    SearchData.sOnlineEnabled = false;
    AddressResults.reset();
    OverturePlaces.reset();
    mController = Program.start();
    mMap = mController.get();
    final Location here = new Location("gps");
    here.setLatitude(45.5200);
    here.setLongitude(-122.6800);
    // The fix is stamped with the current time; distances such as 650 m and 100 m in the rows are
    // counted from this point.
    here.setTime(System.currentTimeMillis());
    MwmApplication.from(mMap).getLocationHelper().onLocationChanged(here);
  }

  /** Opens the panel from the map and types the query. */
  private void type(String query)
  {
    // The panel opens empty and the query is then set on the field itself, so the search runs just
    // as it would from typing.
    mMap.showSearch("");
    ((EditText) mMap.findViewById(R.id.search_query)).setText(query);
    // Idling runs the work queued on the main thread, so the result list is filled before the
    // caller reads it.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The row whose first line is {@code title}. */
  private View row(String title)
  {
    final ViewGroup list = mMap.findViewById(R.id.search_results);
    for (int i = 0; i < list.getChildCount(); i++)
    {
      // Each row is a ViewGroup whose first child is a TextView holding the title.
      final ViewGroup r = (ViewGroup) list.getChildAt(i);
      if (((TextView) r.getChildAt(0)).getText().toString().equals(title))
        return r;
    }
    // The failure message dumps the whole list through Program.describe, so a missing row shows
    // what was listed instead.
    throw new AssertionError(title + " not in " + Program.describe(list));
  }

  /** The lines a row shows. */
  private static String texts(View row)
  {
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++)
      sb.append(i > 0 ? "\n" : "").append(((TextView) ((ViewGroup) row).getChildAt(i)).getText());
    return sb.toString();
  }

  private static View find(View root, String text)
  {
    // Needs the whole text to be equal, so a label that only contains the given text does not
    // match.
    return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
  }

  /** The first view under {@code root}, depth first, that {@code test} accepts. */
  private static View find(View root, Predicate<View> test)
  {
    // The root is tested before its children, so a matching ViewGroup wins over any descendant;
    // null comes back when nothing in the tree matches.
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

  /** Clicks a dialog's button or view; a dialog hands the click on through the main looper. */
  private static void click(View v)
  {
    v.performClick();
    // Without this idle, the dialog's listener would not yet have run when the next assertion
    // reads its effect.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static AlertDialog dialog()
  {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  @Test
  public void emptyQueryAsksForOne()
  {
    type("");
    // An empty query still opens the sheet, and shows a prompt in place of results.
    assertTrue(mMap.findViewById(R.id.search_sheet).isShown());
    assertEquals(mMap.getString(R.string.search_type_query),
                 ((TextView) mMap.findViewById(R.id.search_message)).getText().toString());
    assertEquals(0, ((ViewGroup) mMap.findViewById(R.id.search_results)).getChildCount());
    // Home and Work would close the map: they are offered on the search screen of its own only.
    assertFalse(mMap.findViewById(R.id.search_home_work).isShown());
    // The field in focus takes the whole sheet.
    mMap.findViewById(R.id.search_query).requestFocus();
    // A second of looper time lets the sheet's animation settle before its state is read.
    shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    assertEquals(BottomSheetBehavior.STATE_EXPANDED, SearchSheet.behavior(mMap.findViewById(R.id.search_sheet)).getState());
  }

  @Test
  public void searchShowsNearestResultsAndOverturePlaces()
  {
    // The street comes from the address pack, not from the map engine.
    type("pine");
    final ViewGroup list = mMap.findViewById(R.id.search_results);
    // The address pack's street, then the Overture bookshop on Pine Avenue.
    assertNotNull(row("Pine Avenue"));
    type("books");
    // The Overture row shows three lines: the name, the kind and address, then the source and
    // distance, with a no-break space before the unit.
    assertEquals("Lantern Books\nBookshop \u00b7 33 Pine Avenue\nFrom Overture Maps \u00b7 650\u00a0m",
                 texts(row("Lantern Books")));
    type("cafe");
    // The map's cafe once: Overture's copy of it is the same place.
    assertEquals(Program.describe(list), 1, list.getChildCount());
    assertEquals("Blue Door Cafe\nCafe \u00b7 210 Oak Street\n100\u00a0m", texts(row("Blue Door Cafe")));
  }

  @Test
  public void openingAResultSelectsItAndCoversThePanel()
  {
    type("library");
    // Tapping the row hands the place to the place page through its view model, and records it as
    // the selected result.
    row("Central Library").performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Central Library", new ViewModelProvider(mMap).get(PlacePageViewModel.class)
        .getMapObject().getValue().getTitle());
    assertEquals("Central Library", SearchData.sSelected.name);
    // The place page covers the panel while it is open.
    assertFalse(mMap.findViewById(R.id.search_sheet).isShown());
    // Back from the place page leaves the map; back again closes the search.
    new ViewModelProvider(mMap).get(PlacePageViewModel.class).setMapObject(null);
    assertTrue(mMap.findViewById(R.id.search_sheet).isShown());
    // The second back press goes through the activity, and it closes search altogether.
    mMap.onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(SearchSheet.isOpen(mMap));
  }

  @Test
  public void addressCardTellsTheLastStretchAndRoutesThere()
  {
    type("4400 ridge");
    row("4400 Ridge Road").performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The address card tells how far the point lies from the nearest road.
    assertNotNull(find(dialog().getWindow().getDecorView(), "Last stretch: 330\u00a0m from the nearest road"));
    click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
    // The card's positive button sets the address as the route's end point.
    assertEquals("4400 Ridge Road", RoutingController.get().getEndPoint().getTitle());
  }

  @Test
  public void placeFixIsSent() throws Exception
  {
    type("books");
    row("Lantern Books").performClick();
    click(find(dialog().getWindow().getDecorView(), "+1 503 555 0142"));
    // Tapping the number starts a dial intent whose data is the tel URI built from the number as
    // shown.
    assertEquals("tel:+1 503 555 0142", shadowOf(mMap).getNextStartedActivity().getData().toString());
    click(find(dialog().getWindow().getDecorView(), mMap.getString(R.string.place_fix_title)));
    // Item 1 in the fix kinds is the wrong-name choice, which opens a text field for the correct
    // name.
    dialog().getListView().performItemClick(null, 1, 1);  // Wrong name
    shadowOf(Looper.getMainLooper()).idle();
    ((EditText) find(dialog().getWindow().getDecorView(), v -> v instanceof EditText)).setText("Lantern Books & Maps");
    // The positive button sends the fix on PlaceFix.sIo.
    click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
    // An empty task is submitted to the same executor and waited on for up to 5 s, so the send
    // queued before it is done; the idle that follows then delivers the thanks toast on the main
    // thread.
    PlaceFix.sIo.submit(() -> {}).get(5, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
    // The corrected name is stored at index 5 of the recorded fix.
    assertEquals("Lantern Books & Maps", SearchData.sFixes.get(0)[5]);
    assertEquals(mMap.getString(R.string.place_fix_thanks), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void placePhoneTapWithoutADialerKeepsTheCard()
  {
    // A tablet without telephony has no app for the dial intent.
    shadowOf(mMap.getApplication()).checkActivities(true);
    // checkActivities(true) makes the start fail when no activity resolves the intent, which is
    // the case here.
    type("books");
    row("Lantern Books").performClick();
    click(find(dialog().getWindow().getDecorView(), "+1 503 555 0142"));
    // The card stays on screen when no app can dial.
    assertTrue(dialog().isShowing());
  }

  @Test
  public void newPlaceOpensInTheEditorAndIsFoundAfterSaving()
  {
    type("books");
    row("Lantern Books").performClick();
    // The card's neutral button starts the editor for a new place of the same kind.
    click(dialog().getButton(AlertDialog.BUTTON_NEUTRAL));
    final Intent intent = shadowOf(mMap).getNextStartedActivity();
    assertEquals(EditorActivity.class.getName(), intent.getComponent().getClassName());
    final FeatureCategory category = intent.getParcelableExtra("FeatureCategory");
    assertEquals("shop-books", category.getType());
    // The extra marks the editor's object as new rather than an existing feature being edited.
    assertTrue(intent.getBooleanExtra("ExtraNewMapObject", false));

    // The editor is built from the very intent the map sent, so it sees the same category and
    // flags.
    final EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
    assertEquals("Bookshop", ((TextView) editor.findViewById(R.id.editor_category)).getText().toString());
    ((EditText) editor.findViewById(R.id.editor_name)).setText("Lantern Books");
    ((EditText) editor.findViewById(R.id.editor_hours)).setText("Mo-Fr 10:00-19:00; Sa 10:00-14:00");
    // The preview turns the raw opening-hours text into readable lines with day names and en
    // dashes.
    assertEquals("Mon\u2013Fri 10:00\u201319:00\nSat 10:00\u201314:00",
                 ((TextView) editor.findViewById(R.id.editor_hours_preview)).getText().toString());
    editor.findViewById(R.id.editor_save).performClick();
    assertTrue(editor.isFinishing());
    // A saved place is appended to the end of SearchData.sMap, and its hours are stored in the raw
    // form that was typed.
    assertEquals("Mo-Fr 10:00-19:00; Sa 10:00-14:00", SearchData.sMap.get(SearchData.sMap.size() - 1).hours);
    // The map now knows the bookshop, so Overture's copy makes way for it.
    type("lantern");
    // The row found now is the map's own bookshop, with the category line that map places show.
    assertNotNull(find(row("Lantern Books"), "Bookshop"));
  }

  @Test
  public void positionChooserAddsAPlaceWhereTheMapIs()
  {
    // The chooser adds its place where the viewport centre is, which is set here to the fix's
    // point.
    Framework.nativeSetViewportCenter(45.52, -122.68, 16);
    mMap.showPositionChooserForEditor(true, false);
    mMap.findViewById(R.id.position_chooser_done).performClick();
    // Business kinds only: a park is no business.
    assertEquals(7, dialog().getListView().getCount());
    dialog().getListView().performItemClick(null, 0, 0);
    shadowOf(Looper.getMainLooper()).idle();
    final Intent intent = shadowOf(mMap).getNextStartedActivity();
    assertEquals("Cafe", ((FeatureCategory) intent.getParcelableExtra("FeatureCategory")).getLocalizedTypeName());
    // The new place is placed at the viewport centre.
    assertEquals(45.52, SearchData.sEditing.lat, 1e-9);
  }

  /** A place picked on the search screen of its own shows on the map once it is back. */
  @Test
  public void searchScreenHandsThePickedAddressToTheMap()
  {
    final SearchActivity screen = Robolectric.buildActivity(SearchActivity.class,
        new Intent(mMap, SearchActivity.class).putExtra("search_query", "210 oak")).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    final ViewGroup list = screen.findViewById(R.id.search_results);
    list.getChildAt(0).performClick();
    // Picking a row finishes the search screen.
    assertTrue(screen.isFinishing());
    // The map takes up the picked address once it resumes, and shows it on a card.
    mController.pause().resume();
    assertNotNull(find(dialog().getWindow().getDecorView(), "210 Oak Street"));
  }
}
