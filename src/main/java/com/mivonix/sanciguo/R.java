package com.mivonix.sanciguo;

public final class R {
	
	private R() {
		// This class is non-instantiable.
	}
	
	public static final class anim {
		private anim() {
			// This class is non-instantiable.
		}
		
		public static int no_animation = 2130772012;
	}
	
	public static final class color {
		private color() {
			// This class is non-instantiable.
		}
		
		public static int accent = 2131034137;
		public static int background = 2131034142;
		public static int black = 2131034147;
		public static int bottom_nav_item_color = 2131034148;
		public static int divider = 2131034216;
		public static int green = 2131034221;
		public static int grey = 2131034222;
		public static int grey_light = 2131034223;
		public static int light_blue_bg = 2131034226;
		public static int primary = 2131034884;
		public static int primary_dark = 2131034885;
		public static int red = 2131034894;
		public static int red_light = 2131034895;
		public static int segment_background = 2131034902;
		public static int text_primary = 2131034909;
		public static int text_secondary = 2131034910;
		public static int white = 2131034913;
	}
	
	public static final class drawable {
		private drawable() {
			// This class is non-instantiable.
		}
		
		public static int aa = 2131165225;
		public static int ab = 2131165226;
		public static int ali = 2131165306;
		public static int bb = 2131165309;
		public static int bc = 2131165310;
		public static int bg_round_dialog = 2131165311;
		public static int button_add_background = 2131165320;
		public static int button_alipay_background = 2131165321;
		public static int button_background = 2131165322;
		public static int button_block_background = 2131165323;
		public static int button_confirm_green_background = 2131165324;
		public static int button_guide_background = 2131165325;
		public static int button_guide_ripple = 2131165326;
		public static int button_premium_background = 2131165327;
		public static int button_settings_ripple = 2131165328;
		public static int button_turn_on_background = 2131165329;
		public static int button_uninstall_protection_background = 2131165330;
		public static int button_wechat_background = 2131165331;
		public static int card_accessibility_off_background = 2131165332;
		public static int circle_background = 2131165333;
		public static int counter_unit_background = 2131165353;
		public static int dialog_icon_background = 2131165359;
		public static int edit_text_background = 2131165360;
		public static int gantan = 2131165361;
		public static int ic_accessibility_new = 2131165364;
		public static int ic_alipay = 2131165365;
		public static int ic_arrow_right = 2131165368;
		public static int ic_back = 2131165369;
		public static int ic_blacklist = 2131165370;
		public static int ic_block = 2131165371;
		public static int ic_block_shield = 2131165372;
		public static int ic_crown = 2131165381;
		public static int ic_emoji = 2131165382;
		public static int ic_female_shield = 2131165383;
		public static int ic_guide = 2131165384;
		public static int ic_help = 2131165385;
		public static int ic_key_shield = 2131165386;
		public static int ic_launcher_background = 2131165388;
		public static int ic_launcher_foreground = 2131165389;
		public static int ic_lightbulb = 2131165390;
		public static int ic_lock = 2131165391;
		public static int ic_menu = 2131165395;
		public static int ic_party = 2131165400;
		public static int ic_person = 2131165401;
		public static int ic_premium = 2131165402;
		public static int ic_question = 2131165403;
		public static int ic_settings = 2131165405;
		public static int ic_shield = 2131165406;
		public static int ic_trash = 2131165407;
		public static int ic_tutorial = 2131165408;
		public static int ic_two_devices = 2131165409;
		public static int ic_wallpaper = 2131165410;
		public static int ic_wechat = 2131165411;
		public static int rounded_dialog_background = 2131165486;
		public static int sese = 2131165487;
		public static int switch_off = 2131165488;
		public static int switch_on = 2131165489;
		public static int toggle_switch_background = 2131165491;
	}
	
	public static final class id {
		private id() {
			// This class is non-instantiable.
		}
		
