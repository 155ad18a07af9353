/*
 * Checks, in a single test, that starting from the launcher ends on a map activity in the RESUMED
 * state whose application has platform and core initialised, is the static instance, and holds the
 * map view.
 */
package app.quadetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
  @Test
  public void launcherLeadsToResumedMapWithCoreInitialised() throws Exception
  {
    final ActivityController<MwmActivity> map = Program.start();
    assertEquals(Lifecycle.State.RESUMED, map.get().getLifecycle().getCurrentState());
    final MwmApplication app = MwmApplication.from(map.get());
    assertTrue(app.getQuadeTix().arePlatformAndCoreInitialized());
    // The application reached through the activity must be the same object that
    // MwmApplication.sInstance holds.
    assertEquals(app, MwmApplication.sInstance);
    assertNotNull(map.get().findViewById(R.id.map));
  }
}
