package com.ixnelin.saudi.flutter_driving_care;

public final class R {

    public static final class drawable {
        public static int launch_background = 2131099654;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;

        private mipmap() {
        }
    }

    public static final class string {
        public static int accessibility_service_description = 2131427328;
        public static int app_name = 2131427330;

        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131492864;
        public static int NormalTheme = 2131492865;

        private style() {
        }
    }

    public static final class xml {
        public static int accessibility_service_config = 2131623936;

        private xml() {
        }
    }

    private R() {
    }
}
