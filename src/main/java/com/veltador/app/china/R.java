package com.veltador.app.china;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f080000;
        public static int ic_launcher_round = 0x7f080003;
        public static int ic_launcher_ring  = 0x7f080002;
        public static int ic_launcher_zen   = 0x7f080004;
        public static int ic_launcher_cadence = 0x7f080001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background         = 0x7f040009;
        public static int ic_launcher_foreground         = 0x7f04000b;
        public static int ic_launcher_ring_foreground    = 0x7f04000c;
        public static int ic_launcher_zen_foreground     = 0x7f04000d;
        public static int ic_launcher_cadence_foreground = 0x7f04000a;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }

    public static final class xml {
        private xml() {}
        public static int locales_config = 0x7f0c0000;
    }
}
