package com.meldelix.sdk.svcs;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class anim {
        public static final int grow_and_fade_in=0x7f040000;
        public static final int shrink_and_fade_out=0x7f040001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f080000;
        public static final int custom_theme_color=0x7f080003;
        public static final int tmo_pink=0x7f080002;
        public static final int meldelix_red=0x7f080001;
    }
    public static final class dimen {
        /**  Bottom Button
         *  <radius> 
        */
        public static final int bottom_button_font_size=0x7f060012;
        public static final int btn_btm_left_radius=0x7f060000;
        public static final int btn_btm_right_radius=0x7f060001;
        public static final int btn_top_left_radius=0x7f060002;
        public static final int btn_top_right_radius=0x7f060003;
        /**  Graphics
         *  <radius> 
        */
        public static final int fb_left_btn_btm_left_radius=0x7f060004;
        public static final int fb_left_btn_btm_right_radius=0x7f060005;
        public static final int fb_left_btn_top_left_radius=0x7f060006;
        public static final int fb_left_btn_top_right_radius=0x7f060007;
        public static final int fb_right_btn_btm_left_radius=0x7f060008;
        public static final int fb_right_btn_btm_right_radius=0x7f060009;
        public static final int fb_right_btn_top_left_radius=0x7f06000a;
        public static final int fb_right_btn_top_right_radius=0x7f06000b;
        public static final int font_size_body=0x7f06000d;
        public static final int font_size_body_small=0x7f06000f;
        public static final int font_size_title=0x7f06000e;
        /**  News Settings
         *  <margin> 
        */
        public static final int news_margin=0x7f060010;
        public static final int widget_margin=0x7f06000c;
        /**  Widget corners
         *  <radius> 
        */
        public static final int widget_top_left_corner_radius=0x7f060011;
    }
    public static final class drawable {
        public static final int badge_bg=0x7f020000;
        public static final int badge_bg_fb=0x7f020001;
        public static final int blank=0x7f020002;
        public static final int close=0x7f020003;
        public static final int dog=0x7f020004;
        public static final int dog_header=0x7f020005;
        public static final int dog_watermark=0x7f020006;
        public static final int f_logo=0x7f020007;
        public static final int facebook_icon=0x7f020008;
        public static final int fb_btn_left=0x7f020009;
        public static final int fb_btn_left_nrml=0x7f02000a;
        public static final int fb_btn_left_prs=0x7f02000b;
        public static final int fb_btn_right=0x7f02000c;
        public static final int fb_btn_right_nrml=0x7f02000d;
        public static final int fb_btn_right_prs=0x7f02000e;
        public static final int friends_bg=0x7f02000f;
        public static final int friends_bg_tiled=0x7f020010;
        public static final int friends_btn=0x7f020011;
        public static final int friends_btn_nrml=0x7f020012;
        public static final int friends_btn_prs=0x7f020013;
        public static final int friends_exit=0x7f020014;
        public static final int friends_exit_nrml=0x7f020015;
        public static final int friends_exit_prs=0x7f020016;
        public static final int friends_hdr=0x7f020017;
        public static final int friends_hdr_tiled=0x7f020018;
        public static final int friends_search=0x7f020019;
        public static final int hdr_bg=0x7f02001a;
        public static final int icn_feeds=0x7f02001b;
        public static final int icn_friends=0x7f02001c;
        public static final int icn_games=0x7f02001d;
        public static final int icon=0x7f02001e;
        public static final int new_badge_large=0x7f02001f;
        public static final int new_badge_small=0x7f020020;
        public static final int preview_img=0x7f020021;
        public static final int red_divider=0x7f020022;
        public static final int remove_bkgd=0x7f020023;
        public static final int remove_close_btn=0x7f020024;
        public static final int remove_close_btn_press=0x7f020025;
        public static final int remove_close_btn_states=0x7f020026;
        public static final int remove_widget_overview=0x7f020027;
        public static final int sgs_x_promo_dog=0x7f020028;
        public static final int sgs_x_promo_dog_large=0x7f020029;
        public static final int sgs_x_promo_dog_small=0x7f02002a;
        public static final int star_half=0x7f02002b;
        public static final int star_off=0x7f02002c;
        public static final int star_on=0x7f02002d;
        public static final int tab_bg_left=0x7f02002e;
        public static final int tab_bg_left_dw=0x7f02002f;
        public static final int tab_bg_left_up=0x7f020030;
        public static final int tab_bg_mid=0x7f020031;
        public static final int tab_bg_mid_dw=0x7f020032;
        public static final int tab_bg_mid_up=0x7f020033;
        public static final int tab_bg_right=0x7f020034;
        public static final int tab_bg_right_dw=0x7f020035;
        public static final int tab_bg_right_up=0x7f020036;
        public static final int tmo_arrow=0x7f020037;
        public static final int tmo_arrow_disabled=0x7f020038;
        public static final int tmo_arrow_down=0x7f020039;
        public static final int tmo_arrow_down_disabled=0x7f02003a;
        public static final int tmo_close=0x7f02003b;
        public static final int tmo_close_old=0x7f02003c;
        public static final int tmo_logo=0x7f02003d;
        public static final int tmo_stripe_tile=0x7f02003e;
        public static final int tmobile_down_arrow=0x7f02003f;
        public static final int tmobile_up_arrow=0x7f020040;
        public static final int webview_frame=0x7f020041;
        public static final int white_clickable_bg=0x7f020042;
        public static final int white_rect_bg=0x7f020043;
        public static final int widget_btn_bg=0x7f020044;
        public static final int widget_btn_bg_states=0x7f020045;
        public static final int z_logo=0x7f020046;
        public static final int meldelix_loader_logo=0x7f020047;
    }
    public static final class id {
        public static final int app_header=0x7f0b001b;
        public static final int body=0x7f0b0005;
        public static final int body_main_cont=0x7f0b000b;
        public static final int body_view_flipper=0x7f0b000c;
        public static final int bottom_next_btn=0x7f0b000e;
        public static final int bottom_prev_btn=0x7f0b000f;
        public static final int btn_back=0x7f0b0015;
        public static final int cancel=0x7f0b001e;
        public static final int close_btn=0x7f0b0017;
        public static final int entice_txt=0x7f0b0013;
        public static final int fa_comment=0x7f0b0022;
        public static final int fa_comment_cont=0x7f0b0021;
        public static final int fa_comment_post=0x7f0b0023;
        public static final int fb_btn=0x7f0b0012;
        public static final int fb_icn=0x7f0b0010;
        public static final int footer=0x7f0b0008;
        public static final int friends_hdr=0x7f0b0014;
        public static final int friends_inner_layout=0x7f0b0020;
        public static final int header=0x7f0b0000;
        public static final int header_spinner=0x7f0b0016;
        public static final int header_title=0x7f0b0002;
        public static final int hidden_spacer=0x7f0b000d;
        public static final int imageView1=0x7f0b0001;
        public static final int imageView2=0x7f0b0032;
        public static final int imageView3=0x7f0b0004;
        public static final int input_field=0x7f0b0033;
        public static final int left_btn=0x7f0b0027;
        public static final int linearLayout1=0x7f0b0036;
        public static final int linearLayout5=0x7f0b002c;
        public static final int loading_spinner=0x7f0b0007;
        public static final int loading_spinner_cont=0x7f0b0006;
        public static final int nav_cont=0x7f0b0028;
        public static final int news_desc=0x7f0b002e;
        public static final int news_desc2=0x7f0b002f;
        public static final int news_footer=0x7f0b0026;
        public static final int news_icon=0x7f0b002b;
        public static final int news_item_cont=0x7f0b002a;
        public static final int news_title=0x7f0b002d;
        public static final int page_of_text=0x7f0b0029;
        public static final int remove_close=0x7f0b0031;
        public static final int right_btn=0x7f0b000a;
        public static final int search=0x7f0b001d;
        public static final int search_cont=0x7f0b001c;
        public static final int share=0x7f0b0034;
        public static final int tab_cont=0x7f0b0018;
        public static final int tab_group=0x7f0b001a;
        public static final int textView1=0x7f0b0011;
        public static final int textView2=0x7f0b0030;
        public static final int title_text=0x7f0b0019;
        public static final int webview_loading_overlay=0x7f0b0024;
        public static final int webview_scroll_cont=0x7f0b001f;
        public static final int webview_spinner=0x7f0b0025;
        public static final int widget_close_btn=0x7f0b0003;
        public static final int widget_more_games=0x7f0b0009;
        public static final int x_promo_button_counter=0x7f0b0039;
        public static final int x_promo_image_button=0x7f0b0037;
        public static final int x_promo_inner_layout=0x7f0b0035;
        public static final int x_promo_text=0x7f0b0038;
    }
    public static final class layout {
        public static final int appwidget=0x7f030000;
        public static final int fb_connect_btn=0x7f030001;
        public static final int fb_entice_layout=0x7f030002;
        public static final int friends_activity=0x7f030003;
        public static final int news_item=0x7f030004;
        public static final int remove_widget_layout=0x7f030005;
        public static final int status_activity=0x7f030006;
        public static final int x_promo_activity=0x7f030007;
        public static final int x_promo_button=0x7f030008;
    }
    public static final class menu {
        public static final int friends_activity_menu=0x7f0a0000;
    }
    public static final class string {
        public static final int app_name=0x7f070012;
        public static final int back=0x7f070008;
        /**  Titles
         Cancel button 
        */
        public static final int cancel=0x7f070007;
        /**  DAPI LABELS
         close button 
        */
        public static final int close=0x7f070002;
        public static final int download=0x7f070016;
        /**  For zLoader
         standard and now SGS only 
        */
        public static final int fb_connect=0x7f070011;
        public static final int fb_connect_btn=0x7f07001c;
        public static final int feeds_title=0x7f070006;
        public static final int friends_title=0x7f070005;
        public static final int games_title=0x7f070004;
        public static final int more_games=0x7f070018;
        /**  Notification Strings
         News Item 
        */
        public static final int news_fb_login_body=0x7f070014;
        public static final int news_fb_login_title=0x7f070013;
        /**  No Connection title 
         No Connection message 
        */
        public static final int no_connection_message=0x7f070001;
        public static final int no_connection_title=0x7f070000;
        public static final int play_now=0x7f070017;
        public static final int post_btn=0x7f07000f;
        public static final int post_comment=0x7f07000d;
        public static final int post_status=0x7f07000e;
        /**  Remove text above close. The close is the X icon. 
         Remove widget flow: 
         Remove text above close. The close is the X icon. 
        */
        public static final int remove_close=0x7f07001b;
        public static final int remove_text=0x7f07001a;
        /**  Remove widget flow: 
         Remove (game name) from your home screen? 
        */
        public static final int remove_title=0x7f070019;
        public static final int search_all=0x7f070003;
        public static final int share_btn=0x7f070010;
        public static final int title_comment=0x7f07000c;
        public static final int title_notif=0x7f07000a;
        public static final int title_prof=0x7f07000b;
        public static final int title_status=0x7f070009;
        /**  Widget Optin
         Wid strings 
        */
        public static final int wid_go=0x7f07001d;
        public static final int widget_title=0x7f070015;
    }
    public static final class style {
        /**  For Splash Activity
            Setup the window with no title bar, and semi-transparent black background.
         <item name="android:windowIsFloating">true</item> 
        */
        public static final int NoTitleBarSemiTransparent=0x7f090000;
    }
    public static final class xml {
        public static final int msc_appwidget_info=0x7f050000;
    }
}
