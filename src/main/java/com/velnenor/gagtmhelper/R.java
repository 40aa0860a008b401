package com.velnenor.gagtmhelper;

/**
 * Resource identifiers.
 */
public final class R {
    private R() {

    }

    /**
     * ID resources.
     */
    public static final class id {
        public static final int adjust_height = 0x7f090041;
        public static final int adjust_width = 0x7f090042;
        public static final int auto = 0x7f09004f;
        public static final int dark = 0x7f0900a1;
        public static final int icon_only = 0x7f0900d8;
        public static final int light = 0x7f0900fd;
        public static final int none = 0x7f090116;
        public static final int standard = 0x7f090169;
        public static final int wide = 0x7f0901bb;

        private id() {
        }
    }

    /**
     * Drawable resources.
     */
    public static final class drawable {
        public static final int common_full_open_on_phone = 0x7f08005c;
        public static final int common_google_signin_btn_icon_dark = 0x7f08005d;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f08005e;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f08005f;
        public static final int common_google_signin_btn_icon_light = 0x7f080062;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f080063;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f080064;
        public static final int common_google_signin_btn_text_dark = 0x7f080066;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f080067;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f080068;
        public static final int common_google_signin_btn_text_light = 0x7f08006b;
        public static final int common_google_signin_btn_text_light_focused = 0x7f08006c;
        public static final int common_google_signin_btn_text_light_normal = 0x7f08006d;

        private drawable() {
        }
    }

    /**
     * Color resources.
     */
    public static final class color {
        public static final int common_google_signin_btn_text_dark = 0x7f06002f;
        public static final int common_google_signin_btn_text_dark_default = 0x7f060030;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f060031;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f060032;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f060033;
        public static final int common_google_signin_btn_text_light = 0x7f060034;
        public static final int common_google_signin_btn_text_light_default = 0x7f060035;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f060036;
        public static final int common_google_signin_btn_text_light_focused = 0x7f060037;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f060038;

        private color() {
        }
    }

    /**
     * String resources.
     */
    public static final class string {
        public static final int common_google_play_services_enable_button = 0x7f100057;
        public static final int common_google_play_services_enable_text = 0x7f100058;
        public static final int common_google_play_services_enable_title = 0x7f100059;
        public static final int common_google_play_services_install_button = 0x7f10005a;
        public static final int common_google_play_services_install_text = 0x7f10005b;
        public static final int common_google_play_services_install_title = 0x7f10005c;
        public static final int common_google_play_services_notification_ticker = 0x7f10005e;
        public static final int common_google_play_services_unknown_issue = 0x7f10005f;
        public static final int common_google_play_services_unsupported_text = 0x7f100060;
        public static final int common_google_play_services_update_button = 0x7f100061;
        public static final int common_google_play_services_update_text = 0x7f100062;
        public static final int common_google_play_services_update_title = 0x7f100063;
        public static final int common_google_play_services_updating_text = 0x7f100064;
        public static final int common_google_play_services_wear_update_text = 0x7f100065;
        public static final int common_open_on_phone = 0x7f100066;
        public static final int common_signin_button_text = 0x7f100067;
        public static final int common_signin_button_text_long = 0x7f100068;

        private string() {
        }
    }

    /**
     * Styleable resources.
     */
    public static final class styleable {
        public static final int[] LoadingImageView =
                {0x7f040057, 0x7f0400c2, 0x7f0400c3};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] SignInButton = {0x7f04004b, 0x7f040066, 0x7f040154};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;

        private styleable() {
        }
    }

    /**
     * Attribute resources.
     */
    public static final class attr {
        public static final int buttonSize = 0x7f04004b;
        public static final int circleCrop = 0x7f040057;
        public static final int colorScheme = 0x7f040066;
        public static final int imageAspectRatio = 0x7f0400c2;
        public static final int imageAspectRatioAdjust = 0x7f0400c3;
        public static final int scopeUris = 0x7f040154;

        private attr() {
        }
    }

    /**
     * Integer resources.
     */
    public static final class integer {
        public static final int google_play_services_version = 0x7f0a0004;

        private integer() {
        }
    }
}
