package app.quadetix;

import android.os.Bundle;

import androidx.annotation.Nullable;

import app.quadetix.base.BaseMwmFragmentActivity;

/** The map screen: the map with its buttons, sheets and cards around it. */
public class MwmActivity extends BaseMwmFragmentActivity
{
  @Override
  protected void onSafeCreate(@Nullable Bundle savedInstanceState)
  {
    super.onSafeCreate(savedInstanceState);
    setContentView(R.layout.activity_map);
  }
}
