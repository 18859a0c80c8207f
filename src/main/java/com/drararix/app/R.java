package com.drararix.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int brand_gold=0x7f050021;

        public static int brand_red=0x7f050022;

        public static int gold_dark=0x7f050038;

        public static int gold_light=0x7f050039;

        public static int ink_900=0x7f05003c;

        public static int ink_950=0x7f05003d;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background=0x7f070062;

        public static int ic_launcher_foreground=0x7f070063;

        public static int ic_launcher_monochrome=0x7f070064;

        public static int splash=0x7f070073;

        public static int splash_icon=0x7f070074;

        public static int splash_tile=0x7f070075;
    }

    public static final class id {
        private id() {}

        public static int swipe_refresh=0x7f08009d;

        public static int webview=0x7f0800c3;
    }

    public static final class layout {
        private layout() {}

        public static int capacitor_bridge_layout_main=0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher=0x7f0c0000;

        public static int ic_launcher_round=0x7f0c0001;
    }

    public static final class string {
        private string() {}

        public static int app_name=0x7f0d001c;

        public static int custom_url_scheme=0x7f0d0024;

        public static int package_name=0x7f0d0026;

        public static int title_activity_main=0x7f0d0029;
    }

    public static final class style {
        private style() {}

        public static int AppTheme=0x7f0e0005;

        public static int AppTheme_NoActionBar=0x7f0e0006;

        public static int AppTheme_NoActionBarLaunch=0x7f0e0007;
    }

    public static final class xml {
        private xml() {}

        public static int config=0x7f100000;

        public static int file_paths=0x7f100001;
    }
}
