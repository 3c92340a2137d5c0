package com.dradezo.android;

public final class R { private R() {}
    public static final class drawable {
        public static int ic_nav_box = 2130771968;
        public static int ic_nav_people = 2130771969;
        public static int ic_privacy_eye = 2130771970;
        public static int ic_profile_person = 2130771971;
        public static int ic_scan_qr = 2130771972;
        public static int dradezo_logo = 2130771973;
        private drawable() {}
    }
    public static final class mipmap { public static int ic_launcher = 2130837504; private mipmap() {} }
    public static final class style { public static int AppTheme = 2130903040; private style() {} }
    public static final class xml { public static int data_extraction_rules = 2130968576; private xml() {} }
}
