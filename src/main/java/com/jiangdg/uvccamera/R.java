package com.jiangdg.uvccamera;

public final class R {

    public static final class dimen {
        public static int button_size = 2131099729;
        public static int horizontal_margin = 2131099746;
        public static int list_font_size = 2131099747;
        public static int list_height_min = 2131099748;
        public static int vertical_margin = 2131099772;

        private dimen() {
        }
    }

    public static final class id {
        public static int LinearLayout1 = 2131230723;
        public static int name_text = 2131230824;
        public static int spinner1 = 2131230861;
        public static int textView1 = 2131230886;

        private id() {
        }
    }

    public static final class layout {
        public static int dialog_camera = 2131427357;
        public static int listitem_device = 2131427360;

        private layout() {
        }
    }

    public static final class string {
        public static int camera = 2131558435;
        public static int no_device = 2131558436;
        public static int refresh = 2131558437;
        public static int select = 2131558439;

        private string() {
        }
    }

    private R() {
    }
}
