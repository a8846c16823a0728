package com.lanrania.sdk.android;

public final class R {

    public static final class anim {
        public static final int loading_rotation = 2130968576;
    }

    public static final class attr {
        public static final int confirm_logout = 2130771980;
        public static final int done_button_background = 2130771974;
        public static final int done_button_text = 2130771972;
        public static final int extra_fields = 2130771969;
        public static final int fetch_user_info = 2130771981;
        public static final int is_cropped = 2130771985;
        public static final int login_text = 2130771982;
        public static final int logout_text = 2130771983;
        public static final int multi_select = 2130771975;
        public static final int preset_size = 2130771984;
        public static final int radius_in_meters = 2130771976;
        public static final int results_limit = 2130771977;
        public static final int search_text = 2130771978;
        public static final int show_pictures = 2130771968;
        public static final int show_search_box = 2130771979;
        public static final int show_title_bar = 2130771970;
        public static final int title_bar_background = 2130771973;
        public static final int title_text = 2130771971;
    }

    public static final class color {
        public static final int com_facebook_blue = 2131361792;
        public static final int com_facebook_loginview_text_color = 2131361796;
        public static final int com_facebook_usersettingsfragment_connected_shadow_color = 2131361794;
        public static final int com_facebook_usersettingsfragment_connected_text_color = 2131361793;
        public static final int com_facebook_usersettingsfragment_not_connected_text_color = 2131361795;
    }

    public static final class dimen {
        public static final int com_facebook_loginview_height = 2131427335;
        public static final int com_facebook_loginview_padding_bottom = 2131427333;
        public static final int com_facebook_loginview_padding_left = 2131427330;
        public static final int com_facebook_loginview_padding_right = 2131427331;
        public static final int com_facebook_loginview_padding_top = 2131427332;
        public static final int com_facebook_loginview_text_size = 2131427336;
        public static final int com_facebook_loginview_width = 2131427334;
        public static final int com_facebook_profilepictureview_preset_size_large = 2131427339;
        public static final int com_facebook_profilepictureview_preset_size_normal = 2131427338;
        public static final int com_facebook_profilepictureview_preset_size_small = 2131427337;
        public static final int com_facebook_usersettingsfragment_profile_picture_height = 2131427329;
        public static final int com_facebook_usersettingsfragment_profile_picture_width = 2131427328;
    }

    public static final class drawable {
        public static final int com_facebook_button_check = 2130837504;
        public static final int com_facebook_button_check_off = 2130837505;
        public static final int com_facebook_button_check_on = 2130837506;
        public static final int com_facebook_button_grey_focused = 2130837507;
        public static final int com_facebook_button_grey_normal = 2130837508;
        public static final int com_facebook_button_grey_pressed = 2130837509;
        public static final int com_facebook_close = 2130837510;
        public static final int com_facebook_icon = 2130837511;
        public static final int com_facebook_list_divider = 2130837512;
        public static final int com_facebook_list_section_header_background = 2130837513;
        public static final int com_facebook_loginbutton_blue = 2130837514;
        public static final int com_facebook_loginbutton_blue_focused = 2130837515;
        public static final int com_facebook_loginbutton_blue_normal = 2130837516;
        public static final int com_facebook_loginbutton_blue_pressed = 2130837517;
        public static final int com_facebook_loginbutton_silver = 2130837518;
        public static final int com_facebook_logo = 2130837519;
        public static final int com_facebook_picker_item_background = 2130837520;
        public static final int com_facebook_picker_list_focused = 2130837521;
        public static final int com_facebook_picker_list_longpressed = 2130837522;
        public static final int com_facebook_picker_list_pressed = 2130837523;
        public static final int com_facebook_picker_list_selector = 2130837524;
        public static final int com_facebook_picker_list_selector_background_transition = 2130837525;
        public static final int com_facebook_picker_list_selector_disabled = 2130837526;
        public static final int com_facebook_picker_top_button = 2130837527;
        public static final int com_facebook_place_default_icon = 2130837528;
        public static final int com_facebook_profile_default_icon = 2130837529;
        public static final int com_facebook_profile_picture_blank_portrait = 2130837530;
        public static final int com_facebook_profile_picture_blank_square = 2130837531;
        public static final int com_facebook_top_background = 2130837532;
        public static final int com_facebook_top_button = 2130837533;
        public static final int com_facebook_usersettingsfragment_background_gradient = 2130837534;
        public static final int ic_launcher = 2130837535;
        public static final int icon = 2130837536;
        public static final int load_easports = 2130837537;
        public static final int load_football = 2130837538;
        public static final int load_maddensocial = 2130837539;
        public static final int load_spinner = 2130837540;
        public static final int pause = 2130837541;
        public static final int play = 2130837542;
        public static final int xbutton = 2130837543;
        public static final int zoomin = 2130837544;
        public static final int zoomout = 2130837545;
    }

