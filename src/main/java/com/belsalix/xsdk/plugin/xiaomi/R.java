package com.belsalix.xsdk.plugin.xiaomi;

public final class R {
    private R() {
    }

    public static final class id {
        public static int banner_view = 2131296336;

        private id() {
        }
    }

    public static final class layout {
        public static int banner = 2131492893;

        private layout() {
        }
    }

    public static final class xml {
        public static int mimo_file_paths = 2132017154;

        private xml() {
        }
    }
}
