/*
 * Android string resource ids as plain static ints, read by name wherever text is needed; unlike
 * the drawable ids, they carry no @StringRes annotation.
 */
package app.quadetix.sdk;

public abstract class R$string {

  public static int subway_data_unavailable = 2131888286;

  public static int years_ago = 2131890202;

  /**
   * Entries prefixed pref_ are spread through the class rather than grouped: here and at
   * pref_enable_auto_reroute, pref_file_name, pref_custom_map_download_url and
   * pref_enable_logging.
   */
  public static int pref_emulate_bad_external_storage = 2131887899;

  public static int pref_enable_auto_reroute = 2131887900;

  public static int pref_file_name = 2131887904;

  public static int category_wifi = 2131886600;

  public static int ft = 2131887267;

  public static int postal_code = 2131887853;

  public static int pref_custom_map_download_url = 2131887898;

  public static int yesterday = 2131890206;

  /**
   * Singular and plural forms are separate entries (week_ago and weeks_ago, month_ago and
   * months_ago, year_ago and years_ago), so the caller chooses which one to use by count.
   */
  public static int week_ago = 2131890087;

  public static int weeks_ago = 2131890089;

  public static int month_ago = 2131887538;

  public static int months_ago = 2131887540;

  public static int year_ago = 2131890201;

  public static int days_ago = 2131886938;

  public static int today = 2131888319;
  public static int core_my_position = 2131886908;
  public static int core_placepage_unknown_place = 2131886909;

  /**
   * The ids of these short entries are not consecutive, so none can be reached from another by
   * adding an offset.
   */
  public static int m = 2131887459;
  public static int km = 2131887427;
  public static int mi = 2131887523;
  public static int mb = 2131887516;
  public static int gb = 2131887348;

  public static int type_amenity_atm = 2131888453;

  public static int core_my_places = 2131886907;

  public static int core_saved_routes = 2131886910;

  public static int core_entrance = 2131886905;

  public static int core_exit = 2131886906;

  public static int pref_enable_logging = 2131887903;

  // Accessibility string
  public static int accessibility_map_action_collapse_label = 2131886121;
  public static int accessibility_map_action_expand_label = 2131886122;
  public static int accessibility_map_content_description_collapsed = 2131886123;
  public static int accessibility_map_content_description_expanded = 2131886124;

  public static int maps_storage_shared = 2131887490;
  public static int maps_storage_removable = 2131887489;
  public static int maps_storage_internal = 2131887488;
  public static int maps_storage_external = 2131887486;
}
