/*
 * Maps each string name the app uses to a fixed int identifier, kept as public static int fields
 * of one abstract class with no methods, in the layout Android's R class uses for string resource
 * IDs. Callers read a field such as R$string.cancel by name and pass the number on; the class
 * never reads its own fields, keeps no other state and needs no call order, since every field is
 * assigned when the class is first initialized. The 1861 fields run from 0x7F120001 to 0x7F121021,
 * and their values climb as the names advance in character-code order, so no two fields share a
 * value.
 */
package app.quadetix;

/**
 * Being abstract with no constructor of its own, the class cannot be created with new R$string(),
 * so every use goes through the static fields. The fields are static but not final, so none is a
 * compile-time constant: they cannot be case labels in a switch or annotation element values, each
 * read loads the field at run time, and an assignment to one anywhere would change what every
 * later reader gets.
 */
public abstract class R$string {

    /**
     * Holds the lowest value in the class, 0x7F120001, which is 2131886081 in decimal. The top
     * byte 0x7F is below 0x80, so this value and every later one is a positive int, and comparing
     * two of them with < or > gives the same order as their hex form.
     */
    public static int aa_grant_permissions = 0x7F120001;

    public static int aa_location_permissions_request = 0x7F120002;

    public static int aa_request_permission_activity_text = 0x7F120003;

    /**
     * The four aa_ fields fill 0x7F120001 through 0x7F120004 with no gap, one apart and in the
     * same order as their names.
     */
    public static int aa_request_permission_notification = 0x7F120004;

    /**
     * Jumps from 0x7F120004 to 0x7F120022, a step of 30, so none of the 29 values 0x7F120005
     * through 0x7F120021 belongs to any field in the class.
     */
    public static int about_help = 0x7F120022;

    public static int about_menu_title = 0x7F120023;

    /**
     * accept at 0x7F120027 follows about_menu_title at 0x7F120023, so 0x7F120024 to 0x7F120026 are
     * held by no field.
     */
    public static int accept = 0x7F120027;

    /**
     * The addresses_ group puts 17 fields on the unbroken values 0x7F120034 to 0x7F120044, then
     * one more at 0x7F120046; 0x7F120045 belongs to no field.
     */
    public static int addresses_delete = 0x7F120034;

    public static int addresses_delete_message = 0x7F120035;

    public static int addresses_delete_title = 0x7F120036;

    public static int addresses_hint_download = 0x7F120037;

    public static int addresses_hint_downloading = 0x7F120038;

    public static int addresses_hint_generic = 0x7F120039;

    /**
     * Sits one above addresses_hint_generic, 0x7F120039 to 0x7F12003a: a name that extends another
     * sorts directly after it, because the shorter name runs out first.
     */
    public static int addresses_hint_generic_more = 0x7F12003a;

    public static int addresses_hint_maps = 0x7F12003b;

    public static int addresses_hint_state = 0x7F12003c;

    public static int addresses_label = 0x7F12003d;

    public static int addresses_last_stretch = 0x7F12003e;

    public static int addresses_no_road = 0x7F12003f;

    public static int addresses_offline = 0x7F120040;

    public static int addresses_setting_downloading = 0x7F120041;

    public static int addresses_setting_off = 0x7F120042;

    public static int addresses_setting_on = 0x7F120043;

    public static int addresses_setting_ready = 0x7F120044;

    public static int addresses_sources_heading = 0x7F120046;

    /**
     * The along_ group has 43 fields spread over the 48 values 0x7F120058 to 0x7F120087, so five
     * values in that span are held by none of them, for example 0x7F120059 between along_best_stop
     * and along_detour.
     */
    public static int along_best_stop = 0x7F120058;

    public static int along_detour = 0x7F12005a;

    public static int along_fill = 0x7F12005b;

    public static int along_from_price = 0x7F12005c;

    public static int along_kind_coffee = 0x7F12005e;

    public static int along_kind_food = 0x7F12005f;

    public static int along_kind_gas = 0x7F120060;

    public static int along_kind_rest = 0x7F120061;

    /**
     * along_no_price at 0x7F120062 comes before along_none at 0x7F120063 because, after the shared
     * along_no, the underscore (character code 0x5F) is lower than the letter n (0x6E); names are
     * ordered by character code, not word by word.
     */
    public static int along_no_price = 0x7F120062;

    public static int along_none = 0x7F120063;

    public static int along_on_route = 0x7F120064;

    public static int along_per_gal = 0x7F120065;

    public static int along_pill_coffee = 0x7F120066;

    public static int along_pill_food = 0x7F120067;

    public static int along_pill_gas = 0x7F120068;

    public static int along_pill_parking = 0x7F120069;

    public static int along_pill_rest = 0x7F12006a;

    public static int along_pk_credit = 0x7F12006b;

    public static int along_pk_fee_unknown = 0x7F12006c;

    public static int along_pk_garage = 0x7F12006d;

    public static int along_pk_lot = 0x7F12006e;

    public static int along_pk_near_dest = 0x7F12006f;

    public static int along_pk_near_you = 0x7F120070;

    public static int along_pk_none = 0x7F120071;

    /**
     * along_pk_paid, along_pk_paid_unlisted and along_pk_park_and_ride take 0x7F120072, 0x7F120073
     * and 0x7F120074: the extended paid_ name falls between its base and park because i comes
     * before r.
     */
    public static int along_pk_paid = 0x7F120072;

    public static int along_pk_paid_unlisted = 0x7F120073;

    public static int along_pk_park_and_ride = 0x7F120074;

    public static int along_pk_spaces = 0x7F120075;

    public static int along_pk_street = 0x7F120076;

    public static int along_pk_underground = 0x7F120077;

    public static int along_pk_walk = 0x7F120078;

    /**
     * along_price_est at 0x7F12007a skips 0x7F120079, one past along_pk_walk at 0x7F120078.
     */
    public static int along_price_est = 0x7F12007a;

    public static int along_rr_accessible = 0x7F12007c;

    public static int along_rr_at = 0x7F12007d;

    public static int along_rr_customers = 0x7F12007e;

    public static int along_rr_fee = 0x7F12007f;

    public static int along_rr_free = 0x7F120080;

    public static int along_rr_none = 0x7F120081;

    public static int along_rr_public = 0x7F120082;

    public static int along_rr_restroom = 0x7F120083;

    public static int along_rr_services = 0x7F120084;

    /**
     * along_the_way_title at 0x7F120086 precedes along_title at 0x7F120087 because, after along_t,
     * the next letters compare h against i.
     */
    public static int along_the_way_title = 0x7F120086;

    public static int along_title = 0x7F120087;

    /**
     * The two alpr_ fields start at 0x7F12008d, six above along_title at 0x7F120087, with
     * 0x7F120088 to 0x7F12008c held by no field.
     */
    public static int alpr_not_there_needs_sharing = 0x7F12008d;

    public static int alpr_not_there_sent = 0x7F12008e;

    /**
     * The five alt_ fields use 0x7F12008f to 0x7F120093 back to back.
     */
    public static int alt_faster_found = 0x7F12008f;

    public static int alt_faster_found_via = 0x7F120090;

    public static int alt_faster_readers = 0x7F120091;

    public static int alt_faster_use = 0x7F120092;

    public static int alt_routes_switched = 0x7F120093;

    public static int app_icon_change = 0x7F120098;

    public static int app_icon_confirm = 0x7F120099;

    /**
     * app_name at 0x7F12009c comes after app_icon_confirm at 0x7F120099, leaving the two values
     * 0x7F12009a and 0x7F12009b unheld.
     */
    public static int app_name = 0x7F12009c;

    public static int app_site_url = 0x7F12009d;

    /**
     * The app_update_ group holds 25 fields across the 32 values 0x7F1200a8 to 0x7F1200c7; its
     * first member is eleven above app_site_url at 0x7F12009d, so the ten values 0x7F12009e to
     * 0x7F1200a7 belong to no field.
     */
    public static int app_update_allow_install = 0x7F1200a8;

    public static int app_update_allow_install_button = 0x7F1200a9;

    public static int app_update_available = 0x7F1200ac;

    public static int app_update_channel = 0x7F1200ad;

    /**
     * app_update_checking at 0x7F1200b1 follows app_update_channel at 0x7F1200ad; 0x7F1200ae
     * through 0x7F1200b0 are not held.
     */
    public static int app_update_checking = 0x7F1200b1;

    public static int app_update_download = 0x7F1200b3;

    public static int app_update_downloading = 0x7F1200b4;

    public static int app_update_failed = 0x7F1200b5;

    public static int app_update_install = 0x7F1200b6;

    public static int app_update_last_checked = 0x7F1200b7;

    public static int app_update_never_checked = 0x7F1200b8;

    public static int app_update_no_info = 0x7F1200b9;

    public static int app_update_notes = 0x7F1200ba;

    public static int app_update_nudge = 0x7F1200bb;

    public static int app_update_nudge_dismiss = 0x7F1200bc;

    public static int app_update_ready = 0x7F1200bd;

    public static int app_update_ready_tap = 0x7F1200be;

    public static int app_update_required = 0x7F1200bf;

    public static int app_update_required_banner = 0x7F1200c0;

    public static int app_update_size = 0x7F1200c1;

    /**
     * app_update_tap at 0x7F1200c3 skips 0x7F1200c2 after app_update_size at 0x7F1200c1.
     */
    public static int app_update_tap = 0x7F1200c3;

    public static int app_update_title = 0x7F1200c4;

    public static int app_update_up_to_date = 0x7F1200c5;

    /**
     * app_update_verify_failed at 0x7F1200c6 sorts ahead of app_update_verifying at 0x7F1200c7:
     * after the shared verify, the underscore at 0x5F is lower than i at 0x69.
     */
    public static int app_update_verify_failed = 0x7F1200c6;

    public static int app_update_verifying = 0x7F1200c7;

    /**
     * The three arrival_ fields take 0x7F1200c9 to 0x7F1200cb, and at and auto continue the run at
     * 0x7F1200cc and 0x7F1200cd.
     */
    public static int arrival_title = 0x7F1200c9;

    public static int arrival_title_no_name = 0x7F1200ca;

    public static int arrival_walk = 0x7F1200cb;

    public static int at = 0x7F1200cc;

    public static int auto = 0x7F1200cd;

    /**
     * The six avoid_ fields fill 0x7F1200d1 to 0x7F1200d6 without a gap, four above auto at
     * 0x7F1200cd.
     */
    public static int avoid_ferry = 0x7F1200d1;

    public static int avoid_motorways = 0x7F1200d2;

    public static int avoid_paved = 0x7F1200d3;

    public static int avoid_steps = 0x7F1200d4;

    public static int avoid_tolls = 0x7F1200d5;

    public static int avoid_unpaved = 0x7F1200d6;

    /**
     * back, back_to_route and the five background_location_ fields run unbroken from 0x7F1200d7 to
     * 0x7F1200dd; back_to_route comes before background because the underscore is lower than g.
     */
    public static int back = 0x7F1200d7;

    public static int back_to_route = 0x7F1200d8;

    public static int background_location_android_hint = 0x7F1200d9;

    public static int background_location_continue = 0x7F1200da;

    public static int background_location_not_now = 0x7F1200db;

    public static int background_location_text = 0x7F1200dc;

    public static int background_location_title = 0x7F1200dd;

    /**
     * The backup_ group puts 26 fields on the 31 values 0x7F1200de to 0x7F1200fc, starting at the
     * very next value after background_location_title at 0x7F1200dd.
     */
    public static int backup_change_passcode = 0x7F1200de;

    public static int backup_done = 0x7F1200df;

    public static int backup_export = 0x7F1200e0;

    public static int backup_exported = 0x7F1200e1;

    public static int backup_failed = 0x7F1200e2;

    public static int backup_forgotten_warning = 0x7F1200e3;

    /**
     * backup_intro at 0x7F1200e7 leaves 0x7F1200e4 to 0x7F1200e6 unheld after
     * backup_forgotten_warning at 0x7F1200e3.
     */
    public static int backup_intro = 0x7F1200e7;

    /**
     * backup_not_now at 0x7F1200e8 precedes backup_now at 0x7F1200e9 because not and now part at t
     * versus w.
     */
    public static int backup_not_now = 0x7F1200e8;

    public static int backup_now = 0x7F1200e9;

    public static int backup_passcode_again = 0x7F1200ea;

    public static int backup_passcode_hint = 0x7F1200eb;

    public static int backup_passcode_mismatch = 0x7F1200ec;

    public static int backup_passcode_rules = 0x7F1200ed;

    public static int backup_restore = 0x7F1200ee;

    public static int backup_restore_file = 0x7F1200ef;

    public static int backup_restore_text = 0x7F1200f0;

    public static int backup_restore_title = 0x7F1200f1;

    /**
     * backup_restored at 0x7F1200f2 lands after all three backup_restore_ fields, since the
     * underscore in backup_restore_ sorts below d.
     */
    public static int backup_restored = 0x7F1200f2;

    public static int backup_set_passcode = 0x7F1200f3;

    public static int backup_status_off = 0x7F1200f4;

    public static int backup_status_on = 0x7F1200f5;

    public static int backup_status_on_none = 0x7F1200f6;

    /**
     * backup_turn_off at 0x7F1200f9 follows backup_status_on_none at 0x7F1200f6, leaving
     * 0x7F1200f7 and 0x7F1200f8 unheld.
     */
    public static int backup_turn_off = 0x7F1200f9;

    public static int backup_turn_off_confirm = 0x7F1200fa;

    public static int backup_voice = 0x7F1200fb;

    public static int backup_wrong_passcode = 0x7F1200fc;

    /**
     * bicycle at 0x7F1200fd sits between the backup_ and bike_ groups, as bic sorts after bac and
     * before bik.
     */
    public static int bicycle = 0x7F1200fd;

    /**
     * The bike_ group holds 60 fields across the 74 values 0x7F1200fe to 0x7F120147.
     */
    public static int bike_along_the_way = 0x7F1200fe;

    public static int bike_at_km = 0x7F1200ff;

    /**
     * bike_at_km is 0x7F1200ff and bike_at_mile is 0x7F120100; the step of one carries into the
     * next hex digit, so order must be judged on the whole int and not on the last two digits.
     */
    public static int bike_at_mile = 0x7F120100;

    public static int bike_avoid_climbs = 0x7F120101;

    public static int bike_avoid_climbs_sub = 0x7F120102;

    public static int bike_chip_climb_in = 0x7F120103;

    public static int bike_chip_climb_on = 0x7F120104;

    public static int bike_chip_head = 0x7F120105;

    public static int bike_chip_sunset = 0x7F120106;

    public static int bike_chip_sunset_late = 0x7F120107;

    public static int bike_chip_tail = 0x7F120108;

    public static int bike_climb_biggest = 0x7F120109;

    public static int bike_climbs_many = 0x7F12010a;

    public static int bike_climbs_none = 0x7F12010b;

    public static int bike_climbs_one = 0x7F12010c;

    public static int bike_climbs_title = 0x7F12010d;

    public static int bike_climbs_total = 0x7F12010e;

    public static int bike_dark_after_title = 0x7F12010f;

    public static int bike_dark_already = 0x7F120110;

    public static int bike_dark_arrive = 0x7F120111;

    public static int bike_dark_setting = 0x7F120112;

    public static int bike_dark_setting_sub = 0x7F120113;

    public static int bike_dark_title = 0x7F120114;

    /**
     * bike_layer_paths at 0x7F120116 skips 0x7F120115 after bike_dark_title at 0x7F120114.
     */
    public static int bike_layer_paths = 0x7F120116;

    public static int bike_layer_paths_sub = 0x7F120117;

    public static int bike_layer_wind = 0x7F120118;

    public static int bike_layer_wind_sub = 0x7F120119;

    public static int bike_layers_hidden = 0x7F12011a;

    public static int bike_layers_section = 0x7F12011b;

    public static int bike_mode_off = 0x7F12011c;

    public static int bike_mode_on = 0x7F12011d;

    public static int bike_preset = 0x7F12011e;

    public static int bike_preset_sub = 0x7F12011f;

    public static int bike_quiet_quietest = 0x7F120120;

    public static int bike_quiet_sub = 0x7F120121;

    public static int bike_quiet_title = 0x7F120122;

    /**
     * bike_route_prefs_balanced at 0x7F12012a is eight above bike_quiet_title at 0x7F120122; the
     * seven values 0x7F120123 to 0x7F120129 belong to no field.
     */
    public static int bike_route_prefs_balanced = 0x7F12012a;

    public static int bike_route_prefs_fastest = 0x7F12012b;

    /**
     * bike_settings_footer_android at 0x7F12012e skips 0x7F12012c and 0x7F12012d, and the names
     * after it leave single unheld values at 0x7F12012f, 0x7F120131, 0x7F120134 and 0x7F120137.
     */
    public static int bike_settings_footer_android = 0x7F12012e;

    public static int bike_settings_ride = 0x7F120130;

    public static int bike_settings_title = 0x7F120132;

    public static int bike_share_all_paths = 0x7F120133;

    public static int bike_share_paths = 0x7F120135;

    public static int bike_share_roads = 0x7F120136;

    public static int bike_units = 0x7F120138;

    public static int bike_units_phone = 0x7F120139;

    public static int bike_wildlife_at = 0x7F12013a;

    public static int bike_wildlife_more = 0x7F12013b;

