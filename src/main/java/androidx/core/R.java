package androidx.core;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int alpha = 2130968615;
        public static final int font = 2130968794;
        public static final int fontProviderAuthority = 2130968796;
        public static final int fontProviderCerts = 2130968797;
        public static final int fontProviderFetchStrategy = 2130968798;
        public static final int fontProviderFetchTimeout = 2130968799;
        public static final int fontProviderPackage = 2130968800;
        public static final int fontProviderQuery = 2130968801;
        public static final int fontStyle = 2130968802;
        public static final int fontVariationSettings = 2130968803;
        public static final int fontWeight = 2130968804;
        public static final int ttcIndex = 2130969102;
    }

    public static final class color {
        private color() {}

        public static final int notification_action_color_filter = 2131099767;
        public static final int notification_icon_bg_color = 2131099768;
        public static final int ripple_material_light = 2131099778;
        public static final int secondary_text_default_material_light = 2131099780;
    }

    public static final class dimen {
        private dimen() {}

        public static final int compat_button_inset_horizontal_material = 2131165262;
        public static final int compat_button_inset_vertical_material = 2131165263;
        public static final int compat_button_padding_horizontal_material = 2131165264;
        public static final int compat_button_padding_vertical_material = 2131165265;
        public static final int compat_control_corner_material = 2131165266;
        public static final int compat_notification_large_icon_max_height = 2131165267;
        public static final int compat_notification_large_icon_max_width = 2131165268;
        public static final int notification_action_icon_size = 2131165376;
        public static final int notification_action_text_size = 2131165377;
        public static final int notification_big_circle_margin = 2131165378;
        public static final int notification_content_margin_start = 2131165379;
        public static final int notification_large_icon_height = 2131165380;
        public static final int notification_large_icon_width = 2131165381;
        public static final int notification_main_column_padding_top = 2131165382;
        public static final int notification_media_narrow_margin = 2131165383;
        public static final int notification_right_icon_size = 2131165384;
        public static final int notification_right_side_padding_top = 2131165385;
        public static final int notification_small_icon_background_padding = 2131165386;
        public static final int notification_small_icon_size_as_large = 2131165387;
        public static final int notification_subtext_size = 2131165388;
        public static final int notification_top_pad = 2131165389;
        public static final int notification_top_pad_large_text = 2131165390;
    }

    public static final class drawable {
        private drawable() {}

        public static final int notification_action_background = 2131230884;
        public static final int notification_bg = 2131230885;
        public static final int notification_bg_low = 2131230886;
        public static final int notification_bg_low_normal = 2131230887;
        public static final int notification_bg_low_pressed = 2131230888;
        public static final int notification_bg_normal = 2131230889;
        public static final int notification_bg_normal_pressed = 2131230890;
        public static final int notification_icon_background = 2131230891;
        public static final int notification_template_icon_bg = 2131230892;
        public static final int notification_template_icon_low_bg = 2131230893;
        public static final int notification_tile_bg = 2131230894;
        public static final int notify_panel_notification_icon_bg = 2131230895;
    }

    public static final class id {
        private id() {}

        public static final int action_container = 2131361807;
        public static final int action_divider = 2131361809;
        public static final int action_image = 2131361810;
        public static final int action_text = 2131361816;
        public static final int actions = 2131361817;
        public static final int async = 2131361838;
        public static final int blocking = 2131361846;
        public static final int chronometer = 2131361862;
        public static final int forever = 2131361907;
        public static final int icon = 2131361915;
        public static final int icon_group = 2131361916;
        public static final int info = 2131361923;
        public static final int italic = 2131361925;
        public static final int line1 = 2131361934;
        public static final int line3 = 2131361935;
        public static final int normal = 2131361965;
        public static final int notification_background = 2131361967;
        public static final int notification_main_column = 2131361968;
        public static final int notification_main_column_container = 2131361969;
        public static final int right_icon = 2131361993;
        public static final int right_side = 2131361994;
        public static final int tag_transition_group = 2131362044;
        public static final int tag_unhandled_key_event_manager = 2131362045;
        public static final int tag_unhandled_key_listeners = 2131362046;
        public static final int text = 2131362047;
        public static final int text2 = 2131362048;
        public static final int time = 2131362062;
        public static final int title = 2131362063;
    }

    public static final class integer {
        private integer() {}

        public static final int status_bar_notification_info_maxnum = 2131427343;
    }

    public static final class layout {
        private layout() {}

        public static final int notification_action = 2131558468;
        public static final int notification_action_tombstone = 2131558469;
        public static final int notification_template_custom_big = 2131558470;
        public static final int notification_template_icon_group = 2131558471;
        public static final int notification_template_part_chronometer = 2131558472;
        public static final int notification_template_part_time = 2131558473;
    }

    public static final class string {
        private string() {}

        public static final int status_bar_notification_info_overflow = 2131820691;
    }

    public static final class style {
        private style() {}

        public static final int TextAppearance_Compat_Notification = 2131886358;
        public static final int TextAppearance_Compat_Notification_Info = 2131886359;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131886360;
        public static final int TextAppearance_Compat_Notification_Time = 2131886361;
        public static final int TextAppearance_Compat_Notification_Title = 2131886362;
        public static final int Widget_Compat_NotificationActionContainer = 2131886528;
        public static final int Widget_Compat_NotificationActionText = 2131886529;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] ColorStateListItem = new int[] {android.R.attr.color, android.R.attr.alpha, R.attr.alpha};
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int[] FontFamily = new int[] {R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};
        public static final int[] FontFamilyFont = new int[] {android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, android.R.attr.ttcIndex, android.R.attr.fontVariationSettings, R.attr.font, R.attr.fontStyle, R.attr.fontVariationSettings, R.attr.fontWeight, R.attr.ttcIndex};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] GradientColor = new int[] {android.R.attr.startColor, android.R.attr.endColor, android.R.attr.type, android.R.attr.centerX, android.R.attr.centerY, android.R.attr.gradientRadius, android.R.attr.tileMode, android.R.attr.centerColor, android.R.attr.startX, android.R.attr.startY, android.R.attr.endX, android.R.attr.endY};
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int[] GradientColorItem = new int[] {android.R.attr.color, android.R.attr.offset};
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
    }
}
