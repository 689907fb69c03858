package com.gartanex.GunGirlRush;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131623972;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131623980;
        public static int default_web_client_id = 2131624000;
        public static int firebase_database_url = 2131624004;
        public static int game_view_content_description = 2131624006;
        public static int gcm_defaultSenderId = 2131624007;
        public static int google_api_key = 2131624008;
        public static int google_app_id = 2131624009;
        public static int google_crash_reporting_api_key = 2131624010;
        public static int google_storage_bucket = 2131624011;
        public static int project_id = 2131624030;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int app_icon = 2131492864;
        public static int app_icon_round = 2131492865;
        public static int ic_launcher_background = 2131492866;
        public static int ic_launcher_foreground = 2131492867;
    }
}
