package br.com.zalmevik.app;

public final class R {

    private R() {}

    public static final class color {

        private color() {}
        public static int ic_launcher_background=2130903051;
    }

    public static final class drawable {

        private drawable() {}
        public static int ic_launcher_foreground=2131034199;
        public static int myplayer_backdrop=2131034200;
        public static int myplayer_backdrop_mobile=2131034201;
        public static int myplayer_logo=2131034202;
        public static int tv_banner=2131034216;
    }

    public static final class layout {

        private layout() {}
        public static int myplayer_texture_view=2131296269;
    }

    public static final class mipmap {

        private mipmap() {}
        public static int ic_launcher=2131361792;
    }

    public static final class style {

        private style() {}
        public static int AppTheme=2131558400;
    }

    public static final class xml {

        private xml() {}
        public static int myplayer_backup_rules=2131689472;
        public static int myplayer_data_extraction_rules=2131689473;
        public static int update_file_paths=2131689474;
    }
}
