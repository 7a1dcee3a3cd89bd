package kr.melnetra.gwiro;

public final class R {
  private R() {}

  public static final class color {
    public static int accent = 2131034137;
    public static int accent2 = 2131034138;
    public static int accent_dim = 2131034139;
    public static int accent_rim = 2131034142;
    public static int accent_sunk = 2131034143;
    public static int accent_text = 2131034144;
    public static int bg = 2131034151;
    public static int brass = 2131034152;
    public static int brass_line = 2131034153;
    public static int data = 2131034168;
    public static int dim = 2131034207;
    public static int down = 2131034212;
    public static int hint = 2131034219;
    public static int ic_launcher_bg = 2131034220;
    public static int line = 2131034221;
    public static int line2 = 2131034222;
    public static int muted = 2131034877;
    public static int ok = 2131034881;
    public static int panel = 2131034882;
    public static int panel2 = 2131034883;
    public static int row = 2131034894;
    public static int sunken = 2131034899;
    public static int text = 2131034906;
    public static int warn = 2131034909;
    public static int white = 2131034910;
    private color() {}
  }

  public static final class drawable {
    public static int bg_banner = 2131165305;
    public static int bg_card = 2131165306;
    public static int bg_input = 2131165307;
    public static int bg_menu = 2131165308;
    public static int bg_play = 2131165309;
    public static int bg_round_btn = 2131165310;
    public static int bg_row = 2131165311;
    public static int bg_tag = 2131165312;
    public static int bg_thumb = 2131165313;
    public static int ic_back15 = 2131165328;
    public static int ic_fwd15 = 2131165337;
    public static int ic_launcher_fg = 2131165339;
    public static int ic_more = 2131165343;
    public static int ic_next = 2131165348;
    public static int ic_pause = 2131165349;
    public static int ic_play = 2131165350;
    public static int ic_refresh = 2131165351;
    public static int ic_wave = 2131165353;
    public static int media3_notification_small_icon = 2131165450;
    private drawable() {}
  }

  public static final class font {
    public static int pretendard = 2131230720;
    public static int pretendard_bold = 2131230721;
    public static int pretendard_regular = 2131230722;
    public static int pretendard_semibold = 2131230723;
    private font() {}
  }

  public static final class id {
    public static int banner = 2131296338;
    public static int banner_go = 2131296339;
    public static int banner_text = 2131296340;
    public static int busy = 2131296348;
    public static int code = 2131296367;
    public static int empty = 2131296415;
    public static int error = 2131296421;
    public static int go = 2131296444;
    public static int list = 2131296479;
    public static int m_clear = 2131296483;
    public static int m_logout = 2131296484;
    public static int m_refresh = 2131296485;
    public static int m_site = 2131296486;
    public static int m_sort = 2131296487;
    public static int m_sort_new = 2131296488;
    public static int m_sort_old = 2131296489;
    public static int m_sort_todo = 2131296490;
    public static int m_update = 2131296491;
    public static int m_wifi = 2131296492;
    public static int meta = 2131296520;
    public static int more = 2131296529;
    public static int pl_art = 2131296599;
    public static int pl_auto = 2131296600;
    public static int pl_back = 2131296601;
    public static int pl_cur = 2131296602;
    public static int pl_dur = 2131296603;
    public static int pl_fwd = 2131296604;
    public static int pl_next = 2131296605;
    public static int pl_play = 2131296606;
    public static int pl_seek = 2131296607;
    public static int pl_speed = 2131296608;
    public static int pl_sub = 2131296609;
    public static int pl_title = 2131296610;
    public static int player = 2131296611;
    public static int player_root = 2131296612;
    public static int progress = 2131296617;
    public static int root = 2131296629;
    public static int swipe = 2131296688;
    public static int tags = 2131296703;
    public static int thumb = 2131296720;
    public static int title = 2131296722;
    public static int toolbar = 2131296726;
    public static int top = 2131296727;
    private id() {}
  }

  public static final class layout {
    public static int activity_login = 2131492892;
    public static int activity_main = 2131492893;
    public static int item_row = 2131492912;
    public static int view_player = 2131492991;
    private layout() {}
  }

  public static final class menu {
    public static int menu_main = 2131623936;
    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131689472;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131820572;
    public static int auto_next = 2131820574;
    public static int cd_back15 = 2131820588;
    public static int cd_fwd15 = 2131820589;
    public static int cd_more = 2131820590;
    public static int cd_next = 2131820591;
    public static int cd_pause = 2131820592;
    public static int cd_play = 2131820593;
    public static int cd_speed = 2131820594;
    public static int cmd_back15 = 2131820599;
    public static int cmd_fwd15 = 2131820600;
    public static int cmd_next = 2131820601;
    public static int empty_list = 2131820603;
    public static int login_go = 2131820638;
    public static int login_hint = 2131820639;
    public static int login_title = 2131820640;
    public static int menu_clear = 2131820685;
    public static int menu_logout = 2131820686;
    public static int menu_refresh = 2131820687;
    public static int menu_site = 2131820688;
    public static int menu_sort = 2131820689;
    public static int menu_update = 2131820690;
    public static int menu_wifi = 2131820691;
    public static int notif_channel = 2131820754;
    public static int skip_sec = 2131820766;
    public static int sort_new = 2131820767;
    public static int sort_old = 2131820768;
    public static int sort_todo = 2131820769;
    public static int speed_default = 2131820770;
    public static int time_zero = 2131820772;
    public static int update_banner = 2131820773;
    public static int update_get = 2131820774;
    private string() {}
  }

  public static final class style {
    public static int Text_Body = 2131886483;
    public static int Text_Brand = 2131886484;
    public static int Text_Data = 2131886485;
    public static int Text_RowTitle = 2131886486;
    public static int Text_Tag = 2131886487;
    public static int Theme_Gwiro = 2131886641;
    public static int Widget_Gwiro_Chip = 2131886919;
    public static int Widget_Gwiro_PopupMenu = 2131886920;
    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2132017152;
    public static int data_extraction_rules = 2132017153;
    private xml() {}
  }
}
