package com.ixlevan.talaaghi;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;

    public static int gold = 0x7f050069;

    public static int purple = 0x7f050304;

    public static int statusBarColor = 0x7f05030b;

    public static int white = 0x7f050314;
  }

  public static final class drawable {
    private drawable() {}

    public static int close_button_background = 0x7f070081;

    public static int close_button_dialog_splash = 0x7f070082;

    public static int ic_launcher_background = 0x7f0700a9;

    public static int loading_icon = 0x7f0700b4;

    public static int splash = 0x7f0700fd;
  }

  public static final class font {
    private font() {}

    public static int vazir = 0x7f080000;
  }

  public static final class id {
    private id() {}

    public static int close_button = 0x7f09007c;

    public static int initial_loading_indicator = 0x7f0900eb;

    public static int loading_image = 0x7f0900fd;

    public static int splash_image_view = 0x7f0901a4;

    public static int swipe_refresh_layout = 0x7f0901bb;

    public static int textView2 = 0x7f0901d3;

    public static int webview = 0x7f090200;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0c001c;

    public static int dialog_splash = 0x7f0c002d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_background = 0x7f0e0001;

    public static int ic_launcher_foreground = 0x7f0e0002;

    public static int ic_launcher_monochrome = 0x7f0e0003;

    public static int ic_launcher_round = 0x7f0e0004;

    public static int ic_launcher_round_background = 0x7f0e0005;

    public static int ic_launcher_round_foreground = 0x7f0e0006;

    public static int ic_launcher_round_monochrome = 0x7f0e0007;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001c;

    public static int close_button_text = 0x7f11002f;

    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f110030;

    public static int gcm_defaultSenderId = 0x7f110049;

    public static int google_api_key = 0x7f11004a;

    public static int google_app_id = 0x7f11004b;

    public static int google_crash_reporting_api_key = 0x7f11004c;

    public static int google_storage_bucket = 0x7f11004d;

    public static int project_id = 0x7f1100ba;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_Talaaghi = 0x7f12007b;

    public static int Theme_App_Starting = 0x7f120213;

    public static int Theme_Talaaghi = 0x7f120280;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f140000;

    public static int data_extraction_rules = 0x7f140001;

    public static int network_security_config = 0x7f140003;
  }
}
