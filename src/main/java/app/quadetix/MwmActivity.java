package app.quadetix;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import app.quadetix.base.BaseMwmFragmentActivity;
import app.quadetix.help.HelpActivity;

/** The map screen: the map with its buttons, sheets and cards around it. */
public class MwmActivity extends BaseMwmFragmentActivity
{
  @Override
  protected void onSafeCreate(@Nullable Bundle savedInstanceState)
  {
    super.onSafeCreate(savedInstanceState);
    setContentView(R.layout.activity_map);
  }

  /** The goose menu's help button: the about screen. */
  public void onHelpOptionSelected()
  {
    startActivity(new Intent(this, HelpActivity.class));
  }
}