    public static int bike_wildlife_title = 0x7F12013c;

    public static int bike_wind_calm = 0x7F12013d;

    public static int bike_wind_first = 0x7F12013e;

    public static int bike_wind_head = 0x7F12013f;

    public static int bike_wind_light = 0x7F120140;

    public static int bike_wind_setting = 0x7F120141;

    public static int bike_wind_setting_sub = 0x7F120142;

    /**
     * bike_wind_tail at 0x7F120143 comes before the three bike_wind_then_ fields because tail and
     * then part at a versus h.
     */
    public static int bike_wind_tail = 0x7F120143;

    public static int bike_wind_then_head = 0x7F120144;

    public static int bike_wind_then_light = 0x7F120145;

    public static int bike_wind_then_tail = 0x7F120146;

    /**
     * bike_wind_whole closes the bike_ group at 0x7F120147, and bird_cams takes the very next
     * value, 0x7F120148.
     */
    public static int bike_wind_whole = 0x7F120147;

    /**
     * The bird_ group uses 0x7F120148 to 0x7F120158 for 13 fields, leaving 0x7F12014a, 0x7F12014f,
     * 0x7F120156 and 0x7F120157 unheld.
     */
    public static int bird_cams = 0x7F120148;

    public static int bird_cams_intro = 0x7F120149;

    public static int bird_credits = 0x7F12014b;

    public static int bird_credits_intro = 0x7F12014c;

    public static int bird_goose_fact = 0x7F12014d;

    public static int bird_mode = 0x7F12014e;

    public static int bird_pack_download = 0x7F120150;

    public static int bird_pack_downloading = 0x7F120151;

    public static int bird_pack_failed = 0x7F120152;

    public static int bird_pack_later = 0x7F120153;

    public static int bird_pack_metered = 0x7F120154;

    public static int bird_pack_ready = 0x7F120155;

    public static int bird_town = 0x7F120158;

    public static int bluesky = 0x7F12015b;

    /**
     * bookmark_lists through bookmarks_new_list_hint cover 0x7F12015d to 0x7F120170 with
     * 0x7F120167 and 0x7F120168 unheld; the bookmark_ names come first because the underscore
     * (0x5F) is lower than s (0x73), so bookmark_share_email_subject is 0x7F120161 and bookmarks
     * is 0x7F120162.
     */
    public static int bookmark_lists = 0x7F12015d;

    public static int bookmark_lists_hide_all = 0x7F12015e;

    public static int bookmark_lists_show_all = 0x7F12015f;

    public static int bookmark_set_name = 0x7F120160;

    public static int bookmark_share_email_subject = 0x7F120161;

    public static int bookmarks = 0x7F120162;

    public static int bookmarks_and_tracks = 0x7F120163;

    public static int bookmarks_create_new_group = 0x7F120164;

    public static int bookmarks_empty_list_message = 0x7F120165;

    public static int bookmarks_empty_list_title = 0x7F120166;

    public static int bookmarks_error_message_share_empty = 0x7F120169;

    public static int bookmarks_error_message_share_general = 0x7F12016a;

    public static int bookmarks_error_title_empty_list_name = 0x7F12016b;

    public static int bookmarks_error_title_list_name_already_taken = 0x7F12016c;

    public static int bookmarks_error_title_share_empty = 0x7F12016d;

    public static int bookmarks_export = 0x7F12016e;

    public static int bookmarks_import = 0x7F12016f;

    public static int bookmarks_new_list_hint = 0x7F120170;

    /**
     * browser_not_available at 0x7F120179 is nine above bookmarks_new_list_hint at 0x7F120170.
     */
    public static int browser_not_available = 0x7F120179;

    public static int building_route = 0x7F12017b;

    /**
     * The bulk_packs_ group spans 0x7F12017d to 0x7F120190 with 19 fields and one unheld value,
     * 0x7F12018e, between bulk_packs_stop_title and bulk_packs_waiting_wifi.
     */
    public static int bulk_packs_checking = 0x7F12017d;

    public static int bulk_packs_confirm_message = 0x7F12017e;

    public static int bulk_packs_confirm_title = 0x7F12017f;

    public static int bulk_packs_done = 0x7F120180;

    public static int bulk_packs_go_any = 0x7F120181;

    public static int bulk_packs_go_wifi = 0x7F120182;

    public static int bulk_packs_keep = 0x7F120183;

    public static int bulk_packs_noroom_message = 0x7F120184;

    public static int bulk_packs_noroom_title = 0x7F120185;

    public static int bulk_packs_offline_message = 0x7F120186;

    public static int bulk_packs_offline_title = 0x7F120187;

    public static int bulk_packs_progress = 0x7F120188;

    public static int bulk_packs_retry = 0x7F120189;

    public static int bulk_packs_size = 0x7F12018a;

    public static int bulk_packs_stop = 0x7F12018b;

    public static int bulk_packs_stop_message = 0x7F12018c;

    public static int bulk_packs_stop_title = 0x7F12018d;

    public static int bulk_packs_waiting_wifi = 0x7F12018f;

    public static int bulk_packs_what = 0x7F120190;

    /**
     * The ten button_layer_ fields run straight from 0x7F120191 to 0x7F12019a, starting one above
     * bulk_packs_what.
     */
    public static int button_layer_alpr = 0x7F120191;

    public static int button_layer_cameras = 0x7F120192;

    public static int button_layer_gas_prices = 0x7F120193;

    public static int button_layer_isolines = 0x7F120194;

    public static int button_layer_outdoor = 0x7F120195;

    public static int button_layer_radar = 0x7F120196;

    public static int button_layer_road_conditions = 0x7F120197;

    public static int button_layer_satellite = 0x7F120198;

    public static int button_layer_traffic = 0x7F120199;

    public static int button_layer_wildlife = 0x7F12019a;

    /**
     * The seven by_ fields fill 0x7F12019c to 0x7F1201a2, ordered by the word after by_, from c
     * through t.
     */
    public static int by_custom = 0x7F12019c;

    public static int by_date = 0x7F12019d;

    public static int by_default = 0x7F12019e;

    public static int by_distance = 0x7F12019f;

    public static int by_name = 0x7F1201a0;

    public static int by_recently_used = 0x7F1201a1;

    public static int by_type = 0x7F1201a2;

    /**
     * The cam_ group puts 29 fields on the 33 values 0x7F1201aa to 0x7F1201ca, starting eight
     * above by_type at 0x7F1201a2.
     */
    public static int cam_age_fetched = 0x7F1201aa;

    public static int cam_age_hours = 0x7F1201ab;

    public static int cam_age_minutes = 0x7F1201ac;

    /**
     * cam_age_seconds at 0x7F1201ad comes before the three cam_age_span_ fields because se sorts
     * ahead of sp.
     */
    public static int cam_age_seconds = 0x7F1201ad;

    public static int cam_age_span_hours = 0x7F1201ae;

    public static int cam_age_span_minutes = 0x7F1201af;

    public static int cam_age_span_seconds = 0x7F1201b0;

    public static int cam_ahead_card_hint = 0x7F1201b1;

    public static int cam_ahead_chip = 0x7F1201b2;

    public static int cam_ahead_chip_hint = 0x7F1201b3;

    public static int cam_ahead_spoken = 0x7F1201b4;

    public static int cam_ahead_spoken_no_picture = 0x7F1201b5;

    /**
     * cam_ahead_style_brief_summary at 0x7F1201b7 and cam_ahead_style_chip_summary at 0x7F1201b9
     * leave 0x7F1201b6 and 0x7F1201b8 unheld on either side.
     */
    public static int cam_ahead_style_brief_summary = 0x7F1201b7;

    public static int cam_ahead_style_chip_summary = 0x7F1201b9;

    /**
     * cam_favorite_no_picture at 0x7F1201bc follows 0x7F1201b9, with 0x7F1201ba and 0x7F1201bb
     * unheld between.
     */
    public static int cam_favorite_no_picture = 0x7F1201bc;

    public static int cam_favorite_remove = 0x7F1201bd;

    public static int cam_favorite_remove_q = 0x7F1201be;

    public static int cam_favorite_save = 0x7F1201bf;

    public static int cam_favorite_save_failed = 0x7F1201c0;

    public static int cam_favorite_saved = 0x7F1201c1;

    public static int cam_favorite_untitled = 0x7F1201c2;

    public static int cam_live = 0x7F1201c3;

    public static int cam_my_cameras = 0x7F1201c4;

    public static int cam_my_cameras_count = 0x7F1201c5;

    public static int cam_my_cameras_empty = 0x7F1201c6;

    public static int cam_next_title = 0x7F1201c7;

    public static int cam_refresh = 0x7F1201c8;

    public static int cam_zoom_in = 0x7F1201c9;

    public static int cam_zoom_out = 0x7F1201ca;

    /**
     * cancel at 0x7F1201cb takes the value right after cam_zoom_out at 0x7F1201ca, because can
     * sorts after cam.
     */
    public static int cancel = 0x7F1201cb;

    public static int cant_change_this_setting = 0x7F1201cc;

    /**
     * The seven capacity fields run without a gap from 0x7F1201cd to 0x7F1201d3; capacity itself
     * is first, since a name sorts before its own extensions.
     */
    public static int capacity = 0x7F1201cd;

    public static int capacity_charging = 0x7F1201ce;

    public static int capacity_charging_no = 0x7F1201cf;

    public static int capacity_charging_yes = 0x7F1201d0;

    public static int capacity_disabled = 0x7F1201d1;

    public static int capacity_disabled_no = 0x7F1201d2;

    public static int capacity_disabled_yes = 0x7F1201d3;

    /**
     * The car_ group spans 0x7F1201d5 to 0x7F1201ef with 26 fields; 0x7F1201ee, between
     * car_tank_label and car_used_on_the_phone_screen, is the one value inside it that no field
     * holds.
     */
    public static int car_battery_label = 0x7F1201d5;

    public static int car_charge_level = 0x7F1201d6;

    public static int car_charge_title = 0x7F1201d7;

    public static int car_charged_up = 0x7F1201d8;

    public static int car_continue_in_the_car = 0x7F1201d9;

    public static int car_continue_on_the_phone = 0x7F1201da;

    public static int car_empty_full = 0x7F1201db;

    public static int car_ev_price_label = 0x7F1201dc;

    public static int car_filled_up = 0x7F1201dd;

    public static int car_fuel_level = 0x7F1201de;

    public static int car_fuel_title = 0x7F1201df;

    public static int car_kwh_per_100km = 0x7F1201e0;

    public static int car_l_per_100km = 0x7F1201e1;

    public static int car_layer_setup_on_phone = 0x7F1201e2;

    public static int car_map_layers = 0x7F1201e3;

    public static int car_mi_per_kwh = 0x7F1201e4;

    public static int car_mi_per_kwh_label = 0x7F1201e5;

    public static int car_mpg = 0x7F1201e6;

    public static int car_mpg_label = 0x7F1201e7;

    public static int car_not_set = 0x7F1201e8;

    public static int car_notification_channel_name = 0x7F1201e9;

    public static int car_save = 0x7F1201ea;

    public static int car_setup_title = 0x7F1201eb;

    public static int car_stops_route_there = 0x7F1201ec;

    public static int car_tank_label = 0x7F1201ed;

    public static int car_used_on_the_phone_screen = 0x7F1201ef;

    /**
     * categories at 0x7F1201f0 precedes category_atm at 0x7F1201f1 because categori and category
     * part at i versus y.
     */
    public static int categories = 0x7F1201f0;

    /**
     * The eight category_ fields are spread from 0x7F1201f1 to 0x7F120204 over 20 values, so
     * twelve values in that span belong to no field, for instance 0x7F1201f2 to 0x7F1201f4 before
     * category_eat.
     */
    public static int category_atm = 0x7F1201f1;

    public static int category_eat = 0x7F1201f5;

    public static int category_food = 0x7F1201f7;

    public static int category_fuel = 0x7F1201f8;

    public static int category_hotel = 0x7F1201fa;

    public static int category_parking = 0x7F1201fc;

    public static int category_rv = 0x7F120201;

    public static int category_toilet = 0x7F120204;

    /**
     * change_app_locale at 0x7F120209 and change_map_locale at 0x7F12020b straddle the unheld
     * 0x7F12020a.
     */
    public static int change_app_locale = 0x7F120209;

    public static int change_map_locale = 0x7F12020b;

    /**
     * choose_color at 0x7F12021b is sixteen above change_map_locale at 0x7F12020b; the fifteen
     * values between belong to no field.
     */
    public static int choose_color = 0x7F12021b;

    public static int choose_language = 0x7F12021c;

    public static int choose_street = 0x7F12021d;

    /**
     * close through closure_keep_route run unbroken from 0x7F120222 to 0x7F120228; close precedes
     * closed, which precedes closed_now, each name ahead of its longer extension.
     */
    public static int close = 0x7F120222;

    public static int closed = 0x7F120223;

    public static int closed_now = 0x7F120224;

    public static int closes_at = 0x7F120225;

    public static int closes_day_at = 0x7F120226;

    public static int closes_in = 0x7F120227;

    public static int closure_keep_route = 0x7F120228;

    /**
     * comma_separated_pair at 0x7F12022a skips 0x7F120229, and the names from
     * common_check_internet_connection_dialog to continue_recording carry on one apart up to
     * 0x7F120230.
     */
    public static int comma_separated_pair = 0x7F12022a;

    public static int common_check_internet_connection_dialog = 0x7F12022b;

    public static int compass_calibration_recommended = 0x7F12022c;

    public static int compass_calibration_required = 0x7F12022d;

    public static int connection_failure = 0x7F12022e;

    public static int continue_button = 0x7F12022f;

    public static int continue_recording = 0x7F120230;

    /**
     * The convoy_ group is the largest block here: 233 fields on the 261 values 0x7F120231 to
     * 0x7F120335, so 28 values in that span belong to no field. It begins one above
     * continue_recording and ends one below copied_to_clipboard.
     */
    public static int convoy_add_map_center = 0x7F120231;

    public static int convoy_add_my_location = 0x7F120232;

    /**
     * convoy_add_to_route at 0x7F120234 skips 0x7F120233 after convoy_add_my_location.
     */
    public static int convoy_add_to_route = 0x7F120234;

    /**
     * convoy_add_to_route_short at 0x7F120235 still comes before convoy_added_by at 0x7F120236:
     * the names part right after add, where the underscore (0x5F) is below e (0x65).
     */
    public static int convoy_add_to_route_short = 0x7F120235;

    public static int convoy_added_by = 0x7F120236;

    public static int convoy_added_to_route = 0x7F120237;

    public static int convoy_ahead = 0x7F120239;

    public static int convoy_already_in_list = 0x7F12023a;

    public static int convoy_approve = 0x7F12023b;

    public static int convoy_approve_stop = 0x7F12023c;

    public static int convoy_arrived = 0x7F12023e;

    public static int convoy_auto_add = 0x7F12023f;

    public static int convoy_auto_add_note = 0x7F120240;

    /**
     * convoy_auto_add_on at 0x7F120242 skips 0x7F120241 after convoy_auto_add_note.
     */
    public static int convoy_auto_add_on = 0x7F120242;

    public static int convoy_back = 0x7F120243;

    public static int convoy_bad_link = 0x7F120244;

    public static int convoy_becomes_destination = 0x7F120245;

    public static int convoy_bluetooth_live = 0x7F120246;

    public static int convoy_board = 0x7F120247;

    public static int convoy_board_off_route = 0x7F120249;

    public static int convoy_by_added_time = 0x7F12024a;

    public static int convoy_by_distance = 0x7F12024b;

    public static int convoy_camera_denied = 0x7F12024c;

    public static int convoy_cat_coffee = 0x7F12024d;

    public static int convoy_cat_food = 0x7F12024e;

    public static int convoy_cat_fuel = 0x7F12024f;

    public static int convoy_cat_other = 0x7F120250;

    public static int convoy_cat_rest_area = 0x7F120251;

    public static int convoy_cat_restrooms = 0x7F120252;

    public static int convoy_close = 0x7F120253;

    /**
     * The three convoy_conn_ fields at 0x7F120254 to 0x7F120256 precede convoy_connecting at
     * 0x7F120257, because after conn the underscore is lower than e.
     */
    public static int convoy_conn_direct = 0x7F120254;

    public static int convoy_conn_none = 0x7F120255;

    public static int convoy_conn_relayed = 0x7F120256;

    public static int convoy_connecting = 0x7F120257;

    public static int convoy_copy_debug = 0x7F120258;

    public static int convoy_copy_link = 0x7F120259;

    public static int convoy_create = 0x7F12025a;

    public static int convoy_debug_copied = 0x7F12025b;

    public static int convoy_deny = 0x7F12025d;

    public static int convoy_direct = 0x7F12025e;

    public static int convoy_end = 0x7F120260;

    public static int convoy_end_confirm = 0x7F120261;

    public static int convoy_ended = 0x7F120262;

    /**
     * convoy_eta_dest at 0x7F120264 skips 0x7F120263 after convoy_ended.
     */
    public static int convoy_eta_dest = 0x7F120264;

    public static int convoy_eta_next = 0x7F120265;

    public static int convoy_ev_tag = 0x7F120267;

    public static int convoy_exit = 0x7F120268;

    public static int convoy_fewer_messages = 0x7F120269;

    public static int convoy_find_fuel_ahead = 0x7F12026a;

