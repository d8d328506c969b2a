package com.selnemex.polescope;

public final class R {

    public static final class drawable {
        public static int ic_camera = 2131165277;
        public static int ic_dual = 2131165278;
        public static int ic_fg = 2131165279;
        public static int ic_flip = 2131165280;
        public static int ic_light = 2131165281;
        public static int ic_lock = 2131165282;
        public static int ic_photo = 2131165283;
        public static int ic_rotate = 2131165284;
        public static int ic_screen = 2131165285;
        public static int ic_settings = 2131165286;
        public static int ic_stop = 2131165287;
        public static int ic_video = 2131165288;
        public static int ic_zoom = 2131165289;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {
        }
    }

    public static final class style {
        public static int PoleTheme = 2131624107;

        private style() {
        }
    }

    public static final class xml {
        public static int device_filter = 2131755008;

        private xml() {
        }
    }

    private R() {
    }
}
