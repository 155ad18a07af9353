/*
 * Holds Android drawable resource ids as static int fields, one per icon, for code that needs an
 * icon by name. Nothing here computes anything; the values are read directly.
 */
package app.quadetix.sdk;

import androidx.annotation.DrawableRes;

public abstract class R$drawable {

  @DrawableRes public static int ic_bookmark_information = 2131231008;

  @DrawableRes public static int ic_bookmark_none = 2131231015;

  @DrawableRes public static int ic_20px_route_planning_walk =
      2131230956;

  /**
   * The metro icon has two entries, this 40px one and the unsuffixed one below, so a caller picks
   * the size by choosing the field.
   */
  @DrawableRes public static int ic_route_planning_metro_40px =
      2131231243;

  @DrawableRes public static int ic_route_planning_metro =
      2131231242;

  @DrawableRes public static int ic_route_planning_monorail =
      2131231244;

  @DrawableRes public static int ic_route_planning_train =
      2131231245;

  @DrawableRes public static int ic_exit_highway_to_right = 2131231116;

  @DrawableRes public static int ic_exit_highway_to_left = 2131231115;

  /**
   * Every ic_turn_ suffix from here through ic_turn_uright has an ic_then_ twin further down,
   * except ic_turn_straight, which has none.
   */
  @DrawableRes public static int ic_turn_straight = 2131231318;

  @DrawableRes public static int ic_turn_right = 2131231314;

  @DrawableRes public static int ic_turn_left = 2131231311;

  @DrawableRes public static int ic_turn_right_slight = 2131231316;

  @DrawableRes public static int ic_turn_left_slight = 2131231313;

  @DrawableRes public static int ic_turn_right_sharp = 2131231315;

  @DrawableRes public static int ic_turn_left_sharp = 2131231312;

  @DrawableRes public static int ic_turn_round = 2131231317;

  @DrawableRes public static int ic_turn_uleft = 2131231319;

  @DrawableRes public static int ic_turn_uright = 2131231320;

  @DrawableRes public static int ic_then_exit_highway_to_right = 2131231285;

  @DrawableRes public static int ic_then_exit_highway_to_left = 2131231284;

  @DrawableRes public static int ic_then_right = 2131231290;

  @DrawableRes public static int ic_then_left = 2131231287;

  @DrawableRes public static int ic_then_right_slight = 2131231292;

  @DrawableRes public static int ic_then_left_slight = 2131231289;

  @DrawableRes public static int ic_then_right_sharp = 2131231291;

  @DrawableRes public static int ic_then_left_sharp = 2131231288;

  @DrawableRes public static int ic_then_round = 2131231293;

  @DrawableRes public static int ic_then_uleft = 2131231294;

  @DrawableRes public static int ic_then_uright = 2131231295;

  @DrawableRes public static int ic_turn_finish = 2131231310;

  @DrawableRes public static int ic_then_finish = 2131231286;

  @DrawableRes public static int ic_ruler_route = 2131231260;

  @DrawableRes public static int ic_lock = 2131231185;
}
