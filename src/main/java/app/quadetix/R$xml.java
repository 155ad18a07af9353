/*
 * Holds integer identifiers for the app's XML resources, one for a locale configuration and one
 * per preferences screen, so other code can refer to them by field name.
 */
package app.quadetix;

public abstract class R$xml {
  public static int locales_config=0x7f150005;
  /**
   * From here on the values rise by one in alphabetical order of field name.
   */
  public static int prefs_advanced=0x7f150007;
  public static int prefs_alerts=0x7f150008;
  public static int prefs_backup=0x7f150009;
  public static int prefs_data_management=0x7f15000a;
  public static int prefs_imagery=0x7f15000b;
  public static int prefs_interface=0x7f15000c;
  public static int prefs_main=0x7f15000d;
  public static int prefs_map_appearance=0x7f15000e;
  public static int prefs_navigation=0x7f15000f;
  public static int prefs_power=0x7f150010;
  public static int prefs_privacy=0x7f150011;
  public static int prefs_traffic=0x7f150012;
  public static int prefs_updates=0x7f150013;
  public static int prefs_voice_instructions=0x7f150014;
}
