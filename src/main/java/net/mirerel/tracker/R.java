package net.mirerel.tracker;

public final class R {
  private R() {}

  public static final class color {
    public static int box_stroke_color = 0x7f060022;

    public static int chip_background = 0x7f060031;

    public static int chip_text = 0x7f060032;

    public static int ic_launcher_background = 0x7f06006e;

    public static int tracker_accent = 0x7f060315;

    public static int tracker_accent_bright = 0x7f060316;

    public static int tracker_bg = 0x7f060317;

    public static int tracker_border = 0x7f060318;

    public static int tracker_border_soft = 0x7f060319;

    public static int tracker_card_stroke = 0x7f06031a;

    public static int tracker_error = 0x7f06031b;

    public static int tracker_input_bg = 0x7f06031c;

    public static int tracker_ok = 0x7f06031d;

    public static int tracker_on_accent = 0x7f06031e;

    public static int tracker_panel = 0x7f06031f;

    public static int tracker_panel_elevated = 0x7f060320;

    public static int tracker_text = 0x7f060321;

    public static int tracker_text_muted = 0x7f060322;

    private color() {}
  }

  public static final class dimen {
    public static int content_horizontal_margin = 0x7f07005d;

    public static int login_card_max_width = 0x7f07009f;

    private dimen() {}
  }

  public static final class drawable {
    public static int ic_fingerprint = 0x7f0800a6;

    public static int ic_notification = 0x7f0800af;

    public static int login_background = 0x7f0800b2;

    public static int login_bg = 0x7f0800b3;

    private drawable() {}
  }

  public static final class id {
    public static int biometricButton = 0x7f0a005e;

    public static int biometricCheckbox = 0x7f0a005f;

    public static int buttonChooseSound = 0x7f0a0066;

    public static int buttonDefaultSound = 0x7f0a0067;

    public static int chipAdminDashboard = 0x7f0a0077;

    public static int chipAlerts = 0x7f0a0078;

    public static int chipDashboard = 0x7f0a0079;

    public static int chipMap = 0x7f0a007a;

    public static int contentContainer = 0x7f0a0088;

    public static int loginError = 0x7f0a0103;

    public static int loginPanel = 0x7f0a0104;

    public static int loginSubtitle = 0x7f0a0105;

    public static int navChips = 0x7f0a0142;

    public static int passwordInput = 0x7f0a016f;

    public static int passwordLayout = 0x7f0a0170;

    public static int signInButton = 0x7f0a01a4;

    public static int soundSummary = 0x7f0a01ad;

    public static int switchHighPriority = 0x7f0a01c6;

    public static int switchNotificationsEnabled = 0x7f0a01c7;

    public static int switchVibrate = 0x7f0a01c8;

    public static int usePasswordButton = 0x7f0a01ff;

    public static int usernameInput = 0x7f0a0200;

    public static int usernameLayout = 0x7f0a0201;

    public static int webPanel = 0x7f0a020b;

    public static int webView = 0x7f0a020c;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0d001c;

    public static int activity_notification_settings = 0x7f0d001d;

    public static int panel_login = 0x7f0d006a;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_foreground = 0x7f0f0001;

    public static int ic_launcher_round = 0x7f0f0002;

    private mipmap() {}
  }

  public static final class string {
    public static int admindashboard = 0x7f12001b;

    public static int alerts = 0x7f12001c;

    public static int app_name = 0x7f12001e;

    public static int app_update_confirm = 0x7f12001f;

    public static int app_update_download_failed = 0x7f120020;

    public static int app_update_downloading = 0x7f120021;

    public static int app_update_later = 0x7f120022;

    public static int app_update_message = 0x7f120023;

    public static int app_update_title = 0x7f120024;

    public static int biometric_not_available = 0x7f120026;

    public static int biometric_subtitle = 0x7f120027;

    public static int biometric_unlock = 0x7f120028;

    public static int choose_sound = 0x7f120039;

    public static int dashboard = 0x7f12004e;

    public static int default_sound = 0x7f120050;

    public static int enable_biometric = 0x7f120051;

    public static int gcm_defaultSenderId = 0x7f12005f;

    public static int google_api_key = 0x7f120063;

    public static int google_app_id = 0x7f120064;

    public static int google_crash_reporting_api_key = 0x7f120065;

    public static int google_storage_bucket = 0x7f120066;

    public static int login_failed = 0x7f12006a;

    public static int login_subtitle = 0x7f12006b;

    public static int login_title = 0x7f12006c;

    public static int map = 0x7f12007d;

    public static int network_error = 0x7f1200d2;

    public static int notification_settings_hint = 0x7f1200d3;

    public static int notification_settings_title = 0x7f1200d4;

    public static int notification_sound = 0x7f1200d5;

    public static int notifications_enabled = 0x7f1200d6;

    public static int notifications_high_priority = 0x7f1200d7;

    public static int notifications_vibrate = 0x7f1200d8;

    public static int password = 0x7f1200d9;

    public static int project_id = 0x7f1200df;

    public static int rate_limited = 0x7f1200e0;

    public static int session_expired = 0x7f1200e5;

    public static int sign_in = 0x7f1200e8;

    public static int signing_in = 0x7f1200e9;

    public static int sound_save_failed = 0x7f1200ea;

    public static int use_password_instead = 0x7f1200ec;

    public static int username = 0x7f1200ed;

    private string() {}
  }

  public static final class style {
    public static int Theme_TrackerControl = 0x7f130274;

    public static int Widget_Tracker_Button = 0x7f130467;

    public static int Widget_Tracker_Card = 0x7f130468;

    public static int Widget_Tracker_CheckBox = 0x7f130469;

    public static int Widget_Tracker_TextInputLayout = 0x7f13046a;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f150000;

    public static int network_security_config = 0x7f150001;

    private xml() {}
  }
}
