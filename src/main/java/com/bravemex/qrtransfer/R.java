package com.bravemex.qrtransfer;

public final class R {
    private R() {}

    public static final class string {
        public static int allow_camera = 2131558427;
        public static int app_name = 2131558429;
        public static int chunks_progress = 2131558437;
        public static int done_detail = 2131558456;
        public static int done_title = 2131558457;
        public static int eta = 2131558458;
        public static int failed_title = 2131558459;
        public static int finishing = 2131558460;
        public static int manifest_ok = 2131558461;
        public static int manifest_wait = 2131558462;
        public static int new_stream = 2131558463;
        public static int no_app_to_open = 2131558464;
        public static int open = 2131558465;
        public static int open_settings = 2131558466;
        public static int permission_detail = 2131558467;
        public static int permission_title = 2131558468;
        public static int receive_another = 2131558469;
        public static int receiving = 2131558470;
        public static int receiving_unknown = 2131558471;
        public static int restart = 2131558472;
        public static int scan_hint = 2131558473;
        public static int scan_title = 2131558474;
        public static int share = 2131558476;
        public static int stats = 2131558477;
        public static int try_again = 2131558479;
        public static int waiting_first = 2131558480;

        private string() {}
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int bg = 2131034146;
        public static int danger = 2131034168;
        public static int missing = 2131034191;
        public static int muted = 2131034192;
        public static int ok = 2131034195;
        public static int panel = 2131034196;
        public static int text = 2131034217;

        private color() {}
    }

    public static final class id {
        public static int chunkMap = 2131230793;
        public static int detail = 2131230803;
        public static int panel = 2131230846;
        public static int preview = 2131230849;
        public static int primary = 2131230850;
        public static int progress = 2131230851;
        public static int secondary = 2131230872;
        public static int stats = 2131230885;
        public static int tertiary = 2131230902;
        public static int title = 2131230908;
        public static int viewfinder = 2131230921;

        private id() {}
    }

    public static final class style {
        public static int Button_Panel = 2131624097;
        public static int Theme_QrTransfer = 2131624203;

        private style() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165298;
        public static int panel_bg = 2131165312;
        public static int viewfinder = 2131165316;

        private drawable() {}
    }
}