    public static int convoy_gaggle_route = 0x7F12026b;

    /**
     * The convoy_gap_ fields occupy 0x7F12026c to 0x7F120275, ten values for ten fields with no
     * gap.
     */
    public static int convoy_gap_ago = 0x7F12026c;

    public static int convoy_gap_ahead = 0x7F12026d;

    public static int convoy_gap_alert = 0x7F12026e;

    public static int convoy_gap_alert_off = 0x7F12026f;

    public static int convoy_gap_alert_said = 0x7F120270;

    public static int convoy_gap_behind = 0x7F120271;

    public static int convoy_gap_direct = 0x7F120272;

    public static int convoy_gap_min_ahead = 0x7F120273;

    public static int convoy_gap_min_behind = 0x7F120274;

    public static int convoy_gap_unknown = 0x7F120275;

    /**
     * convoy_gas_no_route at 0x7F120277 and convoy_gas_on_the_way at 0x7F120278 follow an unheld
     * 0x7F120276, and 0x7F120279 and 0x7F12027a are unheld before convoy_hazard_near at
     * 0x7F12027b.
     */
    public static int convoy_gas_no_route = 0x7F120277;

    public static int convoy_gas_on_the_way = 0x7F120278;

    public static int convoy_hazard_near = 0x7F12027b;

    public static int convoy_hide_invite = 0x7F12027c;

    /**
     * convoy_host at 0x7F12027d heads seven host names running one apart to 0x7F120283, with the
     * bare name first.
     */
    public static int convoy_host = 0x7F12027d;

    public static int convoy_host_added = 0x7F12027e;

    public static int convoy_host_approved = 0x7F12027f;

    public static int convoy_host_decides = 0x7F120280;

    public static int convoy_host_decides_note = 0x7F120281;

    public static int convoy_host_declined = 0x7F120282;

    public static int convoy_host_no_answer = 0x7F120283;

    public static int convoy_intro = 0x7F120284;

    public static int convoy_invite = 0x7F120285;

    public static int convoy_invite_expired_member = 0x7F120286;

    public static int convoy_invite_in_gaggle = 0x7F120287;

    /**
     * convoy_invite_note at 0x7F120289 leaves 0x7F120288 unheld after convoy_invite_in_gaggle.
     */
    public static int convoy_invite_note = 0x7F120289;

    public static int convoy_invite_note_member = 0x7F12028a;

    public static int convoy_is_talking = 0x7F12028b;

    public static int convoy_its_destination = 0x7F12028c;

    public static int convoy_join = 0x7F12028d;

    public static int convoy_join_connecting = 0x7F12028e;

    public static int convoy_join_denied = 0x7F12028f;

    public static int convoy_join_failed = 0x7F120290;

    public static int convoy_join_request_sent = 0x7F120291;

    public static int convoy_join_requests = 0x7F120292;

    public static int convoy_join_stop = 0x7F120293;

    /**
     * convoy_joined at 0x7F120294 comes after all six convoy_join_ names, because the underscore
     * is below e.
     */
    public static int convoy_joined = 0x7F120294;

    public static int convoy_largest_gap = 0x7F120295;

    public static int convoy_leave = 0x7F120296;

    public static int convoy_leave_confirm = 0x7F120297;

    public static int convoy_less = 0x7F120298;

    public static int convoy_link_copied = 0x7F120299;

    public static int convoy_link_hint = 0x7F12029a;

    public static int convoy_map_point = 0x7F12029c;

    public static int convoy_member_behind = 0x7F12029d;

    public static int convoy_member_joined = 0x7F12029e;

    public static int convoy_member_left = 0x7F12029f;

    public static int convoy_member_off_route = 0x7F1202a0;

    public static int convoy_members = 0x7F1202a1;

    public static int convoy_menu = 0x7F1202a2;

    public static int convoy_mic_denied = 0x7F1202a3;

    public static int convoy_mic_error = 0x7F1202a4;

    public static int convoy_missed_earlier = 0x7F1202a5;

    public static int convoy_missed_from = 0x7F1202a6;

    public static int convoy_mode_direct = 0x7F1202a7;

    public static int convoy_mode_relay_only = 0x7F1202a8;

    public static int convoy_more = 0x7F1202a9;

    public static int convoy_more_cards = 0x7F1202aa;

    public static int convoy_more_messages = 0x7F1202ab;

    public static int convoy_more_places = 0x7F1202ac;

    public static int convoy_my_location_stop = 0x7F1202ad;

    public static int convoy_name_hint = 0x7F1202ae;

    public static int convoy_name_required = 0x7F1202af;

    public static int convoy_navigate_stops = 0x7F1202b0;

    /**
     * convoy_new_invite at 0x7F1202b2 skips 0x7F1202b1, and convoy_no_location at 0x7F1202b8 then
     * skips five more, 0x7F1202b3 to 0x7F1202b7.
     */
    public static int convoy_new_invite = 0x7F1202b2;

    public static int convoy_no_location = 0x7F1202b8;

    public static int convoy_no_route_header = 0x7F1202b9;

    public static int convoy_no_stop = 0x7F1202ba;

    public static int convoy_no_stops = 0x7F1202bb;

    /**
     * convoy_nothing_ahead at 0x7F1202bd comes after convoy_no_stops at 0x7F1202bb because no_
     * sorts before not; 0x7F1202bc between them is unheld.
     */
    public static int convoy_nothing_ahead = 0x7F1202bd;

    public static int convoy_notification_text = 0x7F1202be;

    public static int convoy_notification_title = 0x7F1202bf;

    public static int convoy_offer_continue = 0x7F1202c0;

    public static int convoy_offer_wait = 0x7F1202c1;

    public static int convoy_passed_skipped = 0x7F1202c3;

    public static int convoy_passenger = 0x7F1202c4;

    public static int convoy_plus_min = 0x7F1202c5;

    public static int convoy_plus_min_note = 0x7F1202c6;

    public static int convoy_quick_detour = 0x7F1202c7;

    /**
     * convoy_reason_arrived at 0x7F1202c9 skips 0x7F1202c8 and starts the longest unbroken run in
     * the convoy_ group: 57 fields on the consecutive values 0x7F1202c9 to 0x7F120301, ending at
     * convoy_searching.
     */
    public static int convoy_reason_arrived = 0x7F1202c9;

    public static int convoy_reason_host_ended = 0x7F1202ca;

    public static int convoy_reason_join_failed = 0x7F1202cb;

    public static int convoy_reason_left = 0x7F1202cc;

    public static int convoy_reason_removed = 0x7F1202cd;

    /**
     * The thirteen convoy_recap_ fields fill 0x7F1202ce to 0x7F1202da, in the middle of that run.
     */
    public static int convoy_recap_alpr_passed = 0x7F1202ce;

    public static int convoy_recap_close = 0x7F1202cf;

    public static int convoy_recap_distance = 0x7F1202d0;

    public static int convoy_recap_footer = 0x7F1202d1;

    public static int convoy_recap_honks = 0x7F1202d2;

    public static int convoy_recap_hours_min = 0x7F1202d3;

    public static int convoy_recap_leader = 0x7F1202d4;

    public static int convoy_recap_leader_unknown = 0x7F1202d5;

    public static int convoy_recap_messages = 0x7F1202d6;

    public static int convoy_recap_min = 0x7F1202d7;

    public static int convoy_recap_share = 0x7F1202d8;

    public static int convoy_recap_time = 0x7F1202d9;

    public static int convoy_recap_title = 0x7F1202da;

    public static int convoy_regroup = 0x7F1202db;

    public static int convoy_regroup_at = 0x7F1202dc;

    public static int convoy_regroup_complete = 0x7F1202dd;

    public static int convoy_regroup_continue = 0x7F1202de;

    public static int convoy_regroup_continue_anyway = 0x7F1202df;

    public static int convoy_regroup_continue_said = 0x7F1202e0;

    public static int convoy_regroup_here = 0x7F1202e1;

    public static int convoy_regroup_missing = 0x7F1202e2;

    public static int convoy_relay_custom_now = 0x7F1202e3;

    public static int convoy_relay_default = 0x7F1202e4;

    public static int convoy_relay_https = 0x7F1202e5;

    public static int convoy_relay_only = 0x7F1202e6;

    public static int convoy_relay_only_note = 0x7F1202e7;

    public static int convoy_relay_url = 0x7F1202e8;

    public static int convoy_relay_use_custom = 0x7F1202e9;

    public static int convoy_relay_use_default = 0x7F1202ea;

    public static int convoy_remove = 0x7F1202eb;

    public static int convoy_rerouting = 0x7F1202ec;

    public static int convoy_rest_ahead = 0x7F1202ed;

    public static int convoy_rest_none = 0x7F1202ee;

    public static int convoy_resume_failed = 0x7F1202ef;

    public static int convoy_resumed = 0x7F1202f0;

    public static int convoy_route_changed = 0x7F1202f1;

    public static int convoy_route_follow = 0x7F1202f2;

    public static int convoy_route_host_note = 0x7F1202f3;

    public static int convoy_route_leave = 0x7F1202f4;

    public static int convoy_route_left = 0x7F1202f5;

    public static int convoy_route_you_note = 0x7F1202f6;

    public static int convoy_say_coffee = 0x7F1202f7;

    public static int convoy_say_food = 0x7F1202f8;

    public static int convoy_say_fuel = 0x7F1202f9;

    public static int convoy_say_other = 0x7F1202fa;

    public static int convoy_say_rest_area = 0x7F1202fb;

    public static int convoy_say_restrooms = 0x7F1202fc;

    public static int convoy_scan = 0x7F1202fd;

    public static int convoy_scan_hint = 0x7F1202fe;

    public static int convoy_scan_no_camera = 0x7F1202ff;

    public static int convoy_scan_not_invite = 0x7F120300;

    public static int convoy_searching = 0x7F120301;

    /**
     * convoy_seconds_left at 0x7F120303 skips 0x7F120302, ending the run that closed at
     * convoy_searching.
     */
    public static int convoy_seconds_left = 0x7F120303;

    public static int convoy_selected_place = 0x7F120304;

    public static int convoy_sent = 0x7F120305;

    public static int convoy_share_text = 0x7F120306;

    public static int convoy_skip_for_me = 0x7F120307;

    public static int convoy_skipping = 0x7F120308;

    public static int convoy_spoken_minutes_extra = 0x7F120309;

    public static int convoy_spoken_minutes_extra_one = 0x7F12030a;

    public static int convoy_spoken_suggest = 0x7F12030b;

    public static int convoy_start_failed = 0x7F12030c;

    /**
     * convoy_stop_list_full at 0x7F12030d and convoy_stops_ahead at 0x7F12030f leave 0x7F12030e
     * unheld; stop_ sorts before stops because the underscore is below s.
     */
    public static int convoy_stop_list_full = 0x7F12030d;

    public static int convoy_stops_ahead = 0x7F12030f;

    public static int convoy_stops_ahead_button = 0x7F120310;

    public static int convoy_stops_ahead_header = 0x7F120311;

    public static int convoy_stops_changed = 0x7F120312;

    public static int convoy_suggest_place = 0x7F120313;

    public static int convoy_suggest_to_convoy = 0x7F120314;

    public static int convoy_suggest_two = 0x7F120315;

    public static int convoy_suggested_stops = 0x7F120316;

    /**
     * convoy_suggestion_sent at 0x7F120318 skips 0x7F120317, and convoy_suggests follows at
     * 0x7F120319: suggestion sorts ahead of suggests because i is below s.
     */
    public static int convoy_suggestion_sent = 0x7F120318;

    public static int convoy_suggests = 0x7F120319;

    /**
     * convoy_talk_start at 0x7F12031b skips 0x7F12031a; from here the values climb one apart to
     * convoy_word_ahead at 0x7F12032f, 21 fields in a row.
     */
    public static int convoy_talk_start = 0x7F12031b;

    public static int convoy_talk_stop = 0x7F12031c;

    public static int convoy_tap_hazard = 0x7F12031d;

    public static int convoy_tap_need_gas = 0x7F12031e;

    public static int convoy_tap_pull_over = 0x7F12031f;

    public static int convoy_tap_to_reconnect = 0x7F120320;

    public static int convoy_tap_wait_for_me = 0x7F120321;

    public static int convoy_title = 0x7F120322;

    public static int convoy_told_behind = 0x7F120323;

    public static int convoy_told_off_route = 0x7F120324;

    public static int convoy_undo = 0x7F120325;

    public static int convoy_use_map_center = 0x7F120326;

    public static int convoy_vote_no = 0x7F120327;

    public static int convoy_vote_yes = 0x7F120328;

    public static int convoy_waiting_approval = 0x7F120329;

    public static int convoy_waiting_host = 0x7F12032a;

    public static int convoy_want_to_join_many = 0x7F12032b;

    public static int convoy_wants_to_join = 0x7F12032c;

    public static int convoy_wheel_talk_need_mic = 0x7F12032d;

    public static int convoy_withdraw = 0x7F12032e;

    public static int convoy_word_ahead = 0x7F12032f;

    /**
     * convoy_word_behind at 0x7F120331 leaves 0x7F120330 unheld.
     */
    public static int convoy_word_behind = 0x7F120331;

    public static int convoy_you = 0x7F120332;

    public static int convoy_you_left = 0x7F120333;

    public static int convoy_you_suggested = 0x7F120334;

    public static int convoy_your_name = 0x7F120335;

    public static int copied_to_clipboard = 0x7F120336;

    public static int copyright = 0x7F120338;

    public static int count_label = 0x7F12033f;

    public static int country_status_download_failed = 0x7F120340;

    public static int create = 0x7F120341;

    /**
     * The twelve credit_ fields fill 0x7F120342 to 0x7F12034d with no gap, each credit_xx name
     * followed directly by any credit_xx_text extension.
     */
    public static int credit_bc = 0x7F120342;

    public static int credit_bc_text = 0x7F120343;

    public static int credit_dot511 = 0x7F120344;

    public static int credit_ma = 0x7F120345;

    public static int credit_mb = 0x7F120346;

    public static int credit_mb_text = 0x7F120347;

    public static int credit_nh = 0x7F120348;

    public static int credit_oh = 0x7F120349;

    public static int credit_on = 0x7F12034a;

    public static int credit_on_text = 0x7F12034b;

    public static int credit_or = 0x7F12034c;

    public static int credit_tx = 0x7F12034d;

    public static int current_location_unknown_error_title = 0x7F12034f;

    public static int daily = 0x7F120351;

    public static int data_disclaimers_intro = 0x7F120352;

    public static int data_disclaimers_other = 0x7F120353;

    public static int data_disclaimers_title = 0x7F120354;

    public static int data_sources = 0x7F120355;

    public static int data_version = 0x7F120356;

    /**
     * day_off at 0x7F120358 skips 0x7F120357 after data_version; data_ sorts before day_ because t
     * is below y.
     */
    public static int day_off = 0x7F120358;

    public static int day_off_today = 0x7F120359;

    public static int decline = 0x7F12035b;

    public static int decrease_font_size = 0x7F12035c;

    /**
     * delete at 0x7F120360 is four above decrease_font_size at 0x7F12035c; 0x7F12035d to
     * 0x7F12035f are unheld.
     */
    public static int delete = 0x7F120360;

    public static int delete_list = 0x7F120361;

    public static int delete_place_empty_comment_error = 0x7F120362;

    public static int delete_track_dialog_title = 0x7F120363;

    public static int description = 0x7F120364;

    /**
     * The diag_ group places 15 fields on the 23 values 0x7F12036a to 0x7F120380, so eight values
     * in that span belong to no field.
     */
    public static int diag_ask_title = 0x7F12036a;

    public static int diag_log_code = 0x7F12036d;

    public static int diag_log_code_text = 0x7F12036e;

    public static int diag_log_failed = 0x7F12036f;

    public static int diag_log_send = 0x7F120372;

    public static int diag_log_text = 0x7F120373;

    public static int diag_log_title = 0x7F120374;

    public static int diag_mark = 0x7F120375;

    public static int diag_mark_done = 0x7F120376;

    public static int diag_marked_n = 0x7F120379;

    public static int diag_one_switch = 0x7F12037b;

    public static int diag_one_text = 0x7F12037c;

    public static int diag_optin_off = 0x7F12037d;

    public static int diag_rule_text = 0x7F12037e;

    public static int diag_settings_title = 0x7F120380;

    /**
     * From dialog_error_storage_message at 0x7F120383 to dialog_routing_unable_locate_route at
     * 0x7F1203a3, the 33 dialog_ fields hold 33 consecutive values.
     */
    public static int dialog_error_storage_message = 0x7F120383;

    public static int dialog_error_storage_title = 0x7F120384;

    public static int dialog_pedestrian_route_is_long_header = 0x7F120385;

    public static int dialog_pedestrian_route_is_long_message = 0x7F120386;

    public static int dialog_report_error_missing_folder = 0x7F120387;

    public static int dialog_report_error_with_logs = 0x7F120388;

    public static int dialog_routing_application_error = 0x7F120389;

    public static int dialog_routing_cant_build_route = 0x7F12038a;

    public static int dialog_routing_change_end = 0x7F12038b;

    public static int dialog_routing_change_intermediate = 0x7F12038c;

    public static int dialog_routing_change_start = 0x7F12038d;

    public static int dialog_routing_change_start_or_end = 0x7F12038e;

    public static int dialog_routing_check_gps = 0x7F12038f;

