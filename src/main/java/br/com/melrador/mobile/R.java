package br.com.melrador.mobile;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070060;
        public static int rn_edit_text_material = 0x7f070075;
        public static int splashscreen_logo = 0x7f070076;

        private drawable() {}
    }

    public static final class integer {
        public static int react_native_dev_server_port = 0x7f090004;

        private integer() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class color {
        public static int colorPrimary = 0x7f05002d;
        public static int colorPrimaryDark = 0x7f05002e;
        public static int splashscreen_background = 0x7f05005b;

        private color() {}
    }

    public static final class string {

        public static int react_native_dev_server_ip = 0x7f0e0058;
        public static int app_name = 0x7f0e001d;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0007;
        public static int Theme_App_SplashScreen = 0x7f0f0104;

        private style() {}
    }
}
