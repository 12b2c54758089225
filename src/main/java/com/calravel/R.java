package com.calravel;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 0x7f030002;
        public static int brand = 0x7f030003;
        public static int green_on = 0x7f030006;
        public static int grey_off = 0x7f030007;
        public static int ic_launcher_background = 0x7f030008;
        public static int white = 0x7f03000d;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_check_circle = 0x7f050009;
        public static int ic_globe = 0x7f05000a;
        public static int ic_help = 0x7f05000b;
        public static int ic_launcher_foreground = 0x7f05000c;
        public static int ic_pause = 0x7f050011;
        public static int ic_phone = 0x7f050012;
        public static int ic_shield = 0x7f050013;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class string {
        private string() {}
        public static int allowed_added = 0x7f0b0002;
        public static int allowed_empty = 0x7f0b0003;
        public static int allowed_hint = 0x7f0b0004;
        public static int allowed_intro = 0x7f0b0005;
        public static int allowed_title = 0x7f0b0006;
        public static int app_name = 0x7f0b0008;
        public static int app_owner = 0x7f0b0009;

        // App blocking
        public static int appblock_body = 0x7f0b000b;
        public static int appblock_count = 0x7f0b000c;
        public static int appblock_guide_1 = 0x7f0b000d;
        public static int appblock_guide_2 = 0x7f0b000e;
        public static int appblock_guide_appinfo = 0x7f0b000f;
        public static int appblock_guide_title = 0x7f0b0010;
        public static int appblock_ok = 0x7f0b0011;
        public static int appblock_ok_child = 0x7f0b0012;
        public static int appblock_service_desc = 0x7f0b0013;
        public static int appblock_service_label = 0x7f0b0014;
        public static int appblock_title = 0x7f0b0015;
        public static int appblock_warn_child = 0x7f0b0016;

        // App scan
        public static int appscan_intro = 0x7f0b0017;
        public static int appscan_none = 0x7f0b0018;
        public static int appscan_scanning = 0x7f0b0019;
        public static int appscan_title = 0x7f0b001a;

        // Blocked list and stats
        public static int blocked_list_empty = 0x7f0b001e;
        public static int blocked_list_hint = 0x7f0b001f;
        public static int blocked_list_title = 0x7f0b0020;
        public static int blocked_tap_hint = 0x7f0b0021;
        public static int blocked_times = 0x7f0b0022;
        public static int blocked_today = 0x7f0b0023;
        public static int blocked_total = 0x7f0b0024;
        public static int blocked_unit = 0x7f0b0025;

        public static int button_turn_off = 0x7f0b0026;
        public static int button_turn_on = 0x7f0b0027;

        // Onboarding
        public static int onb_welcome_title = 0x7f0b00f4;
        public static int onb_welcome_body = 0x7f0b00f3;
        public static int onb_vpn_title = 0x7f0b00f2;
        public static int onb_vpn_body = 0x7f0b00f1;
        public static int onb_battery_title = 0x7f0b00ec;
        public static int onb_battery_body = 0x7f0b00eb;
        public static int onb_allow = 0x7f0b00e5;
        public static int onb_next = 0x7f0b00f0;
        public static int onb_finish = 0x7f0b00ef;
        public static int onb_appblock_body = 0x7f0b00e6;
        public static int onb_appblock_done = 0x7f0b00e7;
        public static int onb_appblock_open = 0x7f0b00e8;
        public static int onb_appblock_skip = 0x7f0b00e9;
        public static int onb_appblock_title = 0x7f0b00ea;
        public static int onb_contact_body = 0x7f0b00ed;
        public static int onb_contact_title = 0x7f0b00ee;

        public static int call_service = 0x7f0b0039;
        public static int check_button = 0x7f0b003a;
        public static int check_button_short = 0x7f0b003b;
        public static int check_nonet = 0x7f0b003c;
        public static int check_off = 0x7f0b003d;
        public static int check_ok = 0x7f0b003e;
        public static int check_ok_btn = 0x7f0b003f;
        public static int check_partial = 0x7f0b0040;
        public static int check_running = 0x7f0b0041;
        public static int check_title = 0x7f0b0042;
        public static int child_not_paired = 0x7f0b0043;
        public static int child_pair_now = 0x7f0b0044;
        public static int child_paired_with = 0x7f0b0045;

        // Consent and contact
        public static int consent_intro = 0x7f0b0049;
        public static int consent_marketing = 0x7f0b004a;
        public static int consent_open = 0x7f0b004b;
        public static int consent_save = 0x7f0b004c;
        public static int consent_saved = 0x7f0b004d;
        public static int consent_screen_title = 0x7f0b004e;
        public static int consent_skip = 0x7f0b004f;
        public static int consent_withdraw_hint = 0x7f0b0050;
        public static int contact_heading = 0x7f0b0051;
        public static int contact_service = 0x7f0b0052;

        public static int err_no_system_screen = 0x7f0b0058;
        public static int err_vpn_denied = 0x7f0b0059;
        public static int excluded_intro = 0x7f0b005a;
        public static int excluded_loading = 0x7f0b005b;
        public static int excluded_title = 0x7f0b005c;

        public static int help_line1 = 0x7f0b006a;
        public static int help_line2 = 0x7f0b006b;
        public static int help_line3 = 0x7f0b006c;
        public static int help_line4 = 0x7f0b006d;
        public static int help_line5 = 0x7f0b006e;
        public static int help_open = 0x7f0b006f;
        public static int help_title = 0x7f0b0070;
        public static int help_call = 0x7f0b0380;

        // Input hints
        public static int hint_child_name = 0x7f0b0072;
        public static int hint_email = 0x7f0b0073;
        public static int hint_fname = 0x7f0b0074;
        public static int hint_lname = 0x7f0b0075;

        // Location
        public static int loc_allow = 0x7f0b0081;
        public static int loc_allow_always = 0x7f0b0082;
        public static int loc_always_ok = 0x7f0b0083;
        public static int loc_body = 0x7f0b0084;
        public static int loc_fg_ok = 0x7f0b0085;
        public static int loc_guide_1 = 0x7f0b0086;
        public static int loc_guide_2 = 0x7f0b0087;
        public static int loc_guide_title = 0x7f0b0088;
        public static int loc_skip = 0x7f0b0089;
        public static int loc_title = 0x7f0b008a;
        public static int loc_warn_child = 0x7f0b008b;

        public static int main_allowed_button = 0x7f0b00c5;
        public static int main_allowed_button_short = 0x7f0b00c6;

        public static int notif_channel_desc = 0x7f0b00cf;
        public static int notif_channel_name = 0x7f0b00d0;
        public static int notif_listener_label = 0x7f0b00d1;
        public static int notif_private_dns_big = 0x7f0b00d2;
        public static int notif_private_dns_text = 0x7f0b00d3;
        public static int notif_private_dns_title = 0x7f0b00d4;
        public static int notif_text_on = 0x7f0b00d5;
        public static int notif_title = 0x7f0b00d6;

        // Notification monitor
        public static int notifmon_counts = 0x7f0b00d7;
        public static int notifmon_enable = 0x7f0b00d8;
        public static int notifmon_intro = 0x7f0b00d9;
        public static int notifmon_open_settings = 0x7f0b00da;
        public static int notifmon_status_off = 0x7f0b00db;
        public static int notifmon_status_on = 0x7f0b00dc;
        public static int notifmon_title = 0x7f0b00dd;

        // OEM background settings
        public static int oem_appinfo = 0x7f0b00de;
        public static int oem_autostart = 0x7f0b00df;
        public static int oem_battery = 0x7f0b00e0;
        public static int oem_done_hint = 0x7f0b00e1;
        public static int oem_intro = 0x7f0b00e2;
        public static int oem_title = 0x7f0b00e3;

        // Pairing
        public static int pair_bad_code = 0x7f0b00f5;
        public static int pair_camera_denied = 0x7f0b00f6;
        public static int pair_child_body = 0x7f0b00f7;
        public static int pair_child_name_body = 0x7f0b00f8;
        public static int pair_child_name_title = 0x7f0b00f9;
        public static int pair_child_title = 0x7f0b00fa;
        public static int pair_code_label = 0x7f0b00fb;
        public static int pair_code_valid = 0x7f0b00fc;
        public static int pair_connect = 0x7f0b00fd;
        public static int pair_connecting = 0x7f0b00fe;
        public static int pair_creating = 0x7f0b00ff;
        public static int pair_done_child = 0x7f0b0100;
        public static int pair_done_parent = 0x7f0b0101;
        public static int pair_error = 0x7f0b0102;
        public static int pair_manual_hint = 0x7f0b0103;
        public static int pair_new_code = 0x7f0b0104;
        public static int pair_parent_body = 0x7f0b0105;
        public static int pair_parent_title = 0x7f0b0106;
        public static int pair_retry = 0x7f0b0107;
        public static int pair_scan = 0x7f0b0108;
        public static int pair_scan_prompt = 0x7f0b0109;
        public static int pair_skip = 0x7f0b010a;
        public static int pair_waiting = 0x7f0b010b;

        // Parent dashboard
        public static int parent_add_child = 0x7f0b010c;
        public static int parent_appblock_hint = 0x7f0b010d;
        public static int parent_appblock_off = 0x7f0b010e;
        public static int parent_appblock_on = 0x7f0b010f;
        public static int parent_battery = 0x7f0b0110;
        public static int parent_blocked_today = 0x7f0b0111;
        public static int parent_categories_title = 0x7f0b0112;
        public static int parent_child_detail = 0x7f0b0113;
        public static int parent_days_ago = 0x7f0b0114;
        public static int parent_empty = 0x7f0b0115;
        public static int parent_home_title = 0x7f0b0116;
        public static int parent_hours_ago = 0x7f0b0117;
        public static int parent_just_now = 0x7f0b0118;
        public static int parent_last_seen = 0x7f0b0119;
        public static int parent_load_fail = 0x7f0b011a;
        public static int parent_loading = 0x7f0b011b;
        public static int parent_minutes_ago = 0x7f0b011c;
        public static int parent_never_seen = 0x7f0b011d;
        public static int parent_protection_off = 0x7f0b011e;
        public static int parent_protection_on = 0x7f0b011f;
        public static int parent_refresh = 0x7f0b0120;
        public static int parent_save = 0x7f0b0121;
        public static int parent_save_fail = 0x7f0b0122;
        public static int parent_saved = 0x7f0b0123;
        public static int parent_settings_hint = 0x7f0b0124;
        public static int parent_unpair = 0x7f0b0125;
        public static int parent_unpair_confirm = 0x7f0b0126;
        public static int parent_unpair_fail = 0x7f0b0381;

        // Protection pause
        public static int pause_15 = 0x7f0b0127;
        public static int pause_30 = 0x7f0b0128;
        public static int pause_5 = 0x7f0b0129;
        public static int pause_button = 0x7f0b012a;
        public static int pause_cancel = 0x7f0b012b;
        public static int pause_dialog_title = 0x7f0b012c;

        // Parent controls
        public static int pc_act_enable = 0x7f0b012d;
        public static int pc_act_intro = 0x7f0b012e;
        public static int pc_act_message = 0x7f0b012f;
        public static int pc_act_message_hint = 0x7f0b0130;
        public static int pc_act_message_send = 0x7f0b0131;
        public static int pc_act_pause = 0x7f0b0132;
        public static int pc_act_pause_120 = 0x7f0b0133;
        public static int pc_act_pause_15 = 0x7f0b0134;
        public static int pc_act_pause_30 = 0x7f0b0135;
        public static int pc_act_pause_60 = 0x7f0b0136;
        public static int pc_act_pause_hint = 0x7f0b0137;
        public static int pc_act_pending = 0x7f0b0138;
        public static int pc_act_refresh = 0x7f0b0139;
        public static int pc_act_restart = 0x7f0b013a;
        public static int pc_act_sent = 0x7f0b013b;
        public static int pc_act_title = 0x7f0b013c;
        public static int pc_act_update = 0x7f0b013d;
        public static int pc_adv_intercept = 0x7f0b013e;
        public static int pc_adv_intercept_hint = 0x7f0b013f;
        public static int pc_adv_local = 0x7f0b0140;
        public static int pc_adv_notif = 0x7f0b0141;
        public static int pc_adv_notif_hint = 0x7f0b0142;
        public static int pc_adv_notif_perm_missing = 0x7f0b0143;
        public static int pc_adv_pin = 0x7f0b0144;
        public static int pc_adv_pin_bad = 0x7f0b0145;
        public static int pc_adv_pin_clear = 0x7f0b0146;
        public static int pc_adv_pin_default = 0x7f0b0147;
        public static int pc_adv_pin_field = 0x7f0b0148;
        public static int pc_adv_pin_hint = 0x7f0b0149;
        public static int pc_adv_pin_save = 0x7f0b014a;
        public static int pc_adv_pin_set = 0x7f0b014b;
        public static int pc_adv_title = 0x7f0b014c;
        public static int pc_adv_upstream = 0x7f0b014d;
        public static int pc_adv_upstream_hint = 0x7f0b014e;
        public static int pc_apps_block = 0x7f0b014f;
        public static int pc_apps_bypass = 0x7f0b0150;
        public static int pc_apps_count = 0x7f0b0151;
        public static int pc_apps_empty = 0x7f0b0152;
        public static int pc_apps_intro = 0x7f0b0153;
        public static int pc_apps_search = 0x7f0b0154;
        public static int pc_apps_social_note = 0x7f0b0155;
        public static int pc_apps_title = 0x7f0b0156;
        public static int pc_domains_allow = 0x7f0b0157;
        public static int pc_domains_allow_hint = 0x7f0b0158;
        public static int pc_domains_block = 0x7f0b0159;
        public static int pc_domains_block_hint = 0x7f0b015a;
        public static int pc_domains_empty = 0x7f0b015b;
        public static int pc_domains_hint = 0x7f0b015c;
        public static int pc_domains_title = 0x7f0b015d;
        public static int pc_hub_title = 0x7f0b015e;
        public static int pc_loading_fresh = 0x7f0b015f;
        public static int pc_loc_last = 0x7f0b0160;
        public static int pc_loc_locate = 0x7f0b0161;
        public static int pc_loc_locating = 0x7f0b0162;
        public static int pc_loc_map_hint = 0x7f0b0163;
        public static int pc_loc_none = 0x7f0b0164;
        public static int pc_loc_open_maps = 0x7f0b0165;
        public static int pc_loc_overview = 0x7f0b0166;
        public static int pc_loc_perm_fg = 0x7f0b0167;
        public static int pc_loc_perm_none = 0x7f0b0168;
        public static int pc_loc_points = 0x7f0b0169;
        public static int pc_loc_range_24 = 0x7f0b016a;
        public static int pc_loc_range_3d = 0x7f0b016b;
        public static int pc_loc_range_7d = 0x7f0b016c;
        public static int pc_loc_range_today = 0x7f0b016d;
        public static int pc_loc_title = 0x7f0b016e;
        public static int pc_paused_until = 0x7f0b016f;
        public static int pc_tile_actions = 0x7f0b0170;
        public static int pc_tile_advanced = 0x7f0b0171;
        public static int pc_tile_apps = 0x7f0b0172;
        public static int pc_tile_domains = 0x7f0b0173;
        public static int pc_tile_location = 0x7f0b0174;

        public static int rec_brand_desc = 0x7f0b0178;
        public static int rec_brand_title = 0x7f0b0179;
        public static int rec_done = 0x7f0b017a;
        public static int rec_find_desc = 0x7f0b017b;
        public static int rec_find_title = 0x7f0b017c;
        public static int rec_finger_desc = 0x7f0b017d;
        public static int rec_finger_title = 0x7f0b017e;
        public static int rec_fmm_desc = 0x7f0b017f;
        public static int rec_fmm_title = 0x7f0b0180;
        public static int rec_guide_button = 0x7f0b0181;
        public static int rec_guide_hide = 0x7f0b0182;
        public static int rec_guide_open_web = 0x7f0b0183;
        public static int rec_guide_prep1 = 0x7f0b0184;
        public static int rec_guide_prep2 = 0x7f0b0185;
        public static int rec_guide_prep3 = 0x7f0b0186;
        public static int rec_guide_prep4 = 0x7f0b0187;
        public static int rec_guide_prep5 = 0x7f0b0188;
        public static int rec_guide_prep_h = 0x7f0b0189;
        public static int rec_guide_title = 0x7f0b018a;
        public static int rec_guide_unlock1 = 0x7f0b018b;
        public static int rec_guide_unlock2 = 0x7f0b018c;
        public static int rec_guide_unlock3 = 0x7f0b018d;
        public static int rec_guide_unlock4 = 0x7f0b018e;
        public static int rec_guide_unlock5 = 0x7f0b018f;
        public static int rec_guide_unlock_h = 0x7f0b0190;
        public static int rec_intro = 0x7f0b0191;
        public static int rec_open = 0x7f0b0192;
        public static int rec_save = 0x7f0b0193;
        public static int rec_saved = 0x7f0b0194;
        public static int rec_smart_desc = 0x7f0b0195;
        public static int rec_smart_title = 0x7f0b0196;
        public static int rec_tip = 0x7f0b0197;
        public static int rec_title = 0x7f0b0198;

        // Role selection
        public static int role_body = 0x7f0b019a;
        public static int role_child = 0x7f0b019b;
        public static int role_child_desc = 0x7f0b019c;
        public static int role_parent = 0x7f0b019d;
        public static int role_parent_desc = 0x7f0b019e;
        public static int role_title = 0x7f0b019f;

        // Security review
        public static int sec_access = 0x7f0b01a1;
        public static int sec_admin = 0x7f0b01a2;
        public static int sec_apps_none = 0x7f0b01a3;
        public static int sec_apps_title = 0x7f0b01a4;
        public static int sec_intro = 0x7f0b01a5;
        public static int sec_net_enable = 0x7f0b01a6;
        public static int sec_net_enabled = 0x7f0b01a7;
        public static int sec_net_title = 0x7f0b01a8;
        public static int sec_none = 0x7f0b01a9;
        public static int sec_notif = 0x7f0b01aa;
        public static int sec_overlay = 0x7f0b01ab;
        public static int sec_perms_title = 0x7f0b01ac;
        public static int sec_playprotect = 0x7f0b01ad;
        public static int sec_rescan = 0x7f0b01ae;
        public static int sec_review = 0x7f0b01af;
        public static int sec_scanning = 0x7f0b01b0;
        public static int sec_title = 0x7f0b01b1;
        public static int sec_uninstall = 0x7f0b01b2;
        public static int sec_unknown = 0x7f0b01b3;

        public static int status_off = 0x7f0b01bf;
        public static int status_on = 0x7f0b01c0;
        public static int status_paused = 0x7f0b01c1;
        public static int status_starting = 0x7f0b01c2;

        // Service menu
        public static int svc_add = 0x7f0b01c3;
        public static int svc_add_domain = 0x7f0b01c4;
        public static int svc_allow = 0x7f0b01c5;
        public static int svc_applied = 0x7f0b01c6;
        public static int svc_apply = 0x7f0b01c7;
        public static int svc_appscan = 0x7f0b01c8;
        public static int svc_appsettings_title = 0x7f0b01c9;
        // Auto-update
        public static int svc_autoupdate_desc = 0x7f0b01ca;
        public static int svc_autoupdate_enable = 0x7f0b01cb;
        public static int svc_autoupdate_grant = 0x7f0b01cc;
        public static int svc_autoupdate_perm_missing = 0x7f0b01cd;
        public static int svc_autoupdate_perm_ok = 0x7f0b01ce;
        public static int svc_back = 0x7f0b01cf;
        // Status badge guide
        public static int svc_badge_guide_button = 0x7f0b01d0;
        public static int svc_badge_guide_head = 0x7f0b01d1;
        public static int svc_badge_intro = 0x7f0b01d2;
        public static int svc_badge_malware_note = 0x7f0b01d3;
        public static int svc_badge_off = 0x7f0b01d4;
        public static int svc_badge_on = 0x7f0b01d5;
        public static int svc_badge_open = 0x7f0b01d6;
        public static int svc_badge_open_home = 0x7f0b01d7;
        public static int svc_badge_open_settings = 0x7f0b01d8;
        public static int svc_badge_perapp = 0x7f0b01d9;
        public static int svc_badge_perapp_hint = 0x7f0b01da;
        public static int svc_badge_step1 = 0x7f0b01db;
        public static int svc_badge_step2 = 0x7f0b01dc;
        public static int svc_badge_step3 = 0x7f0b01dd;
        public static int svc_badge_step4 = 0x7f0b01de;
        public static int svc_badge_step5 = 0x7f0b01df;
        public static int svc_badge_step6 = 0x7f0b01e0;
        public static int svc_badge_title = 0x7f0b01e1;
        public static int svc_categories_hint = 0x7f0b01e2;
        public static int svc_contact_save = 0x7f0b01e3;
        public static int svc_contact_saved = 0x7f0b01e4;
        public static int svc_diag_manuf = 0x7f0b01e5;
        public static int svc_diag_private_dns = 0x7f0b01e6;
        public static int svc_diag_share = 0x7f0b01e7;
        public static int svc_diag_share_subject = 0x7f0b01e8;
        public static int svc_diag_upstream = 0x7f0b01e9;
        public static int svc_diag_version = 0x7f0b01ea;
        public static int svc_diag_vpn = 0x7f0b01eb;
        public static int svc_dnstest = 0x7f0b01ec;
        public static int svc_dnstest_running = 0x7f0b01ed;
        public static int svc_domain_hint = 0x7f0b01ee;
        public static int svc_excluded = 0x7f0b01ef;
        public static int svc_hb_last_empty = 0x7f0b01f0;
        public static int svc_hb_last_sent = 0x7f0b01f1;
        public static int svc_hb_last_title = 0x7f0b01f2;
        public static int svc_heartbeat_desc = 0x7f0b01f3;
        public static int svc_heartbeat_enable = 0x7f0b01f4;
        public static int svc_heartbeat_fail = 0x7f0b01f5;
        public static int svc_heartbeat_send = 0x7f0b01f6;
        public static int svc_heartbeat_sent = 0x7f0b01f7;
        // Hub groups
        public static int svc_hub_app = 0x7f0b01f8;
        public static int svc_hub_blocking = 0x7f0b01f9;
        public static int svc_hub_fixes = 0x7f0b01fa;
        public static int svc_hub_overview = 0x7f0b01fb;
        public static int svc_hub_security = 0x7f0b01fc;
        public static int svc_list_size = 0x7f0b01fd;
        public static int svc_list_updated = 0x7f0b01fe;
        public static int svc_lists_title = 0x7f0b01ff;
        public static int svc_no = 0x7f0b0200;
        public static int svc_notif = 0x7f0b0201;
        public static int svc_oem = 0x7f0b0202;
        public static int svc_pdns_open = 0x7f0b0203;
        public static int svc_pdns_title = 0x7f0b0204;
        public static int svc_pdns_warn = 0x7f0b0205;
        public static int svc_pin_enter = 0x7f0b0206;
        public static int svc_pin_hint = 0x7f0b0207;
        public static int svc_pin_title = 0x7f0b0208;
        public static int svc_pin_wrong = 0x7f0b0209;
        // Play Protect guide
        public static int svc_pp_guide_button = 0x7f0b020a;
        public static int svc_pp_guide_hide = 0x7f0b020b;
        public static int svc_pp_guide_title = 0x7f0b020c;
        public static int svc_pp_hint = 0x7f0b020d;
        public static int svc_pp_note = 0x7f0b020e;
        public static int svc_pp_open_store = 0x7f0b020f;
        public static int svc_pp_step1 = 0x7f0b0210;
        public static int svc_pp_step2 = 0x7f0b0211;
        public static int svc_pp_step3 = 0x7f0b0212;
        public static int svc_pp_step4 = 0x7f0b0213;
        public static int svc_pp_step5 = 0x7f0b0214;
        public static int svc_pp_step6 = 0x7f0b0215;
        // Quick fix
        public static int svc_qf_battery = 0x7f0b0216;
        public static int svc_qf_battery_bad = 0x7f0b0217;
        public static int svc_qf_battery_ok = 0x7f0b0218;
        public static int svc_qf_bg = 0x7f0b0219;
        public static int svc_qf_bg_bad = 0x7f0b021a;
        public static int svc_qf_bg_ok = 0x7f0b021b;
        public static int svc_qf_checks = 0x7f0b021c;
        public static int svc_qf_fix = 0x7f0b021d;
        public static int svc_qf_intro = 0x7f0b021e;
        public static int svc_qf_net = 0x7f0b021f;
        public static int svc_qf_net_open = 0x7f0b0220;
        public static int svc_qf_notif = 0x7f0b0221;
        public static int svc_qf_notif_bad = 0x7f0b0222;
        public static int svc_qf_notif_ok = 0x7f0b0223;
        public static int svc_qf_open = 0x7f0b0224;
        public static int svc_qf_recheck = 0x7f0b0225;
        public static int svc_qf_restart = 0x7f0b0226;
        public static int svc_qf_restarted = 0x7f0b0227;
        public static int svc_qf_time = 0x7f0b0228;
        public static int svc_qf_time_bad = 0x7f0b0229;
        public static int svc_qf_time_ok = 0x7f0b022a;
        public static int svc_qf_title = 0x7f0b022b;
        public static int svc_recent_empty = 0x7f0b022c;
        public static int svc_recovery = 0x7f0b022d;
        public static int svc_refresh_fail = 0x7f0b022e;
        public static int svc_refresh_now = 0x7f0b022f;
        public static int svc_refresh_ok = 0x7f0b0230;
        public static int svc_refreshing = 0x7f0b0231;
        public static int svc_remove = 0x7f0b0232;
        public static int svc_section_allow = 0x7f0b0233;
        public static int svc_section_block = 0x7f0b0234;
        public static int svc_section_categories = 0x7f0b0235;
        public static int svc_section_contact = 0x7f0b0236;
        public static int svc_section_diag = 0x7f0b0237;
        public static int svc_section_heartbeat = 0x7f0b0238;
        public static int svc_section_list = 0x7f0b0239;
        public static int svc_section_recent = 0x7f0b023a;
        public static int svc_section_stats = 0x7f0b023b;
        public static int svc_section_theme = 0x7f0b023c;
        public static int svc_section_tools = 0x7f0b023d;
        public static int svc_section_top = 0x7f0b023e;
        public static int svc_section_update = 0x7f0b023f;
        public static int svc_section_upstream = 0x7f0b0240;
        public static int svc_security = 0x7f0b0241;
        // System apps check
        public static int svc_sysapps_all_ok = 0x7f0b0242;
        public static int svc_sysapps_disabled_title = 0x7f0b0243;
        public static int svc_sysapps_enable = 0x7f0b0244;
        public static int svc_sysapps_enable_hint = 0x7f0b0245;
        public static int svc_sysapps_found = 0x7f0b0246;
        public static int svc_sysapps_intro = 0x7f0b0247;
        public static int svc_sysapps_ok_title = 0x7f0b0248;
        public static int svc_sysapps_rescan = 0x7f0b0249;
        public static int svc_sysapps_title = 0x7f0b024a;
        // Service menu tiles
        public static int svc_tile_appscan = 0x7f0b024b;
        public static int svc_tile_appsettings = 0x7f0b024c;
        public static int svc_tile_badge = 0x7f0b024d;
        public static int svc_tile_diag = 0x7f0b024e;
        public static int svc_tile_excluded = 0x7f0b024f;
        public static int svc_tile_lists = 0x7f0b0250;
        public static int svc_tile_notif = 0x7f0b0251;
        public static int svc_tile_oem = 0x7f0b0252;
        public static int svc_tile_quickfix = 0x7f0b0253;
        public static int svc_tile_recovery = 0x7f0b0254;
        public static int svc_tile_security = 0x7f0b0255;
        public static int svc_tile_stats = 0x7f0b0256;
        public static int svc_tile_sysapps = 0x7f0b0257;
        public static int svc_title = 0x7f0b0258;
        public static int svc_top_empty = 0x7f0b0259;
        public static int svc_update = 0x7f0b025a;
        public static int svc_update_now = 0x7f0b025b;
        public static int svc_yes = 0x7f0b025c;

        // Theme
        public static int theme_dark = 0x7f0b0260;
        public static int theme_light = 0x7f0b0261;
        public static int theme_system = 0x7f0b0262;
        public static int tile_label = 0x7f0b0263;

        // Update
        public static int update_available = 0x7f0b0268;
        public static int update_bad_signature = 0x7f0b0269;
        public static int update_banner = 0x7f0b026a;
        public static int update_checking = 0x7f0b026b;
        public static int update_download = 0x7f0b026c;
        public static int update_download_fail = 0x7f0b026d;
        public static int update_downloading = 0x7f0b026e;
        public static int update_fail = 0x7f0b026f;
        public static int update_installing = 0x7f0b0270;
        public static int update_need_permission = 0x7f0b0271;
        public static int update_none = 0x7f0b0272;
        public static int update_prompt_install = 0x7f0b0273;
        public static int update_prompt_later = 0x7f0b0274;
        public static int update_prompt_text = 0x7f0b0275;
        public static int update_prompt_title = 0x7f0b0276;
        public static int api_license_active = 0x7f0b0320;
        public static int api_license_until = 0x7f0b0321;
        public static int api_license_trial = 0x7f0b0322;
        public static int api_license_trial_none = 0x7f0b0323;
        public static int api_license_expired = 0x7f0b0324;
        public static int api_license_open = 0x7f0b0325;
        public static int api_role_parent = 0x7f0b0326;
        public static int api_role_child = 0x7f0b0327;
        public static int api_role_family = 0x7f0b0328;
        public static int api_pair_qr = 0x7f0b0329;
        public static int sync_hb_channel = 0x7f0b0340;
        public static int sync_hb_notif = 0x7f0b0341;
        public static int sync_msg_channel = 0x7f0b0342;
        public static int sync_msg_title = 0x7f0b0343;
        public static int action_back = 0x7f0b0277;
        public static int add_domain = 0x7f0b0278;
        public static int add_domain_hint = 0x7f0b0279;
        public static int allow_domain = 0x7f0b027a;
        public static int btn_fix = 0x7f0b027b;
        public static int cancel = 0x7f0b027c;
        public static int continue_btn = 0x7f0b027d;
        public static int done = 0x7f0b027e;
        public static int files_refresh = 0x7f0b027f;
        public static int loc_bg_why_d = 0x7f0b0280;
        public static int loc_bg_why_t = 0x7f0b0281;
        public static int loc_grant = 0x7f0b0282;
        public static int loc_grant_bg = 0x7f0b0283;
        public static int not_now = 0x7f0b0284;
        public static int onb_skip = 0x7f0b0285;
        public static int pair_child_name_label = 0x7f0b0286;
        public static int parent_child_cancel = 0x7f0b0287;
        public static int parent_child_unpair = 0x7f0b0288;
        public static int parent_child_unpair_confirm_title = 0x7f0b0289;
        public static int parent_save_changes = 0x7f0b028a;
        public static int pc_domains_add = 0x7f0b028b;
        public static int pc_domains_add_hint = 0x7f0b028c;
        public static int pc_domains_remove = 0x7f0b028d;
        public static int places_add_here = 0x7f0b028e;
        public static int places_delete = 0x7f0b028f;
        public static int places_edit = 0x7f0b0290;
        public static int places_empty = 0x7f0b0291;
        public static int places_intro = 0x7f0b0292;
        public static int places_name = 0x7f0b0293;
        public static int places_name_hint = 0x7f0b0294;
        public static int places_notify_enter = 0x7f0b0295;
        public static int places_notify_exit = 0x7f0b0296;
        public static int places_radius = 0x7f0b0297;
        public static int places_saved = 0x7f0b0298;
        public static int places_title = 0x7f0b0299;
        public static int places_delete_fail = 0x7f0b0382;
        public static int rec_brand_open = 0x7f0b029a;
        public static int rec_fmm_open = 0x7f0b029b;
        public static int rec_guide_open = 0x7f0b029c;
        public static int reg_email = 0x7f0b029d;
        public static int reg_first_name = 0x7f0b029e;
        public static int reg_last_name = 0x7f0b029f;
        public static int remove = 0x7f0b02a0;
        public static int save = 0x7f0b02a1;
        public static int sec_apps_details = 0x7f0b02a2;
        public static int sec_apps_remove = 0x7f0b02a3;
        public static int sec_open_settings = 0x7f0b02a4;
        public static int svc_action_cancel = 0x7f0b02a5;
        public static int svc_autoupdate_open = 0x7f0b02a6;
        public static int svc_badge_refresh = 0x7f0b02a7;
        public static int svc_contact_intro = 0x7f0b02a8;
        public static int svc_contact_send = 0x7f0b02a9;
        public static int svc_diag_run = 0x7f0b02aa;
        public static int svc_domain = 0x7f0b02ab;
        public static int svc_email = 0x7f0b02ac;
        public static int svc_first_name = 0x7f0b02ad;
        public static int svc_hb_last_intro = 0x7f0b02ae;
        public static int svc_heartbeat_failed = 0x7f0b02af;
        public static int svc_heartbeat_info = 0x7f0b02b0;
        public static int svc_heartbeat_need_foreground = 0x7f0b02b1;
        public static int svc_heartbeat_send_now = 0x7f0b02b2;
        public static int svc_heartbeat_toggle = 0x7f0b02b3;
        public static int svc_last_name = 0x7f0b02b4;
        public static int svc_marketing_consent = 0x7f0b02b5;
        public static int svc_ownership_email = 0x7f0b02b6;
        public static int svc_ownership_first_name = 0x7f0b02b7;
        public static int svc_ownership_last_name = 0x7f0b02b8;
        public static int svc_pin_ok = 0x7f0b02b9;
        public static int svc_sysapps_open_settings = 0x7f0b02ba;
        public static int svc_sysapps_scan = 0x7f0b02bb;
        public static int svc_theme_dark = 0x7f0b02bc;
        public static int svc_theme_light = 0x7f0b02bd;
        public static int svc_theme_system = 0x7f0b02be;
        public static int svc_update_enable = 0x7f0b02bf;
        public static int svc_update_guide_body = 0x7f0b02c0;
        public static int svc_update_guide_open = 0x7f0b02c1;
        public static int svc_update_guide_title = 0x7f0b02c2;
        public static int svc_update_open = 0x7f0b02c3;
        public static int svc_update_refresh = 0x7f0b02c4;
        public static int svc_update_status_off = 0x7f0b02c5;
        public static int svc_update_status_on = 0x7f0b02c6;
        public static int svc_update_why = 0x7f0b02c7;
        public static int update_check = 0x7f0b02c8;
        public static int vpn_android11_hint = 0x7f0b02c9;
    }

    public static final class style {
        private style() {}
        public static int Theme_Calravel = 0x7f0c000a;
    }

    public static final class xml {
        private xml() {}
        public static int accessibility_config = 0x7f0e0000;
        public static int file_paths = 0x7f0e0001;
    }
}
