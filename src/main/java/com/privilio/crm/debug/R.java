package com.privilio.crm.debug;

/** Resource IDs for this package. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f050007;
        public static int ic_launcher_foreground = 0x7f050008;
        public static int ic_launcher_privilio_foreground = 0x7f050006;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {}
    }

    public static final class color {
        public static int brand_teal = 0x7f030002;
        public static int ic_launcher_background = 0x7f030005;

        private color() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0000;
        public static int network_security_config = 0x7f0d0001;

        private xml() {}
    }

    public static final class style {
        public static int Theme_PrivilioCrmDebug = 0x7f0b0008;

        private style() {}
    }
}
