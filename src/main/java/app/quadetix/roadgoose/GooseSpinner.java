package app.quadetix.roadgoose;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

/**
 * The small busy indicator shown beside a "searching" line: a spinner of the given size.
 */
public final class GooseSpinner
{
  private GooseSpinner() {}

  @NonNull
  public static ProgressBar create(@NonNull Context context, int sizeDp)
  {
    final ProgressBar spinner = new ProgressBar(context);
    spinner.setIndeterminate(true);
    final int px = Math.round(sizeDp * context.getResources().getDisplayMetrics().density);
    spinner.setLayoutParams(new ViewGroup.LayoutParams(px, px));
    return spinner;
  }
}
