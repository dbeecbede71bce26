package com.prilenex.mycam;

public final class R {

    private R() { /* no-op */ }

    public static final class mipmap {
        private mipmap() { /* no-op */ }
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_round = 2131427329;
    }

    public static final class style {
        private style() { /* no-op */ }
        public static int AppTheme = 2131558405;
    }
}
