package app.quadetix.car;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.car.app.CarAppService;
import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The car host: binds the app's car service as the manifest declares it and drives a session. */
final class Car
{
  final TestCarContext mContext;
  final SessionController mSession;

  private Car(TestCarContext context, SessionController session)
  {
    mContext = context;
    mSession = session;
  }

  /** Finds the navigation car service the manifest declares, opens a session and resumes it. */
  static Car connect() throws ClassNotFoundException
  {
    final Context app = RuntimeEnvironment.getApplication();
    final List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
        new Intent("androidx.car.app.CarAppService").addCategory("androidx.car.app.category.NAVIGATION"), 0);
    final CarAppService service = Robolectric.setupService(
        Class.forName(services.get(0).serviceInfo.name).asSubclass(CarAppService.class));
    final TestCarContext context = TestCarContext.createCarContext(app);
    final SessionController session = new SessionController(service.onCreateSession(), context, new Intent());
    session.moveToState(Lifecycle.State.RESUMED);
    return new Car(context, session);
  }

  TestScreenManager screens()
  {
    return mContext.getCarService(TestScreenManager.class);
  }

  Screen top()
  {
    return screens().getTop();
  }

  Template template()
  {
    return top().onGetTemplate();
  }

  static void click(Action action)
  {
    action.getOnClickDelegate().sendClick(new Done());
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void click(Row row)
  {
    if (row.getToggle() != null)
      row.getToggle().getOnCheckedChangeDelegate().sendCheckedChange(!row.getToggle().isChecked(), new Done());
    else
      row.getOnClickDelegate().sendClick(new Done());
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static final class Done implements OnDoneCallback {}
}
