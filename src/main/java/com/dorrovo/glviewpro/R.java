package com.dorrovo.glviewpro;

/**
 * Generated resource identifiers.
 */
public final class R {

    public static final class color {
        public static int black = 0x7f040021;
        public static int purple_200 = 0x7f040057;
        public static int purple_500 = 0x7f040058;
        public static int purple_700 = 0x7f040059;
        public static int teal_200 = 0x7f040066;
        public static int teal_700 = 0x7f040067;
        public static int white = 0x7f04006c;

        private color() {}
    }

    public static final class drawable {
        public static int about_icon_77740 = 0x7f06005e;
        public static int baseline_create_new_folder_black_18dp = 0x7f060057;
        public static int baseline_expand_less_black_18dp = 0x7f060058;
        public static int baseline_folder_open_black_18dp = 0x7f060059;
        public static int baseline_memory_black_48dp = 0x7f06005a;
        public static int baseline_monetization_on_white_48dp = 0x7f06005b;
        public static int baseline_save_alt_black_18dp = 0x7f06005c;
        public static int baseline_storage_black_18dp = 0x7f06005d;
        public static int bug_report_fill1_wght400_grad200_opsz40 = 0x7f060066;
        public static int calendar_month_fill1_wght400_grad200_opsz40 = 0x7f060067;
        public static int categories_icon = 0x7f06005f;
        public static int check_circle_fill1_wght400_grad200_opsz40 = 0x7f060068;
        public static int cloud_upload_fill1_wght400_grad200_opsz40 = 0x7f060069;
        public static int computer_fill1_wght400_grad200_opsz40 = 0x7f06007d;
        public static int dangerous_fill1_wght400_grad200_opsz40 = 0x7f06007e;
        public static int database_export_icon_180392 = 0x7f060060;
        public static int database_fill0_wght400_grad0_opsz48 = 0x7f06007f;
        public static int desktop_windows_fill1_wght400_grad200_opsz40 = 0x7f060080;
        public static int developer_board_fill0_wght400_grad0_opsz48 = 0x7f060081;
        public static int developer_board_fill1_wght400_grad200_opsz40 = 0x7f060082;
        public static int developer_board_off_fill1_wght400_grad200_opsz40 = 0x7f060083;
        public static int devices_fill1_wght400_grad200_opsz40 = 0x7f060084;
        public static int display_settings_fill1_wght400_grad200_opsz40 = 0x7f060085;
        public static int gl_zvusntpj2c5n = 0x7f060061;
        public static int help_fill1_wght400_grad200_opsz40 = 0x7f060088;
        public static int home_fill0_wght400_grad0_opsz48 = 0x7f060089;
        public static int ic_launcher_background = 0x7f060090;
        public static int ic_launcher_foreground = 0x7f060091;
        public static int icn_0 = 0x7f060092;
        public static int icn_1 = 0x7f060093;
        public static int icn_10 = 0x7f060094;
        public static int icn_11 = 0x7f060095;
        public static int icn_12 = 0x7f060096;
        public static int icn_13 = 0x7f060097;
        public static int icn_14 = 0x7f060098;
        public static int icn_15 = 0x7f060099;
        public static int icn_16 = 0x7f06009a;
        public static int icn_17 = 0x7f06009b;
        public static int icn_18 = 0x7f06009c;
        public static int icn_19 = 0x7f06009d;
        public static int icn_2 = 0x7f06009e;
        public static int icn_20 = 0x7f06009f;
        public static int icn_21 = 0x7f0600a0;
        public static int icn_22 = 0x7f0600a1;
        public static int icn_23 = 0x7f0600a2;
        public static int icn_24 = 0x7f0600a3;
        public static int icn_25 = 0x7f0600a4;
        public static int icn_26 = 0x7f0600a5;
        public static int icn_27 = 0x7f0600a6;
        public static int icn_28 = 0x7f0600a7;
        public static int icn_29 = 0x7f0600a8;
        public static int icn_3 = 0x7f0600a9;
        public static int icn_30 = 0x7f0600aa;
        public static int icn_31 = 0x7f0600ab;
        public static int icn_32 = 0x7f0600ac;
        public static int icn_33 = 0x7f0600ad;
        public static int icn_34 = 0x7f0600ae;
        public static int icn_35 = 0x7f0600af;
        public static int icn_36 = 0x7f0600b0;
        public static int icn_37 = 0x7f0600b1;
        public static int icn_38 = 0x7f0600b2;
        public static int icn_39 = 0x7f0600b3;
        public static int icn_4 = 0x7f0600b4;
        public static int icn_40 = 0x7f0600b5;
        public static int icn_41 = 0x7f0600b6;
        public static int icn_42 = 0x7f0600b7;
        public static int icn_43 = 0x7f0600b8;
        public static int icn_44 = 0x7f0600b9;
        public static int icn_45 = 0x7f0600ba;
        public static int icn_46 = 0x7f0600bb;
        public static int icn_47 = 0x7f0600bc;
        public static int icn_48 = 0x7f0600bd;
        public static int icn_49 = 0x7f0600be;
        public static int icn_5 = 0x7f0600bf;
        public static int icn_50 = 0x7f0600c0;
        public static int icn_51 = 0x7f0600c1;
        public static int icn_52 = 0x7f0600c2;
        public static int icn_53 = 0x7f0600c3;
        public static int icn_6 = 0x7f0600c4;
        public static int icn_7 = 0x7f0600c5;
        public static int icn_8 = 0x7f0600c6;
        public static int icn_9 = 0x7f0600c7;
        public static int icn__1 = 0x7f0600c8;
        public static int icn_directx = 0x7f0600c9;
        public static int icn_gl_40 = 0x7f0600ca;
        public static int icn_metal_40 = 0x7f0600cb;
        public static int icn_opengl = 0x7f0600cc;
        public static int icn_vk = 0x7f0600cd;
        public static int icn_vulkan = 0x7f0600ce;
        public static int info_fill1_wght400_grad200_opsz40 = 0x7f0600cf;
        public static int memory_fill1_wght400_grad200_opsz40 = 0x7f0600d0;
        public static int outline_delete_black_18dp = 0x7f0600de;
        public static int outline_file_copy_black_18dp = 0x7f0600df;
        public static int outline_search_black_18dp = 0x7f0600e0;
        public static int question_mark_fill1_wght400_grad200_opsz40 = 0x7f0600e1;
        public static int report_fill1_wght400_grad200_opsz40 = 0x7f0600e2;
        public static int report_off_fill1_wght400_grad200_opsz40 = 0x7f0600e3;
        public static int save_fill0_wght400_grad0_opsz48 = 0x7f0600e4;
        public static int skyscrapper = 0x7f0600e5;
        public static int system_update_alt_fill1_wght400_grad200_opsz40 = 0x7f0600e6;
        public static int system_update_fill1_wght400_grad200_opsz40 = 0x7f0600e7;
        public static int twotone_cloud_upload_black_48dp = 0x7f0600ea;
        public static int twotone_favorite_black_48dp = 0x7f0600eb;
        public static int twotone_home_black_18dp = 0x7f0600ec;
        public static int twotone_new_releases_black_18dp = 0x7f0600ed;
        public static int twotone_phone_android_black_48dp = 0x7f0600ee;
        public static int twotone_phone_iphone_black_48dp = 0x7f0600ef;
        public static int twotone_report_problem_black_48dp = 0x7f0600f0;
        public static int twotone_score_black_48dp = 0x7f0600f1;
        public static int twotone_search_black_18dp = 0x7f0600f2;
        public static int upgrade_fill1_wght400_grad200_opsz40 = 0x7f0600f3;
        public static int upload_icon_from_whiteboard = 0x7f060062;
        public static int vendor_arm = 0x7f0600f4;
        public static int vendor_img = 0x7f0600f5;
        public static int vendor_intel = 0x7f0600f6;
        public static int vulkan_logo = 0x7f060063;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_background = 0x7f0b0001;
        public static int ic_launcher_foreground = 0x7f0b0002;
        public static int ic_launcher_monochrome = 0x7f0b0003;
        public static int ic_launcher_round = 0x7f0b0004;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;

        private string() {}
    }

    public static final class style {
        public static int Theme_GLviewPRO = 0x7f0e010f;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100002;

        private xml() {}
    }

    private R() {}
}