    public static int dialog_routing_disclaimer_beware = 0x7F120390;

    public static int dialog_routing_disclaimer_borders = 0x7F120391;

    public static int dialog_routing_disclaimer_precision = 0x7F120392;

    public static int dialog_routing_disclaimer_priority = 0x7F120393;

    public static int dialog_routing_disclaimer_recommendations = 0x7F120394;

    public static int dialog_routing_disclaimer_title = 0x7F120395;

    /**
     * dialog_routing_download_and_build_cross_route at 0x7F120396 precedes
     * dialog_routing_download_cross_route at 0x7F120397 because and sorts before cro.
     */
    public static int dialog_routing_download_and_build_cross_route = 0x7F120396;

    public static int dialog_routing_download_cross_route = 0x7F120397;

    public static int dialog_routing_end_not_determined = 0x7F120398;

    public static int dialog_routing_error_location_not_found = 0x7F120399;

    public static int dialog_routing_intermediate_not_determined = 0x7F12039a;

    public static int dialog_routing_location_turn_on = 0x7F12039b;

    public static int dialog_routing_location_turn_wifi = 0x7F12039c;

    public static int dialog_routing_location_unknown_turn_on = 0x7F12039d;

    public static int dialog_routing_select_closer_end = 0x7F12039e;

    public static int dialog_routing_select_closer_start = 0x7F12039f;

    public static int dialog_routing_start_not_determined = 0x7F1203a0;

    public static int dialog_routing_system_error = 0x7F1203a1;

    public static int dialog_routing_try_again = 0x7F1203a2;

    public static int dialog_routing_unable_locate_route = 0x7F1203a3;

    /**
     * The disclaimer_ through download_resources_custom_url_error_scheme names extend the dialog_
     * run, so 54 fields from 0x7F120383 to 0x7F1203b8 sit on consecutive values.
     */
    public static int disclaimer_odot_heading = 0x7F1203a4;

    public static int disclaimer_odot_text = 0x7F1203a5;

    public static int disclaimer_ontario_heading = 0x7F1203a6;

    public static int disclaimer_ontario_text = 0x7F1203a7;

    public static int disconnect_usb_cable = 0x7F1203a8;

    public static int disconnect_usb_cable_title = 0x7F1203a9;

    public static int disk_error = 0x7F1203aa;

    public static int disk_error_title = 0x7F1203ab;

    public static int donate = 0x7F1203ac;

    public static int done = 0x7F1203ad;

    public static int download = 0x7F1203ae;

    public static int download_country_ask = 0x7F1203af;

    public static int download_country_failed = 0x7F1203b0;

    public static int download_has_failed = 0x7F1203b1;

    public static int download_map_title = 0x7F1203b2;

    public static int download_maps = 0x7F1203b3;

    public static int download_over_mobile_header = 0x7F1203b4;

    public static int download_over_mobile_message = 0x7F1203b5;

    public static int download_resources = 0x7F1203b6;

    public static int download_resources_continue = 0x7F1203b7;

    public static int download_resources_custom_url_error_scheme = 0x7F1203b8;

    /**
     * download_resources_custom_url_message at 0x7F1203ba breaks that run by skipping 0x7F1203b9.
     */
    public static int download_resources_custom_url_message = 0x7F1203ba;

    public static int download_resources_custom_url_summary_none = 0x7F1203bb;

    public static int download_resources_custom_url_title = 0x7F1203bc;

    /**
     * The downloader_ fields run from 0x7F1203bd to 0x7F1203dc, 31 fields on 32 values; the unheld
     * one is 0x7F1203cb, just before downloader_loading_ios.
     */
    public static int downloader_cancel_all = 0x7F1203bd;

    public static int downloader_check_updates_button = 0x7F1203be;

    public static int downloader_check_updates_checking = 0x7F1203bf;

    public static int downloader_check_updates_eol = 0x7F1203c0;

    public static int downloader_check_updates_error = 0x7F1203c1;

    public static int downloader_check_updates_no_updates = 0x7F1203c2;

    public static int downloader_check_updates_updated = 0x7F1203c3;

    public static int downloader_delete_map = 0x7F1203c4;

    public static int downloader_delete_map_dialog = 0x7F1203c5;

    public static int downloader_delete_map_while_routing_dialog = 0x7F1203c6;

    public static int downloader_download_all_button = 0x7F1203c7;

    public static int downloader_download_map = 0x7F1203c8;

    public static int downloader_downloaded_subtitle = 0x7F1203c9;

    public static int downloader_downloading = 0x7F1203ca;

    public static int downloader_loading_ios = 0x7F1203cc;

    public static int downloader_mwm_migration_dialog = 0x7F1203cd;

    public static int downloader_near_me_subtitle = 0x7F1203ce;

    public static int downloader_no_downloaded_maps_message = 0x7F1203cf;

    public static int downloader_no_downloaded_maps_title = 0x7F1203d0;

    public static int downloader_no_space_message = 0x7F1203d1;

    public static int downloader_no_space_title = 0x7F1203d2;

    public static int downloader_of = 0x7F1203d3;

    public static int downloader_pill_many = 0x7F1203d4;

    public static int downloader_pill_one = 0x7F1203d5;

    public static int downloader_queued = 0x7F1203d6;

    public static int downloader_retry = 0x7F1203d7;

    public static int downloader_search_field_hint = 0x7F1203d8;

    public static int downloader_status_maps = 0x7F1203d9;

    public static int downloader_update_all_button = 0x7F1203da;

    public static int downloader_update_map = 0x7F1203db;

    public static int downloader_update_maps = 0x7F1203dc;

    /**
     * downloading at 0x7F1203dd comes after every downloader_ name because downloade sorts ahead
     * of downloadi, e versus i.
     */
    public static int downloading = 0x7F1203dd;

    public static int downloading_country_can_proceed = 0x7F1203de;

    public static int downloading_is_active = 0x7F1203df;

    /**
     * drive_community_last_week at 0x7F1203e0 comes before drive_community_week at 0x7F1203e1, as
     * l sorts ahead of w.
     */
    public static int drive_community_last_week = 0x7F1203e0;

    public static int drive_community_week = 0x7F1203e1;

    public static int drive_recap_leg = 0x7F1203e2;

    public static int drive_recap_reader_one = 0x7F1203e3;

    public static int drive_recap_readers = 0x7F1203e4;

    public static int drive_recap_see = 0x7F1203e5;

    public static int drive_recap_title = 0x7F1203e6;

    public static int drive_recap_today = 0x7F1203e7;

    /**
     * drive_summary_cameras at 0x7F1203ea skips 0x7F1203e8 and 0x7F1203e9 after drive_recap_today.
     */
    public static int drive_summary_cameras = 0x7F1203ea;

    public static int drive_summary_cleared = 0x7F1203eb;

    public static int drive_summary_earned = 0x7F1203ed;

    public static int drive_summary_goals = 0x7F1203ee;

    public static int drive_summary_longest = 0x7F1203ef;

    public static int drive_summary_next_day = 0x7F1203f0;

    public static int drive_summary_no_driving = 0x7F1203f1;

    public static int drive_summary_off_clear = 0x7F1203f2;

    public static int drive_summary_off_keep = 0x7F1203f3;

    public static int drive_summary_off_note = 0x7F1203f4;

    public static int drive_summary_off_text = 0x7F1203f5;

    public static int drive_summary_off_title = 0x7F1203f6;

    public static int drive_summary_open = 0x7F1203f7;

    public static int drive_summary_plate_readers = 0x7F1203f8;

    public static int drive_summary_prev_day = 0x7F1203f9;

    public static int drive_summary_states = 0x7F1203fb;

    public static int drive_summary_time = 0x7F1203fe;

    public static int drive_summary_trips = 0x7F120400;

    /**
     * drive_through at 0x7F120401 is the last drive_ name, and driver_card_footer takes 0x7F120402
     * next: drive_ sorts before driver because the underscore (0x5F) is below r (0x72).
     */
    public static int drive_through = 0x7F120401;

    /**
     * The driver_card_ group has 13 fields on the 14 values 0x7F120402 to 0x7F12040f, leaving only
     * 0x7F12040b unheld.
     */
    public static int driver_card_footer = 0x7F120402;

    public static int driver_card_founder = 0x7F120403;

    public static int driver_card_nickname = 0x7F120404;

    public static int driver_card_nickname_hint = 0x7F120405;

    public static int driver_card_not_yet = 0x7F120406;

    public static int driver_card_private = 0x7F120407;

    public static int driver_card_share = 0x7F120408;

    public static int driver_card_state_one = 0x7F120409;

    public static int driver_card_states = 0x7F12040a;

    public static int driver_card_title = 0x7F12040c;

    public static int driver_card_totals = 0x7F12040d;

    public static int driver_card_trip_one = 0x7F12040e;

    public static int driver_card_trips = 0x7F12040f;

    /**
     * earth_view_credit_short at 0x7F120410 follows driver_card_trips directly;
     * earth_view_detail_extra at 0x7F120412 then skips 0x7F120411.
     */
    public static int earth_view_credit_short = 0x7F120410;

    public static int earth_view_detail_extra = 0x7F120412;

    public static int earth_view_detail_extra_size = 0x7F120413;

    /**
     * edit at 0x7F120417 and edit_track at 0x7F12041b come before every editor_ name, since after
     * edit the underscore is below o.
     */
    public static int edit = 0x7F120417;

    public static int edit_track = 0x7F12041b;

    /**
     * The editor_ group spreads 34 fields over the 53 values 0x7F12041e to 0x7F120452, so 19
     * values in that span belong to no field.
     */
    public static int editor_add_place_title = 0x7F12041e;

    public static int editor_add_select_category_all_subtitle = 0x7F12041f;

    public static int editor_add_select_category_recent_subtitle = 0x7F120420;

    public static int editor_building_levels = 0x7F120422;

    public static int editor_correct_mistake = 0x7F120426;

    public static int editor_default_language_hint = 0x7F120427;

    public static int editor_edit_place_title = 0x7F12042a;

    public static int editor_level = 0x7F12042e;

    public static int editor_line_social_network = 0x7F12042f;

    public static int editor_login_error_dialog = 0x7F120430;

    public static int editor_mark_business_vacant_description = 0x7F120431;

    public static int editor_mark_business_vacant_title = 0x7F120432;

    public static int editor_operator = 0x7F120435;

    public static int editor_place_doesnt_exist = 0x7F120439;

    public static int editor_place_doesnt_exist_description = 0x7F12043a;

    public static int editor_remove_place_button = 0x7F12043c;

    public static int editor_remove_place_message = 0x7F12043d;

    public static int editor_report_problem_send_button = 0x7F12043f;

    public static int editor_reset_edits_button = 0x7F120440;

    public static int editor_reset_edits_message = 0x7F120441;

    /**
     * editor_share_to_all_dialog_message_1 and editor_share_to_all_dialog_message_2 take
     * 0x7F120442 and 0x7F120443; digits sort by character code, so 1 before 2 holds only because
     * each suffix is a single digit, while a suffix 10 would sort before 2.
     */
    public static int editor_share_to_all_dialog_message_1 = 0x7F120442;

    public static int editor_share_to_all_dialog_message_2 = 0x7F120443;

    public static int editor_share_to_all_dialog_title = 0x7F120444;

    public static int editor_socket = 0x7F120445;

    public static int editor_submit = 0x7F120446;

    /**
     * The eight editor_time_ fields range over 0x7F120447 to 0x7F120451, eleven values, with
     * 0x7F120448, 0x7F12044b and 0x7F12044c unheld.
     */
    public static int editor_time_add = 0x7F120447;

    public static int editor_time_advanced = 0x7F120449;

    public static int editor_time_allday = 0x7F12044a;

    public static int editor_time_from = 0x7F12044d;

    public static int editor_time_open = 0x7F12044e;

    public static int editor_time_simple = 0x7F12044f;

    public static int editor_time_title = 0x7F120450;

    public static int editor_time_to = 0x7F120451;

    public static int editor_zip_code = 0x7F120452;

    /**
     * elevation_readout at 0x7F12045a is eight above editor_zip_code at 0x7F120452, leaving the
     * seven values 0x7F120453 to 0x7F120459 unheld.
     */
    public static int elevation_readout = 0x7F12045a;

    public static int elevation_readout_summary = 0x7F12045b;

    public static int email = 0x7F12045c;

    public static int empty_street_name_error = 0x7F12045d;

    public static int enable_location_services = 0x7F120460;

    /**
     * The error_ fields cover 0x7F120468 to 0x7F12047a, 18 fields on 19 values; 0x7F120477 is the
     * one left over, between error_enter_correct_zip_code and error_invalid_number.
     */
    public static int error_enter_correct_bluesky_page = 0x7F120468;

    public static int error_enter_correct_email = 0x7F120469;

    public static int error_enter_correct_facebook_page = 0x7F12046a;

    public static int error_enter_correct_fediverse_page = 0x7F12046b;

    public static int error_enter_correct_house_number = 0x7F12046c;

    public static int error_enter_correct_instagram_page = 0x7F12046d;

    public static int error_enter_correct_level = 0x7F12046e;

    public static int error_enter_correct_line_page = 0x7F12046f;

    public static int error_enter_correct_name = 0x7F120470;

    public static int error_enter_correct_phone = 0x7F120471;

    public static int error_enter_correct_storey_number = 0x7F120472;

    public static int error_enter_correct_twitter_page = 0x7F120473;

    public static int error_enter_correct_vk_page = 0x7F120474;

    public static int error_enter_correct_web = 0x7F120475;

    public static int error_enter_correct_zip_code = 0x7F120476;

    public static int error_invalid_number = 0x7F120478;

    public static int error_no_file_manager_app = 0x7F120479;

    public static int error_value_must_be_positive = 0x7F12047a;

    public static int existence_confirmed_time_ago = 0x7F12047b;

    public static int export_file = 0x7F12047d;

    public static int export_file_gpx = 0x7F12047e;

    /**
     * The twelve extras_ fields fill 0x7F120480 to 0x7F12048b without a gap.
     */
    public static int extras_bird_locked = 0x7F120480;

    public static int extras_code_bad = 0x7F120481;

    public static int extras_code_hint = 0x7F120482;

    public static int extras_code_ok = 0x7F120483;

    public static int extras_code_used = 0x7F120484;

    public static int extras_enter_code = 0x7F120485;

    public static int extras_footer_founder = 0x7F120486;

    public static int extras_footer_locked = 0x7F120487;

    public static int extras_footer_unlocked = 0x7F120488;

    public static int extras_footer_until = 0x7F120489;

    public static int extras_locked_a11y = 0x7F12048a;

    public static int extras_title = 0x7F12048b;

    public static int facebook = 0x7F12048e;

    /**
     * failed_to_open_file at 0x7F12048f precedes faq at 0x7F120490 because i is below q.
     */
    public static int failed_to_open_file = 0x7F12048f;

    public static int faq = 0x7F120490;

    public static int feedback = 0x7F120491;

    public static int feedback_general = 0x7F120492;

    public static int final_on_left = 0x7F120494;

    public static int final_on_right = 0x7F120495;

    public static int flock_week_line = 0x7F120496;

    /**
     * founder_code_bad through founder_code_title run from 0x7F120498 to 0x7F12049e, and
     * founder_pending at 0x7F1204a0 then skips 0x7F12049f.
     */
    public static int founder_code_bad = 0x7F120498;

    public static int founder_code_error = 0x7F120499;

    public static int founder_code_hint = 0x7F12049a;

    public static int founder_code_offline = 0x7F12049b;

    public static int founder_code_ok = 0x7F12049c;

    public static int founder_code_redeem = 0x7F12049d;

    public static int founder_code_title = 0x7F12049e;

    public static int founder_pending = 0x7F1204a0;

    public static int founder_title = 0x7F1204a1;

    public static int founder_yes = 0x7F1204a2;

    /**
     * The gaggle_ group places 43 fields on the 51 values 0x7F1204a5 to 0x7F1204d7.
     */
    public static int gaggle_age_hours = 0x7F1204a5;

    public static int gaggle_age_min = 0x7F1204a6;

    /**
     * gaggle_age_none at 0x7F1204a7 and gaggle_age_now at 0x7F1204a8 part only at the third letter
     * of their last word, n versus w.
     */
    public static int gaggle_age_none = 0x7F1204a7;

    public static int gaggle_age_now = 0x7F1204a8;

    /**
     * gaggle_card_next at 0x7F1204ab skips 0x7F1204a9 and 0x7F1204aa after gaggle_age_now.
     */
    public static int gaggle_card_next = 0x7F1204ab;

    public static int gaggle_card_next_eta = 0x7F1204ac;

    public static int gaggle_card_no_gap = 0x7F1204ad;

    public static int gaggle_dismiss = 0x7F1204ae;

    public static int gaggle_gas_searching = 0x7F1204af;

    public static int gaggle_hold_to_reply = 0x7F1204b1;

    public static int gaggle_intro_ok = 0x7F1204b2;

    public static int gaggle_intro_text = 0x7F1204b3;

    public static int gaggle_intro_title = 0x7F1204b4;

    public static int gaggle_map_card = 0x7F1204b7;

    public static int gaggle_map_no_position = 0x7F1204b8;

    public static int gaggle_message_hint = 0x7F1204b9;

    public static int gaggle_message_rejected = 0x7F1204ba;

