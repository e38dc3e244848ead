package com.bravario.sacapp;

/** Application-specific resources */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int black = 0x7f050021;

    public static final int ic_launcher_main_background = 0x7f05006e;

    public static final int purple_200 = 0x7f05024b;

    public static final int purple_500 = 0x7f05024c;

    public static final int purple_700 = 0x7f05024d;

    public static final int teal_200 = 0x7f05025b;

    public static final int teal_700 = 0x7f05025c;

    public static final int white = 0x7f050262;
  }

  public static final class drawable {
    private drawable() {}

    public static final int ic_alert = 0x7f07007c;

    public static final int ic_launcher_background = 0x7f07007f;

    public static final int ic_launcher_foreground = 0x7f070080;

    public static final int ic_random_spot = 0x7f070088;

    public static final int img_energy = 0x7f070089;

    public static final int img_shoes = 0x7f07008a;

    public static final int splashicon = 0x7f0700b4;
  }

  public static final class id {
    private id() {}

    public static final int ctrlActivityIndicator = 0x7f08008e;

    public static final int progressBar = 0x7f080156;

    public static final int textView = 0x7f0801b9;

    public static final int webview = 0x7f0801e0;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_loading = 0x7f0b001c;

    public static final int activity_main = 0x7f0b001d;

    public static final int splash = 0x7f0b0068;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher_main = 0x7f0d0000;

    public static final int ic_launcher_main_foreground = 0x7f0d0001;

    public static final int ic_launcher_main_round = 0x7f0d0002;
  }

  public static final class string {
    private string() {}

    public static final int EnergyLittleAlert = 0x7f100000;

    public static final int NotificationTitle = 0x7f100001;

    public static final int Workout500mAlert = 0x7f100002;

    public static final int WorkoutBatteryAlert = 0x7f100003;

    public static final int WorkoutEnergyAlert = 0x7f100004;

    public static final int app_name = 0x7f100021;

    public static final int channel_description = 0x7f100025;

    public static final int channel_name = 0x7f100026;

    public static final int default_web_client_id = 0x7f10003f;

    public static final int gcm_defaultSenderId = 0x7f100048;

    public static final int google_api_key = 0x7f100049;

    public static final int google_app_id = 0x7f10004a;

    public static final int google_crash_reporting_api_key = 0x7f10004b;

    public static final int google_storage_bucket = 0x7f10004c;

    public static final int jsAddLocationWhileBackground = 0x7f100050;

    public static final int jsBridgeBaseInit = 0x7f100051;

    public static final int jsGetCurrentPosition = 0x7f100052;

    public static final int jsNativeCallback = 0x7f100053;

    public static final int jsPressBackButton = 0x7f100054;

    public static final int jsSetBackground = 0x7f100055;

    public static final int jsSetPermissionGranted = 0x7f100056;

    public static final int project_id = 0x7f1000b7;
  }

  public static final class style {
    private style() {}

    public static final int Theme_AppCompat_Light_NoActionBar_FullScreen = 0x7f1101ed;

    public static final int Theme_SACApp = 0x7f11023f;
  }

  public static final class xml {
    private xml() {}

    public static final int backup_rules = 0x7f130000;

    public static final int data_extraction_rules = 0x7f130001;
  }
}
