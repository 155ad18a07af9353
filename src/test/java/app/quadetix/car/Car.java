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
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.MapWithContentTemplate;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.quadetix.convoy.ConvoyScreens;
import app.quadetix.drive.Drives;
import app.quadetix.sdk.routing.RoutingController;

import java.util.List;

/** The car host: binds the app's car service as the manifest declares it and drives a session. */
final class Car
{
  // The session a test connected last, which disconnect() ends.
  private static Car sConnected;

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
    ConvoyScreens.freshProcess();
    final TestCarContext context = TestCarContext.createCarContext(app);
    // The host runs the app's screens while it shows them.
    context.getLifecycleOwner().getRegistry().setCurrentState(Lifecycle.State.RESUMED);
    final SessionController session = new SessionController(service.onCreateSession(), context, new Intent());
    session.moveToState(Lifecycle.State.RESUMED);
    return sConnected = new Car(context, session);
  }

  /** The car disconnects: its session ends, and the route it planned is dropped. */
  static void disconnect()
  {
    if (sConnected != null)
      sConnected.mSession.moveToState(Lifecycle.State.DESTROYED);
    sConnected = null;
    RoutingController.get().cancel();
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

  /** A fix from the phone's GPS. */
  static void fix(double lat, double lon)
  {
    Drives.fix(System.currentTimeMillis(), lat, lon, 0);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The action of the top screen's template titled {@code title}. */
  Action action(int title)
  {
    final Template t = template();
    final List<Action> actions = t instanceof NavigationTemplate ? ((NavigationTemplate) t).getActionStrip().getActions()
        : ((MessageTemplate) t).getActions();
    for (Action a : actions)
      if (mContext.getString(title).equals(a.getTitle().toString()))
        return a;
    throw new AssertionError("no action " + mContext.getString(title));
  }

  /** The row of the top screen's list titled {@code title}. */
  Row row(String title)
  {
    Template t = template();
    if (t instanceof MapWithContentTemplate)
      t = ((MapWithContentTemplate) t).getContentTemplate();
    for (Object item : ((ListTemplate) t).getSingleList().getItems())
      if (title.equals(((Row) item).getTitle().toString()))
        return (Row) item;
    throw new AssertionError("no row " + title);
  }

  Row row(int title)
  {
    return row(mContext.getString(title));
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
