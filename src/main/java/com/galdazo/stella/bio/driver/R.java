package com.galdazo.stella.bio.driver;

public final class R {
    public static final class xml {
        public static final int device_filter = 0x7f130000;
    }
}
