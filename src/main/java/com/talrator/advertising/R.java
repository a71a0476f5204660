package com.talrator.advertising;

public final class R {
    private R() {}

    public static final class xml {
        public static final int file_paths=2131361794;
        public static final int network_security_config=2131361795;

        private xml() {}
    }

    public static final class string {
        public static final int app_name=2130903081;

        private string() {}
    }

    public static final class layout {
        public static final int xiaomi_splash_container=2131034224;

        private layout() {}
    }

    public static final class id {
        public static final int splash_ad_container=2131165494;
        public static final int your_content = 2131165495;

        private id() {}
    }
}
