package app.quadetix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the program under Robolectric, the host: starts it from its launcher and prints what the
 * map screen shows. Run with: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
  @Test
  public void run() throws Exception
  {
    final ActivityController<MwmActivity> map = Program.start();
    System.out.println("Resumed: " + map.get().getClass().getName() + " in " + map.get().getApplication().getClass().getName());
    System.out.print(Program.describe(map.get().getWindow().getDecorView()));
  }
}