		public static int accessibility_service_item = 2131230769;
		public static int blacklist_main = 2131230820;
		public static int bottom_nav = 2131230823;
		public static int btnGoogleSignIn = 2131230828;
		public static int btnLogin = 2131230829;
		public static int btnRegister = 2131230830;
		public static int btn_activate_now = 2131230831;
		public static int btn_add = 2131230832;
		public static int btn_alipay = 2131230833;
		public static int btn_back = 2131230834;
		public static int btn_close = 2131230835;
		public static int btn_confirm = 2131230836;
		public static int btn_delete = 2131230837;
		public static int btn_enable = 2131230838;
		public static int btn_settings = 2131230839;
		public static int btn_turn_on_wallpaper = 2131230840;
		public static int btn_tutorial = 2131230841;
		public static int btn_upgrade_vip = 2131230842;
		public static int btn_wechat = 2131230843;
		public static int card_about = 2131230848;
		public static int card_accessibility_service = 2131230849;
		public static int card_app_lock = 2131230850;
		public static int card_content_block = 2131230851;
		public static int card_counter = 2131230852;
		public static int card_general_settings = 2131230853;
		public static int card_left = 2131230854;
		public static int card_right = 2131230855;
		public static int card_uninstall_protection = 2131230856;
		public static int card_user_info = 2131230857;
		public static int card_wallpaper_protection = 2131230858;
		public static int content_scroll_view = 2131230884;
		public static int divider = 2131230917;
		public static int edit_counter_days = 2131230932;
		public static int edit_counter_label = 2131230933;
		public static int empty_view = 2131230938;
		public static int etPassword = 2131230945;
		public static int etRegisterEmail = 2131230946;
		public static int etRegisterPassword = 2131230947;
		public static int etRegisterPasswordConfirm = 2131230948;
		public static int etRegisterUsername = 2131230949;
		public static int etUsername = 2131230950;
		public static int et_keyword = 2131230951;
		public static int fab_add = 2131230955;
		public static int header_accessibility_service = 2131230982;
		public static int header_app_lock = 2131230983;
		public static int header_content_block = 2131230984;
		public static int header_uninstall_protection = 2131230986;
		public static int img_accessibility_service = 2131231002;
		public static int img_app_lock = 2131231003;
		public static int img_arrow_contact = 2131231004;
		public static int img_arrow_logout = 2131231005;
		public static int img_arrow_update = 2131231006;
		public static int img_content_block = 2131231007;
		public static int img_crown_2 = 2131231008;
		public static int img_crown_4 = 2131231009;
		public static int img_crown_accessibility = 2131231010;
		public static int img_gantan_content = 2131231011;
		public static int img_key_shield = 2131231012;
		public static int img_premium = 2131231013;
		public static int img_uninstall_protection = 2131231014;
		public static int img_user_avatar = 2131231015;
		public static int main = 2131231041;
		public static int nav_blacklist = 2131231101;
		public static int nav_block = 2131231102;
		public static int nav_settings = 2131231103;
		public static int option_app_lock = 2131231139;
		public static int option_check_update = 2131231140;
		public static int option_contact_us = 2131231141;
		public static int option_content_block = 2131231142;
		public static int option_logout = 2131231143;
		public static int option_uninstall_protection = 2131231144;
		public static int picker_days = 2131231159;
		public static int picker_hours = 2131231160;
		public static int picker_minutes = 2131231161;
		public static int progress_bar = 2131231169;
		public static int radio_monthly = 2131231173;
		public static int radio_permanent = 2131231174;
		public static int radio_yearly = 2131231175;
		public static int recyclerView = 2131231178;
		public static int scroll_view = 2131231200;
		public static int segment_control = 2131231214;
		public static int settings_main = 2131231218;
		public static int status_banner = 2131231254;
		public static int switch_accessibility_service = 2131231261;
		public static int switch_app_lock = 2131231262;
		public static int switch_content_block = 2131231263;
		public static int switch_uninstall_protection = 2131231264;
		public static int switch_wallpaper_protection = 2131231265;
		public static int text_container = 2131231289;
		public static int time_pickers_container = 2131231300;
		public static int top_bar = 2131231307;
		public static int tvAgreement = 2131231320;
		public static int tvLoginHint = 2131231321;
		public static int tvLoginTitle = 2131231322;
		public static int tvRegisterHint = 2131231323;
		public static int tvRegisterNow = 2131231324;
		public static int tvRegisterTitle = 2131231325;
		public static int tv_accessibility_service = 2131231326;
		public static int tv_app_lock = 2131231327;
		public static int tv_content_block = 2131231328;
		public static int tv_counter = 2131231329;
		public static int tv_counter_label = 2131231330;
		public static int tv_counter_unit = 2131231331;
		public static int tv_description = 2131231332;
		public static int tv_dialog_title = 2131231333;
		public static int tv_examples = 2131231334;
		public static int tv_examples_title = 2131231335;
		public static int tv_keyword = 2131231336;
		public static int tv_left = 2131231337;
		public static int tv_note = 2131231338;
		public static int tv_right = 2131231339;
		public static int tv_status_message = 2131231340;
		public static int tv_title = 2131231341;
		public static int tv_turn_on_wallpaper = 2131231342;
		public static int tv_uninstall_protection = 2131231343;
		public static int tv_username = 2131231344;
		public static int tv_version = 2131231345;
		public static int tv_vip_time = 2131231346;
		public static int tv_wallpaper_protection_desc = 2131231347;
		public static int tv_wallpaper_protection_title = 2131231348;
		public static int webview = 2131231365;
	}
	
	public static final class layout {
		private layout() {
			// This class is non-instantiable.
		}
		
		public static int activity_alipay_h5 = 2131427356;
		public static int activity_blacklist = 2131427357;
		public static int activity_login = 2131427358;
		public static int activity_main = 2131427359;
		public static int activity_premium = 2131427360;
		public static int activity_register = 2131427361;
		public static int activity_settings = 2131427362;
		public static int dialog_accessibility_prompt = 2131427379;
		public static int dialog_add_blacklist = 2131427380;
		public static int dialog_app_lock_timer = 2131427381;
		public static int dialog_edit_counter = 2131427382;
		public static int dialog_wallpaper_guard = 2131427383;
		public static int item_blacklist = 2131427388;
		public static int segment_control = 2131427462;
	}
	
