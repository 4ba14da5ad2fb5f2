package com.lansabex.keepalive;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int amin_pic = 2131623936;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_settings = 2131165423;

        private drawable() {
        }
    }
}
