package com.galnodex.xgnotification;

public final class R {
    public static final class mipmap{
        public static final int ic_launcher = 0x7f0a0000;
        public static final int ic_launcher_round = 0x7f0a0001;
    }
    public static final class drawable {
        public static final int ic_launcher_background = 0x7f06005d;
        public static  final int ic_launcher_foreground=0x7f06005e;
    }
    public static final class string {
        public static final int app_name = 0x7f0b0020;
    }
    public static final class color {
        public static final int colorAccent = 0x7f040026;
        public static final int colorPrimary = 0x7f040027;
        public static final int colorPrimaryDark = 0x7f040028;
    }
}
