package com.torbetec.app;

public final class R {

    public static final class color {
        public static int activityBackground = 2131034139;
        public static int colorPrimary = 2131034162;
        public static int iconBackground = 2131034227;
        public static int splashscreen_background = 2131035069;

        private color() {
        }
    }

    public static final class drawable {
        public static int assets_apppreview = 2131165303;
        public static int assets_icon = 2131165304;
        public static int assets_lockup = 2131165305;
        public static int assets_wmdemolandscape = 2131165306;
        public static int assets_wmdemoportrait = 2131165307;
        public static int assets_wmgradblack = 2131165308;
        public static int assets_wmgradwhite = 2131165309;
        public static int ic_launcher_background = 2131165361;
        public static int rn_edit_text_material = 2131165452;
        public static int splashscreen_logo = 2131165453;

        private drawable() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131296326;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int keep = 2131755008;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131820573;
        public static int react_native_dev_server_ip = 2131820786;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886093;
        public static int Theme_App_SplashScreen = 2131886682;

        private style() {
        }
    }

    public static final class xml {
        public static int device_filter = 2132017154;

        private xml() {
        }
    }

    private R() {
    }
}
