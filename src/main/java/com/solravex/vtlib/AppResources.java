/*
 * Holds fixed integer identifiers that the rest of the program can refer to by name instead of by
 * raw number. They are split into four nested holders: DrawableRes, LayoutRes, StringRes and
 * IdRes. Each holder declares only public static final int fields set from literals. There is no
 * shared mutable state and no methods, so nothing depends on call order. Within each holder the
 * names run in ASCII order and the values strictly rise with them. The four value ranges do not
 * overlap, so any one number appears in at most one holder.
 */
package com.solravex.vtlib;

/**
 * The outer class is final and declares only the four nested static holders, with no fields or
 * methods of its own, so callers write qualified names such as AppResources.StringRes.Loading.
 * Every field below is a compile-time constant, because it is static, final and set from an int
 * literal. Java therefore copies the number into each class that reads it. If a value is changed
 * here, every caller must be recompiled or it keeps the old number. Being constants, these fields
 * can also appear as case labels in a switch.
 */
public final class AppResources{

	/**
	 * Drawable identifiers, spanning 2131165190 to 2131165425. That range sits below all three
	 * other holders, so a value from here can never equal a LayoutRes, StringRes or IdRes value.
	 * The values are not contiguous. Walking from one constant to the next by adding one can reach
	 * a number that no field in this holder names.
	 */
	public static final class DrawableRes {

