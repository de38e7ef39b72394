package com.selvirel.customer;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_bg = 0x7f070090;
        public static int ic_launcher_fg = 0x7f070091;
        public static int ic_notif_selvirel = 0x7f070099;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        private string() {}
    }

    public static final class style {
        public static int Theme_MySelvirel = 0x7f100274;
        private style() {}
    }
}
