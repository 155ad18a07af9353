/*
 * Lists a fixed set of hazard kinds. A tap submits one report of that kind, tells the driver the
 * outcome with a long toast and pops the page. Each row's label comes from NAMES and its report
 * code from TYPES at the same index. send maps the string returned by the native call to one of
 * three messages.
 */
package app.quadetix.car.screens.roadgoose;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.model.Action;
import androidx.car.app.model.Header;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;

import app.quadetix.R;
import app.quadetix.car.screens.base.BaseScreen;
import app.quadetix.routechat.ReportController;
import app.quadetix.sdk.routechat.RouteReports;

/** Categorized report submit. Each row sends one report via
 *  {@link RouteReports#nativeSendReport}, shows the outcome as a toast and returns. */
public class ReportHazardScreen extends BaseScreen
{
  // Report type codes, parallel to NAMES.
  public static final int[] TYPES = {0, 1, 5, 4};
  public static final int[] NAMES = {R.string.report_crash, R.string.report_debris,
                                     R.string.report_stalled, R.string.report_police};

  public ReportHazardScreen(@NonNull CarContext carContext)
  {
    super(carContext);
  }

  @NonNull
  @Override
  public Template onGetTemplateImpl()
  {
    final ItemList.Builder list = new ItemList.Builder();
    // NAMES must hold at least as many entries as TYPES, or NAMES[i] fails. Copying the code into
    // a final local gives each row's listener its own value.
    for (int i = 0; i < TYPES.length; i++)
    {
      final int type = TYPES[i];
      list.addItem(new Row.Builder()
                       .setTitle(getCarContext().getString(NAMES[i]))
                       .setOnClickListener(() -> send(type))
                       .build());
    }
    return new ListTemplate.Builder()
        .setHeader(new Header.Builder()
                       .setStartHeaderAction(Action.BACK)
                       .setTitle(getCarContext().getString(R.string.report_title))
                       .build())
        .setSingleList(list.build())
        .build();
  }

  public final void send(int type)
  {
    final String result = RouteReports.nativeSendReport(type, false, "");
    final String msg;
    // An empty result means the report went through, and "no_position" gets its own message. Any
    // other value is passed to describeVerdict and inserted into the failure text.
    if (result.isEmpty())
      msg = getCarContext().getString(R.string.report_sent);
    else if ("no_position".equals(result))
      msg = getCarContext().getString(R.string.report_no_position);
    else
      msg = getCarContext().getString(R.string.report_send_failed,
                                      ReportController.describeVerdict(result));
    CarToast.makeText(getCarContext(), msg, CarToast.LENGTH_LONG).show();
    getScreenManager().pop();
  }
}
