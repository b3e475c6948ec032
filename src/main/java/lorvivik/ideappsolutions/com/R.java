package lorvivik.ideappsolutions.com;

public final class R {
  private R() {}
  public static final class color {
    private color() {}

    public static int colorPrimary = 2131034181;
    public static int iconBackground = 2131034280;
    public static int splashscreen_background = 2131035194;
  }
  public static final class drawable {
    private drawable() {}

    public static int __node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131165224;
    public static int __node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131165225;
    public static int __node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131165226;
    public static int __node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131165227;
    public static int __node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131165228;
    public static int ic_launcher_background = 2131165357;
    public static int rn_edit_text_material = 2131165449;
    public static int splashscreen_logo = 2131165451;
  }
  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131296326;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
    public static int ic_launcher_background = 2131558401;
    public static int ic_launcher_foreground = 2131558402;
    public static int ic_launcher_monochrome = 2131558403;
    public static int ic_launcher_round = 2131558404;
  }
  public static final class raw {
    private raw() {}

    public static int alert = 2131689472;
    public static int brr = 2131689473;
    public static int cashier = 2131689474;
    public static int cat = 2131689475;
    public static int cricket = 2131689476;
    public static int echo = 2131689477;
    public static int epic_fail = 2131689478;
    public static int fight = 2131689479;
    public static int fuerza = 2131689482;
    public static int goat = 2131689483;
    public static int keep = 2131689484;
    public static int nuclear = 2131689485;
    public static int organ = 2131689486;
    public static int retro = 2131689487;
    public static int scream = 2131689488;
    public static int siren = 2131689489;
    public static int stab = 2131689490;
    public static int tic = 2131689491;
    public static int tl_default = 2131689492;
    public static int universe = 2131689493;
    public static int western = 2131689494;
  }
  public static final class string {
    private string() {}

    public static int app_name = 2131755039;
    public static int com_google_firebase_crashlytics_mapping_file_id = 2131755094;
    public static int com_google_firebase_crashlytics_version_control_info = 2131755095;
    public static int default_web_client_id = 2131755116;
    public static int expo_runtime_version = 2131755120;
    public static int firebase_database_url = 2131755128;
    public static int gcm_defaultSenderId = 2131755129;
    public static int google_api_key = 2131755130;
    public static int google_app_id = 2131755131;
    public static int google_crash_reporting_api_key = 2131755132;
    public static int google_storage_bucket = 2131755133;
    public static int project_id = 2131755257;
    public static int react_native_dev_server_ip = 2131755259;
  }
  public static final class style {
    private style() {}

    public static int AppTheme = 2131820557;
    public static int Theme_App_SplashScreen = 2131821146;
  }
}
