package ru.melvarex.boltun;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int boltun_accent = 0x7f010000;
        public static int boltun_text = 0x7f010001;
        public static int boltun_window = 0x7f010002;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_boltun_mark = 0x7f020000;
    }
    public static final class style {
        private style() {}
        public static int Theme_Boltun = 0x7f030000;
    }
}
