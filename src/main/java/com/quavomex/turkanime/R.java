package com.quavomex.turkanime;

/**
 * Kaynak kimlikleri (build aracı tarafından üretilir, elle dokunmayın).
 */
public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class id {
        private id() {}
        public static int webview = 0x7f0800b4;
        public static int yenile = 0x7f0800b7;
        public static int ilerleme = 0x7f08005d;
        public static int tamEkranKutu = 0x7f0800a0;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
    }

    public static final class style {
        private style() {}
        public static int AppTheme_NoActionBar = 0x7f0e0005;
    }

    public static final class color {
        private color() {}
        public static int arka = 0x7f05001d;
        public static int vurgu = 0x7f05005a;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }
}
