package com.dalbedex.android_tv;

/** @noinspection CleanUpUnusedResources*/
public final class R {
  private R() {}

  /** @noinspection CleanUpUnusedResources*/
  public static final class bool {
    public static int useLauncher = 2131034115;

    public static int useLeanbackLauncher = 2131034116;

    private bool() {}
  }

  /** @noinspection CleanUpUnusedResources*/
  public static final class color {
    public static int activity_background_color = 2131099675;

    public static int blue_border_color = 2131099682;

    public static int blue_text_color = 2131099683;

    public static int border_color = 2131099684;

    public static int dark_gray = 2131099699;

    public static int ic_launcher_background = 2131099755;

    public static int ic_logo_background = 2131099756;

    public static int ic_logo_tv_background = 2131099757;

    public static int text_view_black_color = 2131100432;

    public static int text_view_blue_background_color = 2131100433;

    public static int text_view_transparent_color = 2131100434;

    public static int text_view_white_color = 2131100435;

    private color() {}
  }

  /** @noinspection CleanUpUnusedResources*/
  public static final class dimen {
    public static int dimen_16dp = 2131165326;

    public static int dimen_18sp = 2131165327;

    public static int dimen_200dp = 2131165328;

    public static int dimen_20dp = 2131165329;

    public static int dimen_20sp = 2131165330;

    public static int dimen_22sp = 2131165331;

    public static int dimen_24dp = 2131165332;

    public static int dimen_26dp = 2131165333;

    public static int dimen_28dp = 2131165334;

    public static int dimen_28sp = 2131165335;

    public static int dimen_30dp = 2131165336;

    public static int dimen_32dp = 2131165337;

    public static int dimen_32sp = 2131165338;

    public static int dimen_34dp = 2131165339;

    public static int dimen_36dp = 2131165340;

    public static int dimen_38dp = 2131165341;

    public static int dimen_40dp = 2131165342;

    public static int dimen_42dp = 2131165343;

    public static int dimen_44dp = 2131165344;

    public static int dimen_64dp = 2131165345;

    public static int dimen_84dp = 2131165346;

    public static int dimen_8dp = 2131165347;

    public static int global_size = 2131165388;

    private dimen() {}
  }

  /** @noinspection CleanUpUnusedResources*/
  public static final class drawable {
    public static int black_image = 2131230841;

    public static int blue_text_view_border = 2131230842;

    public static int ic_network = 2131230954;

    public static int ic_notification = 2131230955;

    public static int ic_signalr = 2131230957;

    public static int pngwing = 2131231106;

    public static int text_view_border = 2131231108;

    public static int timer_ring = 2131231109;

    public static int wifi = 2131231112;

    private drawable() {}
  }

  /** @noinspection CleanUpUnusedResources*/
  public static final class id {
    public static int QR_code = 2131361799;

    public static int agent_ip = 2131361865;

    public static int assign_title = 2131361877;

    public static int browser = 2131361894;

    public static int btn_assign = 2131361895;

    public static int btn_container = 2131361896;

    public static int constraint_layout_of_playback = 2131361924;

    public static int container_ips = 2131361926;

    public static int editText_ip = 2131361973;

    public static int editText_port = 2131361974;

    public static int empty_playlist = 2131361979;

    public static int empty_text = 2131361980;

    public static int files_uploaded = 2131362040;

    public static int firstSwitchContainer = 2131362045;

    public static int fragment_container = 2131362058;

    public static int guideline = 2131362070;

    public static int guideline2 = 2131362071;

    public static int guideline_bottom = 2131362072;

    public static int guideline_center = 2131362073;

    public static int guideline_end = 2131362074;

    public static int guideline_start = 2131362075;

    public static int guideline_top = 2131362076;

    public static int hostNameContainer = 2131362084;

    public static int image = 2131362090;

    public static int infoContainer = 2131362095;

    public static int iv_connectionProblem = 2131362101;

    public static int iv_serverProblem = 2131362102;

    public static int loaded_file_size = 2131362115;

    public static int locationName = 2131362116;

    public static int logo = 2131362117;

    public static int message = 2131362146;

    public static int origin_root = 2131362216;

    public static int pairing_root = 2131362221;

    public static int pdf = 2131362230;

    public static int player = 2131362234;

    public static int port_container = 2131362236;

    public static int progress = 2131362240;

    public static int progress_bar = 2131362241;

    public static int progress_bar_horizontal = 2131362242;

    public static int rss = 2131362256;

