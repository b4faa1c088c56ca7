package com.tallato;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131296256;
        private string() {}
    }
    
    public static final class color {
        public static int white = 2130837512;
        public static int black = 2130837506;
        public static int iconBackground = 2130837509;
        private color() {}
    }
}
