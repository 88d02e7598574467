package xyz.oblavan.app;

/**
 * AAPT biçiminde kaynak kimlikleri: 0xPPTTEEEE (paket, tür, kayıt).
 */
public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name         = 0x7f0c0001;
        public static int download_channel = 0x7f0c000d;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f050056;
        public static int logo                   = 0x7f050057;
    }

    public static final class color {
        private color() {}
        public static int black   = 0x7f030002;
        public static int icon_bg = 0x7f03000d;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_Oblavan = 0x7f0d002d;
    }
}