    public static int secondSwitchContainer = 2131362277;

    public static int second_step_tv = 2131362278;

    public static int server_ip = 2131362282;

    public static int split_container = 2131362303;

    public static int split_content_container = 2131362304;

    public static int split_first_lane = 2131362305;

    public static int split_second_lane = 2131362306;

    public static int swipeDetectingLayout = 2131362328;

    public static int textViewHttpOrSsl = 2131362350;

    public static int textViewIpAddressOrHostName = 2131362351;

    public static int third_step_tv = 2131362362;

    public static int timerOverlay = 2131362364;

    public static int timerTextView = 2131362365;

    public static int title = 2131362366;

    public static int toggleHttpOrSsl = 2131362370;

    public static int toggleIpAddressOrHostname = 2131362371;

    public static int transitionView = 2131362377;

    public static int tvTimerValue = 2131362384;

    public static int tv_assignCode = 2131362385;

    public static int tv_default_port = 2131362386;

    public static int tv_items_amount = 2131362387;

    public static int tv_items_size_installed_mb = 2131362388;

    public static int tv_items_size_mb_value = 2131362389;

    public static int tv_out_of = 2131362390;

    public static int tv_title = 2131362391;

    public static int tv_total_mb = 2131362392;

    public static int tv_version_indicator = 2131362393;

    public static int vBrowser = 2131362399;

    public static int vProgress = 2131362400;

    public static int version = 2131362401;

    public static int webview_player_view = 2131362413;

    public static int youtubeWebView = 2131362424;

    public static int youtube_player = 2131362425;

    public static int youtube_player_view_layout = 2131362426;

    private id() {}
  }

  /** @noinspection CleanUpUnusedResources*/
  public static final class layout {
    public static int activity_assign = 2131558428;

    public static int activity_assign_code = 2131558429;

    public static int activity_main = 2131558430;

    public static int activity_origin = 2131558431;

    public static int activity_splash = 2131558432;

    public static int activity_wait = 2131558433;

    public static int activity_web_view = 2131558434;

    public static int custom_identify_dialog_layout = 2131558436;

    public static int demonstration_fragment = 2131558437;

    public static int fragment_demonstration = 2131558463;

    public static int fragment_license_expired = 2131558464;

    public static int view_browser = 2131558545;

    public static int view_split_video = 2131558546;

    public static int view_ywebplayer = 2131558547;

    private layout() {}
  }

  /** @noinspection CleanUpUnusedResources*/
  public static final class mipmap {
    public static int ic_launcher_foreground = 2131689472;

    public static int ic_logo_tv = 2131689473;

    public static int ic_logo_tv_foreground = 2131689474;

    private mipmap() {}
  }

  /** @noinspection CleanUpUnusedResources*/
  public static final class string {
    public static int app_name = 2131886108;

    public static int assign = 2131886110;

    public static int assign_code_sub_title = 2131886111;

    public static int assign_code_title = 2131886112;

    public static int assign_page_title = 2131886113;

    public static int com_google_firebase_crashlytics_mapping_file_id = 2131886131;

    public static int default_http_port_numbers = 2131886133;

    public static int default_https_port_numbers = 2131886134;

    public static int default_port = 2131886136;

    public static int digit_0 = 2131886137;

    public static int digit_1 = 2131886138;

    public static int download_error_trying_again = 2131886139;

    public static int error_pdf_file_null = 2131886159;

    public static int gcm_defaultSenderId = 2131886215;

    public static int google_api_key = 2131886216;

    public static int google_app_id = 2131886217;

    public static int google_crash_reporting_api_key = 2131886218;

    public static int google_storage_bucket = 2131886219;

    public static int hostname = 2131886221;

    public static int ip_address = 2131886223;

    public static int license_expiration_message = 2131886225;

    public static int license_expiration_notification = 2131886226;

    public static int mb = 2131886265;

    public static int out_of = 2131886334;

    public static int please_assign_playlist = 2131886340;

    public static int port = 2131886341;

    public static int project_id = 2131886342;

    public static int second_step_assign = 2131886347;

    public static int third_step_assign = 2131886351;

    public static int version_template = 2131886352;

    private string() {}
  }

  /** @noinspection CleanUpUnusedResources*/
  public static final class style {
    public static int Theme_Mawi = 2131952278;

    private style() {}
  }

  /** @noinspection CleanUpUnusedResources*/
  public static final class xml {
    public static int network_security_config = 2132082688;

    private xml() {}
  }
}
