package ly.kite.imagepicker;

public final class R {
    public static final class attr {
        public static final int layoutManager = 0x7f0101d9;
        public static final int reverseLayout = 0x7f0101db;
        public static final int spanCount = 0x7f0101da;
        public static final int stackFromEnd = 0x7f0101dc;
    }
    public static final class color {
        public static final int ip_action_bar_colour = 0x7f10007f;
        public static final int ip_label_background_colour = 0x7f100080;
        public static final int ip_label_text_colour = 0x7f100081;
    }
    public static final class dimen {
        public static final int ip_check_margin = 0x7f0c014e;
        public static final int ip_image_default_resize_height = 0x7f0c0097;
        public static final int ip_image_default_resize_width = 0x7f0c0098;
        public static final int ip_item_margin = 0x7f0c014f;
        public static final int ip_label_padding = 0x7f0c0150;
        public static final int ip_label_text_size = 0x7f0c0151;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f0c0152;
        public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f0c0153;
        public static final int item_touch_helper_swipe_escape_velocity = 0x7f0c0154;
    }
    public static final class drawable {
        public static final int ip_icon_back = 0x7f0201d2;
        public static final int ip_icon_check_off = 0x7f0201d3;
        public static final int ip_icon_check_on = 0x7f0201d4;
        public static final int ip_icon_done = 0x7f0201d5;
    }
    public static final class id {
        public static final int image_picker_grid_view = 0x7f1201c4;
        public static final int item_done = 0x7f1202d8;
        public static final int item_touch_helper_previous_elevation = 0x7f120014;
        public static final int photo_grid_check_image_view = 0x7f1201c2;
        public static final int photo_grid_image_view = 0x7f1201c1;
        public static final int photo_grid_item_view = 0x7f1201c0;
        public static final int photo_grid_label_text_view = 0x7f1201c3;
        public static final int progress_spinner = 0x7f12016c;
    }
    public static final class integer {
        public static final int ip_grid_columns = 0x7f0e0002;
    }
    public static final class layout {
        public static final int ip_grid_item = 0x7f04006c;
        public static final int ip_screen_grid = 0x7f04006d;
    }
    public static final class menu {
        public static final int ip_menu = 0x7f13000a;
    }
    public static final class style {
        public static final int Theme_ImagePicker = 0x7f0d017c;
        public static final int Theme_ImagePicker_ActionBar = 0x7f0d017d;
    }
    public static final class styleable {
        public static final int[] RecyclerView = { 0x010100c4, 0x010100f1, 0x7f0101d9, 0x7f0101da, 0x7f0101db, 0x7f0101dc, 0x7f0101dd, 0x7f0101de, 0x7f0101df, 0x7f0101e0, 0x7f0101e1 };
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_reverseLayout = 4;
        public static final int RecyclerView_stackFromEnd = 5;
    }
}
