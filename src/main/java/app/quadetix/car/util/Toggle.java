package app.quadetix.car.util;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.car.app.CarContext;
import androidx.car.app.model.Row;

/** A list row with a switch. */
public final class Toggle
{
  private Toggle() {}

  /** A row titled {@code title} whose switch shows {@code checked} and runs {@code onClick} when flipped. */
  @NonNull
  public static Row create(@NonNull CarContext context, @StringRes int title, @NonNull Runnable onClick,
                           boolean checked)
  {
    return new Row.Builder()
        .setTitle(context.getString(title))
        .setToggle(new androidx.car.app.model.Toggle.Builder(isChecked -> onClick.run())
                       .setChecked(checked).build())
        .build();
  }
}
