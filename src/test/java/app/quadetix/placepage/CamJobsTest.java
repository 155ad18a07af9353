package app.quadetix.placepage;

import static app.quadetix.placepage.PlacePageJobsTest.click;
import static app.quadetix.placepage.PlacePageJobsTest.find;
import static app.quadetix.placepage.PlacePageJobsTest.select;
import static app.quadetix.placepage.PlacePageJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.quadetix.MwmActivity;
import app.quadetix.MwmApplication;
import app.quadetix.Program;
import app.quadetix.R;
import app.quadetix.roadgoose.car.FavoriteCamsUi;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.bookmarks.data.MapObject;

import java.util.concurrent.TimeUnit;

/** Road cameras: frames, the full-screen viewer, saved cameras, the passenger view. */
@RunWith(RobolectricTestRunner.class)
public class CamJobsTest
{
  static final String WEST = "https://cams.example/cams/img/US30/oak-west.jpg";
  static final String EAST = "https://cams.example/cams/img/US30/oak-east.jpg";
  static final String MORRISON = "https://cams.example/cams/img/I5/morrison.jpg";

  private ActivityController<MwmActivity> mController;
  private MwmActivity mMap;

  @Before
  public void setUp() throws Exception
  {
    PlacePageJobsTest.freshProcess();
    mController = Program.start();
    mMap = mController.get();
  }

  static void fix(double lat, double lon)
  {
    final Location l = new Location("gps");
    l.setLatitude(lat);
    l.setLongitude(lon);
    l.setTime(System.currentTimeMillis());
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    MwmApplication.sInstance.getLocationHelper().onLocationChanged(l);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Drives along Oak Street, past its west and east cameras, from its west end. */
  static void navigateOakStreet(MwmActivity map)
  {
    fix(45.5200, -122.6800);
    map.startLocationToPointByCar(MapObject.createMapObject(FeatureId.EMPTY, 1, "Oak Street end", "", 45.5240, -122.6700));
    shadowOf(Looper.getMainLooper()).idle();
    click(find(map.findViewById(R.id.routing_plan_frame), "Start"));
    fix(45.5201, -122.6798);
  }

  static View content(MwmActivity map)
  {
    return map.findViewById(android.R.id.content);
  }

  @Test
  public void savedCamerasListAndOpenFullScreen() throws Exception
  {
    // Saved from the camera's place page.
    click(select(mMap, "Morrison Bridge camera").findViewById(R.id.pp__cam_favorite));
    click(select(mMap, "Oak Street west camera").findViewById(R.id.pp__cam_favorite));
    FavoriteCamsUi.showSheet(mMap);
    shadowOf(Looper.getMainLooper()).idle();
    final View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    final View row = (View) find(sheet, "Morrison Bridge camera").getParent().getParent();
    assertNotNull(find(sheet, "Oak Street west camera"));
    // Each row's thumbnail comes from the camera's snapshots, with its age.
    waitFor(() -> ((ImageView) ((android.view.ViewGroup) row).getChildAt(0)).getDrawable() != null);
    assertNotNull(find(row, "5 s ago"));
    // A tap opens the full-screen viewer on that camera's full-size frame, live for a streaming camera.
    click(row);
    final Dialog full = ShadowDialog.getLatestDialog();
    assertTrue(full.isShowing());
    final View root = full.getWindow().getDecorView();
    assertNotNull(find(root, "1 · Morrison Bridge camera"));
    waitFor(() -> ((ImageView) find(root, v -> v instanceof ImageView)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
    click(find(root, "✕"));
    assertFalse(full.isShowing());
  }

  @Test
  public void passengerViewShowsCamerasAheadWhileTheCarDisplayIsUsed() throws Exception
  {
    MwmApplication.sInstance.getDisplayManager().setCarDisplayUsed(true);
    mController.pause().resume();
    navigateOakStreet(mMap);
    shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
    final TextView name = (TextView) find(content(mMap), "Oak Street west camera · US30");
    assertTrue(name.isShown());
    // The photo arrives with its age: the west camera's feed is minutes old.
    waitFor(() -> find(content(mMap), "8 min ago") != null);
    click(find(content(mMap), "›"));
    assertNotNull(find(content(mMap), "Oak Street east camera · US30"));
    // Back on the phone: the map without the overlay.
    click(find(content(mMap), mMap.getString(R.string.car_continue_on_the_phone)));
    assertFalse(MwmApplication.sInstance.getDisplayManager().isCarDisplayUsed());
  }

  /** The view that takes a tap on {@code v}. */
  static View clickable(View v)
  {
    while (!v.hasOnClickListeners())
      v = (View) v.getParent();
    return v;
  }

  static View startsWith(View root, String prefix)
  {
    return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix));
  }

  @Test
  public void plannedRouteShowsItsCamerasAndOpensOneFullScreen() throws Exception
  {
    fix(45.5200, -122.6800);
    mMap.startLocationToPointByCar(MapObject.createMapObject(FeatureId.EMPTY, 1, "Oak Street end", "", 45.5240, -122.6700));
    shadowOf(Looper.getMainLooper()).idle();
    // The route's cameras as a strip; opened, a carousel of their pictures with their age.
    final View strip = startsWith(content(mMap), "1 · Oak Street west camera");
    assertNotNull(find(content(mMap), "2 cameras"));
    click(clickable(strip));
    shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    assertNotNull(find(content(mMap), "Cameras on route: 2"));
    waitFor(() -> find(content(mMap), "8 min ago") != null);
    // A page opens the full-screen viewer.
    click(clickable(find(content(mMap), "1 · Oak Street west camera · US30")));
    final View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    assertNotNull(find(root, "1 · Oak Street west camera · US30\n270 m ahead · Image: state transportation department"));
    waitFor(() -> ((ImageView) find(root, v -> v instanceof ImageView)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
  }

  @Test
  public void nextCameraCardShowsWhileNavigating() throws Exception
  {
    // The app is in the foreground (Robolectric starts no androidx.startup provider to say so).
    ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_START);
    navigateOakStreet(mMap);
    final View card = content(mMap).findViewWithTag("roadgoose_next_cam");
    assertNotNull(card);
    // The card (or, with no room for it, the chip) shows the camera with its picture's age.
    waitFor(() -> find(card, v -> v instanceof TextView && ((TextView) v).getText().toString().endsWith("8 min ago")) != null);
    assertNotNull(find(card, v -> v instanceof ImageView && ((ImageView) v).getDrawable() instanceof android.graphics.drawable.BitmapDrawable));
  }

  @Test
  public void nextCameraCardMovesOnPastACamera() throws Exception
  {
    ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_START);
    navigateOakStreet(mMap);
    // Halfway along, the west camera is behind: the card shows the east one, ahead.
    fix(45.5220, -122.6750);
    shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
    final View card = content(mMap).findViewWithTag("roadgoose_next_cam");
    // As TalkBack reads the card (or the chip standing in for it).
    final View body = ((android.view.ViewGroup) card).getChildAt(0);
    final String spoken = body.createAccessibilityNodeInfo().getContentDescription().toString();
    assertTrue(spoken, spoken.startsWith("Camera Oak Street east camera, 270 m ahead."));
  }
}
