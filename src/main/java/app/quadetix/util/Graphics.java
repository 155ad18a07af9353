package app.quadetix.util;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.TextViewCompat;

/** Drawing helpers for views. */
public final class Graphics
{
  private Graphics() {}

  /** Tints the view's compound drawables (its icons) with its own text colours. */
  public static void tint(@NonNull TextView view)
  {
    TextViewCompat.setCompoundDrawableTintList(view, view.getTextColors());
  }
}