    public static int gaggle_message_waiting = 0x7F1204bb;

    public static int gaggle_message_you = 0x7F1204bc;

    public static int gaggle_messages_title = 0x7F1204bd;

    public static int gaggle_mute_button_muted = 0x7F1204be;

    public static int gaggle_mute_button_on = 0x7F1204bf;

    /**
     * The two gaggle_mute_button_ names at 0x7F1204be and 0x7F1204bf come before
     * gaggle_muted_summary at 0x7F1204c1 because the underscore is below d; 0x7F1204c0 between
     * them is unheld.
     */
    public static int gaggle_muted_summary = 0x7F1204c1;

    public static int gaggle_no_messages = 0x7F1204c2;

    public static int gaggle_nobody_connected = 0x7F1204c3;

    public static int gaggle_offline_positions = 0x7F1204c4;

    public static int gaggle_play_clip = 0x7F1204c5;

    public static int gaggle_purpose = 0x7F1204c6;

    public static int gaggle_recap_group = 0x7F1204c7;

    public static int gaggle_rejoin = 0x7F1204c8;

    public static int gaggle_rejoin_hint = 0x7F1204c9;

    public static int gaggle_rejoin_title = 0x7F1204ca;

    public static int gaggle_send = 0x7F1204cb;

    public static int gaggle_send_route_keep = 0x7F1204cc;

    public static int gaggle_send_route_send = 0x7F1204cd;

    public static int gaggle_send_route_text = 0x7F1204ce;

    public static int gaggle_send_route_title = 0x7F1204cf;

    public static int gaggle_talking_muted_hint = 0x7F1204d0;

    public static int gaggle_talking_overlay = 0x7F1204d1;

    public static int gaggle_tap_to_stop = 0x7F1204d2;

    public static int gaggle_typing_disabled = 0x7F1204d3;

    public static int gaggle_unmuted_summary = 0x7F1204d4;

    /**
     * gaggle_you_talking at 0x7F1204d7 skips 0x7F1204d5 and 0x7F1204d6 after
     * gaggle_unmuted_summary.
     */
    public static int gaggle_you_talking = 0x7F1204d7;

    /**
     * The gas_ group starts one above gaggle_you_talking, at 0x7F1204d8, and ends at
     * gas_still_right, 0x7F1204f3: 25 fields on 28 values.
     */
    public static int gas_arrival_enter = 0x7F1204d8;

    public static int gas_arrival_no = 0x7F1204d9;

    /**
     * gas_arrival_still at 0x7F1204dc skips 0x7F1204da and 0x7F1204db after gas_arrival_no.
     */
    public static int gas_arrival_still = 0x7F1204dc;

    public static int gas_arrival_title = 0x7F1204dd;

    public static int gas_arrival_title_unnamed = 0x7F1204de;

    public static int gas_arrival_yes = 0x7F1204df;

    public static int gas_card_covered_by = 0x7F1204e0;

    public static int gas_card_nearby = 0x7F1204e1;

    public static int gas_card_saved_copy = 0x7F1204e2;

    public static int gas_confirm_price = 0x7F1204e3;

    public static int gas_eia_credit = 0x7F1204e4;

    public static int gas_entry_delete = 0x7F1204e5;

    public static int gas_entry_tenth = 0x7F1204e6;

    /**
     * The four gas_grade_ fields take 0x7F1204e7 to 0x7F1204ea in the letter order diesel,
     * midgrade, premium, regular.
     */
    public static int gas_grade_diesel = 0x7F1204e7;

    public static int gas_grade_midgrade = 0x7F1204e8;

    public static int gas_grade_premium = 0x7F1204e9;

    public static int gas_grade_regular = 0x7F1204ea;

    public static int gas_open_data_note = 0x7F1204eb;

    public static int gas_price_hint = 0x7F1204ec;

    public static int gas_price_invalid = 0x7F1204ed;

    public static int gas_report_failed = 0x7F1204ef;

    public static int gas_report_price = 0x7F1204f0;

    public static int gas_report_thanks = 0x7F1204f1;

    public static int gas_send = 0x7F1204f2;

    public static int gas_still_right = 0x7F1204f3;

    /**
     * goose_loading at 0x7F1204f8 leaves the four values 0x7F1204f4 to 0x7F1204f7 unheld after
     * gas_still_right.
     */
    public static int goose_loading = 0x7F1204f8;

    public static int hidden_all_of = 0x7F1204fc;

    public static int hidden_hide_brand = 0x7F1204fd;

    public static int hidden_hide_place = 0x7F1204fe;

    public static int hidden_places_chains = 0x7F1204ff;

    public static int hidden_places_empty = 0x7F120500;

    public static int hidden_places_places = 0x7F120501;

    public static int hidden_places_title = 0x7F120503;

    /**
     * hidden_unhide at 0x7F120504 is still ahead of hide at 0x7F120505, because hidd sorts before
     * hide at d versus e.
     */
    public static int hidden_unhide = 0x7F120504;

    public static int hide = 0x7F120505;

    public static int history = 0x7F120507;

    /**
     * The 27 home_work_ fields hold the 27 consecutive values 0x7F120508 to 0x7F120522, and
     * honk_burst continues at 0x7F120523.
     */
    public static int home_work_already_here = 0x7F120508;

    public static int home_work_button = 0x7F120509;

    public static int home_work_change_home = 0x7F12050a;

    public static int home_work_change_work = 0x7F12050b;

    public static int home_work_footer = 0x7F12050c;

    public static int home_work_go_home = 0x7F12050d;

    public static int home_work_go_work = 0x7F12050e;

    public static int home_work_home = 0x7F12050f;

    public static int home_work_no_location = 0x7F120510;

    public static int home_work_pick_hint = 0x7F120511;

    public static int home_work_remove_home = 0x7F120512;

    public static int home_work_remove_work = 0x7F120513;

    public static int home_work_replace = 0x7F120514;

    public static int home_work_replace_home = 0x7F120515;

    public static int home_work_replace_route = 0x7F120516;

    public static int home_work_replace_work = 0x7F120517;

    public static int home_work_save_failed = 0x7F120518;

    public static int home_work_saved_home = 0x7F120519;

    public static int home_work_saved_work = 0x7F12051a;

    public static int home_work_set_as_home = 0x7F12051b;

    public static int home_work_set_as_work = 0x7F12051c;

    public static int home_work_set_home = 0x7F12051d;

    public static int home_work_set_work = 0x7F12051e;

    public static int home_work_start_cancel = 0x7F12051f;

    public static int home_work_starting = 0x7F120520;

    public static int home_work_use_location = 0x7F120521;

    public static int home_work_work = 0x7F120522;

    public static int honk_burst = 0x7F120523;

    /**
     * hour, hours_confirmed_time_ago and house_number take 0x7F120525 to 0x7F120527; hour precedes
     * hours because the shorter name ends first, and hours precedes house because r is below s.
     */
    public static int hour = 0x7F120525;

    public static int hours_confirmed_time_ago = 0x7F120526;

    public static int house_number = 0x7F120527;

    /**
     * The eight imagery_ fields stretch over 0x7F12052d to 0x7F120537 with 0x7F12052e, 0x7F120533
     * and 0x7F120535 unheld.
     */
    public static int imagery_choose_source = 0x7F12052d;

    public static int imagery_custom_url_hint = 0x7F12052f;

    public static int imagery_custom_url_invalid = 0x7F120530;

    public static int imagery_privacy_accept = 0x7F120531;

    public static int imagery_privacy_message = 0x7F120532;

    public static int imagery_privacy_title = 0x7F120534;

    public static int imagery_source_custom = 0x7F120536;

    public static int imagery_source_none = 0x7F120537;

    public static int increase_font_size = 0x7F120538;

    public static int instagram = 0x7F120539;

    public static int invalid_route = 0x7F12053c;

    public static int isolines_activation_error_dialog = 0x7F12053d;

    public static int isolines_location_error_dialog = 0x7F12053e;

    public static int isolines_toast_zooms_1_10 = 0x7F12053f;

    /**
     * kw_label at 0x7F120544 skips the four values 0x7F120540 to 0x7F120543 after
     * isolines_toast_zooms_1_10.
     */
    public static int kw_label = 0x7F120544;

    public static int later = 0x7F120545;

    public static int layers_intro_text = 0x7F120546;

    public static int layers_intro_title = 0x7F120547;

    /**
     * length at 0x7F12054b skips 0x7F120548 to 0x7F12054a after layers_intro_title.
     */
    public static int length = 0x7F12054b;

    public static int level_value_generic = 0x7F12054d;

    public static int limited_accuracy = 0x7F120551;

    public static int list_description_empty = 0x7F120553;

    public static int load_kmz_failed = 0x7F120556;

    public static int load_kmz_successful = 0x7F120557;

    public static int load_kmz_title = 0x7F120558;

    public static int location_is_disabled_long_text = 0x7F120559;

    public static int location_settings = 0x7F12055c;

    public static int login = 0x7F12055d;

    public static int login_osm = 0x7F12055e;

    /**
     * long_tap_disabled_toast at 0x7F120562 is eighteen below map_marker_arrow at 0x7F120574, so
     * the seventeen values 0x7F120563 to 0x7F120573 belong to no field.
     */
    public static int long_tap_disabled_toast = 0x7F120562;

    /**
     * The seven map_marker_ fields run without a gap from 0x7F120574 to 0x7F12057a, and
     * map_sources and maps_storage carry on to 0x7F12057c; map_ sorts ahead of maps because the
     * underscore is below s.
     */
    public static int map_marker_arrow = 0x7F120574;

    public static int map_marker_canada_goose = 0x7F120575;

    public static int map_marker_car = 0x7F120576;

    public static int map_marker_goose = 0x7F120577;

    public static int map_marker_pink_goose = 0x7F120578;

    public static int map_marker_title = 0x7F120579;

    public static int map_marker_truck = 0x7F12057a;

    public static int map_sources = 0x7F12057b;

    public static int maps_storage = 0x7F12057c;

    public static int maps_storage_downloaded = 0x7F12057d;

    public static int maps_storage_free_size = 0x7F12057f;

    public static int mastodon = 0x7F120584;

    /**
     * mb_downloaded at 0x7F12059d is 25 above the field before it at 0x7F120584, so 24 values
     * between them belong to no field.
     */
    public static int mb_downloaded = 0x7F12059d;

    public static int message_invalid_feature_position = 0x7F1205a2;

    public static int minute = 0x7F1205a8;

    public static int mobile_data_description = 0x7F1205aa;

    public static int mobile_data_dialog = 0x7F1205ab;

    public static int mobile_data_option_always = 0x7F1205ac;

    public static int mobile_data_option_not_today = 0x7F1205af;

    public static int mobile_data_option_today = 0x7F1205b0;

    public static int move_maps = 0x7F1205b8;

    public static int move_maps_error = 0x7F1205b9;

    /**
     * After move_maps_error at 0x7F1205b9 the next field, my_driving, is at 0x7F1205f9, 64 higher;
     * the 63 values between are held by no field, the widest gap between neighbouring fields
     * except the one before unable_to_calc_alert_subtitle.
     */
    public static int my_driving = 0x7F1205f9;

    /**
     * The my_driving fields take 0x7F1205f9 to 0x7F120611, 24 fields on 25 values; my_driving
     * itself comes first, and 0x7F120607, between my_driving_states and my_driving_today, is the
     * unheld one.
     */
    public static int my_driving_all_time = 0x7F1205fa;

    public static int my_driving_alpr_passed = 0x7F1205fb;

    public static int my_driving_badge_earned = 0x7F1205fc;

    public static int my_driving_badges = 0x7F1205fd;

    public static int my_driving_cams_passed = 0x7F1205fe;

    public static int my_driving_day_one = 0x7F1205ff;

    public static int my_driving_days = 0x7F120600;

    public static int my_driving_empty = 0x7F120601;

    public static int my_driving_longest = 0x7F120602;

    public static int my_driving_privacy = 0x7F120603;

    public static int my_driving_share = 0x7F120604;

    public static int my_driving_share_failed = 0x7F120605;

    public static int my_driving_states = 0x7F120606;

    public static int my_driving_today = 0x7F120608;

    public static int my_driving_trip_one = 0x7F120609;

    public static int my_driving_trips = 0x7F12060a;

    public static int my_driving_watch = 0x7F12060b;

    public static int my_driving_watch_channel = 0x7F12060c;

    public static int my_driving_watch_denied = 0x7F12060d;

    public static int my_driving_watch_summary = 0x7F12060e;

    public static int my_driving_watch_text = 0x7F12060f;

    public static int my_driving_watch_title = 0x7F120610;

    public static int my_driving_week = 0x7F120611;

    public static int my_position_share_email = 0x7F120612;

    /**
     * name at 0x7F120615 skips 0x7F120613 and 0x7F120614 after my_position_share_email.
     */
    public static int name = 0x7F120615;

    /**
     * The eleven natural_voice_ fields fill 0x7F120616 to 0x7F120620 without a gap.
     */
    public static int natural_voice_download = 0x7F120616;

    public static int natural_voice_download_button = 0x7F120617;

    public static int natural_voice_download_failed = 0x7F120618;

    public static int natural_voice_download_metered = 0x7F120619;

    public static int natural_voice_download_title = 0x7F12061a;

    public static int natural_voice_downloading = 0x7F12061b;

    public static int natural_voice_phone = 0x7F12061c;

    public static int natural_voice_progress = 0x7F12061d;

    public static int natural_voice_remove = 0x7F12061e;

    public static int natural_voice_sample = 0x7F12061f;

    public static int natural_voice_title = 0x7F120620;

    /**
     * The nav_ names run from 0x7F120621 to 0x7F120631 with four unheld values (0x7F120623,
     * 0x7F120626, 0x7F12062d, 0x7F12062f), and the navigation_ names follow straight on at
     * 0x7F120632 because the underscore is below i.
     */
    public static int nav_add_stop = 0x7F120621;

    public static int nav_arrive_at = 0x7F120622;

    public static int nav_end_route = 0x7F120624;

    public static int nav_end_route_confirm = 0x7F120625;

    public static int nav_route_options = 0x7F120627;

    public static int nav_share_eta = 0x7F120628;

    public static int nav_sound = 0x7F120629;

    /**
     * nav_speed_limit, nav_speed_now and nav_speed_over take 0x7F12062a, 0x7F12062b and
     * 0x7F12062c, ordered l, n, o by the letter after speed_.
     */
    public static int nav_speed_limit = 0x7F12062a;

    public static int nav_speed_now = 0x7F12062b;

    public static int nav_speed_over = 0x7F12062c;

    public static int nav_trip_card_hint = 0x7F12062e;

    public static int nav_trip_options_closed = 0x7F120630;

    public static int nav_trip_options_open = 0x7F120631;

    public static int navigation_start_tts_disabled_message = 0x7F120632;

    public static int navigation_start_tts_message = 0x7F120633;

    public static int navigation_stop_button = 0x7F120634;

    public static int network = 0x7F120636;

    public static int next_button = 0x7F120639;

    public static int no_available = 0x7F12063d;

    public static int not_enough_free_space_on_sdcard = 0x7F12063f;

    public static int not_following_route = 0x7F120640;

    public static int not_now = 0x7F120641;

    public static int not_signed_in = 0x7F120644;

    public static int notification_channel_downloader = 0x7F120645;

    /**
     * off, off_route, oh_unknown, ok, on and on_route run from 0x7F120648 to 0x7F12064f, and
     * on_route precedes online_search_bad at 0x7F120650 because the underscore is below l.
     */
    public static int off = 0x7F120648;

    public static int off_route = 0x7F120649;

    public static int oh_unknown = 0x7F12064c;

    public static int ok = 0x7F12064d;

    public static int on = 0x7F12064e;

    public static int on_route = 0x7F12064f;

    /**
     * The online_search_ group has 24 fields on the 28 values 0x7F120650 to 0x7F12066b.
     */
    public static int online_search_bad = 0x7F120650;

    public static int online_search_badge = 0x7F120651;

    public static int online_search_busy = 0x7F120652;

    public static int online_search_closed_badge = 0x7F120654;

    public static int online_search_found = 0x7F120657;

    public static int online_search_keep_local = 0x7F120658;

    public static int online_search_keep_local_note = 0x7F120659;

    public static int online_search_loading = 0x7F12065a;

    public static int online_search_more = 0x7F12065b;

    public static int online_search_none = 0x7F12065c;

    public static int online_search_nothing_on_phone = 0x7F12065d;

    public static int online_search_notice_message = 0x7F12065e;

    public static int online_search_notice_ok = 0x7F12065f;

    public static int online_search_notice_title = 0x7F120660;

    public static int online_search_offline = 0x7F120661;

    public static int online_search_place = 0x7F120662;

    public static int online_search_rejected = 0x7F120663;

    public static int online_search_reported_closed = 0x7F120664;

    public static int online_search_retry = 0x7F120665;

    public static int online_search_setting_off = 0x7F120666;

    public static int online_search_setting_on = 0x7F120667;

    public static int online_search_street_only = 0x7F120669;

    public static int online_search_tap = 0x7F12066a;

    public static int online_search_unavailable = 0x7F12066b;

    /**
     * open_now at 0x7F12066d precedes the four opens_ names because the underscore is below s, and
     * opens_tomorrow_at at 0x7F120671 comes last of them since t follows a, d and i.
     */
    public static int open_now = 0x7F12066d;