        /**
         * First field of a run of 83 abc_ entries, ending at abc_vector_test. Their values are
         * consecutive, 2131165190 through 2131165272, and they are declared in the same order as
         * their values.
         */
        public static final int abc_ab_share_pack_mtrl_alpha = 2131165190;
        public static final int abc_action_bar_item_background_material = 2131165191;
        public static final int abc_btn_borderless_material = 2131165192;
        public static final int abc_btn_check_material = 2131165193;
        /**
         * These two names differ only in the numeric suffix, 000 versus 015, which is part of the
         * identifier and not of the value. Their values are simply adjacent: 2131165194 and
         * 2131165195.
         */
        public static final int abc_btn_check_to_on_mtrl_000 = 2131165194;
        public static final int abc_btn_check_to_on_mtrl_015 = 2131165195;
        public static final int abc_btn_colored_material = 2131165196;
        public static final int abc_btn_default_mtrl_shape = 2131165197;
        public static final int abc_btn_radio_material = 2131165198;
        /**
         * Same pattern as the check pair above, with adjacent values 2131165199 and 2131165200.
         */
        public static final int abc_btn_radio_to_on_mtrl_000 = 2131165199;
        public static final int abc_btn_radio_to_on_mtrl_015 = 2131165200;
        /**
         * The suffixes 00001 and 00012 are plain name text. The two values sit next to each other,
         * 2131165201 and 2131165202, like the other paired entries in this run.
         */
        public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165201;
        public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165202;
        public static final int abc_cab_background_internal_bg = 2131165203;
        public static final int abc_cab_background_top_material = 2131165204;
        public static final int abc_cab_background_top_mtrl_alpha = 2131165205;
        public static final int abc_control_background_material = 2131165206;
        public static final int abc_dialog_material_background = 2131165207;
        public static final int abc_edit_text_material = 2131165208;
        public static final int abc_ic_ab_back_material = 2131165209;
        public static final int abc_ic_arrow_drop_right_black_24dp = 2131165210;
        public static final int abc_ic_clear_material = 2131165211;
        public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165212;
        public static final int abc_ic_go_search_api_material = 2131165213;
        public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165214;
        public static final int abc_ic_menu_cut_mtrl_alpha = 2131165215;
        public static final int abc_ic_menu_overflow_material = 2131165216;
        public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165217;
        public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165218;
        public static final int abc_ic_menu_share_mtrl_alpha = 2131165219;
        public static final int abc_ic_search_api_material = 2131165220;
        public static final int abc_ic_star_black_16dp = 2131165221;
        public static final int abc_ic_star_black_36dp = 2131165222;
        public static final int abc_ic_star_black_48dp = 2131165223;
        public static final int abc_ic_star_half_black_16dp = 2131165224;
        public static final int abc_ic_star_half_black_36dp = 2131165225;
        public static final int abc_ic_star_half_black_48dp = 2131165226;
        public static final int abc_ic_voice_search_api_material = 2131165227;
        public static final int abc_item_background_holo_dark = 2131165228;
        public static final int abc_item_background_holo_light = 2131165229;
        public static final int abc_list_divider_mtrl_alpha = 2131165230;
        public static final int abc_list_focused_holo = 2131165231;
        public static final int abc_list_longpressed_holo = 2131165232;
        public static final int abc_list_pressed_holo_dark = 2131165233;
        public static final int abc_list_pressed_holo_light = 2131165234;
        public static final int abc_list_selector_background_transition_holo_dark = 2131165235;
        public static final int abc_list_selector_background_transition_holo_light = 2131165236;
        public static final int abc_list_selector_disabled_holo_dark = 2131165237;
        public static final int abc_list_selector_disabled_holo_light = 2131165238;
        public static final int abc_list_selector_holo_dark = 2131165239;
        public static final int abc_list_selector_holo_light = 2131165240;
        public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165241;
        public static final int abc_popup_background_mtrl_mult = 2131165242;
        public static final int abc_ratingbar_indicator_material = 2131165243;
        public static final int abc_ratingbar_material = 2131165244;
        public static final int abc_ratingbar_small_material = 2131165245;
        public static final int abc_scrubber_control_off_mtrl_alpha = 2131165246;
        public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165247;
        public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165248;
        public static final int abc_scrubber_primary_mtrl_alpha = 2131165249;
        public static final int abc_scrubber_track_mtrl_alpha = 2131165250;
        public static final int abc_seekbar_thumb_material = 2131165251;
        public static final int abc_seekbar_tick_mark_material = 2131165252;
        public static final int abc_seekbar_track_material = 2131165253;
        public static final int abc_spinner_mtrl_am_alpha = 2131165254;
        public static final int abc_spinner_textfield_background_material = 2131165255;
        public static final int abc_switch_thumb_material = 2131165256;
        public static final int abc_switch_track_mtrl_alpha = 2131165257;
        public static final int abc_tab_indicator_material = 2131165258;
        public static final int abc_tab_indicator_mtrl_alpha = 2131165259;
        public static final int abc_text_cursor_material = 2131165260;
        public static final int abc_text_select_handle_left_mtrl_dark = 2131165261;
        public static final int abc_text_select_handle_left_mtrl_light = 2131165262;
        public static final int abc_text_select_handle_middle_mtrl_dark = 2131165263;
        public static final int abc_text_select_handle_middle_mtrl_light = 2131165264;
        public static final int abc_text_select_handle_right_mtrl_dark = 2131165265;
        public static final int abc_text_select_handle_right_mtrl_light = 2131165266;
        public static final int abc_textfield_activated_mtrl_alpha = 2131165267;
        public static final int abc_textfield_default_mtrl_alpha = 2131165268;
        public static final int abc_textfield_search_activated_mtrl_alpha = 2131165269;
        public static final int abc_textfield_search_default_mtrl_alpha = 2131165270;
        public static final int abc_textfield_search_material = 2131165271;
        /**
         * Last of the consecutive abc_ run. The next field, add, takes the following number,
         * 2131165273, so the sequence carries on unbroken for a few more entries.
         */
        public static final int abc_vector_test = 2131165272;
        /**
         * This simple name is also declared in IdRes with the value 2131230786. The two fields are
         * unrelated ints and can only be told apart by qualifying them with the holder name.
         */
        public static final int add = 2131165273;
        public static final int alert_icon = 2131165274;
        public static final int alert_notification_icon = 2131165275;
        /**
         * First gap in this holder. alert_notification_icon is 2131165275 and alerts is
         * 2131165277, so 2131165276 is skipped and no field here carries it. The simple name
         * alerts is also used in StringRes, with 2131558733.
         */
        public static final int alerts = 2131165277;
        /**
         * From here on the gaps widen. For example, alerts is 2131165277 and auto_yelow_black is
         * 2131165283, a step of 6. Keep the ascending order when inserting a field, but do not
         * assume the gaps are free for any particular value.
         */
        public static final int auto_yelow_black = 2131165283;
        public static final int bike_top_view_56 = 2131165289;
        public static final int btn_background = 2131165290;
        public static final int bus_blue_56 = 2131165292;
        public static final int bus_dest = 2131165293;
        public static final int bus_grey_56 = 2131165294;
        public static final int bus_start = 2131165295;
        public static final int bus_yellow_56 = 2131165296;
        public static final int call_32 = 2131165298;
        public static final int car_black_32 = 2131165299;
        public static final int car_blue_32 = 2131165300;
        public static final int car_green_32 = 2131165301;
        public static final int car_top_view_48 = 2131165302;
        /**
         * Starts a contiguous block. This field is 2131165305, and the eighteen
         * common_google_signin_btn_ fields after it take 2131165306 through 2131165323 with no
         * holes.
         */
        public static final int common_full_open_on_phone = 2131165305;
        public static final int common_google_signin_btn_icon_dark = 2131165306;
        public static final int common_google_signin_btn_icon_dark_focused = 2131165307;
        public static final int common_google_signin_btn_icon_dark_normal = 2131165308;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131165309;
        public static final int common_google_signin_btn_icon_disabled = 2131165310;
        public static final int common_google_signin_btn_icon_light = 2131165311;
        public static final int common_google_signin_btn_icon_light_focused = 2131165312;
        public static final int common_google_signin_btn_icon_light_normal = 2131165313;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131165314;
        public static final int common_google_signin_btn_text_dark = 2131165315;
        public static final int common_google_signin_btn_text_dark_focused = 2131165316;
        public static final int common_google_signin_btn_text_dark_normal = 2131165317;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131165318;
        public static final int common_google_signin_btn_text_disabled = 2131165319;
        public static final int common_google_signin_btn_text_light = 2131165320;
        public static final int common_google_signin_btn_text_light_focused = 2131165321;
        public static final int common_google_signin_btn_text_light_normal = 2131165322;
        public static final int common_google_signin_btn_text_light_normal_background = 2131165323;
        /**
         * Jumps from 2131165323 to 2131165330, leaving six unnamed numbers between the sign-in
         * block and this field.
         */
        public static final int default_profile_picture = 2131165330;
        public static final int default_vehicle_marker = 2131165331;
        public static final int done = 2131165339;
        public static final int edit_text = 2131165345;
        /**
         * Two adjacent values, 2131165348 and 2131165349. The names are kept exactly as spelled.
         */
        public static final int googleg_disabled_color_18 = 2131165348;
        public static final int googleg_standard_color_18 = 2131165349;
        /**
         * Six ic_menu_ fields with consecutive values 2131165354 through 2131165359. Their
         * alphabetical order, camera, gallery, manage, send, share, slideshow, matches the numeric
         * order.
         */
        public static final int ic_menu_camera = 2131165354;
        public static final int ic_menu_gallery = 2131165355;
        public static final int ic_menu_manage = 2131165356;
        public static final int ic_menu_send = 2131165357;
        public static final int ic_menu_share = 2131165358;
        public static final int ic_menu_slideshow = 2131165359;
        public static final int list_item_bkgnd = 2131165364;
        public static final int my_loc = 2131165369;
        public static final int my_pickup_drop_pin = 2131165370;
        /**
         * Twelve notification_ and notify_ fields follow with consecutive values 2131165375
         * through 2131165386. notify_ sorts after notification_ because the character 'y' comes
         * after 'i'.
         */
        public static final int notification_action_background = 2131165375;
        public static final int notification_bg = 2131165376;
        public static final int notification_bg_low = 2131165377;
        public static final int notification_bg_low_normal = 2131165378;
        public static final int notification_bg_low_pressed = 2131165379;
        public static final int notification_bg_normal = 2131165380;
        public static final int notification_bg_normal_pressed = 2131165381;
        public static final int notification_icon_background = 2131165382;
        public static final int notification_template_icon_bg = 2131165383;
        public static final int notification_template_icon_low_bg = 2131165384;
        public static final int notification_tile_bg = 2131165385;
        public static final int notify_panel_notification_icon_bg = 2131165386;
        public static final int option_menu = 2131165387;
        /**
         * person_walking is 2131165389, and option_menu before it is 2131165387, so 2131165388 is
         * one more unnamed number in this holder.
         */
        public static final int person_walking = 2131165389;
        public static final int pickup_drop_pin = 2131165390;
        public static final int pin = 2131165391;
        public static final int rectangle_with_border = 2131165400;
        public static final int ride_seeker = 2131165404;
        public static final int route_info = 2131165405;
        public static final int search = 2131165406;
        /**
         * Three shape_roundcorner_bl_br variants with consecutive values 2131165414 to 2131165416.
         * The plain name sorts before its _gray and _lightblue forms because it is a prefix of
         * both.
         */
        public static final int shape_roundcorner_bl_br = 2131165414;
        public static final int shape_roundcorner_bl_br_gray = 2131165415;
        public static final int shape_roundcorner_bl_br_lightblue = 2131165416;
        public static final int share = 2131165418;
        public static final int trash = 2131165422;
        public static final int truck_grey_56 = 2131165423;
        public static final int turn_pin = 2131165424;
        /**
         * Highest drawable value, 2131165425. Any new field added after this one in name order
         * must keep the values rising and must stay below the IdRes range, which starts at
         * 2131230729.
         */
        public static final int van_grey = 2131165425;

    }


