package cn.melvaria.app;

public final class R {
  public static final class color {
    public static final int cjs_amber_50 = 0x7f010000;
    public static final int cjs_amber_500 = 0x7f010001;
    public static final int cjs_amber_700 = 0x7f010002;
    public static final int cjs_blue_50 = 0x7f010003;
    public static final int cjs_blue_500 = 0x7f010004;
    public static final int cjs_blue_700 = 0x7f010005;
    public static final int cjs_border = 0x7f010006;
    public static final int cjs_border_strong = 0x7f010007;
    public static final int cjs_brand = 0x7f010008;
    public static final int cjs_brand_subtle = 0x7f010009;
    public static final int cjs_canvas = 0x7f01000a;
    public static final int cjs_danger = 0x7f01000b;
    public static final int cjs_dark_border = 0x7f01000c;
    public static final int cjs_dark_border_strong = 0x7f01000d;
    public static final int cjs_dark_brand = 0x7f01000e;
    public static final int cjs_dark_brand_subtle = 0x7f01000f;
    public static final int cjs_dark_canvas = 0x7f010010;
    public static final int cjs_dark_danger = 0x7f010011;
    public static final int cjs_dark_focus = 0x7f010012;
    public static final int cjs_dark_primary = 0x7f010013;
    public static final int cjs_dark_primary_hover = 0x7f010014;
    public static final int cjs_dark_secondary = 0x7f010015;
    public static final int cjs_dark_secondary_hover = 0x7f010016;
    public static final int cjs_dark_success = 0x7f010017;
    public static final int cjs_dark_success_background = 0x7f010018;
    public static final int cjs_dark_surface = 0x7f010019;
    public static final int cjs_dark_surface_raised = 0x7f01001a;
    public static final int cjs_dark_surface_subtle = 0x7f01001b;
    public static final int cjs_dark_text_on_brand = 0x7f01001c;
    public static final int cjs_dark_text_on_danger = 0x7f01001d;
    public static final int cjs_dark_text_primary = 0x7f01001e;
    public static final int cjs_dark_text_secondary = 0x7f01001f;
    public static final int cjs_dark_text_tertiary = 0x7f010020;
    public static final int cjs_focus = 0x7f010021;
    public static final int cjs_green_50 = 0x7f010022;
    public static final int cjs_green_500 = 0x7f010023;
    public static final int cjs_green_700 = 0x7f010024;
    public static final int cjs_green_950 = 0x7f010025;
    public static final int cjs_light_border = 0x7f010026;
    public static final int cjs_light_border_strong = 0x7f010027;
    public static final int cjs_light_brand = 0x7f010028;
    public static final int cjs_light_brand_subtle = 0x7f010029;
    public static final int cjs_light_canvas = 0x7f01002a;
    public static final int cjs_light_danger = 0x7f01002b;
    public static final int cjs_light_focus = 0x7f01002c;
    public static final int cjs_light_primary = 0x7f01002d;
    public static final int cjs_light_primary_hover = 0x7f01002e;
    public static final int cjs_light_secondary = 0x7f01002f;
    public static final int cjs_light_secondary_hover = 0x7f010030;
    public static final int cjs_light_success = 0x7f010031;
    public static final int cjs_light_success_background = 0x7f010032;
    public static final int cjs_light_surface = 0x7f010033;
    public static final int cjs_light_surface_raised = 0x7f010034;
    public static final int cjs_light_surface_subtle = 0x7f010035;
    public static final int cjs_light_text_on_brand = 0x7f010036;
    public static final int cjs_light_text_on_danger = 0x7f010037;
    public static final int cjs_light_text_primary = 0x7f010038;
    public static final int cjs_light_text_secondary = 0x7f010039;
    public static final int cjs_light_text_tertiary = 0x7f01003a;
    public static final int cjs_neutral_0 = 0x7f01003b;
    public static final int cjs_neutral_100 = 0x7f01003c;
    public static final int cjs_neutral_200 = 0x7f01003d;
    public static final int cjs_neutral_25 = 0x7f01003e;
    public static final int cjs_neutral_300 = 0x7f01003f;
    public static final int cjs_neutral_400 = 0x7f010040;
    public static final int cjs_neutral_50 = 0x7f010041;
    public static final int cjs_neutral_500 = 0x7f010042;
    public static final int cjs_neutral_600 = 0x7f010043;
    public static final int cjs_neutral_700 = 0x7f010044;
    public static final int cjs_neutral_800 = 0x7f010045;
    public static final int cjs_neutral_900 = 0x7f010046;
    public static final int cjs_neutral_950 = 0x7f010047;
    public static final int cjs_primary = 0x7f010048;
    public static final int cjs_primary_hover = 0x7f010049;
    public static final int cjs_red_100 = 0x7f01004a;
    public static final int cjs_red_300 = 0x7f01004b;
    public static final int cjs_red_400 = 0x7f01004c;
    public static final int cjs_red_50 = 0x7f01004d;
    public static final int cjs_red_500 = 0x7f01004e;
    public static final int cjs_red_600 = 0x7f01004f;
    public static final int cjs_red_700 = 0x7f010050;
    public static final int cjs_red_800 = 0x7f010051;
    public static final int cjs_red_900 = 0x7f010052;
    public static final int cjs_secondary = 0x7f010053;
    public static final int cjs_secondary_hover = 0x7f010054;
    public static final int cjs_success = 0x7f010055;
    public static final int cjs_success_background = 0x7f010056;
    public static final int cjs_surface = 0x7f010057;
    public static final int cjs_surface_raised = 0x7f010058;
    public static final int cjs_surface_subtle = 0x7f010059;
    public static final int cjs_text_on_brand = 0x7f01005a;
    public static final int cjs_text_on_danger = 0x7f01005b;
    public static final int cjs_text_primary = 0x7f01005c;
    public static final int cjs_text_secondary = 0x7f01005d;
    public static final int cjs_text_tertiary = 0x7f01005e;
    public static final int cjs_whitered_border = 0x7f01005f;
    public static final int cjs_whitered_border_strong = 0x7f010060;
    public static final int cjs_whitered_brand = 0x7f010061;
    public static final int cjs_whitered_brand_subtle = 0x7f010062;
    public static final int cjs_whitered_canvas = 0x7f010063;
    public static final int cjs_whitered_danger = 0x7f010064;
    public static final int cjs_whitered_focus = 0x7f010065;
    public static final int cjs_whitered_primary = 0x7f010066;
    public static final int cjs_whitered_primary_hover = 0x7f010067;
    public static final int cjs_whitered_secondary = 0x7f010068;
    public static final int cjs_whitered_secondary_hover = 0x7f010069;
    public static final int cjs_whitered_success = 0x7f01006a;
    public static final int cjs_whitered_success_background = 0x7f01006b;
    public static final int cjs_whitered_surface = 0x7f01006c;
    public static final int cjs_whitered_surface_raised = 0x7f01006d;
    public static final int cjs_whitered_surface_subtle = 0x7f01006e;
    public static final int cjs_whitered_text_on_brand = 0x7f01006f;
    public static final int cjs_whitered_text_on_danger = 0x7f010070;
    public static final int cjs_whitered_text_primary = 0x7f010071;
    public static final int cjs_whitered_text_secondary = 0x7f010072;
    public static final int cjs_whitered_text_tertiary = 0x7f010073;
  }