    public static int opens_at = 0x7F12066e;

    public static int opens_day_at = 0x7F12066f;

    public static int opens_in = 0x7F120670;

    public static int opens_tomorrow_at = 0x7F120671;

    public static int operator = 0x7F120673;

    public static int osm_note_toast = 0x7F120676;

    public static int osm_presentation = 0x7F120677;

    public static int osm_wiki_about_url = 0x7F120678;

    public static int outdoor_seating = 0x7F12067a;

    /**
     * The five overture_ fields span 0x7F12067d to 0x7F120682, with 0x7F120680 unheld before
     * overture_from.
     */
    public static int overture_add_osm = 0x7F12067d;

    public static int overture_approx = 0x7F12067e;

    public static int overture_credit = 0x7F12067f;

    public static int overture_from = 0x7F120681;

    public static int overture_notice = 0x7F120682;

    /**
     * The five p2p_ fields take 0x7F120683 to 0x7F120687; the digit 2 (0x32) sorts below every
     * lowercase letter, so p2p_ comes before the names that start pa.
     */
    public static int p2p_from_here = 0x7F120683;

    public static int p2p_only_from_current = 0x7F120684;

    public static int p2p_reroute_from_current = 0x7F120685;

    public static int p2p_start = 0x7F120686;

    public static int p2p_to_here = 0x7F120687;

    public static int panoramax = 0x7F120689;

    /**
     * The parked_ names run from 0x7F12068a to 0x7F120695, with 0x7F120693 and 0x7F120694 unheld
     * before parked_walk.
     */
    public static int parked_car = 0x7F12068a;

    public static int parked_channel = 0x7F12068b;

    public static int parked_clear = 0x7F12068c;

    public static int parked_first_note = 0x7F12068d;

    public static int parked_here = 0x7F12068e;

    public static int parked_here_no_location = 0x7F12068f;

    public static int parked_not_my_car = 0x7F120690;

    public static int parked_reminder = 0x7F120691;

    public static int parked_reminder_no_place = 0x7F120692;

    public static int parked_walk = 0x7F120695;

    /**
     * parking_clear_all at 0x7F120696 follows parked_walk directly, since parke sorts before
     * parki; within the parking_ names, 0x7F120699, 0x7F12069a and 0x7F12069e are unheld.
     */
    public static int parking_clear_all = 0x7F120696;

    public static int parking_clear_confirm = 0x7F120697;

    public static int parking_clear_confirm_body = 0x7F120698;

    public static int parking_delete = 0x7F12069b;

    public static int parking_footer = 0x7F12069c;

    public static int parking_keep = 0x7F12069d;

    public static int parking_none_24h = 0x7F12069f;

    public static int parking_off_body = 0x7F1206a0;

    public static int parking_off_state = 0x7F1206a1;

    public static int parking_off_state_body = 0x7F1206a2;

    public static int parking_off_title = 0x7F1206a3;

    public static int parking_recent = 0x7F1206a4;

    public static int parking_remove = 0x7F1206a5;

    public static int parking_show_all = 0x7F1206a6;

    public static int parking_show_less = 0x7F1206a7;

    public static int parking_turn_on = 0x7F1206a8;

    /**
     * The seven passenger_ fields fill 0x7F1206ab to 0x7F1206b1 with no gap.
     */
    public static int passenger_cams_toggle = 0x7F1206ab;

    public static int passenger_next = 0x7F1206ac;

    public static int passenger_no_cams = 0x7F1206ad;

    public static int passenger_previous = 0x7F1206ae;

    public static int passenger_turn_in = 0x7F1206af;

    public static int passenger_turn_on_cams = 0x7F1206b0;

    public static int passenger_turn_onto = 0x7F1206b1;

    /**
     * pause at 0x7F1206b7 leaves the five values 0x7F1206b2 to 0x7F1206b6 unheld after
     * passenger_turn_onto.
     */
    public static int pause = 0x7F1206b7;

    public static int pedestrian = 0x7F1206b8;

    public static int phone_number = 0x7F1206bc;

    /**
     * place_add_stop through place_reviews_title hold 25 fields on 0x7F1206bf to 0x7F1206d9, and
     * all of them come before placepage_add_place_button at 0x7F1206da because after place the
     * underscore is below p.
     */
    public static int place_add_stop = 0x7F1206bf;

    public static int place_description_title = 0x7F1206c0;

    public static int place_detour = 0x7F1206c1;

    public static int place_fillup = 0x7F1206c2;

    /**
     * The fifteen place_fix_ fields fill 0x7F1206c3 to 0x7F1206d1 with no gap.
     */
    public static int place_fix_address = 0x7F1206c3;

    public static int place_fix_busy = 0x7F1206c4;

    public static int place_fix_closed = 0x7F1206c5;

    public static int place_fix_name = 0x7F1206c6;

    public static int place_fix_offline = 0x7F1206c7;

    public static int place_fix_other = 0x7F1206c8;

    public static int place_fix_privacy = 0x7F1206c9;

    public static int place_fix_prompt_address = 0x7F1206ca;

    public static int place_fix_prompt_name = 0x7F1206cb;

    public static int place_fix_prompt_other = 0x7F1206cc;

    public static int place_fix_rejected = 0x7F1206cd;

    public static int place_fix_send = 0x7F1206ce;

    public static int place_fix_thanks = 0x7F1206cf;

    public static int place_fix_title = 0x7F1206d0;

    public static int place_fix_unavailable = 0x7F1206d1;

    public static int place_page_app_too_old_description = 0x7F1206d2;

    public static int place_page_map_too_old_description = 0x7F1206d3;

    public static int place_page_too_old_to_edit = 0x7F1206d5;

    public static int place_price = 0x7F1206d7;

    public static int place_reviews = 0x7F1206d8;

    public static int place_reviews_title = 0x7F1206d9;

    public static int placepage_add_place_button = 0x7F1206da;

    public static int placepage_add_stop = 0x7F1206db;

    public static int placepage_distance = 0x7F1206dd;

    public static int placepage_edit_bookmark_button = 0x7F1206de;

    public static int placepage_more_button = 0x7F1206df;

    public static int placepage_remove_stop = 0x7F1206e1;

    /**
     * plate_readers_route_none through posmode_overview run unbroken from 0x7F1206e4 to
     * 0x7F1206ec; plate precedes please because a is below e.
     */
    public static int plate_readers_route_none = 0x7F1206e4;

    public static int plate_readers_route_title = 0x7F1206e5;

    public static int please_wait = 0x7F1206e6;

    public static int population = 0x7F1206e7;

    public static int posmode_heading_up = 0x7F1206e8;

    public static int posmode_locate = 0x7F1206e9;

    public static int posmode_north_up_next_heading = 0x7F1206ea;

    public static int posmode_north_up_next_overview = 0x7F1206eb;

    public static int posmode_overview = 0x7F1206ec;

    public static int power_save_dialog_summary = 0x7F1206f4;

    public static int precise_location_is_disabled_long_text = 0x7F1206f5;

    /**
     * The pref_ group holds 87 fields across the 122 values 0x7F1206f6 to 0x7F12076f; pref_3d
     * comes first because the digit 3 (0x33) sorts below every letter, and pref_3d_buildings
     * follows at 0x7F1206f7 as its extension.
     */
    public static int pref_3d = 0x7F1206f6;

    public static int pref_3d_buildings = 0x7F1206f7;

    public static int pref_aa_support_summary_no = 0x7F1206f8;

    public static int pref_aa_support_summary_yes = 0x7F1206f9;

    public static int pref_about = 0x7F1206fb;

    public static int pref_about_summary = 0x7F1206fc;

    public static int pref_address_packs = 0x7F1206fd;

    public static int pref_alpr_alerts = 0x7F1206fe;

    /**
     * pref_alpr_alerts at 0x7F1206fe precedes pref_alt_map_lang_handling_key at 0x7F120701 because
     * p is below t; the two values between are unheld.
     */
    public static int pref_alt_map_lang_handling_key = 0x7F120701;

    public static int pref_android_auto_support = 0x7F120704;

    public static int pref_app_icon = 0x7F120705;

    public static int pref_app_locale = 0x7F120706;

    public static int pref_auto_zoom = 0x7F120707;

    public static int pref_autodownload = 0x7F120708;

    public static int pref_backup = 0x7F120709;

    /**
     * pref_backup_location_summary_initial at 0x7F12070c skips 0x7F12070a and 0x7F12070b after
     * pref_backup.
     */
    public static int pref_backup_location_summary_initial = 0x7F12070c;

    public static int pref_backup_now_summary = 0x7F12070e;

    public static int pref_backup_now_summary_empty_lists = 0x7F12070f;

    public static int pref_backup_now_summary_failed = 0x7F120710;

    public static int pref_backup_now_summary_folder_unavailable = 0x7F120711;

    public static int pref_backup_now_summary_ok = 0x7F120712;

    public static int pref_backup_now_summary_progress = 0x7F120713;

    public static int pref_backup_status_summary_success = 0x7F120715;

    public static int pref_backup_title = 0x7F120717;

    public static int pref_bookmarks_text_placement = 0x7F120718;

    public static int pref_bulk_packs = 0x7F120719;

    public static int pref_custom_map_download_url = 0x7F12071a;

    public static int pref_emulate_bad_external_storage = 0x7F12071b;

    public static int pref_enable_logging = 0x7F12071f;

    public static int pref_font_scale_factor = 0x7F120721;

    public static int pref_imagery_title = 0x7F120724;

    public static int pref_keep_screen_on = 0x7F120726;

    public static int pref_left_button = 0x7F120727;

    public static int pref_left_button_disable = 0x7F120728;

    public static int pref_long_tap_fullscreen = 0x7F12072b;

    public static int pref_map_3d_buildings_disabled_summary = 0x7F12072c;

    public static int pref_map_3d_buildings_title = 0x7F12072d;

    public static int pref_map_locale = 0x7F120730;

    public static int pref_map_style = 0x7F120732;

    public static int pref_map_style_title = 0x7F120733;

    /**
     * pref_map_style_title at 0x7F120733 precedes pref_maplanguage_local at 0x7F120734 because
     * after pref_map the underscore is below l.
     */
    public static int pref_maplanguage_local = 0x7F120734;

    public static int pref_munits = 0x7F120735;

    public static int pref_nav_menu_final_destination = 0x7F120736;

    public static int pref_navigation = 0x7F120737;

    public static int pref_online_search = 0x7F120738;

    public static int pref_open_external_links = 0x7F120739;

    public static int pref_osm_profile = 0x7F12073c;

    public static int pref_over_speed_chime = 0x7F12073d;

    public static int pref_play_services = 0x7F12073e;

    public static int pref_power_management = 0x7F120740;

    public static int pref_railroad_alerts = 0x7F120742;

    public static int pref_report_alerts = 0x7F120743;

    public static int pref_report_mute_text = 0x7F120744;

    public static int pref_report_show_on_map = 0x7F120745;

    public static int pref_report_show_police = 0x7F120746;

    public static int pref_roadgoose_welcome_shown = 0x7F120747;

    public static int pref_school_zone_alerts = 0x7F120748;

    public static int pref_search_history = 0x7F120749;

    public static int pref_show_on_lock_screen = 0x7F12074b;

    public static int pref_show_zoom_buttons = 0x7F12074c;

    public static int pref_speedlimit = 0x7F12074d;

    public static int pref_storage = 0x7F12074f;

    public static int pref_traffic_apps = 0x7F120751;

    public static int pref_traffic_http_enabled = 0x7F120752;

    public static int pref_traffic_http_url = 0x7F120753;

    public static int pref_traffic_legacy_enabled = 0x7F120754;

    public static int pref_traffic_uplink_enabled = 0x7F120755;

    public static int pref_transliteration = 0x7F120756;

    /**
     * pref_tts_enable_title at 0x7F120757 precedes pref_tts_enabled at 0x7F120758: the names part
     * right after enable, where the underscore is below d.
     */
    public static int pref_tts_enable_title = 0x7F120757;

    public static int pref_tts_enabled = 0x7F120758;

    public static int pref_tts_info = 0x7F120759;

    public static int pref_tts_info_link = 0x7F12075a;

    public static int pref_tts_language = 0x7F12075b;

    public static int pref_tts_no_system_tts = 0x7F12075d;

    public static int pref_tts_no_system_tts_short = 0x7F12075e;

    public static int pref_tts_open_system_settings = 0x7F12075f;

    public static int pref_tts_playing_test_voice = 0x7F120760;

    public static int pref_tts_screen = 0x7F120761;

    /**
     * pref_tts_speed_cameras at 0x7F120762 precedes the three pref_tts_speedcams_ names at
     * 0x7F120764 to 0x7F120766, because after speed the underscore is below c; 0x7F120763 between
     * them is unheld.
     */
    public static int pref_tts_speed_cameras = 0x7F120762;

    public static int pref_tts_speedcams_always = 0x7F120764;

    public static int pref_tts_speedcams_auto = 0x7F120765;

    public static int pref_tts_speedcams_never = 0x7F120766;

    public static int pref_tts_street_names = 0x7F120767;

    public static int pref_tts_test_voice = 0x7F12076a;

    public static int pref_tts_unavailable = 0x7F12076c;

    public static int pref_tts_volume = 0x7F12076d;

    public static int pref_use_mobile_data = 0x7F12076f;

    /**
     * prefs_languages_information at 0x7F120787 is 24 above pref_use_mobile_data at 0x7F12076f;
     * every pref_ name sorts before every prefs name because the underscore is below s, and the 23
     * values between belong to no field.
     */
    public static int prefs_languages_information = 0x7F120787;

    public static int prefs_languages_information_off = 0x7F120788;

    public static int prefs_languages_information_off_link = 0x7F120789;

    public static int prefs_routing = 0x7F12078a;

    public static int profile = 0x7F12078e;

    public static int project_name = 0x7F12078f;

    public static int radar_credit = 0x7F120792;

    public static int rating_stars_description = 0x7F120798;

    /**
     * The report_ group places 41 fields on the 48 values 0x7F12079e to 0x7F1207cd.
     */
    public static int report_a_bug = 0x7F12079e;

    public static int report_animal = 0x7F1207a0;

    public static int report_blocked = 0x7F1207a1;

    public static int report_button = 0x7F1207a2;

    public static int report_cancel = 0x7F1207a3;

    public static int report_close = 0x7F1207a4;

    public static int report_cloud_stt_warning = 0x7F1207a5;

    public static int report_confirm = 0x7F1207a6;

    public static int report_confirm_spoken = 0x7F1207a7;

    public static int report_counts = 0x7F1207a8;

    public static int report_crash = 0x7F1207a9;

    public static int report_debris = 0x7F1207aa;

    public static int report_dictate = 0x7F1207ab;

    public static int report_flag = 0x7F1207ac;

    public static int report_gone = 0x7F1207ad;

    public static int report_lane_closed = 0x7F1207ae;

    public static int report_listening = 0x7F1207af;

    public static int report_mic_needed = 0x7F1207b0;

    public static int report_mic_unavailable = 0x7F1207b1;

    /**
     * report_mute_sender at 0x7F1207b2 and report_muted at 0x7F1207b5 leave 0x7F1207b3 and
     * 0x7F1207b4 unheld between them.
     */
    public static int report_mute_sender = 0x7F1207b2;

    public static int report_muted = 0x7F1207b5;

    public static int report_no_position = 0x7F1207b6;

    public static int report_no_recognizer = 0x7F1207b7;

    public static int report_not_understood = 0x7F1207b8;

    public static int report_notice = 0x7F1207b9;

    public static int report_police = 0x7F1207ba;

    public static int report_policy = 0x7F1207bb;

    public static int report_queued = 0x7F1207bc;

    public static int report_quick_phrases = 0x7F1207bd;

    public static int report_remove_mine = 0x7F1207be;

    public static int report_road_closed = 0x7F1207bf;

    public static int report_say_something = 0x7F1207c0;

    public static int report_send = 0x7F1207c1;

    public static int report_send_failed = 0x7F1207c2;

    public static int report_sent = 0x7F1207c3;

    public static int report_sent_pending = 0x7F1207c4;

    /**
     * report_speak at 0x7F1207c8 skips 0x7F1207c5 to 0x7F1207c7 after report_sent_pending.
     */
    public static int report_speak = 0x7F1207c8;

    public static int report_speak_hint = 0x7F1207c9;

    public static int report_stalled = 0x7F1207ca;

    public static int report_still_there = 0x7F1207cb;

    public static int report_title = 0x7F1207cd;

    /**
     * restore at 0x7F1207ce comes directly after report_title at 0x7F1207cd, and the four
     * resume_route_ fields follow one apart to 0x7F1207d2.
     */
    public static int restore = 0x7F1207ce;

    public static int resume_route_no_thanks = 0x7F1207cf;

    public static int resume_route_resume = 0x7F1207d0;

    public static int resume_route_title = 0x7F1207d1;

    public static int resume_route_title_to = 0x7F1207d2;

    public static int road_cam_image = 0x7F1207d4;

    public static int road_cam_image_short = 0x7F1207d5;

    /**
     * The 26 road_ready_ fields sit on the consecutive values 0x7F1207d7 to 0x7F1207f0.
     */
    public static int road_ready_bird = 0x7F1207d7;

    public static int road_ready_bird_detail = 0x7F1207d8;

    public static int road_ready_change = 0x7F1207d9;

