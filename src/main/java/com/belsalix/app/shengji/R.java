package com.belsalix.app.shengji;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int transparent = 0x7f06010c;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int icon = 0x7f08008f;
        public static int icon_aligame = 0x7f080090;
        public static int icon_txysdk = 0x7f080094;
        public static int icon_vivo = 0x7f080095;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f11002e;
    }

    public static final class style {
        private style() {
        }

        public static int TipTheme = 0x7f120226;
    }

    public static final class xml {
        private xml() {
        }

        public static int filepaths = 0x7f140001;
        public static int network_security_config = 0x7f140003;
    }
}