    public static final class id {
        public static final int appIcon = 2131165218;
        public static final int bottom_tipLine = 2131165216;
        public static final int com_facebook_login_activity_progress_bar = 2131165189;
        public static final int com_facebook_picker_activity_circle = 2131165188;
        public static final int com_facebook_picker_checkbox = 2131165191;
        public static final int com_facebook_picker_checkbox_stub = 2131165195;
        public static final int com_facebook_picker_divider = 2131165199;
        public static final int com_facebook_picker_done_button = 2131165198;
        public static final int com_facebook_picker_image = 2131165192;
        public static final int com_facebook_picker_list_section_header = 2131165196;
        public static final int com_facebook_picker_list_view = 2131165187;
        public static final int com_facebook_picker_profile_pic_stub = 2131165193;
        public static final int com_facebook_picker_row_activity_circle = 2131165190;
        public static final int com_facebook_picker_title = 2131165194;
        public static final int com_facebook_picker_title_bar = 2131165201;
        public static final int com_facebook_picker_title_bar_stub = 2131165200;
        public static final int com_facebook_picker_top_bar = 2131165197;
        public static final int com_facebook_placepickerfragment_search_box_stub = 2131165202;
        public static final int com_facebook_usersettingsfragment_login_button = 2131165207;
        public static final int com_facebook_usersettingsfragment_logo_image = 2131165205;
        public static final int com_facebook_usersettingsfragment_profile_name = 2131165206;
        public static final int description = 2131165224;
        public static final int error_console = 2131165209;
        public static final int fullscreen_custom_content = 2131165208;
        public static final int hintsTextViewBottom = 2131165215;
        public static final int hintsTextViewTop = 2131165214;
        public static final int large = 2131165186;
        public static final int maddensocial13 = 2131165211;
        public static final int main_content = 2131165210;
        public static final int normal = 2131165185;
        public static final int notificationLayout = 2131165217;
        public static final int picker_subtitle = 2131165204;
        public static final int progress_bar = 2131165223;
        public static final int progress_bar_frame = 2131165222;
        public static final int progress_indicator = 2131165225;
        public static final int progress_text = 2131165219;
        public static final int search_box = 2131165203;
        public static final int small = 2131165184;
        public static final int spinner = 2131165212;
        public static final int time_remaining = 2131165221;
        public static final int title = 2131165220;
        public static final int top_tipLine = 2131165213;
    }

    public static final class layout {
        public static final int com_facebook_friendpickerfragment = 2130903040;
        public static final int com_facebook_login_activity_layout = 2130903041;
        public static final int com_facebook_picker_activity_circle_row = 2130903042;
        public static final int com_facebook_picker_checkbox = 2130903043;
        public static final int com_facebook_picker_image = 2130903044;
        public static final int com_facebook_picker_list_row = 2130903045;
        public static final int com_facebook_picker_list_section_header = 2130903046;
        public static final int com_facebook_picker_search_box = 2130903047;
        public static final int com_facebook_picker_title_bar = 2130903048;
        public static final int com_facebook_picker_title_bar_stub = 2130903049;
        public static final int com_facebook_placepickerfragment = 2130903050;
        public static final int com_facebook_placepickerfragment_list_row = 2130903051;
        public static final int com_facebook_usersettingsfragment = 2130903052;
        public static final int custom_screen = 2130903053;
        public static final int loading_screen_no_tips = 2130903054;
        public static final int loading_screen_no_tips_large = 2130903055;
        public static final int loading_screen_with_tips = 2130903056;
        public static final int loading_screen_with_tips_large = 2130903057;
        public static final int status_bar_ongoing_event_progress_bar = 2130903058;
        public static final int video_loading_progress = 2130903059;
    }

    public static final class raw {
        public static final int default_video_poster = 2131099648;
    }