    public static int road_ready_download = 0x7F1207da;

    public static int road_ready_finding = 0x7F1207db;

    public static int road_ready_later = 0x7F1207dc;

    public static int road_ready_nearby = 0x7F1207dd;

    public static int road_ready_offline = 0x7F1207de;

    public static int road_ready_on_mobile = 0x7F1207df;

    public static int road_ready_pick = 0x7F1207e0;

    public static int road_ready_started = 0x7F1207e1;

    public static int road_ready_state_detail = 0x7F1207e2;

    public static int road_ready_state_map = 0x7F1207e3;

    public static int road_ready_text = 0x7F1207e4;

    public static int road_ready_tip = 0x7F1207e5;

    public static int road_ready_tip_action = 0x7F1207e6;

    public static int road_ready_title = 0x7F1207e7;

    public static int road_ready_total = 0x7F1207e8;

    public static int road_ready_voice = 0x7F1207e9;

    public static int road_ready_voice_detail = 0x7F1207ea;

    public static int road_ready_voice_ready = 0x7F1207eb;

    public static int road_ready_waiting_net = 0x7F1207ec;

    public static int road_ready_waiting_wifi = 0x7F1207ed;

    public static int road_ready_wifi_only = 0x7F1207ee;

    public static int road_ready_wifi_only_detail = 0x7F1207ef;

    public static int road_ready_your_state = 0x7F1207f0;

    /**
     * robotoMedium at 0x7F1207f2 keeps its capital M as written; its place after
     * road_ready_your_state and before rooms is settled by the third letter, b, before the capital
     * is reached, though capitals (0x41 to 0x5A) sort below both the underscore and lowercase
     * letters.
     */
    public static int robotoMedium = 0x7F1207f2;

    public static int rooms = 0x7F1207f4;

    public static int route_cam_ahead = 0x7F1207f5;

    public static int route_cams_count = 0x7F1207f6;

    public static int route_cams_hide_always = 0x7F1207f7;

    public static int route_cams_hide_once = 0x7F1207f8;

    public static int route_cams_hide_title = 0x7F1207f9;

    public static int route_cams_none = 0x7F1207fa;

    public static int route_cams_tap_to_load = 0x7F1207fb;

    public static int route_drawer_show = 0x7F1207fd;

    public static int route_finished = 0x7F1207fe;

    public static int route_needs_rebuild = 0x7F1207ff;

    public static int route_not_started = 0x7F120800;

    public static int route_recalculating = 0x7F120801;

    public static int route_saved_to_list = 0x7F120802;

    public static int route_stop_added = 0x7F120803;

    /**
     * The route_weather_ fields span 0x7F120805 to 0x7F12080f, ten fields on eleven values, with
     * 0x7F120806 the unheld one.
     */
    public static int route_weather_after_dark = 0x7F120805;

    public static int route_weather_arrive_wet = 0x7F120807;

    public static int route_weather_clear = 0x7F120808;

    public static int route_weather_heavy = 0x7F120809;

    public static int route_weather_rain = 0x7F12080a;

    public static int route_weather_showers = 0x7F12080b;

    public static int route_weather_stretch = 0x7F12080c;

    public static int route_weather_sunset = 0x7F12080d;

    public static int route_weather_temp_arrive = 0x7F12080e;

    public static int route_weather_temp_way = 0x7F12080f;

    /**
     * The seven routing_ fields run from 0x7F120811 to 0x7F120817 with no gap, after an unheld
     * 0x7F120810.
     */
    public static int routing_add_finish_point = 0x7F120811;

    public static int routing_add_start_point = 0x7F120812;

    public static int routing_download_maps_along = 0x7F120813;

    public static int routing_failed_cross_mwm_building = 0x7F120814;

    public static int routing_not_enough_space = 0x7F120815;

    public static int routing_options_title = 0x7F120816;

    public static int routing_requires_all_map = 0x7F120817;

    public static int save = 0x7F120819;

    public static int saved = 0x7F12081a;

    public static int search = 0x7F12081d;

    public static int search_history_text = 0x7F12081f;

    public static int search_history_title = 0x7F120820;

    public static int search_in_all_lists = 0x7F120821;

    public static int search_in_the_list = 0x7F120822;

    public static int search_map = 0x7F120823;

    public static int search_not_found = 0x7F120825;

    public static int search_not_found_query = 0x7F120826;

    /**
     * select_cuisine at 0x7F12082f leaves the eight values 0x7F120827 to 0x7F12082e unheld after
     * search_not_found_query.
     */
    public static int select_cuisine = 0x7F12082f;

    public static int select_option = 0x7F120831;

    public static int setting_value_system_default = 0x7F120834;

    public static int settings = 0x7F120835;

    public static int share = 0x7F120839;

    public static int share_bookmarks_email_body = 0x7F12083a;

    public static int share_bookmarks_email_subject = 0x7F12083b;

    /**
     * The share_drive_ group has 52 fields on the 53 values 0x7F12083c to 0x7F120870; the one
     * unheld value, 0x7F12083d, lies between share_drive_bad_link and share_drive_connecting.
     */
    public static int share_drive_bad_link = 0x7F12083c;

    public static int share_drive_connecting = 0x7F12083e;

    public static int share_drive_connecting_to = 0x7F12083f;

    public static int share_drive_copied = 0x7F120840;

    public static int share_drive_copy = 0x7F120841;

    public static int share_drive_ended = 0x7F120842;

    public static int share_drive_ends = 0x7F120843;

    public static int share_drive_ends_note = 0x7F120844;

    public static int share_drive_eta = 0x7F120845;

    public static int share_drive_eta_to = 0x7F120846;

    public static int share_drive_heading_to = 0x7F120847;

    public static int share_drive_hours = 0x7F120848;

    public static int share_drive_intro = 0x7F120849;

    public static int share_drive_intro_text = 0x7F12084a;

    public static int share_drive_intro_title = 0x7F12084b;

    public static int share_drive_last_seen = 0x7F12084c;

    public static int share_drive_link = 0x7F12084d;

    public static int share_drive_link_note = 0x7F12084e;

    public static int share_drive_menu = 0x7F12084f;

    public static int share_drive_need_name = 0x7F120850;

    public static int share_drive_new_link = 0x7F120851;

    public static int share_drive_no_position_yet = 0x7F120852;

    public static int share_drive_nobody_yet = 0x7F120853;

    public static int share_drive_notification_text = 0x7F120854;

    public static int share_drive_notification_title = 0x7F120855;

    /**
     * The five share_drive_reason_ fields take 0x7F120856 to 0x7F12085a in the letter order
     * arrived, expired, other, removed, stopped.
     */
    public static int share_drive_reason_arrived = 0x7F120856;

    public static int share_drive_reason_expired = 0x7F120857;

    public static int share_drive_reason_other = 0x7F120858;

    public static int share_drive_reason_removed = 0x7F120859;

    public static int share_drive_reason_stopped = 0x7F12085a;

    public static int share_drive_remove = 0x7F12085b;

    public static int share_drive_share_text = 0x7F12085c;

    public static int share_drive_sharing = 0x7F12085d;

    public static int share_drive_show_on_map = 0x7F12085e;

    public static int share_drive_start = 0x7F12085f;

    public static int share_drive_start_failed = 0x7F120860;

    public static int share_drive_starting = 0x7F120861;

    public static int share_drive_stop = 0x7F120862;

    public static int share_drive_stop_watching = 0x7F120863;

    public static int share_drive_tap_to_resume = 0x7F120864;

    public static int share_drive_title = 0x7F120865;

    public static int share_drive_until = 0x7F120866;

    public static int share_drive_updated = 0x7F120867;

    public static int share_drive_viewer_joined = 0x7F120868;

    public static int share_drive_watch = 0x7F120869;

    public static int share_drive_watch_ended = 0x7F12086a;

    public static int share_drive_watch_failed = 0x7F12086b;

    public static int share_drive_watch_intro = 0x7F12086c;

    public static int share_drive_watch_title = 0x7F12086d;

    public static int share_drive_watching_count = 0x7F12086e;

    public static int share_drive_watching_title = 0x7F12086f;

    public static int share_drive_your_name = 0x7F120870;

    /**
     * share_my_location and share_track follow the share_drive_ group at 0x7F120871 and
     * 0x7F120872, as d sorts before m and t.
     */
    public static int share_my_location = 0x7F120871;

    public static int share_track = 0x7F120872;

    public static int show = 0x7F120874;

    /**
     * The five smart_ fields fill 0x7F120877 to 0x7F12087b, the two smart_charge_ names ahead of
     * the three smart_gas_ names.
     */
    public static int smart_charge_none = 0x7F120877;

    public static int smart_charge_title = 0x7F120878;

    public static int smart_gas_needs_car = 0x7F120879;

    public static int smart_gas_none = 0x7F12087a;

    public static int smart_gas_title = 0x7F12087b;

    public static int sort = 0x7F12087d;

    public static int sort_bookmarks = 0x7F12087e;

    public static int sort_categories = 0x7F12087f;

    public static int speedcams_alert_title = 0x7F120884;

    /**
     * start_track_recording at 0x7F12088b leaves the six values 0x7F120885 to 0x7F12088a unheld
     * after speedcams_alert_title.
     */
    public static int start_track_recording = 0x7F12088b;

    /**
     * state_flags_credit through state_ne run one apart from 0x7F12088c to 0x7F120892;
     * state_line_welcome falls between state_ks and state_mn because the first letters after
     * state_ run k, l, m.
     */
    public static int state_flags_credit = 0x7F12088c;

    public static int state_ia = 0x7F12088d;

    public static int state_in = 0x7F12088e;

    public static int state_ks = 0x7F12088f;

    public static int state_line_welcome = 0x7F120890;

    public static int state_mn = 0x7F120891;

    public static int state_ne = 0x7F120892;

    public static int stop_track_recording = 0x7F120895;

    public static int stop_without_saving = 0x7F120896;

    public static int street = 0x7F120897;

    public static int street_photos_open = 0x7F12089c;

    public static int subway = 0x7F12089d;

    public static int system_message_update = 0x7F1208a1;

    /**
     * The 23 tile_ fields fill 0x7F1208a8 to 0x7F1208be without a gap, and each tile_x_one name
     * follows its tile_x base directly, as with tile_gas at 0x7F1208ae and tile_gas_one at
     * 0x7F1208af.
     */
    public static int tile_airport = 0x7F1208a8;

    public static int tile_border = 0x7F1208a9;

    public static int tile_cams = 0x7F1208aa;

    public static int tile_cams_off = 0x7F1208ab;

    public static int tile_checkpoint = 0x7F1208ac;

    public static int tile_first_in = 0x7F1208ad;

    public static int tile_gas = 0x7F1208ae;

    public static int tile_gas_one = 0x7F1208af;

    public static int tile_honks = 0x7F1208b0;

    public static int tile_honks_one = 0x7F1208b1;

    public static int tile_more = 0x7F1208b2;

    public static int tile_more_detail = 0x7F1208b3;

    public static int tile_next_in = 0x7F1208b4;

    public static int tile_plate_readers = 0x7F1208b5;

    public static int tile_plate_readers_one = 0x7F1208b6;

    public static int tile_rest = 0x7F1208b7;

    public static int tile_rest_one = 0x7F1208b8;

    public static int tile_trip_cost = 0x7F1208b9;

    public static int tile_weather = 0x7F1208ba;

    public static int tile_weather_n = 0x7F1208bb;

    public static int tile_weather_n_one = 0x7F1208bc;

    public static int tile_wildfire = 0x7F1208bd;

    public static int tile_wildfire_n = 0x7F1208be;

    /**
     * The five tour_ fields take 0x7F1208c1 to 0x7F1208c5, after 0x7F1208bf and 0x7F1208c0 are
     * left unheld.
     */
    public static int tour_done = 0x7F1208c1;

    public static int tour_honk = 0x7F1208c2;

    public static int tour_layers = 0x7F1208c3;

    public static int tour_skip = 0x7F1208c4;

    public static int tour_where_to = 0x7F1208c5;

    /**
     * track_recording's two extensions at 0x7F1208c8 and 0x7F1208c9 come before tracks_title at
     * 0x7F1208ca because the underscore is below s.
     */
    public static int track_recording = 0x7F1208c7;

    public static int track_recording_alert_title = 0x7F1208c8;

    public static int track_recording_toast_nothing_to_save = 0x7F1208c9;

    public static int tracks_title = 0x7F1208ca;

    public static int traffic_apps_none_selected = 0x7F1208cc;

    public static int traffic_apps_not_available = 0x7F1208cd;

    public static int traffic_credit = 0x7F1208ce;

    /**
     * traffic_http_url_not_set at 0x7F1208d3 skips 0x7F1208cf to 0x7F1208d2 after traffic_credit.
     */
    public static int traffic_http_url_not_set = 0x7F1208d3;

    /**
     * The 48 transit_ fields hold the 48 consecutive values 0x7F1208da to 0x7F120909.
     */
    public static int transit_arrive = 0x7F1208da;

    public static int transit_at_stop = 0x7F1208db;

    public static int transit_board = 0x7F1208dc;

    public static int transit_departures = 0x7F1208dd;

    public static int transit_departures_scheduled = 0x7F1208de;

    public static int transit_details = 0x7F1208df;

    public static int transit_direct = 0x7F1208e0;

    public static int transit_error = 0x7F1208e1;

    public static int transit_fallback_drive = 0x7F1208e2;

    public static int transit_fallback_no_data = 0x7F1208e3;

    public static int transit_get_off = 0x7F1208e4;

    public static int transit_hide_details = 0x7F1208e5;

    public static int transit_hide_stops = 0x7F1208e6;

    public static int transit_hours_minutes = 0x7F1208e7;

    public static int transit_leave_at = 0x7F1208e8;

    public static int transit_leave_in = 0x7F1208e9;

    public static int transit_leave_now = 0x7F1208ea;

    public static int transit_live_early = 0x7F1208eb;

    public static int transit_live_late = 0x7F1208ec;

    public static int transit_live_on_time = 0x7F1208ed;

    public static int transit_loading = 0x7F1208ee;

    public static int transit_minutes = 0x7F1208ef;

    public static int transit_minutes_late = 0x7F1208f0;

    /**
     * The six transit_mode_ fields fill 0x7F1208f1 to 0x7F1208f6 in the letter order bus, ferry,
     * other, rail, subway, tram.
     */
    public static int transit_mode_bus = 0x7F1208f1;

    public static int transit_mode_ferry = 0x7F1208f2;

    public static int transit_mode_other = 0x7F1208f3;

    public static int transit_mode_rail = 0x7F1208f4;

    public static int transit_mode_subway = 0x7F1208f5;

    public static int transit_mode_tram = 0x7F1208f6;

    public static int transit_no_journeys = 0x7F1208f7;

    public static int transit_no_stop_end = 0x7F1208f8;

    public static int transit_no_stop_start = 0x7F1208f9;

    public static int transit_not_found = 0x7F1208fa;

    public static int transit_now = 0x7F1208fb;

    public static int transit_one_transfer = 0x7F1208fc;

    public static int transit_options_title = 0x7F1208fd;

    public static int transit_out_of_date = 0x7F1208fe;

    public static int transit_ride_one_stop = 0x7F1208ff;

    public static int transit_ride_stops = 0x7F120900;

    public static int transit_show_stops = 0x7F120901;

    public static int transit_times = 0x7F120902;

    public static int transit_timetable_credit = 0x7F120903;

    public static int transit_toward = 0x7F120904;

    public static int transit_transfers = 0x7F120905;

    public static int transit_unavailable = 0x7F120906;

    public static int transit_wait = 0x7F120907;

    public static int transit_walk_to = 0x7F120908;

    public static int transit_walk_to_destination = 0x7F120909;

    /**
     * transliteration_title, trip_finished, try_again and tts_info_link take 0x7F12090b to
     * 0x7F12090e; tra, tri, try and tts are ordered by their second and third letters.
     */
    public static int transliteration_title = 0x7F12090b;

    public static int trip_finished = 0x7F12090c;

    public static int try_again = 0x7F12090d;

    public static int tts_info_link = 0x7F12090e;

    /**
     * The 20 turn_ fields, turn_alert_arrive through turn_alerts_channel, hold the 20 consecutive
     * values 0x7F120911 to 0x7F120924; turn_alerts_channel comes last because the underscore in
     * turn_alert_ is below s.
     */
    public static int turn_alert_arrive = 0x7F120911;

    public static int turn_alert_arrive_at = 0x7F120912;

    public static int turn_alert_continue = 0x7F120913;

    public static int turn_alert_eta = 0x7F120914;

    public static int turn_alert_exit = 0x7F120915;

    public static int turn_alert_exit_number = 0x7F120916;

    public static int turn_alert_in = 0x7F120917;

    public static int turn_alert_left = 0x7F120918;

    public static int turn_alert_onto = 0x7F120919;

    public static int turn_alert_right = 0x7F12091a;

    public static int turn_alert_roundabout = 0x7F12091b;

    public static int turn_alert_roundabout_exit = 0x7F12091c;

    /**
     * The sharp_ pair at 0x7F12091d and 0x7F12091e precedes the slight_ pair at 0x7F12091f and
     * 0x7F120920 because h is below l.
     */
    public static int turn_alert_sharp_left = 0x7F12091d;

    public static int turn_alert_sharp_right = 0x7F12091e;

