package com.dratelio.app;

public final class R {
    private R() {}

    public static final class array {
        public static int bundled_libs = 0x7f010000;
        public static int load_local_libs = 0x7f010001;
        public static int qt_libs = 0x7f010002;

        private array() {}
    }

    public static final class color {
        public static int colorAccent = 0x7f030004;
        public static int colorBackground = 0x7f030005;
        public static int colorOnBackground = 0x7f030006;
        public static int colorOnPrimary = 0x7f030007;
        public static int colorOnSecondary = 0x7f030008;
        public static int colorOnSurface = 0x7f030009;
        public static int colorPrimary = 0x7f03000a;
        public static int colorPrimaryDark = 0x7f03000b;
        public static int colorSurface = 0x7f03000c;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f050006;

        private drawable() {}
    }

    public static final class raw {
        public static int server = 0x7f090000;

        private raw() {}
    }

    public static final class string {
        public static int app_description = 0x7f0a0001;
        public static int app_name = 0x7f0a0002;
        public static int bundle_local_qt_libs = 0x7f0a0003;
        public static int fatal_error_msg = 0x7f0a000b;
        public static int static_init_classes = 0x7f0a000c;
        public static int system_libs_prefix = 0x7f0a000e;
        public static int use_local_qt_libs = 0x7f0a000f;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0000;
        public static int network_security_config = 0x7f0d0001;
        public static int qtprovider_paths = 0x7f0d0002;

        private xml() {}
    }
}
