/*
 * Tests road-camera frame ages and saved cameras that the map data no longer holds, driving the
 * real UI on a fresh process for each test. Each test saves cameras with their place-page stars
 * and opens the saved-cameras sheet. It then reads a row's age chip once the thumbnail has loaded,
 * which happens off the main thread. Staleness is checked by the chip's text and colour, with the
 * main looper's clock moved forward where needed.
 */
package app.quadetix.placepage;

import static app.quadetix.placepage.PlacePageJobsTest.click;
import static app.quadetix.placepage.PlacePageJobsTest.find;
import static app.quadetix.placepage.PlacePageJobsTest.select;
import static app.quadetix.placepage.PlacePageJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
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
import app.quadetix.roadgoose.car.FavoriteCamsUi;

import java.util.concurrent.TimeUnit;

/** The rules road cameras rest on: a frame's age and staleness, and cameras that are gone. */
@RunWith(RobolectricTestRunner.class)
public class CamRulesTest
{
  /**
   * ARGB colour the age chip is expected to take once a frame is stale; the tests compare it with
   * getCurrentTextColor.
   */
  private static final int STALE = 0xFFF59E0B;

  private MwmActivity mMap;

  @Before
  public void setUp() throws Exception
  {
    PlacePageJobsTest.freshProcess();
    mMap = Program.start().get();
  }

  /** Saves the camera from its place page; the list of saved cameras, opened. */
  private View savedCameras(String... names)
  {
    // Each star click ends with a main-looper idle inside click, so every save has landed before
    // the sheet opens; with no names, the sheet shows only cameras saved earlier.
    for (String name : names)
      click(select(mMap, name).findViewById(R.id.pp__cam_favorite));
    FavoriteCamsUi.showSheet(mMap);
    shadowOf(Looper.getMainLooper()).idle();
    return ShadowDialog.getLatestDialog().getWindow().getDecorView();
  }

  /** The age chip of a saved camera's row, once its thumbnail came. */
  private static TextView age(View sheet, String name) throws Exception
  {
    // The chip shares a row with the name, and the name's grandparent is taken as that row, so the
    // chip search stays inside this camera's row.
    final View row = (View) find(sheet, name).getParent().getParent();
    waitFor(() -> age(row) != null);
    return age(row);
  }

  private static TextView age(View root)
  {
    // Returns the first TextView, parent before children, whose text ends in " ago", or null if
    // there is none yet.
    return (TextView) find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().endsWith(" ago"));
  }

  @Test
  public void frameOlderThanThreeMinutesIsStaleWithARefresh() throws Exception
  {
    final View sheet = savedCameras("Oak Street west camera");
    final TextView age = age(sheet, "Oak Street west camera");
    assertEquals("8 min ago", age.getText().toString());
    assertEquals(STALE, age.getCurrentTextColor());
    // The full-screen viewer offers to fetch it now.
    click((View) age.getParent().getParent());
    final View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    waitFor(() -> find(root, mMap.getString(R.string.cam_refresh)).isShown());
  }

  @Test
  public void freshFrameTurnsStaleAfterThreeMinutes() throws Exception
  {
    final TextView age = age(savedCameras("Oak Street east camera"), "Oak Street east camera");
    assertEquals("5 s ago", age.getText().toString());
    assertEquals(0xFFFFFFFF, age.getCurrentTextColor());
    // Moves the looper clock 3 minutes: 5 s plus 3 min is 3 min 5 s, shown as "3 min ago", and the
    // looper runs the chip's update, which turns it to the stale colour.
    shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.MINUTES);
    assertEquals("3 min ago", age.getText().toString());
    assertEquals(STALE, age.getCurrentTextColor());
  }

  @Test
  public void savedCameraThatIsGoneShowsNoPicture() throws Exception
  {
    click(select(mMap, "Oak Street east camera").findViewById(R.id.pp__cam_favorite));
    // The camera is taken down: the server has it no more.
    SearchData.sMap.removeIf(p -> p.name.equals("Oak Street east camera"));
    // Opens the sheet without saving anything, so the row comes only from the save made before the
    // removal.
    final View sheet = savedCameras();
    waitFor(() -> find(sheet, mMap.getString(R.string.cam_favorite_no_picture)).isShown());
    assertNotNull(find(sheet, "Oak Street east camera"));
  }
}
