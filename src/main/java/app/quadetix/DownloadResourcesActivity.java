package app.quadetix;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import app.quadetix.base.BaseMwmFragmentActivity;

/**
 * The launcher entry: once the core is up it opens the map screen, handing on the intent that
 * started the app (a deep link or a shared place), and closes itself.
 */
public class DownloadResourcesActivity extends BaseMwmFragmentActivity
{
  @Override
  protected void onSafeCreate(@Nullable Bundle savedInstanceState)
  {
    super.onSafeCreate(savedInstanceState);
    if (!MwmApplication.from(this).getQuadeTix().arePlatformAndCoreInitialized())
    {
      finish();
      return;
    }
    final Intent intent = new Intent(this, MwmActivity.class);
    final Intent from = getIntent();
    if (from != null)
    {
      intent.setAction(from.getAction()).setData(from.getData());
      if (from.getExtras() != null)
        intent.putExtras(from.getExtras());
    }
    startActivity(intent);
    finish();
  }
}