	/**
	 * Layout identifiers, spanning 2131361792 to 2131361903. That range is above both DrawableRes
	 * and IdRes and below StringRes, even though this holder is declared second. Fields mix tab
	 * and space indentation, which does not affect the values.
	 */
	public static final class LayoutRes {
        /**
         * First of 26 abc_ layout fields with consecutive values 2131361792 through 2131361817,
         * ending at abc_select_dialog_material.
         */
        public static final int abc_action_bar_title_item = 2131361792;
        public static final int abc_action_bar_up_container = 2131361793;
        public static final int abc_action_menu_item_layout = 2131361794;
        public static final int abc_action_menu_layout = 2131361795;
        public static final int abc_action_mode_bar = 2131361796;
        public static final int abc_action_mode_close_item_material = 2131361797;
        public static final int abc_activity_chooser_view = 2131361798;
        public static final int abc_activity_chooser_view_list_item = 2131361799;
        public static final int abc_alert_dialog_button_bar_material = 2131361800;
        public static final int abc_alert_dialog_material = 2131361801;
        public static final int abc_alert_dialog_title_material = 2131361802;
        public static final int abc_dialog_title_material = 2131361803;
        public static final int abc_expanded_menu_layout = 2131361804;
        public static final int abc_list_menu_item_checkbox = 2131361805;
        public static final int abc_list_menu_item_icon = 2131361806;
        public static final int abc_list_menu_item_layout = 2131361807;
        public static final int abc_list_menu_item_radio = 2131361808;
        public static final int abc_popup_menu_header_item_layout = 2131361809;
        public static final int abc_popup_menu_item_layout = 2131361810;
        public static final int abc_screen_content_include = 2131361811;
        public static final int abc_screen_simple = 2131361812;
        public static final int abc_screen_simple_overlay_action_mode = 2131361813;
        public static final int abc_screen_toolbar = 2131361814;
        public static final int abc_search_dropdown_item_icons_2line = 2131361815;
        public static final int abc_search_view = 2131361816;
        public static final int abc_select_dialog_material = 2131361817;
        /**
         * Jumps from 2131361817 to 2131361836, so nineteen numbers between the abc_ block and this
         * field have no name in this holder.
         */
        public static final int activity_route_info = 2131361836;
        public static final int activity_select_alert_stops = 2131361837;
        public static final int activity_vehicle_tracker = 2131361844;
        /**
         * list_item_route is 2131361869 and list_item_stop is 2131361871, so 2131361870 is skipped
         * even though the two names are neighbours.
         */
        public static final int list_item_route = 2131361869;
        public static final int list_item_stop = 2131361871;
		/**
		 * Fifteen notification_ layout fields with consecutive values 2131361877 through
		 * 2131361891. Name order and value order agree across the block:
		 * notification_action_tombstone follows notification_action, and the _custom forms follow
		 * their shorter names.
		 */
		public static final int notification_action = 2131361877;
		public static final int notification_action_tombstone = 2131361878;
		public static final int notification_media_action = 2131361879;
		public static final int notification_media_cancel_action = 2131361880;
		public static final int notification_template_big_media = 2131361881;
		public static final int notification_template_big_media_custom = 2131361882;
		public static final int notification_template_big_media_narrow = 2131361883;
		public static final int notification_template_big_media_narrow_custom = 2131361884;
		public static final int notification_template_custom_big = 2131361885;
		public static final int notification_template_icon_group = 2131361886;
		public static final int notification_template_lines_media = 2131361887;
		public static final int notification_template_media = 2131361888;
		public static final int notification_template_media_custom = 2131361889;
		public static final int notification_template_part_chronometer = 2131361890;
		public static final int notification_template_part_time = 2131361891;
        /**
         * Three select_dialog_ fields at 2131361897 to 2131361899, then
         * support_simple_spinner_dropdown_item at 2131361900.
         */
        public static final int select_dialog_item_material = 2131361897;
        public static final int select_dialog_multichoice_material = 2131361898;
        public static final int select_dialog_singlechoice_material = 2131361899;
        public static final int support_simple_spinner_dropdown_item = 2131361900;
        /**
         * Highest layout value, 2131361903. It skips 2131361901 and 2131361902 after the previous
         * field.
         */
        public static final int vtview_layout = 2131361903;
    }

