package app.quadetix.roadgoose.car;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.quadetix.R;
import app.quadetix.roadgoose.diag.Trace;

/** Car-screen button that adds a "drive" mark to the trace and confirms it with a toast. */
public abstract class MarkButton {
    /** Marks "drive" and shows the mark's number in a toast. */
    public static void markWithToast(@NonNull Activity activity, @NonNull View view) {
        // The toast shows the number that Trace.mark returns for this mark.
        int n = Trace.mark(view, "drive");
        Toast.makeText(activity, activity.getString(R.string.diag_marked_n, n), Toast.LENGTH_SHORT).show();
    }
}
