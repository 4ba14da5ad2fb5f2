package com.lansabex.testdemo;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int amin_pic = 0x7F0E0000;
        private mipmap() {
        }
    }
}