    public static int turn_alert_slight_left = 0x7F12091f;

    public static int turn_alert_slight_right = 0x7F120920;

    public static int turn_alert_to_go = 0x7F120921;

    public static int turn_alert_toward = 0x7F120922;

    public static int turn_alert_uturn = 0x7F120923;

    public static int turn_alerts_channel = 0x7F120924;

    /**
     * twentyfour_seven at 0x7F120927 skips 0x7F120925 and 0x7F120926 after turn_alerts_channel.
     */
    public static int twentyfour_seven = 0x7F120927;

    public static int twitter = 0x7F120928;

    /**
     * unable_to_calc_alert_subtitle at 0x7F120eef is 1479 above the field before it at 0x7F120928,
     * and none of the 1478 values between belongs to a field here, so the values are not dense and
     * a field's position in the list cannot be turned into its value by counting.
     */
    public static int unable_to_calc_alert_subtitle = 0x7F120eef;

    /**
     * unable_to_calc_alert_title follows its subtitle at 0x7F120ef0; the two names part at s
     * versus t.
     */
    public static int unable_to_calc_alert_title = 0x7F120ef0;

    /**
     * unknown_current_position at 0x7F120ef6 skips 0x7F120ef1 to 0x7F120ef5, and unsupported_phone
     * at 0x7F120efb then skips 0x7F120ef8 to 0x7F120efa.
     */
    public static int unknown_current_position = 0x7F120ef6;

    public static int unknown_file_type = 0x7F120ef7;

    public static int unsupported_phone = 0x7F120efb;

    public static int update_country_ask = 0x7F120efc;

    public static int uri_open_location_failed = 0x7F120efd;

    /**
     * The ux4_ group holds 61 fields over the 88 values 0x7F120eff to 0x7F120f56.
     */
    public static int ux4_btn_help = 0x7F120eff;

    public static int ux4_btn_settings = 0x7F120f00;

    public static int ux4_chip_gaggle_alone = 0x7F120f01;

    public static int ux4_chip_recording = 0x7F120f02;

    public static int ux4_goose_find = 0x7F120f05;

    public static int ux4_goose_founder_sub = 0x7F120f06;

    public static int ux4_goose_none = 0x7F120f07;

    public static int ux4_goose_title = 0x7F120f08;

    public static int ux4_group_map = 0x7F120f09;

    public static int ux4_group_road = 0x7F120f0a;

    public static int ux4_group_you = 0x7F120f0b;

    public static int ux4_layer_alpr = 0x7F120f0c;

    public static int ux4_layer_alpr_sub = 0x7F120f0d;

    public static int ux4_layer_cameras = 0x7F120f0e;

    public static int ux4_layer_cameras_sub = 0x7F120f0f;

    public static int ux4_layer_radar = 0x7F120f10;

    public static int ux4_layer_radar_sub = 0x7F120f11;

    public static int ux4_layer_road = 0x7F120f12;

    public static int ux4_layer_road_sub = 0x7F120f13;

    public static int ux4_layer_traffic = 0x7F120f14;

    public static int ux4_layer_traffic_sub = 0x7F120f15;

    public static int ux4_layer_wildlife = 0x7F120f16;

    public static int ux4_layer_wildlife_auto = 0x7F120f17;

    public static int ux4_layer_wildlife_off = 0x7F120f18;

    public static int ux4_layer_wildlife_on = 0x7F120f19;

    public static int ux4_layers_clean = 0x7F120f1a;

    public static int ux4_layers_clean_sub = 0x7F120f1b;

    public static int ux4_layers_custom = 0x7F120f1c;

    public static int ux4_layers_driving = 0x7F120f1d;

    public static int ux4_layers_driving_sub = 0x7F120f1e;

    public static int ux4_layers_everything = 0x7F120f1f;

    public static int ux4_layers_everything_sub = 0x7F120f20;

    public static int ux4_layers_map = 0x7F120f21;

    public static int ux4_layers_on_screen = 0x7F120f22;

    public static int ux4_layers_safety = 0x7F120f23;

    public static int ux4_layers_title = 0x7F120f24;

    /**
     * ux4_map_3d at 0x7F120f25 heads the ux4_map_ names because the digit 3 sorts below the
     * letters that begin the others.
     */
    public static int ux4_map_3d = 0x7F120f25;

    public static int ux4_map_contours = 0x7F120f26;

    public static int ux4_map_earth_view = 0x7F120f27;

    public static int ux4_map_outdoors = 0x7F120f28;

    public static int ux4_map_satellite = 0x7F120f29;

    public static int ux4_map_subway = 0x7F120f2a;

    public static int ux4_saved = 0x7F120f2b;

    /**
     * ux4_settings_none at 0x7F120f3b is sixteen above ux4_saved at 0x7F120f2b, leaving the
     * fifteen values 0x7F120f2c to 0x7F120f3a unheld.
     */
    public static int ux4_settings_none = 0x7F120f3b;

    public static int ux4_settings_title = 0x7F120f3d;

    /**
     * ux4_tile_add_place at 0x7F120f46 skips the eight values 0x7F120f3e to 0x7F120f45 after
     * ux4_settings_title.
     */
    public static int ux4_tile_add_place = 0x7F120f46;

    public static int ux4_tile_bird = 0x7F120f47;

    public static int ux4_tile_cameras = 0x7F120f48;

    public static int ux4_tile_download = 0x7F120f49;

    public static int ux4_tile_driver_card = 0x7F120f4a;

    public static int ux4_tile_founder = 0x7F120f4b;

    public static int ux4_tile_gaggle = 0x7F120f4c;

    public static int ux4_tile_marker = 0x7F120f4d;

    public static int ux4_tile_my_driving = 0x7F120f4e;

    public static int ux4_tile_parking = 0x7F120f4f;

    public static int ux4_tile_record = 0x7F120f50;

    public static int ux4_tile_share_drive = 0x7F120f51;

    public static int ux4_tile_share_location = 0x7F120f52;

    public static int ux4_tile_work = 0x7F120f54;

    public static int ux4_tour_goose = 0x7F120f55;

    public static int ux4_tour_intro = 0x7F120f56;

    public static int vehicle = 0x7F120f5b;

    public static int vk = 0x7F120f5d;

    public static int wait_several_minutes = 0x7F120f5f;

    /**
     * The warn_ group has 61 fields on the 62 values 0x7F120f60 to 0x7F120f9d; the lone unheld
     * value, 0x7F120f8d, lies between warn_rv_mode_text and warn_settings_title.
     */
    public static int warn_calm_note = 0x7F120f60;

    public static int warn_carrier = 0x7F120f61;

    public static int warn_carrier_any = 0x7F120f62;

    public static int warn_carrier_att = 0x7F120f63;

    public static int warn_carrier_auto = 0x7F120f64;

    public static int warn_carrier_follow_sim = 0x7F120f65;

    public static int warn_carrier_tmobile = 0x7F120f66;

    public static int warn_carrier_uscellular = 0x7F120f67;

    public static int warn_carrier_verizon = 0x7F120f68;

    public static int warn_credits_header = 0x7F120f69;

    public static int warn_find_route = 0x7F120f6a;

    public static int warn_hidden_spot_toast = 0x7F120f6b;

    public static int warn_hide_spot = 0x7F120f6c;

    /**
     * The seventeen warn_kind_ fields fill 0x7F120f6d to 0x7F120f7d without a gap, and
     * warn_kinds_header follows at 0x7F120f7e because the underscore is below s.
     */
    public static int warn_kind_airport = 0x7F120f6d;

    public static int warn_kind_alpr = 0x7F120f6e;

    public static int warn_kind_border = 0x7F120f6f;

    public static int warn_kind_chains = 0x7F120f70;

    public static int warn_kind_checkpoint = 0x7F120f71;

    public static int warn_kind_clearance = 0x7F120f72;

    public static int warn_kind_deadzone = 0x7F120f73;

    public static int warn_kind_grade = 0x7F120f74;

    public static int warn_kind_hazmat = 0x7F120f75;

    public static int warn_kind_lastgas = 0x7F120f76;

    public static int warn_kind_railroad = 0x7F120f77;

    public static int warn_kind_road = 0x7F120f78;

    public static int warn_kind_school = 0x7F120f79;

    public static int warn_kind_speedcam = 0x7F120f7a;

    public static int warn_kind_weather = 0x7F120f7b;

    public static int warn_kind_wildfire = 0x7F120f7c;

    public static int warn_kind_wildlife = 0x7F120f7d;

    public static int warn_kinds_header = 0x7F120f7e;

    public static int warn_more = 0x7F120f7f;

    public static int warn_off_kind = 0x7F120f80;

    public static int warn_off_toast = 0x7F120f81;

    public static int warn_paused_until = 0x7F120f82;

    /**
     * warn_preset at 0x7F120f83 comes ahead of its six extensions, which run to 0x7F120f8a in the
     * order custom, essential, everything, quiet, each base just before its _text partner.
     */
    public static int warn_preset = 0x7F120f83;

    public static int warn_preset_custom = 0x7F120f84;

    public static int warn_preset_essential = 0x7F120f85;

    public static int warn_preset_essential_text = 0x7F120f86;

    public static int warn_preset_everything = 0x7F120f87;

    public static int warn_preset_everything_text = 0x7F120f88;

    public static int warn_preset_quiet = 0x7F120f89;

    public static int warn_preset_quiet_text = 0x7F120f8a;

    public static int warn_rv_mode = 0x7F120f8b;

    public static int warn_rv_mode_text = 0x7F120f8c;

    public static int warn_settings_title = 0x7F120f8e;

    public static int warn_snooze_kind = 0x7F120f8f;

    public static int warn_snoozed_toast = 0x7F120f90;

    public static int warn_spot_undo = 0x7F120f91;

    public static int warn_spots_header = 0x7F120f92;

    public static int warn_spots_none = 0x7F120f93;

    /**
     * The six warn_vehicle_height fields take 0x7F120f94 to 0x7F120f99; within the hint and
     * placeholder pairs the _ft variant precedes the _m variant because f is below m.
     */
    public static int warn_vehicle_height = 0x7F120f94;

    public static int warn_vehicle_height_hint_ft = 0x7F120f95;

    public static int warn_vehicle_height_hint_m = 0x7F120f96;

    public static int warn_vehicle_height_placeholder_ft = 0x7F120f97;

    public static int warn_vehicle_height_placeholder_m = 0x7F120f98;

    public static int warn_vehicle_height_unset = 0x7F120f99;

    public static int warn_wildlife_always = 0x7F120f9a;

    public static int warn_wildlife_mode = 0x7F120f9b;

    public static int warn_wildlife_off = 0x7F120f9c;

    public static int warn_wildlife_rut = 0x7F120f9d;

    public static int weather_alerts_credit = 0x7F120f9e;

    public static int weather_alerts_header = 0x7F120f9f;

    public static int weather_here = 0x7F120fa0;

    public static int weather_no_alerts = 0x7F120fa1;

    /**
     * weather_route_title at 0x7F120fa3 leaves 0x7F120fa2 unheld after weather_no_alerts.
     */
    public static int weather_route_title = 0x7F120fa3;

    public static int weather_show_radar = 0x7F120fa4;

    public static int website = 0x7F120fa5;

    public static int website_menu = 0x7F120fa6;

    /**
     * The welcome_ fields are spread thinly, 17 fields on the 37 values 0x7F120faa to 0x7F120fce,
     * starting after 0x7F120fa7 to 0x7F120fa9 are left unheld.
     */
    public static int welcome_allow_location = 0x7F120faa;

    public static int welcome_location_text = 0x7F120fb5;

    public static int welcome_location_title = 0x7F120fb6;

    public static int welcome_next = 0x7F120fb9;

    public static int welcome_private_text = 0x7F120fbc;

    public static int welcome_private_title = 0x7F120fbd;

    /**
     * The six welcome_share_ fields fill 0x7F120fc0 to 0x7F120fc5 with no gap.
     */
    public static int welcome_share_ask = 0x7F120fc0;

    public static int welcome_share_beta = 0x7F120fc1;

    public static int welcome_share_no = 0x7F120fc2;

    public static int welcome_share_off = 0x7F120fc3;

    public static int welcome_share_on = 0x7F120fc4;

    public static int welcome_share_yes = 0x7F120fc5;

    public static int welcome_text = 0x7F120fc9;

    public static int welcome_title = 0x7F120fca;

    public static int welcome_tour_no = 0x7F120fcb;

    public static int welcome_tour_title = 0x7F120fcd;

    public static int welcome_tour_yes = 0x7F120fce;

    public static int whats_new_ok = 0x7F120fd1;

    public static int whats_new_text = 0x7F120fd2;

    public static int whats_new_title = 0x7F120fd3;

    public static int wikimedia_commons = 0x7F120fd5;

    /**
     * The 33 wildlife_ fields sit on the 33 consecutive values 0x7F120fd6 to 0x7F120ff6.
     */
    public static int wildlife_busy_months = 0x7F120fd6;

    public static int wildlife_by_month = 0x7F120fd7;

    public static int wildlife_by_month_carcasses = 0x7F120fd8;

    public static int wildlife_by_month_mixed = 0x7F120fd9;

    public static int wildlife_counts_note = 0x7F120fda;

    public static int wildlife_dawn = 0x7F120fdb;

    public static int wildlife_daylight = 0x7F120fdc;

    public static int wildlife_dusk = 0x7F120fdd;

    public static int wildlife_high = 0x7F120fde;

    public static int wildlife_highest = 0x7F120fdf;

    public static int wildlife_layer_auto = 0x7F120fe0;

    public static int wildlife_layer_off = 0x7F120fe1;

    public static int wildlife_layer_on = 0x7F120fe2;

    public static int wildlife_legend_note = 0x7F120fe3;

    public static int wildlife_legend_note_signs = 0x7F120fe4;

    public static int wildlife_legend_title = 0x7F120fe5;

    public static int wildlife_mitigated = 0x7F120fe6;

    public static int wildlife_month = 0x7F120fe7;

    public static int wildlife_night = 0x7F120fe8;

    public static int wildlife_no_records = 0x7F120fe9;

    public static int wildlife_readout = 0x7F120fea;

    public static int wildlife_sign = 0x7F120feb;

    public static int wildlife_sign_title = 0x7F120fec;

    /**
     * The six wildlife_species_ fields take 0x7F120fed to 0x7F120ff2 in letter order, with other
     * last only because o follows m.
     */
    public static int wildlife_species_bighorn = 0x7F120fed;

    public static int wildlife_species_deer = 0x7F120fee;

    public static int wildlife_species_elk = 0x7F120fef;

    public static int wildlife_species_livestock = 0x7F120ff0;

    public static int wildlife_species_moose = 0x7F120ff1;

    public static int wildlife_species_other = 0x7F120ff2;

    public static int wildlife_sunrise_sunset = 0x7F120ff3;

    public static int wildlife_time = 0x7F120ff4;

    public static int wildlife_title = 0x7F120ff5;

    public static int wildlife_watch = 0x7F120ff6;

    /**
     * The work_ group puts 28 fields on the 33 values 0x7F120ff8 to 0x7F121018.
     */
    public static int work_delete_all = 0x7F120ff8;

    public static int work_delete_confirm = 0x7F120ff9;

    public static int work_delete_period = 0x7F120ffa;

    public static int work_delete_trip = 0x7F120ffb;

    public static int work_export = 0x7F120ffc;

    public static int work_export_csv = 0x7F120ffd;

    public static int work_export_pdf = 0x7F120ffe;

    /**
     * work_mode at 0x7F120fff and work_mode_ended at 0x7F121000 are one apart although three hex
     * digits change; in decimal they are 2131890175 and 2131890176.
     */
    public static int work_mode = 0x7F120fff;

    public static int work_mode_ended = 0x7F121000;

    public static int work_mode_hint = 0x7F121001;

    public static int work_mode_on_route = 0x7F121002;

    public static int work_mode_on_toast = 0x7F121003;

    /**
     * work_name at 0x7F121008 is five above work_mode_on_toast at 0x7F121003, leaving 0x7F121004
     * to 0x7F121007 unheld.
     */
    public static int work_name = 0x7F121008;

    public static int work_note = 0x7F121009;

    /**
     * work_parking at 0x7F12100b skips 0x7F12100a after work_note.
     */
    public static int work_parking = 0x7F12100b;

    public static int work_period_month = 0x7F12100c;

    public static int work_period_quarter = 0x7F12100d;

    public static int work_period_year = 0x7F12100e;

    public static int work_privacy = 0x7F12100f;

    public static int work_rate = 0x7F121010;

    public static int work_rate_hint = 0x7F121011;

    public static int work_rate_km = 0x7F121012;

    public static int work_reminder_body = 0x7F121013;

    public static int work_reminder_title = 0x7F121014;

    public static int work_save = 0x7F121015;

    public static int work_tolls = 0x7F121016;

    public static int work_trips = 0x7F121017;

    public static int work_trips_empty = 0x7F121018;

    /**
     * yes_available at 0x7F12101d skips the four values 0x7F121019 to 0x7F12101c after
     * work_trips_empty.
     */
    public static int yes_available = 0x7F12101d;

    /**
     * Holds the highest value in the class, 0x7F121021, which is 2131890209 in decimal; from the
     * lowest, 0x7F120001, that spans 4129 values, of which the fields here hold 1861.
     */
    public static int zoom_to_country = 0x7F121021;

}
