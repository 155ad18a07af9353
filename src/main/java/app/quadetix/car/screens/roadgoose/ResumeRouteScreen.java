/*
 * Asks whether to pick up a saved route, naming the destination in the title when one is known.
 * Resume only runs its callback and leaves the page in place. "No thanks" runs the decline
 * callback and then finishes the screen. Both callbacks come from the caller, so what resuming or
 * declining actually does is decided there.
 */
package app.quadetix.car.screens.roadgoose;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.model.Action;
import androidx.car.app.model.Header;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Template;

import app.quadetix.R;
import app.quadetix.car.screens.base.BaseScreen;
import app.quadetix.car.util.Colors;

/**
 * "Resume your saved route" page: a minimal two-button confirm. Resume runs the
 * resume callback; "No thanks" runs the decline callback and closes the page.
 */
public class ResumeRouteScreen extends BaseScreen
{
  public final String mDestination;
  public final Runnable mOnResume;
  public final Runnable mOnDecline;

  public ResumeRouteScreen(@NonNull CarContext carContext, @NonNull String destinationName,
                           @NonNull Runnable onResume, @NonNull Runnable onDecline)
  {
    super(carContext);
    mDestination = destinationName;
    mOnResume = onResume;
    mOnDecline = onDecline;
  }

  @NonNull
  @Override
  public Template onGetTemplateImpl()
  {
    final CarContext context = getCarContext();
    // An empty destination name selects the generic title; otherwise the name fills the
    // resume_route_title_to format.
    final String title = mDestination.isEmpty()
        ? context.getString(R.string.resume_route_title)
        : context.getString(R.string.resume_route_title_to, mDestination);

    final MessageTemplate.Builder template = new MessageTemplate.Builder(title);
    template.setHeader(new Header.Builder()
        .setStartHeaderAction(Action.APP_ICON)
        .setTitle(context.getString(app.quadetix.R.string.app_name))
        .build());

    // Only the resume action is coloured.
    template.addAction(new Action.Builder()
        .setBackgroundColor(Colors.START_NAVIGATION)
        .setTitle(context.getString(R.string.resume_route_resume))
        .setOnClickListener(mOnResume::run)
        .build());
    template.addAction(new Action.Builder()
        .setTitle(context.getString(R.string.resume_route_no_thanks))
        .setOnClickListener(() -> {
          // The decline callback runs before finish, so it executes while this screen is still on
          // the stack.
          mOnDecline.run();
          finish();
        })
        .build());
    return template.build();
  }
}
