package com.rentatro.kms.logdog;

public final class R {
    private R () { }

    public static final class array {
        public static int log_levels = 2130903041;
        private array () { }
    }
    public static final class id {
        public static int apply_filter_button = 2131296332;
        public static int auto_scroll_checkbox = 2131296335;
        public static int clear_button = 2131296378;
        public static int close_button = 2131296383;
        public static int content_filter_edit_text = 2131296391;
        public static int controls_scroll_view = 2131296392;
        public static int divider = 2131296417;
        public static int filter_edit_text = 2131296453;
        public static int level_spinner = 2131296514;
        public static int log_text = 2131296523;
        public static int logcat_recycler_view = 2131296524;
        public static int title_text = 2131296761;
        private id () { }
    }
    public static final class layout {
        public static int dialog_logcat = 2131492914;
        public static int item_log = 2131492917;
        private layout () { }
    }
    public static final class style {
        public static int DialogAnimation = 2131886321;
        public static int LogcatDialogStyle = 2131886326;
        private style () { }
    }
}
