/*
 * Lets the user report a correction for a place shown at given coordinates. show lists the
 * correction kinds that fit the place, and ask collects free text for every kind except "closed".
 * send then submits the report on a background thread and shows a toast on the main thread that
 * matches the returned status.
 */
package app.quadetix.roadgoose.addresses;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.quadetix.R;
import app.quadetix.sdk.addresses.AddressPacks;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class PlaceFix
{
  /**
   * Single thread, so reports go out one at a time in order.
   */
  public static final ExecutorService sIo = Executors.newSingleThreadExecutor();
  public static final Handler sMain = new Handler(Looper.getMainLooper());

  public interface Then
  {
    /**
     * Receives trimmed, non-empty text from ask's send button.
     */
    void with(String text);
  }

  // The corrections offered depend on the kind of place: unnamed places only
  // offer address and other corrections.
  public static void show(Activity activity, String place, double lat, double lon, boolean unnamed)
  {
    // labels and kinds run in parallel, and the dialog's index selects from both; for an unnamed
    // place the list is address, other, so index 1 means "other".
    List<String> labels = new ArrayList<>();
    List<String> kinds = new ArrayList<>();
    if (!unnamed)
    {
      labels.add(activity.getString(R.string.place_fix_closed));
      kinds.add("closed");
      labels.add(activity.getString(R.string.place_fix_name));
      kinds.add("name");
    }
    labels.add(activity.getString(R.string.place_fix_address));
    kinds.add("address");
    labels.add(activity.getString(R.string.place_fix_other));
    kinds.add("other");
    new MaterialAlertDialogBuilder(activity)
        .setTitle(activity.getString(R.string.place_fix_title) + "\n" + place)
        .setItems(labels.toArray(new String[0]),
                  (d, which) -> {
                    String kind = kinds.get(which);
                    switch (kind)
                    {
                    case "closed":
                      // A closure report needs no text and is sent right away.
                      send(activity, kind, unnamed, place, lat, lon, "");
                      break;
                    case "name":
                      ask(activity, R.string.place_fix_prompt_name,
                          text -> send(activity, kind, unnamed, place, lat, lon, text));
                      break;
                    case "address":
                      ask(activity, R.string.place_fix_prompt_address,
                          text -> send(activity, kind, unnamed, place, lat, lon, text));
                      break;
                    default:
                      ask(activity, R.string.place_fix_prompt_other,
                          text -> send(activity, kind, unnamed, place, lat, lon, text));
                      break;
                    }
                  })
        .setNegativeButton(R.string.cancel, null)
        .show();
    // The privacy toast appears as the dialog opens, before any choice.
    Toast.makeText(activity, R.string.place_fix_privacy, Toast.LENGTH_LONG).show();
  }

  public static void ask(Activity activity, int title, Then then)
  {
    EditText input = new EditText(activity);
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    input.setSingleLine(true);
    FrameLayout pad = new FrameLayout(activity);
    // Converts 24 dp to pixels; at density 2.0 this gives 48 px on each side.
    int sides = Math.round(24 * activity.getResources().getDisplayMetrics().density);
    pad.setPadding(sides, 0, sides, 0);
    pad.addView(input);
    new MaterialAlertDialogBuilder(activity)
        .setTitle(title)
        .setView(pad)
        .setPositiveButton(R.string.place_fix_send,
                           (d, which) -> {
                             String text = input.getText().toString().trim();
                             // Blank input closes the dialog without sending anything.
                             if (!text.isEmpty())
                               then.with(text);
                           })
        .setNegativeButton(R.string.cancel, null)
        .show();
  }

  public static void send(Activity activity, String kind, boolean unnamed, String place, double lat, double lon,
                          String text)
  {
    // The application context lets the posted toast run without the activity, which may have
    // closed by then.
    Context app = activity.getApplicationContext();
    sIo.execute(() -> {
      String status = AddressPacks.nativeSendFix(kind, unnamed, place, lat, lon, text, false, 0, 0);
      int message;
      // Any status outside the four known ones gets the generic "unavailable" message.
      switch (status)
      {
      case "ok":
        message = R.string.place_fix_thanks;
        break;
      case "offline":
        message = R.string.place_fix_offline;
        break;
      case "rejected":
        message = R.string.place_fix_rejected;
        break;
      case "rate_limited":
        message = R.string.place_fix_busy;
        break;
      default:
        message = R.string.place_fix_unavailable;
        break;
      }
      // The toast is posted to the main thread because this code runs on sIo.
      sMain.post(() -> Toast.makeText(app, message, Toast.LENGTH_LONG).show());
    });
  }
}
