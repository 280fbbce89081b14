package mobi.elrora.common.sherlock;

/**
 * Integer ids for string resources. Each value has to match the id the resource build assigned to
 * that string, so a mismatch makes lookups return another string or fail.
 */
public final class R {
    public static final class string {
    public static final int abc_action_bar_home_description = 2131427328;
    public static final int abc_action_bar_up_description = 2131427329;
    public static final int abc_action_menu_overflow_description = 2131427330;
    public static final int abc_action_mode_done = 2131427331;
    public static final int abc_activity_chooser_view_see_all = 2131427332;
    public static final int abc_activitychooserview_choose_application = 2131427333;
    public static final int abc_capital_off = 2131427334;
    public static final int abc_capital_on = 2131427335;
    public static final int abc_font_family_body_1_material = 2131427336;
    public static final int abc_font_family_body_2_material = 2131427337;
    public static final int abc_font_family_button_material = 2131427338;
    public static final int abc_font_family_caption_material = 2131427339;
    public static final int abc_font_family_display_1_material = 2131427340;
    public static final int abc_font_family_display_2_material = 2131427341;
    public static final int abc_font_family_display_3_material = 2131427342;
    public static final int abc_font_family_display_4_material = 2131427343;
    public static final int abc_font_family_headline_material = 2131427344;
    public static final int abc_font_family_menu_material = 2131427345;
    public static final int abc_font_family_subhead_material = 2131427346;
    public static final int abc_font_family_title_material = 2131427347;
    public static final int abc_menu_alt_shortcut_label = 2131427348;
    public static final int abc_menu_ctrl_shortcut_label = 2131427349;
    public static final int abc_menu_delete_shortcut_label = 2131427350;
    public static final int abc_menu_enter_shortcut_label = 2131427351;
    public static final int abc_menu_function_shortcut_label = 2131427352;
    public static final int abc_menu_meta_shortcut_label = 2131427353;
    public static final int abc_menu_shift_shortcut_label = 2131427354;
    public static final int abc_menu_space_shortcut_label = 2131427355;
    public static final int abc_menu_sym_shortcut_label = 2131427356;
    public static final int abc_prepend_shortcut_label = 2131427357;
    public static final int abc_search_hint = 2131427358;
    public static final int abc_searchview_description_clear = 2131427359;
    public static final int abc_searchview_description_query = 2131427360;
    public static final int abc_searchview_description_search = 2131427361;
    public static final int abc_searchview_description_submit = 2131427362;
    public static final int abc_searchview_description_voice = 2131427363;
    public static final int abc_shareactionprovider_share_with = 2131427364;
    public static final int abc_shareactionprovider_share_with_application = 2131427365;
    public static final int abc_toolbar_collapse_description = 2131427366;
    public static final int app_name = 2131427375;
    public static final int cancel = 2131427395;
    public static final int checking = 2131427404;
    public static final int deleted = 2131427420;
    public static final int great = 2131427465;
    public static final int menu_settings = 2131427489;
    public static final int overall_health = 2131427519;
    /**
     * This field is assigned in the static block rather than inline, so it is not a compile-time
     * constant. javac does not copy its value into callers, and it cannot be used as a switch case
     * label, unlike the other fields here.
     */
    public static final int please_grant_permission;
    public static final int rationale_ask = 2131427535;
    public static final int rationale_ask_again = 2131427536;
    public static final int recommend_app = 2131427537;
    public static final int result_text = 2131427545;
    public static final int scan = 2131427558;
    public static final int scan_title = 2131427560;
    public static final int scanning = 2131427561;
    public static final int search_menu_title = 2131427566;
    public static final int status_bar_notification_info_overflow = 2131427629;
    public static final int title_settings_dialog = 2131427637;
    public static final int trust_look = 2131427645;
    public static final int try_now = 2131427646;
    public static final int uninstall = 2131427647;
    public static final int virus_detect = 2131427659;

    static {
        // This runs when the class is initialized, so every read of the field sees this value.
        please_grant_permission = 2131427522;
    }

    /**
     * The constructor is private so the class is never instantiated; only its static fields are
     * read.
     */
    private string() {
    }
    }
}
