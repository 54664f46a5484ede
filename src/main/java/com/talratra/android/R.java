package com.talratra.android;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int bg_toast_copied = 0x7f070001;

    public static int ic_check_copied = 0x7f070057;

    public static int ic_login_logo = 0x7f070058;

    public static int ic_os_darwin = 0x7f070059;

    public static int ic_os_linux = 0x7f07005a;

    public static int ic_os_windows = 0x7f07005b;

    private drawable() {
    }
  }

  public static final class font {
    public static int outfit_variable = 0x7f080000;

    private font() {
    }
  }

  public static final class id {
    public static int toast_text = 0x7f09009d;

    private id() {
    }
  }

  public static final class layout {
    public static int toast_copied = 0x7f0b001c;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f0e0001;

    public static int assistant_chat = 0x7f0e0002;

    public static int assistant_chat_hint = 0x7f0e0003;

    public static int assistant_detail_label_automation = 0x7f0e0004;

    public static int assistant_detail_label_builtin = 0x7f0e0005;

    public static int assistant_detail_label_mentions = 0x7f0e0006;

    public static int assistant_detail_label_model = 0x7f0e0007;

    public static int assistant_detail_label_readonly = 0x7f0e0008;

    public static int assistant_detail_label_sandbox = 0x7f0e0009;

    public static int assistant_detail_label_tags = 0x7f0e000a;

    public static int assistant_detail_no_content = 0x7f0e000b;

    public static int assistant_detail_overview_capabilities = 0x7f0e000c;

    public static int assistant_detail_overview_general = 0x7f0e000d;

    public static int assistant_detail_start_chat = 0x7f0e000e;

    public static int assistant_detail_status_allowed = 0x7f0e000f;

    public static int assistant_detail_status_disabled = 0x7f0e0010;

    public static int assistant_detail_status_disallowed = 0x7f0e0011;

    public static int assistant_detail_status_enabled = 0x7f0e0012;

    public static int assistant_detail_status_no = 0x7f0e0013;

    public static int assistant_detail_status_yes = 0x7f0e0014;

    public static int assistants_search_empty = 0x7f0e0015;

    public static int assistants_search_hint = 0x7f0e0016;

    public static int board_default_name = 0x7f0e0017;

    public static int breadcrumb_ellipsis = 0x7f0e001c;

    public static int breadcrumb_home = 0x7f0e001d;

    public static int btn_add_attachment = 0x7f0e001e;

    public static int btn_back = 0x7f0e001f;

    public static int btn_cancel = 0x7f0e0020;

    public static int btn_close = 0x7f0e0021;

    public static int btn_connect = 0x7f0e0022;

    public static int btn_create = 0x7f0e0023;

    public static int btn_done = 0x7f0e0024;

    public static int btn_login = 0x7f0e0025;

    public static int btn_logout = 0x7f0e0026;

    public static int btn_new_chat = 0x7f0e0027;

    public static int btn_open_chat = 0x7f0e0028;

    public static int btn_refresh_captcha = 0x7f0e0029;

    public static int btn_remove_attachment = 0x7f0e002a;

    public static int btn_repeat = 0x7f0e01a0;
    public static int btn_retry = 0x7f0e002b;

    public static int btn_save = 0x7f0e002c;

    public static int btn_send = 0x7f0e002d;

    public static int btn_stop = 0x7f0e002e;

    public static int btn_verify_login = 0x7f0e002f;

    public static int cd_close = 0x7f0e0037;

    public static int cd_create = 0x7f0e0038;

    public static int cd_create_kanban = 0x7f0e0039;

    public static int cd_download = 0x7f0e003a;

    public static int cd_hide_password = 0x7f0e003b;

    public static int cd_settings = 0x7f0e003c;

    public static int cd_show_password = 0x7f0e003d;

    public static int chat_connecting = 0x7f0e003e;

    public static int chat_disconnected = 0x7f0e003f;

    public static int chat_filter_active = 0x7f0e0040;

    public static int chat_filter_all = 0x7f0e0041;

    public static int chat_filter_archived = 0x7f0e0042;

    public static int chat_placeholder_assistant = 0x7f0e0043;

    public static int chat_placeholder_intro = 0x7f0e0044;

    public static int chat_placeholder_prompts_label = 0x7f0e0045;

    public static int chat_reconnecting = 0x7f0e0046;

    public static int common_search = 0x7f0e0194;

    public static int detail_ai_expert = 0x7f0e006b;

    public static int detail_computer = 0x7f0e006c;

    public static int detail_instruction = 0x7f0e006d;

    public static int detail_priority = 0x7f0e006e;

    public static int detail_progress = 0x7f0e006f;

    public static int detail_run_config = 0x7f0e0070;

    public static int detail_status = 0x7f0e0071;

    public static int detail_tags = 0x7f0e0072;

    public static int detail_workspace = 0x7f0e0073;

    public static int empty_assistants = 0x7f0e0076;

    public static int empty_assistants_hint = 0x7f0e0077;

    public static int empty_computers = 0x7f0e0078;

    public static int empty_config_loading = 0x7f0e0079;

    public static int empty_create_assistant = 0x7f0e007a;

    public static int empty_log_loading = 0x7f0e007b;

    public static int empty_no_boards = 0x7f0e007c;

    public static int empty_no_boards_hint = 0x7f0e007d;

    public static int empty_select_task = 0x7f0e007e;

    public static int empty_workspace = 0x7f0e007f;

    public static int error_captcha_empty = 0x7f0e0080;

    public static int error_captcha_fetch = 0x7f0e0081;

    public static int error_captcha_incomplete = 0x7f0e0082;

    public static int error_captcha_required = 0x7f0e0083;

    public static int error_connect_failed = 0x7f0e0084;

    public static int error_empty_captcha_field = 0x7f0e0085;

    public static int error_invite_required = 0x7f0e0086;

    public static int error_login_empty = 0x7f0e0087;

    public static int error_login_failed = 0x7f0e0088;

    public static int error_mfa_required = 0x7f0e0089;

    public static int error_team_required = 0x7f0e008a;

    public static int error_unknown_status = 0x7f0e008b;

    public static int error_upload_failed = 0x7f0e008c;

    public static int error_verify_empty = 0x7f0e008d;

    public static int error_verify_failed = 0x7f0e008e;

    public static int error_verify_no_token = 0x7f0e008f;

    public static int error_voice_audio = 0x7f0e0090;

    public static int error_voice_failed = 0x7f0e0091;

    public static int error_voice_network = 0x7f0e0092;

    public static int error_voice_permission = 0x7f0e0093;

    public static int error_voice_session_expired = 0x7f0e0094;

    public static int error_wellknown_parse = 0x7f0e0095;

    public static int hint_max_attachments = 0x7f0e00cc;

    public static int hint_rename_chat = 0x7f0e00cd;

    public static int hint_upload_failed = 0x7f0e00ce;

    public static int inbox_bookmark = 0x7f0e00d0;

    public static int inbox_cat_all = 0x7f0e00d1;

    public static int inbox_cat_archived = 0x7f0e00d2;

    public static int inbox_cat_bookmarked = 0x7f0e00d3;

    public static int inbox_cat_completed = 0x7f0e00d4;

    public static int inbox_cat_failed = 0x7f0e00d5;

    public static int inbox_cat_input = 0x7f0e00d6;

    public static int inbox_empty = 0x7f0e00d7;

    public static int inbox_mark_read = 0x7f0e00d8;

    public static int inbox_pin = 0x7f0e00d9;

    public static int inbox_unbookmark = 0x7f0e00da;

    public static int inbox_unpin = 0x7f0e00db;

    public static int kanban_board_name = 0x7f0e00dd;

    public static int kanban_color = 0x7f0e00de;

    public static int kanban_create_board = 0x7f0e00df;

    public static int kanban_create_no_assistant = 0x7f0e00e0;

    public static int kanban_create_no_model = 0x7f0e00e1;

    public static int kanban_create_no_workspace = 0x7f0e00e2;

    public static int kanban_create_start_session = 0x7f0e00e3;

    public static int kanban_create_step_assistant = 0x7f0e00e4;

    public static int kanban_create_step_model = 0x7f0e00e5;

    public static int kanban_create_step_workspace = 0x7f0e00e6;

    public static int kanban_create_task = 0x7f0e00e7;

    public static int kanban_current = 0x7f0e00e8;

    public static int kanban_icon = 0x7f0e00e9;

    public static int kanban_new_board = 0x7f0e00ea;

    public static int kanban_sched = 0x7f0e00eb;

    public static int kanban_switch_column_title = 0x7f0e00ec;

    public static int kanban_switcher_title = 0x7f0e00ed;

    public static int kanban_untitled = 0x7f0e00ee;

    public static int label_agent_working = 0x7f0e00ef;

    public static int label_camera = 0x7f0e00f0;

    public static int label_captcha = 0x7f0e00f1;

    public static int label_choose_file = 0x7f0e00f2;

    public static int label_click_download = 0x7f0e00f3;

    public static int label_downloading = 0x7f0e00f4;

    public static int label_email = 0x7f0e00f5;

    public static int label_hold_to_speak = 0x7f0e00f6;

    public static int label_keyboard = 0x7f0e00f7;

    public static int label_loading_history = 0x7f0e00f8;

    public static int label_mic = 0x7f0e00f9;

    public static int label_name = 0x7f0e00fa;

    public static int label_password = 0x7f0e00fb;

    public static int label_phone_or_email = 0x7f0e00fc;

    public static int label_release_to_cancel = 0x7f0e00fd;

    public static int label_release_to_send = 0x7f0e00fe;

    public static int label_rename_chat = 0x7f0e00ff;

    public static int label_server_url = 0x7f0e0100;

    public static int label_take_photo = 0x7f0e0101;

    public static int label_uploading_progress = 0x7f0e0102;

    public static int label_voice_earpiece = 0x7f0e0103;

    public static int label_voice_message = 0x7f0e0104;

    public static int label_voice_sending = 0x7f0e0105;

    public static int label_voice_speaker = 0x7f0e0106;

    public static int login_change_server = 0x7f0e0107;

    public static int login_cloud_cn = 0x7f0e0108;

    public static int login_cloud_empty = 0x7f0e0109;

    public static int login_cloud_intern = 0x7f0e010a;

    public static int login_cloud_load_failed = 0x7f0e010b;

    public static int login_cloud_loading = 0x7f0e010c;

    public static int login_cloud_retry = 0x7f0e010d;

    public static int login_cloud_section = 0x7f0e010e;

    public static int login_cloud_select_hint = 0x7f0e010f;

    public static int login_connected_to = 0x7f0e0110;

    public static int login_custom_full = 0x7f0e0111;

    public static int login_custom_full_hint = 0x7f0e0112;

    public static int login_custom_prefix = 0x7f0e0113;

    public static int login_custom_section = 0x7f0e0114;

    public static int login_custom_switch_full = 0x7f0e0115;

    public static int login_custom_switch_sub = 0x7f0e0116;

    public static int login_custom_toggle_hint = 0x7f0e0117;

    public static int login_url_cn = 0x7f0e0118;

    public static int login_url_intern = 0x7f0e0119;

    public static int menu_copy = 0x7f0e011b;

    public static int my_about = 0x7f0e011c;

    public static int my_change_server = 0x7f0e011d;

    public static int my_change_server_desc = 0x7f0e011e;

    public static int my_computers = 0x7f0e011f;

    public static int my_language = 0x7f0e0120;

    public static int my_server = 0x7f0e0121;

    public static int my_theme = 0x7f0e0122;

    public static int nav_assistants = 0x7f0e0123;

    public static int nav_computers = 0x7f0e0124;

    public static int nav_inbox = 0x7f0e0125;

    public static int nav_kanban = 0x7f0e0126;

    public static int nav_my = 0x7f0e0127;

    public static int nav_workspace = 0x7f0e0128;

    public static int picker_title_assistant = 0x7f0e012d;

    public static int picker_title_category = 0x7f0e012e;

    public static int picker_title_model = 0x7f0e012f;

    public static int placeholder_message = 0x7f0e0130;

    public static int server_register_helper = 0x7f0e0135;

    public static int server_register_link = 0x7f0e0136;

    public static int server_subtitle = 0x7f0e0137;

    public static int server_url_hint = 0x7f0e0197;

    public static int settings_dark_mode = 0x7f0e0138;

    public static int settings_empty_assistants = 0x7f0e0139;

    public static int settings_empty_models = 0x7f0e013a;

    public static int settings_label_assistant = 0x7f0e013b;

    public static int settings_label_model = 0x7f0e013c;

    public static int settings_label_workspace = 0x7f0e013d;

    public static int settings_lang_en = 0x7f0e013e;

    public static int settings_lang_follow_system = 0x7f0e013f;

    public static int settings_lang_zh = 0x7f0e0140;

    public static int settings_language = 0x7f0e0141;

    public static int settings_server = 0x7f0e0142;

    public static int settings_server_desc = 0x7f0e0143;

    public static int settings_theme_dark = 0x7f0e0144;

    public static int settings_theme_follow_system = 0x7f0e0145;

    public static int settings_theme_light = 0x7f0e0146;

    public static int settings_title = 0x7f0e0147;

    public static int settings_unbound = 0x7f0e0148;

    public static int status_cancelled = 0x7f0e014b;

    public static int status_completed = 0x7f0e014c;

    public static int status_creating = 0x7f0e014d;

    public static int status_failed = 0x7f0e014e;

    public static int status_pending = 0x7f0e014f;

    public static int status_queued = 0x7f0e0150;

    public static int status_running = 0x7f0e0151;

    public static int status_waiting = 0x7f0e0152;

    public static int tab_config = 0x7f0e0156;

    public static int tab_log = 0x7f0e0157;

    public static int tab_overview = 0x7f0e0158;

    public static int task_count_format = 0x7f0e0159;

    public static int time_ago_days = 0x7f0e015b;

    public static int time_ago_hours = 0x7f0e015c;

    public static int time_ago_hours_short = 0x7f0e015d;

    public static int time_ago_just_now = 0x7f0e015e;

    public static int time_ago_minutes = 0x7f0e015f;

    public static int title_assistant_create = 0x7f0e016c;

    public static int title_assistant_detail = 0x7f0e016d;

    public static int title_assistants = 0x7f0e016e;

    public static int title_chat = 0x7f0e016f;

    public static int title_chat_sessions = 0x7f0e0170;

    public static int title_computers = 0x7f0e0171;

    public static int title_history = 0x7f0e0172;

    public static int title_inbox = 0x7f0e0173;

    public static int title_kanban = 0x7f0e0174;

    public static int title_kanban_view = 0x7f0e0175;

    public static int title_login = 0x7f0e0176;

    public static int title_my = 0x7f0e0177;

    public static int title_new_chat = 0x7f0e0178;

    public static int title_settings = 0x7f0e0179;

    public static int title_task_detail = 0x7f0e017a;

    public static int title_vnc = 0x7f0e017b;

    public static int title_workspace = 0x7f0e017c;

    public static int title_workspace_detail = 0x7f0e017d;

    public static int toast_download_failed = 0x7f0e017e;

    public static int toast_downloaded = 0x7f0e017f;

    public static int toast_message_copied = 0x7f0e0180;

    public static int update_check = 0x7f0e0183;

    public static int update_checking = 0x7f0e0184;

    public static int update_downloading = 0x7f0e0185;

    public static int update_error = 0x7f0e0186;

    public static int update_found = 0x7f0e0187;

    public static int update_install_guide = 0x7f0e0188;

    public static int update_latest = 0x7f0e0189;

    public static int update_now = 0x7f0e018a;

    public static int update_open_settings = 0x7f0e018b;

    public static int update_skip = 0x7f0e018c;

    public static int update_title = 0x7f0e018d;

    public static int workspace_binary_preview_unavailable = 0x7f0e018e;

    public static int workspace_empty_dir = 0x7f0e018f;

    public static int workspace_group_unknown_node = 0x7f0e0190;

    public static int workspace_image_decode_failed = 0x7f0e0191;

    public static int workspace_search_empty = 0x7f0e0192;

    public static int workspace_search_hint = 0x7f0e0193;

    private string() {
    }
  }

  public static final class xml {
    public static int file_paths = 0x7f110000;

    private xml() {
    }
  }
}