  public static final class dimen {
    public static final int cjs_peer_action_min_width = 0x7f020000;
    public static final int cjs_radius_2xl = 0x7f020001;
    public static final int cjs_radius_full = 0x7f020002;
    public static final int cjs_radius_lg = 0x7f020003;
    public static final int cjs_radius_md = 0x7f020004;
    public static final int cjs_radius_sm = 0x7f020005;
    public static final int cjs_radius_xl = 0x7f020006;
    public static final int cjs_radius_xs = 0x7f020007;
    public static final int cjs_space_12 = 0x7f020008;
    public static final int cjs_space_16 = 0x7f020009;
    public static final int cjs_space_2 = 0x7f02000a;
    public static final int cjs_space_20 = 0x7f02000b;
    public static final int cjs_space_24 = 0x7f02000c;
    public static final int cjs_space_32 = 0x7f02000d;
    public static final int cjs_space_4 = 0x7f02000e;
    public static final int cjs_space_40 = 0x7f02000f;
    public static final int cjs_space_48 = 0x7f020010;
    public static final int cjs_space_6 = 0x7f020011;
    public static final int cjs_space_64 = 0x7f020012;
    public static final int cjs_space_8 = 0x7f020013;
    public static final int cjs_space_80 = 0x7f020014;
    public static final int cjs_touch_target_min = 0x7f020015;
  }

  public static final class drawable {
    public static final int melvaria_app_icon = 0x7f030000;
    public static final int melvaria_splash_logo = 0x7f030001;
    public static final int ic_launcher = 0x7f030002;
  }

  public static final class string {
    public static final int app_name = 0x7f040000;
  }

  public static final class style {
    public static final int AppTheme = 0x7f050000;
  }

  public static final class xml {
    public static final int network_security_config = 0x7f060000;
  }
}
