package com.dorvevex.agenda;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 2130837519;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int home_trail_background = 2130968597;
        public static int horse_running = 2130968598;
        public static int ic_launcher_foreground = 2130968605;
        public static int ic_paw_notification = 2130968606;
        public static int ic_paw_notification_large = 2130968607;
        public static int dorvevex_logo = 2130968621;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
    }

    public static final class raw {
        private raw() {
        }

        public static int dog_bark = 2131296256;
        public static int friendly_bark = 2131296258;
        public static int horse_neigh = 2131296259;
        public static int paw_chime = 2131296260;
        public static int puppy_yap = 2131296261;
    }

    public static final class string {
        private string() {
        }

        public static int gcm_defaultSenderId = 2131361819;
        public static int google_api_key = 2131361820;
        public static int google_app_id = 2131361821;
        public static int google_crash_reporting_api_key = 2131361822;
        public static int google_storage_bucket = 2131361823;
        public static int project_id = 2131361824;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131427328;
    }

    public static final class xml {
        private xml() {
        }

        public static int update_file_paths = 2131558400;
    }
}
