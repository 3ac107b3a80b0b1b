package dev.obtarex.corekeeper;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static int app_icon = 0x7F030000;
        public static int app_icon_round = 0x7F030001;
        public static int ic_launcher_background = 0x7F030002;
        public static int ic_launcher_foreground = 0x7F030003;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7F040005;
    }
}