	public static final class mipmap {
		private mipmap() {
			// This class is non-instantiable.
		}
		
		public static int ic_launcher = 2131558400;
		public static int old_ic_launcher = 2131558401;
		public static int old_ic_launcher_round = 2131558402;
	}
	
	public static final class string {
		private string() {
			// This class is non-instantiable.
		}
		
		public static int accessibility_service_description = 2131689499;
		public static int accessibility_service_enable_guide = 2131689500;
		public static int accessibility_service_name = 2131689501;
		public static int accessibility_service_settings = 2131689502;
		public static int add_blacklist_button = 2131689503;
		public static int add_blacklist_empty_error = 2131689504;
		public static int add_blacklist_examples = 2131689505;
		public static int add_blacklist_examples_title = 2131689506;
		public static int add_blacklist_format_error = 2131689507;
		public static int add_blacklist_hint = 2131689508;
		public static int add_blacklist_note = 2131689509;
		public static int add_blacklist_success = 2131689510;
		public static int add_blacklist_title = 2131689511;
		public static int app_lock_active_message = 2131689513;
		public static int app_lock_active_title = 2131689514;
		public static int app_lock_auto_disabled = 2131689515;
		public static int app_lock_confirm = 2131689516;
		public static int app_lock_days_label = 2131689517;
		public static int app_lock_hours_label = 2131689518;
		public static int app_lock_minutes_label = 2131689519;
		public static int app_lock_non_vip_time_limit = 2131689520;
		public static int app_lock_set_success = 2131689521;
		public static int app_lock_time_empty_error = 2131689522;
		public static int app_lock_timer_desc = 2131689523;
		public static int app_lock_timer_desc_non_vip = 2131689524;
		public static int app_lock_timer_title = 2131689525;
		public static int app_lock_title = 2131689526;
		public static int app_lock_vip_limit = 2131689527;
		public static int app_name = 2131689528;
		public static int arrow_icon = 2131689530;
		public static int blacklist_combo_tab = 2131689531;
		public static int blacklist_empty = 2131689532;
		public static int blacklist_keyword_tab = 2131689533;
		public static int blacklist_locked_message = 2131689534;
		public static int blacklist_locked_title = 2131689535;
		public static int blacklist_title = 2131689536;
		public static int cancel = 2131689550;
		public static int combo_blacklist_examples = 2131689555;
		public static int combo_blacklist_examples_title = 2131689556;
		public static int combo_blacklist_format_error = 2131689557;
		public static int combo_blacklist_hint = 2131689558;
		public static int combo_blacklist_note = 2131689559;
		public static int combo_blacklist_success = 2131689560;
		public static int combo_blacklist_title = 2131689561;
		public static int delete = 2131689581;
		public static int delete_confirm_message = 2131689582;
		public static int delete_confirm_title = 2131689583;
		public static int delete_success = 2131689584;
		public static int feature_locked_message = 2131689591;
		public static int feature_locked_title = 2131689592;
		public static int go_to_settings = 2131689593;
		public static int ok = 2131689698;
		public static int shortcut_premium_long = 2131689709;
		public static int shortcut_premium_short = 2131689710;
		public static int shortcut_seeking_long = 2131689711;
		public static int shortcut_seeking_short = 2131689712;
		public static int shortcut_stay_long = 2131689713;
		public static int shortcut_stay_short = 2131689714;
		public static int start = 2131689717;
		public static int terms_agreement = 2131689720;
		public static int terms_and_privacy = 2131689721;
		public static int tutorial = 2131689722;
		public static int wallpaper_author = 2131689725;
		public static int wallpaper_description = 2131689726;
		public static int wallpaper_service_name = 2131689727;
		public static int wechat_pay = 2131689728;
		public static int welcome_subtitle = 2131689729;
		public static int welcome_to_blockerx = 2131689730;
	}
	
	public static final class style {
		private style() {
			// This class is non-instantiable.
		}
		
		public static int Base_Theme_Chongqi = 2131755097;
		public static int NegativeButtonStyle = 2131755320;
		public static int NumberPickerStyle = 2131755321;
		public static int PositiveButtonStyle = 2131755336;
		public static int RoundedDialog = 2131755368;
		public static int Theme_Chongqi = 2131755590;
		public static int Theme_Chongqi_NoActionBar = 2131755591;
	}
	
	public static final class xml {
		private xml() {
			// This class is non-instantiable.
		}
		
		public static int accessibility_service_config = 2131886080;
		public static int backup_rules = 2131886081;
		public static int data_extraction_rules = 2131886082;
		public static int file_paths = 2131886083;
		public static int network_security_config = 2131886084;
		public static int shortcuts = 2131886085;
		public static int wallpaper = 2131886086;
	}
}