    public static final class string {
        public static final int app_id = 2131296257;
        public static final int app_name = 2131296256;
        public static final int com_facebook_choose_friends = 2131296275;
        public static final int com_facebook_dialogloginactivity_ok_button = 2131296260;
        public static final int com_facebook_internet_permission_error_message = 2131296279;
        public static final int com_facebook_internet_permission_error_title = 2131296278;
        public static final int com_facebook_loading = 2131296277;
        public static final int com_facebook_loginview_cancel_action = 2131296266;
        public static final int com_facebook_loginview_log_in_button = 2131296262;
        public static final int com_facebook_loginview_log_out_action = 2131296265;
        public static final int com_facebook_loginview_log_out_button = 2131296261;
        public static final int com_facebook_loginview_logged_in_as = 2131296263;
        public static final int com_facebook_loginview_logged_in_using_facebook = 2131296264;
        public static final int com_facebook_logo_content_description = 2131296267;
        public static final int com_facebook_nearby = 2131296276;
        public static final int com_facebook_picker_done_button_text = 2131296274;
        public static final int com_facebook_placepicker_subtitle_catetory_only_format = 2131296272;
        public static final int com_facebook_placepicker_subtitle_format = 2131296271;
        public static final int com_facebook_placepicker_subtitle_were_here_only_format = 2131296273;
        public static final int com_facebook_requesterror_password_changed = 2131296282;
        public static final int com_facebook_requesterror_permissions = 2131296284;
        public static final int com_facebook_requesterror_reconnect = 2131296283;
        public static final int com_facebook_requesterror_relogin = 2131296281;
        public static final int com_facebook_requesterror_web_login = 2131296280;
        public static final int com_facebook_usersettingsfragment_log_in_button = 2131296268;
        public static final int com_facebook_usersettingsfragment_logged_in = 2131296269;
        public static final int com_facebook_usersettingsfragment_not_logged_in = 2131296270;
        public static final int icon_name = 2131296259;
        public static final int kilobytes_per_second = 2131296305;
        public static final int loading_video = 2131296308;
        public static final int nimble_configuration = 2131296258;
        public static final int notification_download_complete = 2131296285;
        public static final int notification_download_failed = 2131296286;
        public static final int state_completed = 2131296292;
        public static final int state_connecting = 2131296290;
        public static final int state_downloading = 2131296291;
        public static final int state_failed = 2131296304;
        public static final int state_failed_cancelled = 2131296303;
        public static final int state_failed_fetching_url = 2131296301;
        public static final int state_failed_sdcard_full = 2131296302;
        public static final int state_failed_unlicensed = 2131296300;
        public static final int state_fetching_url = 2131296289;
        public static final int state_idle = 2131296288;
        public static final int state_paused_by_request = 2131296295;
        public static final int state_paused_network_setup_failure = 2131296294;
        public static final int state_paused_network_unavailable = 2131296293;
        public static final int state_paused_roaming = 2131296298;
        public static final int state_paused_sdcard_unavailable = 2131296299;
        public static final int state_paused_wifi_disabled = 2131296297;
        public static final int state_paused_wifi_unavailable = 2131296296;
        public static final int state_unknown = 2131296287;
        public static final int time_remaining = 2131296306;
        public static final int time_remaining_notification = 2131296307;
    }

    public static final class style {
        public static final int BlankBackgroundStyle = 2131230723;
        public static final int ButtonBackground = 2131230727;
        public static final int NotificationText = 2131230724;
        public static final int NotificationTextShadow = 2131230725;
        public static final int NotificationTitle = 2131230726;
        public static final int Theme_NoBackgroundFullscreen = 2131230720;
        public static final int com_facebook_loginview_default_style = 2131230721;
        public static final int com_facebook_loginview_silver_style = 2131230722;
    }

    public static final class styleable {
        public static final int com_facebook_profile_picture_view_is_cropped = 1;
        public static final int com_facebook_profile_picture_view_preset_size = 0;
        public static final int[] com_facebook_profile_picture_view = {R.attr.preset_size, R.attr.is_cropped};
        public static final int com_facebook_login_view_confirm_logout = 0;
        public static final int com_facebook_login_view_fetch_user_info = 1;
        public static final int com_facebook_login_view_login_text = 2;
        public static final int com_facebook_login_view_logout_text = 3;
        public static final int[] com_facebook_login_view = {R.attr.confirm_logout, R.attr.fetch_user_info, R.attr.login_text, R.attr.logout_text};
        public static final int com_facebook_friend_picker_fragment_multi_select = 0;
        public static final int[] com_facebook_friend_picker_fragment = {R.attr.multi_select};
        public static final int com_facebook_place_picker_fragment_radius_in_meters = 0;
        public static final int com_facebook_place_picker_fragment_results_limit = 1;
        public static final int com_facebook_place_picker_fragment_search_text = 2;
        public static final int com_facebook_place_picker_fragment_show_search_box = 3;
        public static final int[] com_facebook_place_picker_fragment = {R.attr.radius_in_meters, R.attr.results_limit, R.attr.search_text, R.attr.show_search_box};
        public static final int com_facebook_picker_fragment_show_pictures = 0;
        public static final int com_facebook_picker_fragment_extra_fields = 1;
        public static final int com_facebook_picker_fragment_show_title_bar = 2;
        public static final int com_facebook_picker_fragment_title_text = 3;
        public static final int com_facebook_picker_fragment_done_button_text = 4;
        public static final int com_facebook_picker_fragment_title_bar_background = 5;
        public static final int com_facebook_picker_fragment_done_button_background = 6;
        public static final int[] com_facebook_picker_fragment = {R.attr.show_pictures, R.attr.extra_fields, R.attr.show_title_bar, R.attr.title_text, R.attr.done_button_text, R.attr.title_bar_background, R.attr.done_button_background};
    }

    public static final class xml {
        public static final int components = 2131034112;
    }
}
