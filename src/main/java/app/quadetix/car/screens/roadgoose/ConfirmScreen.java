/*
 * Shows one message page with a coloured confirm button and a Cancel button, under a header
 * carrying the app icon and app name. The caller supplies the message text, the confirm label and
 * the callback. Tapping confirm only runs that callback and leaves this page on the stack, so
 * closing it is up to the callback. Cancel finishes the screen without running anything.
 */
package app.quadetix.car.screens.roadgoose;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.model.Action;
import androidx.car.app.model.Header;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Template;

import app.quadetix.car.screens.base.BaseScreen;
import app.quadetix.car.util.Colors;

/**
 * A minimal confirm-or-cancel page for a car action that needs one obvious
 * approval tap. Confirm runs the action; Cancel just closes the page.
 */
public class ConfirmScreen extends BaseScreen
{
  public final String mTitle;
  public final String mActionLabel;
  public final Runnable mOnConfirm;

  public ConfirmScreen(@NonNull CarContext carContext, @NonNull String title,
                       @NonNull String actionLabel, @NonNull Runnable onConfirm)
  {
    super(carContext);
    mTitle = title;
    mActionLabel = actionLabel;
    mOnConfirm = onConfirm;
  }

  @NonNull
  @Override
  public Template onGetTemplateImpl()
  {
    final CarContext context = getCarContext();
    final MessageTemplate.Builder template = new MessageTemplate.Builder(mTitle);
    template.setHeader(new Header.Builder()
        .setStartHeaderAction(Action.APP_ICON)
        .setTitle(context.getString(app.quadetix.R.string.app_name))
        .build());

    // The confirm action is added first and is the only one given the START_NAVIGATION background
    // colour.
    template.addAction(new Action.Builder()
        .setBackgroundColor(Colors.START_NAVIGATION)
        .setTitle(mActionLabel)
        .setOnClickListener(mOnConfirm::run)
        .build());
    template.addAction(new Action.Builder()
        .setTitle(context.getString(app.quadetix.R.string.cancel))
        .setOnClickListener(this::finish)
        .build());
    return template.build();
  }
}