	/**
	 * String identifiers, spanning 2131558401 to 2131558792, the highest range of the four
	 * holders. Names that start with an uppercase letter come first because uppercase letters sort
	 * before lowercase in ASCII. The lowercase names begin at abc_action_bar_home_description.
	 */
	public static final class StringRes {

        /**
         * Lowest string value. The next field, AddVehicle, is 2131558409, so the seven numbers
         * from 2131558402 to 2131558408 are unnamed here.
         */
        public static final int About = 2131558401;
        public static final int AddVehicle = 2131558409;
        public static final int Address = 2131558410;
        public static final int AdminConsole = 2131558411;
        public static final int Age = 2131558412;
        public static final int AlertSubscriptionFailed = 2131558415;
        public static final int AlertSubscriptionSuccessful = 2131558416;
        public static final int AlertWhen = 2131558417;
        public static final int Announcement = 2131558420;
        public static final int Announcements = 2131558423;
        public static final int AppIdentifier = 2131558425;
        public static final int Authenticating = 2131558428;
        public static final int AuthenticationFailed = 2131558429;
        public static final int BadConnectionToken = 2131558431;
        public static final int Bus = 2131558433;
        public static final int BusAlert = 2131558434;
        public static final int BusApproaching = 2131558435;
        public static final int BusReachesSchool = 2131558436;
        public static final int Call = 2131558440;
        public static final int CallDriver = 2131558441;
        public static final int CancelRide = 2131558443;
        public static final int Change = 2131558444;
        public static final int ChangeGAPN = 2131558445;
        public static final int ChangeLocationHint = 2131558446;
        public static final int CheckGAPN = 2131558448;
        public static final int CheckVehicleHealth = 2131558449;
        public static final int Commit = 2131558451;
        public static final int CompanyName = 2131558452;
        public static final int Configure = 2131558454;
        public static final int Confirmation = 2131558455;
        public static final int Congratulation = 2131558456;
        public static final int Connect = 2131558457;
        public static final int Connecting = 2131558458;
        public static final int ConnectingToGAPN = 2131558459;
        public static final int CreateOne = 2131558465;
        public static final int DLPicture = 2131558466;
        public static final int DateofBirth = 2131558469;
        public static final int Delete = 2131558472;
		/**
		 * This field and the next three are indented with tabs, unlike their neighbours. Their
		 * values, 2131558473, 2131558475, 2131558476 and 2131558477, still follow the ascending
		 * order.
		 */
		public static final int DeleteConfirmation = 2131558473;
		public static final int Designation = 2131558475;
		public static final int Detail = 2131558476;
		public static final int DisableTrafficSignsOnMap = 2131558477;
        public static final int Done = 2131558478;
        public static final int DriverName = 2131558483;
        public static final int DriverProfile = 2131558484;
        public static final int Drop = 2131558486;
        public static final int DropBus = 2131558487;
        /**
         * Names are kept exactly as spelled, including DropBusApproches and its pickup
         * counterpart. Renaming a field would break every caller that refers to it by name.
         */
        public static final int DropBusApproches = 2131558488;
        public static final int DropBusStarts = 2131558489;
        public static final int DropPoint = 2131558490;
        public static final int DropRoute = 2131558491;
        public static final int DropTime = 2131558492;
        public static final int Edit = 2131558493;
        public static final int EmailId = 2131558494;
        public static final int EnterGAPN = 2131558495;
        public static final int EnterServerName = 2131558496;
        /**
         * The field is only an int, 2131558497. It identifies an entry and does not hold any text
         * itself. The same holds for every StringRes field.
         */
        public static final int EnterUrl = 2131558497;
        public static final int FailedToAuthenticate = 2131558499;
        public static final int FailedToCreateGAPN = 2131558502;
        public static final int FailedToLocateVehicle = 2131558505;
        public static final int FailedToPublish = 2131558506;
        public static final int FailedToRetreiveSetupData = 2131558508;
        public static final int FailedToRetreiveVehicleList = 2131558509;
        public static final int GAPNServerUrl = 2131558512;
        public static final int Gender = 2131558513;
        public static final int GiveNameToYourGAPN = 2131558514;
        public static final int GoogleAPIKey = 2131558515;
        public static final int GoogleAPIUrl = 2131558516;
        public static final int Help = 2131558518;
        public static final int HelpUrl = 2131558519;
        /**
         * Underscore, character 95, sorts before lowercase letters. That is why I_Provide_Ride and
         * I_Seek_Ride, at 2131558521 and 2131558522, come before ImportConfigurationData at
         * 2131558524.
         */
        public static final int I_Provide_Ride = 2131558521;
        public static final int I_Seek_Ride = 2131558522;
        public static final int ImportConfigurationData = 2131558524;
        public static final int ImportingAdminData = 2131558528;
        public static final int LoadFromExcel = 2131558534;
        public static final int LoadFromUrl = 2131558536;
        public static final int Loading = 2131558539;
        public static final int LoadingVehiclesDetail = 2131558543;
        public static final int Locate = 2131558545;
        public static final int LocateMe = 2131558546;
        public static final int LocateOnMap = 2131558547;
        public static final int Locating = 2131558548;
        public static final int ManageAdmins = 2131558549;
        public static final int ManageUserAccess = 2131558550;
        public static final int MapKey = 2131558552;
        public static final int MobileNo = 2131558556;
        public static final int MonitorVehiclesOnMap = 2131558557;
        public static final int Name = 2131558559;
        public static final int NetworkError = 2131558560;
        public static final int NotRegisteredUser = 2131558563;
        public static final int Open = 2131558566;
		public static final int Pickup = 2131558568;
        public static final int PickupBus = 2131558569;
        public static final int PickupBusApproches = 2131558570;
        public static final int PickupBusStarts = 2131558571;
		public static final int PickupDropPoint = 2131558572;
		public static final int PickupPoint = 2131558573;
        public static final int PickupRoute = 2131558574;
		public static final int PickupTime = 2131558575;
        public static final int PleaseWait = 2131558579;
        public static final int PrivacySetting = 2131558582;
        public static final int Profile = 2131558583;
        public static final int ProfilePicture = 2131558584;
        public static final int ProfileSettingConfirmationMessage = 2131558585;
        public static final int Publish = 2131558587;
        public static final int Publishing = 2131558589;
        public static final int RCPicture = 2131558591;
        public static final int Refresh = 2131558593;
        public static final int RequestRide = 2131558599;
        public static final int Revert = 2131558602;
        public static final int RouteDetail = 2131558605;
        public static final int RouteSettingConfirmationMessage = 2131558609;
        public static final int Search = 2131558617;
        public static final int Select = 2131558618;
        public static final int SelectAll = 2131558619;
        public static final int SelectAndSubscribe = 2131558620;
        public static final int SelectPicture = 2131558621;
        /**
         * SelectRoute, SelectStopsForAlert and SelectVehicle hold consecutive values 2131558622 to
         * 2131558624. Together with SelectAll, SelectAndSubscribe and SelectPicture above them,
         * they make a run from 2131558619 to 2131558624.
         */
        public static final int SelectRoute = 2131558622;
        public static final int SelectStopsForAlert = 2131558623;
		public static final int SelectVehicle = 2131558624;
        public static final int Set = 2131558628;
        public static final int SetAlerts = 2131558629;
        public static final int SetRoute = 2131558632;
        public static final int SetSourceAndDestination = 2131558633;
        public static final int Settings = 2131558634;
        public static final int Setup = 2131558635;
        public static final int Share = 2131558636;
        public static final int ShowTrafficOnMap = 2131558639;
        public static final int Start = 2131558640;
        public static final int StartGPS = 2131558641;
        public static final int Stop = 2131558643;
        public static final int StopGPS = 2131558644;
        public static final int SubscribeAlert = 2131558653;
        public static final int SubscribingForAlert = 2131558654;
        public static final int TapDesiredBusStopAndPressDone = 2131558656;
		public static final int TrackVehicle = 2131558665;
        public static final int Trash = 2131558666;
        public static final int Upload = 2131558667;
        public static final int Uploading = 2131558668;
        /**
         * VTLibVehicleNumber and VTlibRouteName differ only in the case of one letter. Java names
         * are case-sensitive, so these are two distinct fields. They sort this way because 'L'
         * precedes 'l' in ASCII, giving 2131558670 and 2131558671.
         */
        public static final int VTLibVehicleNumber = 2131558670;
        public static final int VTlibRouteName = 2131558671;
        public static final int VehicleBackPicture = 2131558673;
        public static final int VehicleColor = 2131558674;
        public static final int VehicleDetail = 2131558676;
        public static final int VehicleFrontPicture = 2131558678;
        public static final int VehicleLeftPicture = 2131558679;
		public static final int VehicleName = 2131558681;
        public static final int VehicleRegister = 2131558685;
        public static final int VehicleRegisteredCity = 2131558686;
		public static final int VehicleRegisteredState = 2131558687;
        public static final int VehicleRightPicture = 2131558688;
		public static final int VehicleType = 2131558690;
		public static final int VehicleYear = 2131558691;
        public static final int VehiclesHealthCheck = 2131558692;
        public static final int VehiclesRegister = 2131558695;
        public static final int Version = 2131558696;
        public static final int Warning = 2131558698;
        public static final int YouAreHere = 2131558700;
        public static final int YourGAPNIsActiveNow = 2131558701;
		/**
		 * Last uppercase-initial name, at 2131558702. The lowercase block starts at the very next
		 * number, 2131558703, so there is no gap at the case boundary.
		 */
		public static final int YourId = 2131558702;
        /**
         * First of 29 abc_ string fields with consecutive values 2131558703 through 2131558731.
         * They are followed directly by action_settings at 2131558732, alerts at 2131558733,
         * app_name at 2131558734 and app_version at 2131558735.
         */
        public static final int abc_action_bar_home_description = 2131558703;
        public static final int abc_action_bar_up_description = 2131558704;
        public static final int abc_action_menu_overflow_description = 2131558705;
        public static final int abc_action_mode_done = 2131558706;
        public static final int abc_activity_chooser_view_see_all = 2131558707;
        public static final int abc_activitychooserview_choose_application = 2131558708;
        public static final int abc_capital_off = 2131558709;
        public static final int abc_capital_on = 2131558710;
        public static final int abc_font_family_body_1_material = 2131558711;
        public static final int abc_font_family_body_2_material = 2131558712;
        public static final int abc_font_family_button_material = 2131558713;
        public static final int abc_font_family_caption_material = 2131558714;
        public static final int abc_font_family_display_1_material = 2131558715;
        public static final int abc_font_family_display_2_material = 2131558716;
        public static final int abc_font_family_display_3_material = 2131558717;
        public static final int abc_font_family_display_4_material = 2131558718;
        public static final int abc_font_family_headline_material = 2131558719;
        public static final int abc_font_family_menu_material = 2131558720;
        public static final int abc_font_family_subhead_material = 2131558721;
        public static final int abc_font_family_title_material = 2131558722;
        public static final int abc_search_hint = 2131558723;
        public static final int abc_searchview_description_clear = 2131558724;
        public static final int abc_searchview_description_query = 2131558725;
        public static final int abc_searchview_description_search = 2131558726;
        public static final int abc_searchview_description_submit = 2131558727;
        public static final int abc_searchview_description_voice = 2131558728;
        public static final int abc_shareactionprovider_share_with = 2131558729;
        public static final int abc_shareactionprovider_share_with_application = 2131558730;
        public static final int abc_toolbar_collapse_description = 2131558731;
		public static final int action_settings = 2131558732;
		/**
		 * The simple name alerts also exists in DrawableRes as 2131165277. If both holders'
		 * members were brought in with static import-on-demand, an unqualified use of alerts would
		 * be ambiguous and fail to compile. Qualifying it with the holder name avoids that.
		 */
		public static final int alerts = 2131558733;
        public static final int app_name = 2131558734;
        public static final int app_version = 2131558735;
        /**
         * Fourteen common_google_play_services_ fields with consecutive values 2131558739 through
         * 2131558752. They are followed by common_open_on_phone and the two
         * common_signin_button_text fields at 2131558753 to 2131558755.
         */
        public static final int common_google_play_services_enable_button = 2131558739;
        public static final int common_google_play_services_enable_text = 2131558740;
        public static final int common_google_play_services_enable_title = 2131558741;
        public static final int common_google_play_services_install_button = 2131558742;
        public static final int common_google_play_services_install_text = 2131558743;
        public static final int common_google_play_services_install_title = 2131558744;
        public static final int common_google_play_services_notification_ticker = 2131558745;
        public static final int common_google_play_services_unknown_issue = 2131558746;
        public static final int common_google_play_services_unsupported_text = 2131558747;
        public static final int common_google_play_services_update_button = 2131558748;
        public static final int common_google_play_services_update_text = 2131558749;
        public static final int common_google_play_services_update_title = 2131558750;
        public static final int common_google_play_services_updating_text = 2131558751;
        public static final int common_google_play_services_wear_update_text = 2131558752;
        public static final int common_open_on_phone = 2131558753;
        public static final int common_signin_button_text = 2131558754;
        public static final int common_signin_button_text_long = 2131558755;
        /**
         * Like every field here, these are int identifiers, not the values their names mention.
         * The field cannot contain any client id, URL or key text. google_api_key, for example, is
         * just the number 2131558768.
         */
        public static final int default_web_client_id = 2131558763;
        /**
         * A contiguous run from firebase_database_url at 2131558766 to navigation_drawer_open at
         * 2131558774. default_web_client_id above it sits at 2131558763, so 2131558764 and
         * 2131558765 are skipped.
         */
        public static final int firebase_database_url = 2131558766;
        public static final int gcm_defaultSenderId = 2131558767;
        public static final int google_api_key = 2131558768;
        public static final int google_app_id = 2131558769;
        public static final int google_crash_reporting_api_key = 2131558770;
        public static final int google_storage_bucket = 2131558771;
        public static final int load = 2131558772;
        public static final int navigation_drawer_close = 2131558773;
        public static final int navigation_drawer_open = 2131558774;
        public static final int search_menu_title = 2131558783;
        public static final int section_format = 2131558784;
        public static final int shortly = 2131558787;
        public static final int status_bar_notification_info_overflow = 2131558789;
		public static final int title_activity_annoucement_list_activiy = 2131558791;
        /**
         * Highest string value and the highest value in the whole outer class, 2131558792.
         * title_activity_main2 sorts after title_activity_annoucement_list_activiy because 'm'
         * follows 'a'.
         */
        public static final int title_activity_main2 = 2131558792;
    }

