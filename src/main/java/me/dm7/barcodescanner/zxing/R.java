package me.dm7.barcodescanner.zxing;

public final class R {
    public static final class color {
        public static final int viewfinder_mask = 2131099648;
        public static final int viewfinder_laser = 2131099649;
        public static final int viewfinder_border = 2131099650;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165184;
        public static final int activity_vertical_margin = 2131165185;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837598;
    }

    public static final class id {
        public static final int camera_preview = 2131427559;
        public static final int view_finder_view = 2131427560;
    }

    public static final class integer {
        public static final int viewfinder_border_width = 2131230720;
        public static final int viewfinder_border_length = 2131230721;
    }

    public static final class layout {
        public static final int merge_camera_preview_view_finder = 2130903125;
    }

    public static final class string {
        public static final int action_settings = 2131296256;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131361792;
        public static final int AppTheme = 2131361793;
    }
}
