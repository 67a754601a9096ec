package androidx.core;

public final class R {
    public static final class attr {
        public static final int alpha = 2130772141;
        public static final int font = 2130772167;
        public static final int fontProviderAuthority = 2130772160;
        public static final int fontProviderCerts = 2130772163;
        public static final int fontProviderFetchStrategy = 2130772164;
        public static final int fontProviderFetchTimeout = 2130772165;
        public static final int fontProviderPackage = 2130772161;
        public static final int fontProviderQuery = 2130772162;
        public static final int fontStyle = 2130772166;
        public static final int fontVariationSettings = 2130772169;
        public static final int fontWeight = 2130772168;
        public static final int ttcIndex = 2130772170;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131361792;
        public static final int notification_icon_bg_color = 2131361843;
        public static final int ripple_material_light = 2131361853;
        public static final int secondary_text_default_material_light = 2131361855;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165265;
        public static final int compat_button_inset_vertical_material = 2131165266;
        public static final int compat_button_padding_horizontal_material = 2131165267;
        public static final int compat_button_padding_vertical_material = 2131165268;
        public static final int compat_control_corner_material = 2131165269;
        public static final int compat_notification_large_icon_max_height = 2131165270;
        public static final int compat_notification_large_icon_max_width = 2131165271;
        public static final int notification_action_icon_size = 2131165281;
        public static final int notification_action_text_size = 2131165282;
        public static final int notification_big_circle_margin = 2131165283;
        public static final int notification_content_margin_start = 2131165202;
        public static final int notification_large_icon_height = 2131165284;
        public static final int notification_large_icon_width = 2131165285;
        public static final int notification_main_column_padding_top = 2131165203;
        public static final int notification_media_narrow_margin = 2131165204;
        public static final int notification_right_icon_size = 2131165286;
        public static final int notification_right_side_padding_top = 2131165200;
        public static final int notification_small_icon_background_padding = 2131165287;
        public static final int notification_small_icon_size_as_large = 2131165288;
        public static final int notification_subtext_size = 2131165289;
        public static final int notification_top_pad = 2131165290;
        public static final int notification_top_pad_large_text = 2131165291;
    }

    public static final class drawable {
        public static final int notification_action_background = 2130837609;
        public static final int notification_bg = 2130837610;
        public static final int notification_bg_low = 2130837611;
        public static final int notification_bg_low_normal = 2130837612;
        public static final int notification_bg_low_pressed = 2130837613;
        public static final int notification_bg_normal = 2130837614;
        public static final int notification_bg_normal_pressed = 2130837615;
        public static final int notification_icon_background = 2130837616;
        public static final int notification_template_icon_bg = 2130837621;
        public static final int notification_template_icon_low_bg = 2130837622;
        public static final int notification_tile_bg = 2130837617;
        public static final int notify_panel_notification_icon_bg = 2130837618;
    }

    public static final class id {
        public static final int action_container = 2131427453;
        public static final int action_divider = 2131427463;
        public static final int action_image = 2131427454;
        public static final int action_text = 2131427455;
        public static final int actions = 2131427464;
        public static final int async = 2131427378;
        public static final int blocking = 2131427379;
        public static final int chronometer = 2131427461;
        public static final int forever = 2131427380;
        public static final int icon = 2131427411;
        public static final int icon_group = 2131427465;
        public static final int info = 2131427462;
        public static final int italic = 2131427381;
        public static final int line1 = 2131427333;
        public static final int line3 = 2131427334;
        public static final int normal = 2131427346;
        public static final int notification_background = 2131427456;
        public static final int notification_main_column = 2131427458;
        public static final int notification_main_column_container = 2131427457;
        public static final int right_icon = 2131427466;
        public static final int right_side = 2131427459;
        public static final int tag_transition_group = 2131427338;
        public static final int tag_unhandled_key_event_manager = 2131427339;
        public static final int tag_unhandled_key_listeners = 2131427340;
        public static final int text = 2131427341;
        public static final int text2 = 2131427342;
        public static final int time = 2131427460;
        public static final int title = 2131427343;
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131492869;
    }

    public static final class layout {
        public static final int notification_action = 2130968604;
        public static final int notification_action_tombstone = 2130968605;
        public static final int notification_template_custom_big = 2130968606;
        public static final int notification_template_icon_group = 2130968607;
        public static final int notification_template_part_chronometer = 2130968608;
        public static final int notification_template_part_time = 2130968609;
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131099684;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131230835;
        public static final int TextAppearance_Compat_Notification_Info = 2131230836;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131230964;
        public static final int TextAppearance_Compat_Notification_Time = 2131230837;
        public static final int TextAppearance_Compat_Notification_Title = 2131230838;
        public static final int Widget_Compat_NotificationActionContainer = 2131230839;
        public static final int Widget_Compat_NotificationActionText = 2131230840;
    }

    public static final class styleable {
        public static final int[] ColorStateListItem = {
            16843173,
            16843551,
            2130772141
        };
        public static final int ColorStateListItem_alpha = 0x00000002;
        public static final int ColorStateListItem_android_alpha = 0x00000001;
        public static final int ColorStateListItem_android_color = 0x00000000;
        public static final int[] FontFamily = {
            2130772160,
            2130772161,
            2130772162,
            2130772163,
            2130772164,
            2130772165
        };
        public static final int FontFamily_fontProviderAuthority = 0x00000000;
        public static final int FontFamily_fontProviderCerts = 0x00000003;
        public static final int FontFamily_fontProviderFetchStrategy = 0x00000004;
        public static final int FontFamily_fontProviderFetchTimeout = 0x00000005;
        public static final int FontFamily_fontProviderPackage = 0x00000001;
        public static final int FontFamily_fontProviderQuery = 0x00000002;
        public static final int[] FontFamilyFont = {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130772166,
            2130772167,
            2130772168,
            2130772169,
            2130772170
        };
        public static final int FontFamilyFont_android_font = 0x00000000;
        public static final int FontFamilyFont_android_fontStyle = 0x00000002;
        public static final int FontFamilyFont_android_fontVariationSettings = 0x00000004;
        public static final int FontFamilyFont_android_fontWeight = 0x00000001;
        public static final int FontFamilyFont_android_ttcIndex = 0x00000003;
        public static final int FontFamilyFont_font = 0x00000006;
        public static final int FontFamilyFont_fontStyle = 0x00000005;
        public static final int FontFamilyFont_fontVariationSettings = 0x00000008;
        public static final int FontFamilyFont_fontWeight = 0x00000007;
        public static final int FontFamilyFont_ttcIndex = 0x00000009;
        public static final int[] GradientColor = {
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
        };
        public static final int GradientColor_android_centerColor = 0x00000007;
        public static final int GradientColor_android_centerX = 0x00000003;
        public static final int GradientColor_android_centerY = 0x00000004;
        public static final int GradientColor_android_endColor = 0x00000001;
        public static final int GradientColor_android_endX = 0x0000000a;
        public static final int GradientColor_android_endY = 0x0000000b;
        public static final int GradientColor_android_gradientRadius = 0x00000005;
        public static final int GradientColor_android_startColor = 0x00000000;
        public static final int GradientColor_android_startX = 0x00000008;
        public static final int GradientColor_android_startY = 0x00000009;
        public static final int GradientColor_android_tileMode = 0x00000006;
        public static final int GradientColor_android_type = 0x00000002;
        public static final int[] GradientColorItem = {
            16843173,
            16844052
        };
        public static final int GradientColorItem_android_color = 0x00000000;
        public static final int GradientColorItem_android_offset = 0x00000001;
    }
}
