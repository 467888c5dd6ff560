package tv.lanvevio.vipn;

public final class R {
    private R() {}

    public static final class drawable {
        public static int banner = 2131165186;
        public static int bg_default = 2131165187;
        public static int card_fav = 2131165188;
        public static int card_hist = 2131165189;
        public static int card_live = 2131165190;
        public static int card_new = 2131165191;
        public static int card_series = 2131165192;
        public static int card_vod = 2131165193;
        public static int ic_bell = 2131165296;
        public static int ic_gear = 2131165303;
        public static int ic_key = 2131165304;
        public static int ic_out = 2131165305;
        public static int ic_power = 2131165306;
        public static int ic_reload = 2131165307;
        public static int ic_search = 2131165308;
        public static int ic_star = 2131165309;
        public static int logo_default = 2131165310;
        public static int logo_splash = 2131165311;
        public static int lx_mark = 2131165312;
        public static int lx_spin = 2131165313;
        public static int splash_bg = 2131165327;
        public static int theme_fire = 2131165328;
        public static int theme_forest = 2131165329;
        public static int theme_gold = 2131165330;
        public static int theme_ice = 2131165331;
        public static int theme_ocean = 2131165332;
        public static int theme_snow = 2131165333;
        public static int theme_steam = 2131165334;
        public static int theme_storm = 2131165335;
        public static int theme_violet = 2131165336;

        private drawable() {}
    }

    public static final class font {
        public static int cairo_black = 2131230720;
        public static int cairo_bold = 2131230721;
        public static int cairo_regular = 2131230722;
        public static int cairo_w600 = 2131230723;
        public static int cairo_w800 = 2131230724;

        private font() {}
    }

    public static final class id {
        public static int lx_af = 2131296386;
        public static int lx_cls = 2131296387;
        public static int lx_key = 2131296388;

        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689473;
        public static int gcm_defaultSenderId = 2131689554;
        public static int google_api_key = 2131689555;
        public static int google_app_id = 2131689556;
        public static int google_crash_reporting_api_key = 2131689557;
        public static int google_storage_bucket = 2131689558;
        public static int project_id = 2131689559;

        private string() {}
    }

    public static final class style {
        public static int LxAnim = 2131755040;
        public static int LxTheme = 2131755041;
        public static int LxTheme_Splash = 2131755042;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2131886080;

        private xml() {}
    }
}
