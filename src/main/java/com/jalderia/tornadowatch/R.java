package com.jalderia.tornadowatch;

/**
 * Resource IDs for the Tornado Watch app.
 */
public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f050006;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int car_app_name = 0x7f0a000a;
        private string() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f030008;
        private color() {}
    }

    public static final class style {
        public static int Theme_TornadoWatch = 0x7f0b000f;
        private style() {}
    }

    public static final class xml {
        public static int automotive_app_desc = 0x7f0d0000;
        private xml() {}
    }
}
