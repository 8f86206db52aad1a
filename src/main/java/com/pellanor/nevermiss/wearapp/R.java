package com.pellanor.nevermiss.wearapp;

public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_launcher        = 0x7f04001b;
        public static int ic_notification    = 0x7f04001c;

        private drawable() {}
    }

    public static final class style {
        public static int Theme_NeverMiss_Wear = 0x7f090005;

        private style() {}
    }
}
