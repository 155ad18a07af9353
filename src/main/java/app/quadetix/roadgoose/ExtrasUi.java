/*
 * Builds the donation paywall's footer view and its code-entry dialogs. footer reads the unlock
 * state from Extras and FounderPass at build time, so the caller rebuilds it through onChanged
 * after a successful code. showCodeDialog redeems through Extras.redeemCode inside the click
 * handler itself, while showFounderCodeDialog hands the code to FounderPass.redeem, which answers
 * later on the main thread. showBirdLocked only chains into showCodeDialog. In every path the
 * success Runnable runs only for result 0, after the toast.
 */
package app.quadetix.roadgoose;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.R;
import app.quadetix.sdk.Extras;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * UI for the donation paywall: the footer row and the code dialogs.
 */
public final class ExtrasUi
{
  /**
   * Only static members, so no instances are made.
   */
  private ExtrasUi() {}

  /**
   * The paywall footer - locked: a line plus "Enter code"; unlocked: the founder, expiry or
   * unlocked line, with "Enter code" again while a code with an expiry is in use.
   * Null when the paywall is off.
   */
  @Nullable
  public static View footer(@NonNull Context context, @NonNull Runnable onChanged)
  {
    // Callers must cope with null: no footer at all when the paywall is off.
    if (!Extras.paywallEnabled())
      return null;
    float dp = context.getResources().getDisplayMetrics().density;
    LinearLayout box = new LinearLayout(context);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setGravity(Gravity.CENTER_HORIZONTAL);
    int pad = (int) (12 * dp);
    box.setPadding(pad, 0, pad, pad);
    TextView line = new TextView(context);
    line.setGravity(Gravity.CENTER);
    line.setTextSize(13);
    if (Extras.hasExtras())
    {
      // Expiry is in seconds, hence the multiplication by 1000 below; for example 86400 becomes
      // Date(86400000). A value of 0 or less means no expiry.
      long expiry = Extras.codeExpiry();
      // The founder check comes first, so a founder sees the founder line even when a code expiry
      // is also set.
      if (FounderPass.isFounderNow())
      {
        line.setText(R.string.extras_footer_founder);
      }
      else if (expiry > 0)
      {
        java.text.DateFormat df = java.text.DateFormat.getDateInstance();
        line.setText(context.getString(R.string.extras_footer_until,
                                       df.format(new java.util.Date(expiry * 1000))));
      }
      else
        line.setText(R.string.extras_footer_unlocked);
      box.addView(line);
      // The button is offered again only for a time-limited code held by a non-founder. A
      // permanent unlock or a founder gets the line alone.
      if (expiry > 0 && !FounderPass.isFounderNow())
      {
        Button again = new Button(context);
        again.setText(R.string.extras_enter_code);
        again.setOnClickListener(v -> showCodeDialog(context, onChanged));
        box.addView(again);
      }
      // The early return keeps the locked-state line and button below out of an unlocked footer.
      return box;
    }
    line.setText(R.string.extras_footer_locked);
    box.addView(line);
    Button enter = new Button(context);
    enter.setText(R.string.extras_enter_code);
    enter.setOnClickListener(v -> showCodeDialog(context, onChanged));
    box.addView(enter);
    return box;
  }

  public static void showCodeDialog(@NonNull Context context, @NonNull Runnable success)
  {
    EditText input = new EditText(context);
    input.setHint(R.string.extras_code_hint);
    // Upper-case letters, no suggestions.
    input.setInputType(InputType.TYPE_CLASS_TEXT
                       | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                       | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                       | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    float dp = context.getResources().getDisplayMetrics().density;
    int pad = (int) (20 * dp);
    android.widget.LinearLayout wrap = new android.widget.LinearLayout(context);
    // Half the side padding on top and none at the bottom, so the field sits close to the dialog
    // buttons.
    wrap.setPadding(pad, pad / 2, pad, 0);
    wrap.addView(input, new android.widget.LinearLayout.LayoutParams(
      android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
      android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
    new com.google.android.material.dialog.MaterialAlertDialogBuilder(context)
      .setTitle(R.string.extras_enter_code)
      .setView(wrap)
      .setPositiveButton(android.R.string.ok, (d, w) -> {
        // The typed text goes to Extras.redeemCode as entered, with no trim. It is redeemed in the
        // click handler before the dialog's toast.
        int result = Extras.redeemCode(input.getText().toString());
        // Result 0 is success and 4 picks the "already used" message. Every other value gets the
        // generic "bad code" message.
        boolean ok = result == 0;
        String why;
        if (ok)
          why = context.getString(R.string.extras_code_ok);
        else if (result == 4)
          why = context.getString(R.string.extras_code_used);
        else
          why = context.getString(R.string.extras_code_bad);
        Toast.makeText(context, why, Toast.LENGTH_LONG).show();
        // success runs only after the toast, and only for result 0.
        if (ok)
          success.run();
      })
      .setNegativeButton(android.R.string.cancel, null)
      .show();
  }

  /** The founder code dialog: redeems in the background and reports the result code. */
  public static void showFounderCodeDialog(@NonNull Context context, @NonNull Runnable success)
  {
    EditText input = new EditText(context);
    input.setHint(R.string.founder_code_hint);
    // Single line here, unlike the multi-line field in showCodeDialog.
    input.setSingleLine();
    input.setInputType(InputType.TYPE_CLASS_TEXT
                       | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                       | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    float dp = context.getResources().getDisplayMetrics().density;
    int pad = (int) (20 * dp);
    LinearLayout wrap = new LinearLayout(context);
    wrap.setPadding(pad, pad / 2, pad, 0);
    wrap.addView(input, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT));
    new MaterialAlertDialogBuilder(context)
      .setTitle(R.string.founder_code_title)
      .setView(wrap)
      .setPositiveButton(R.string.founder_code_redeem, (d, w) ->
        FounderPass.redeem(input.getText().toString().trim(), result -> {
          // The activity may be gone by the time the answer arrives.
          if (context instanceof Activity)
          {
            Activity activity = (Activity) context;
            // Only an Activity context is checked. If it is finishing or destroyed, neither the
            // toast nor success runs. Other contexts always go on.
            if (activity.isFinishing() || activity.isDestroyed())
              return;
          }
          int message;
          // 0 is ok, 1 is a bad code and 2 is offline. Any other value shows the generic error.
          if (result == 0)
            message = R.string.founder_code_ok;
          else if (result == 1)
            message = R.string.founder_code_bad;
          else if (result == 2)
            message = R.string.founder_code_offline;
          else
            message = R.string.founder_code_error;
          Toast.makeText(context, message, Toast.LENGTH_LONG).show();
          // The success Runnable runs after the toast, only on 0.
          if (result == 0)
            success.run();
        }))
      .setNegativeButton(android.R.string.cancel, null)
      .show();
  }

  /** Shown for a locked extra: offers the code dialog. */
  static void showBirdLocked(@NonNull Context context, @NonNull Runnable success)
  {
    // The positive button opens showCodeDialog with the same success Runnable.
    new com.google.android.material.dialog.MaterialAlertDialogBuilder(context)
      .setTitle(R.string.extras_title)
      .setMessage(R.string.extras_bird_locked)
      .setPositiveButton(R.string.extras_enter_code, (d, w) -> showCodeDialog(context, success))
      .setNegativeButton(android.R.string.cancel, null)
      .show();
  }
}