	/**
	 * View id identifiers, spanning 2131230729 to 2131231195. This holder is declared last, but
	 * its range falls between DrawableRes and LayoutRes. Several names here, such as add, are also
	 * used in other holders. The values still never collide, because the ranges are disjoint.
	 */
	public static final class IdRes {
		/**
		 * Lowest id value. The next field, action_bar, is 2131230734, so four numbers are skipped
		 * right at the start.
		 */
		public static final int action0 = 2131230729;
        public static final int action_bar = 2131230734;
        public static final int action_bar_activity_content = 2131230735;
        public static final int action_bar_container = 2131230736;
        public static final int action_bar_root = 2131230737;
        public static final int action_bar_spinner = 2131230738;
        public static final int action_bar_subtitle = 2131230739;
        public static final int action_bar_title = 2131230740;
		public static final int action_container = 2131230742;
        public static final int action_context_bar = 2131230743;
        public static final int action_divider = 2131230750;
        public static final int action_image = 2131230756;
        public static final int action_menu_divider = 2131230764;
        public static final int action_menu_presenter = 2131230765;
        public static final int action_mode_bar = 2131230767;
        public static final int action_mode_bar_stub = 2131230768;
        public static final int action_mode_close_button = 2131230769;
        public static final int action_text = 2131230783;
        public static final int actions = 2131230784;
        public static final int activity_chooser_view_content = 2131230785;
        /**
         * Same simple name as DrawableRes.add, 2131165273, but a separate field with its own
         * value, 2131230786.
         */
        public static final int add = 2131230786;
        public static final int adjust_height = 2131230790;
        public static final int adjust_width = 2131230791;
        public static final int alertTitle = 2131230792;
        public static final int always = 2131230794;
        public static final int auto = 2131230797;
        public static final int beginning = 2131230798;
		public static final int bottom = 2131230800;
		/**
		 * The btn fields are not contiguous: 2131230805, 2131230814, 2131230815, 2131230819 and
		 * 2131230830. Their order still follows the names, since 'C' < 'D' < 'L' < 'R' after the
		 * shared btn prefix.
		 */
		public static final int btnCall = 2131230805;
		public static final int btnDone = 2131230814;
		public static final int btnDriverDetail = 2131230815;
		public static final int btnLocateMe = 2131230819;
		public static final int btnRouteName = 2131230830;
        public static final int buttonPanel = 2131230837;
		public static final int cancel_action = 2131230838;
        public static final int checkbox = 2131230844;
		/**
		 * chkSelect at 2131230848 sorts after checkbox at 2131230844 because "chk" compares
		 * greater than "che" at the third character.
		 */
		public static final int chkSelect = 2131230848;
        public static final int chronometer = 2131230854;
        public static final int collapseActionView = 2131230857;
        public static final int contentPanel = 2131230860;
		public static final int custom = 2131230869;
        public static final int customPanel = 2131230870;
        public static final int dark = 2131230871;
        public static final int decor_content_parent = 2131230873;
        public static final int default_activity_button = 2131230874;
        public static final int disableHome = 2131230882;
        public static final int edit_query = 2131230884;
        public static final int end = 2131230907;
        public static final int end_padder = 2131230908;
        public static final int expand_activities_button = 2131230912;
        public static final int expanded_menu = 2131230913;
        public static final int gridBusList = 2131230924;
        public static final int home = 2131230928;
        public static final int homeAsUp = 2131230929;
        public static final int hybrid = 2131230931;
        public static final int icon = 2131230932;
        public static final int icon_group = 2131230933;
        public static final int icon_only = 2131230934;
        public static final int ifRoom = 2131230936;
        public static final int image = 2131230937;
		/**
		 * The Large variant follows its shorter name because a prefix sorts first, giving adjacent
		 * values 2131230950 and 2131230951.
		 */
		public static final int imgProfilePicture = 2131230950;
		public static final int imgProfilePictureLarge = 2131230951;
        public static final int info = 2131230955;
        public static final int layoutDropRouteStops = 2131230972;
        public static final int layoutPickupRouteStops = 2131230980;
		public static final int layoutRouteItemsHolder = 2131230985;
        public static final int light = 2131230994;
        /**
         * line1 is 2131230995 and line3 is 2131230996. The values are adjacent even though the
         * digits in the names are not, since the values follow name order and not the digits.
         */
        public static final int line1 = 2131230995;
        public static final int line3 = 2131230996;
		public static final int linearLayout = 2131230998;
        public static final int listMode = 2131231000;
		public static final int list_item = 2131231001;
        public static final int map = 2131231003;
		public static final int media_actions = 2131231006;
        public static final int middle = 2131231008;
        public static final int multiply = 2131231028;
        public static final int never = 2131231031;
        public static final int none = 2131231032;
        public static final int normal = 2131231033;
		public static final int notification_background = 2131231034;
		public static final int notification_main_column = 2131231035;
		public static final int notification_main_column_container = 2131231036;
        public static final int parentPanel = 2131231044;
		public static final int progressConnecting = 2131231058;
        public static final int progress_circular = 2131231061;
        public static final int progress_horizontal = 2131231062;
        public static final int radio = 2131231063;
		public static final int right_icon = 2131231067;
        public static final int right_side = 2131231068;
        public static final int satellite = 2131231069;
        public static final int screen = 2131231073;
        public static final int scrollIndicatorDown = 2131231075;
        public static final int scrollIndicatorUp = 2131231076;
        public static final int scrollView = 2131231077;
        /**
         * Ten search_ fields with consecutive values 2131231079 through 2131231088, from
         * search_badge to search_voice_btn.
         */
        public static final int search_badge = 2131231079;
        public static final int search_bar = 2131231080;
        public static final int search_button = 2131231081;
        public static final int search_close_btn = 2131231082;
        public static final int search_edit_frame = 2131231083;
        public static final int search_go_btn = 2131231084;
        public static final int search_mag_icon = 2131231085;
        public static final int search_plate = 2131231086;
        public static final int search_src_text = 2131231087;
        public static final int search_voice_btn = 2131231088;
        public static final int select_dialog_listview = 2131231091;
        public static final int shortcut = 2131231092;
        public static final int showCustom = 2131231093;
        public static final int showHome = 2131231094;
        public static final int showTitle = 2131231095;
        public static final int spacer = 2131231100;
        public static final int split_action_bar = 2131231101;
        public static final int spnVehicles = 2131231105;
        /**
         * Three src_ fields at 2131231106 to 2131231108, with standard immediately after at
         * 2131231109.
         */
        public static final int src_atop = 2131231106;
        public static final int src_in = 2131231107;
        public static final int src_over = 2131231108;
        public static final int standard = 2131231109;
        public static final int status_bar_latest_event_content = 2131231111;
        public static final int submenuarrow = 2131231112;
        public static final int submit_area = 2131231113;
		public static final int tabMode = 2131231114;
        public static final int terrain = 2131231117;
		public static final int text = 2131231118;
		public static final int text2 = 2131231120;
        public static final int textSpacerNoButtons = 2131231121;
        public static final int textSpacerNoTitle = 2131231122;
		public static final int time = 2131231127;
        public static final int title = 2131231128;
        public static final int titleDividerNoCustom = 2131231129;
        public static final int title_template = 2131231130;
        public static final int top = 2131231132;
        public static final int topPanel = 2131231133;
        /**
         * The txt fields run from 2131231143 to 2131231183 with many gaps. txtDropRouteStops,
         * txtDropRouteTitle, txtDropTime and txtETA are one consecutive run, 2131231149 to
         * 2131231152.
         */
        public static final int txtConnecting = 2131231143;
		public static final int txtDriverName = 2131231147;
        public static final int txtDropRouteStops = 2131231149;
		public static final int txtDropRouteTitle = 2131231150;
        public static final int txtDropTime = 2131231151;
        public static final int txtETA = 2131231152;
        public static final int txtMobileNumber = 2131231161;
        public static final int txtName = 2131231162;
        public static final int txtPickupRouteStops = 2131231165;
        public static final int txtPickupRouteTitle = 2131231166;
        public static final int txtPickupTime = 2131231167;
        public static final int txtRouteName = 2131231172;
        public static final int txtSpeed = 2131231175;
        public static final int txtTime = 2131231179;
		public static final int txtVehicleNumber = 2131231181;
        public static final int txtVersion = 2131231183;
        public static final int up = 2131231185;
        public static final int useLogo = 2131231187;
		public static final int wide = 2131231193;
        public static final int withText = 2131231194;
        /**
         * Highest id value, 2131231195. It stays below LayoutRes, which starts at 2131361792, so
         * adding ids after this one keeps the holders' ranges apart as long as new values stay
         * under that bound.
         */
        public static final int wrap_content = 2131231195;

	}

}
