package com.rentatro.kms.compliance;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f060021;
        public static int purple_200 = 0x7f0600d9;
        public static int purple_500 = 0x7f0600da;
        public static int purple_700 = 0x7f0600db;
        public static int teal_200 = 0x7f0600e9;
        public static int teal_700 = 0x7f0600ea;
        public static int white = 0x7f06010d;
    }

    public static final class drawable {
        private drawable() {}

        public static int node_modules_reactnavigationstack_lib_module_vendor_views_assets_backicon = 0x7f080193;
        public static int node_modules_reactnavigationstack_lib_module_vendor_views_assets_backiconmask = 0x7f080194;
        public static int src_img_compliance_close = 0x7f0801b0;
        public static int src_img_compliance_loading = 0x7f0801b1;
        public static int src_img_compliance_radiobutton = 0x7f0801b2;
        public static int src_img_compliance_tip_border = 0x7f0801b3;
        public static int src_img_permission_prm_applist = 0x7f0801c6;
        public static int src_img_permission_prm_notify = 0x7f0801c7;
        public static int src_img_permission_prm_state = 0x7f0801c8;
        public static int src_img_permission_prm_wr = 0x7f0801c9;
    }

    public static final class layout {
        private layout() {}

        public static int compliance_activity = 0x7f0c001e;
    }

    public static final class style {
        private style() {}

        public static int Theme_Compliance = 0x7f1201b8;
        public static int Theme_Compliance_app = 0x7f1201b9;
    }
}
