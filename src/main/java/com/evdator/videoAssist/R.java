package com.evdator.videoAssist;

public final class R {
	
	private R() {}

	public static final class array {

        public static final int frame_size_string=0x7f030000;

        public static final int layout_string=0x7f030001;

        public static final int output_string=0x7f030002;

        public static final int reply_entries=0x7f030003;

        public static final int reply_values=0x7f030004;

        private array() {}
	}

	public static final class color {

        public static final int checked_color=0x7f060031;

        public static final int ldrawer_color=0x7f06006d;

        public static final int red=0x7f060305;

        private color() {}
	}

	public static final class dimen {

		public static final int fab_margin=0x7f070092;

		public static final int fragment_horizontal_margin=0x7f070096;

        public static final int fragment_vertical_margin=0x7f070097;

		private dimen() {}
	}

	public static final class drawable {

        public static final int _ic_action_mp1=0x7f080028;

        public static final int _ic_action_mp2=0x7f080029;

        public static final int activatedbackground=0x7f080079;

        public static final int arrow_back_black_40=0x7f08007a;

        public static final int baseline_bluetooth_white_36dp=0x7f08007d;

        public static final int baseline_mic_white_24dp=0x7f08007e;

        public static final int baseline_mic_white_36=0x7f08007f;

        public static final int baseline_mic_white_48=0x7f080080;

        public static final int ic_action_add=0x7f0800a3;

        public static final int ic_action_arrow_left_black=0x7f0800a4;

        public static final int ic_action_arrow_left_white=0x7f0800a5;

        public static final int ic_action_cam=0x7f0800a6;

        public static final int ic_action_cg=0x7f0800a7;

        public static final int ic_action_copy=0x7f0800a8;

        public static final int ic_action_cut=0x7f0800a9;

        public static final int ic_action_edit=0x7f0800aa;

        public static final int ic_action_folder_open=0x7f0800ab;

        public static final int ic_action_mic=0x7f0800ac;

        public static final int ic_action_mp1=0x7f0800ad;

        public static final int ic_action_mp2=0x7f0800ae;

        public static final int ic_action_new=0x7f0800af;

        public static final int ic_action_overflow_black_48px=0x7f0800b0;

        public static final int ic_action_overflow_white_48px=0x7f0800b1;

        public static final int ic_action_paste=0x7f0800b2;

        public static final int ic_action_photo=0x7f0800b3;

        public static final int ic_action_playback_play=0x7f0800b4;

        public static final int ic_action_record=0x7f0800b5;

        public static final int ic_action_save=0x7f0800b6;

        public static final int ic_action_trash=0x7f0800b7;

        public static final int ic_action_view_as_grid=0x7f0800b8;

        public static final int ic_black_folder_open=0x7f0800bb;

        public static final int ic_close_black_24dp=0x7f0800be;

        public static final int ic_close_black_36dp=0x7f0800bf;

        public static final int ic_close_black_48dp=0x7f0800c0;

        public static final int ic_dashboard_black_24dp=0x7f0800c1;

        public static final int ic_drawer=0x7f0800c2;

        public static final int ic_home_black_24dp=0x7f0800c3;

        public static final int ic_launcher=0x7f0800c5;

        public static final int ic_notification=0x7f0800cd;

        public static final int ic_notifications_black_24dp=0x7f0800ce;

        public static final int image_button_background=0x7f0800d0;

        public static final int red_round_button=0x7f080119;

        private drawable() {}
	}

	public static final class id {

        public static final int actionBar=0x7f090031;

        public static final int action_about=0x7f090035;

        public static final int action_add=0x7f090036;

        public static final int action_add_cam=0x7f090037;

        public static final int action_add_cg=0x7f090038;

        public static final int action_add_mp1=0x7f090039;

        public static final int action_add_mp2=0x7f09003a;

        public static final int action_add_rec=0x7f09003b;

        public static final int action_add_tts=0x7f09003c;

        public static final int action_bluetooth=0x7f090044;

        public static final int action_copy=0x7f090047;

        public static final int action_cut=0x7f090048;

        public static final int action_delete_item=0x7f090049;

        public static final int action_delete_show=0x7f09004a;

        public static final int action_edit=0x7f09004c;

        public static final int action_examples=0x7f09004d;

        public static final int action_export_show=0x7f09004e;

        public static final int action_graphics=0x7f09004f;

        public static final int action_import_show=0x7f090051;

        public static final int action_manual=0x7f090052;

        public static final int action_new_item=0x7f090058;

        public static final int action_new_show=0x7f090059;

        public static final int action_paste=0x7f09005a;

        public static final int action_rename_item=0x7f09005b;

        public static final int action_rename_show=0x7f09005c;

        public static final int action_save=0x7f09005d;

        public static final int action_save_item=0x7f09005e;

        public static final int action_selectAll=0x7f09005f;

        public static final int action_selectLine=0x7f090060;

        public static final int action_settings=0x7f090061;

        public static final int action_storage=0x7f090062;

        public static final int action_streaming=0x7f090063;

        public static final int addButton=0x7f090068;

        public static final int all=0x7f09006d;

        public static final int at=0x7f090078;

        public static final int at_layout=0x7f090079;

        public static final int at_title=0x7f09007a;

        public static final int audio_layout=0x7f09007b;

        public static final int audio_level=0x7f09007c;

        public static final int audio_level_text=0x7f09007d;

        public static final int audio_options=0x7f09007e;

        public static final int backButton=0x7f090083;

        public static final int back_button=0x7f090084;

        public static final int backgroundColor=0x7f090085;

        public static final int backgroundColorLayout=0x7f090086;

        public static final int background_color_text=0x7f090087;

        public static final int bluetooth_import_show=0x7f09008e;

        public static final int bottom_border=0x7f090090;

        public static final int bottom_margin=0x7f090091;

        public static final int camButton=0x7f09009e;

        public static final int camera_layout=0x7f09009f;

        public static final int camera_options=0x7f0900a0;

        public static final int camera_zoom=0x7f0900a1;

        public static final int camera_zoom_layout=0x7f0900a2;

        public static final int camera_zoom_text=0x7f0900a3;

        public static final int camera_zoom_title=0x7f0900a4;

        public static final int cancel_button=0x7f0900a6;

        public static final int center=0x7f0900a8;

        public static final int cgButton=0x7f0900ad;

        public static final int cgLayout=0x7f0900ae;

        public static final int dialog_message=0x7f0900da;

        public static final int dialog_progressbar=0x7f0900db;

        public static final int drawer_layout=0x7f0900eb;

        public static final int editMenu=0x7f0900f2;

        public static final int eventDescription=0x7f0900fb;

        public static final int eventDetail=0x7f0900fc;

        public static final int eventHeader=0x7f0900fd;

        public static final int eventNumber=0x7f0900fe;

        public static final int event_recycler_view=0x7f0900ff;

        public static final int event_timer=0x7f090100;

        public static final int file_close=0x7f090105;

        public static final int file_new=0x7f090106;

        public static final int file_open=0x7f090107;

        public static final int file_save=0x7f090108;

        public static final int file_save_as=0x7f090109;

        public static final int filename=0x7f09010a;

        public static final int filename_button=0x7f09010b;

        public static final int filename_layout=0x7f09010c;

        public static final int filename_title=0x7f09010d;

        public static final int files_message=0x7f09010e;

        public static final int files_progressbar=0x7f09010f;

        public static final int fill=0x7f090110;

        public static final int foregroundColor=0x7f09011c;

        public static final int foreground_color_text=0x7f09011d;

        public static final int glview=0x7f090124;

        public static final int height=0x7f09012c;

        public static final int hide_if_blank=0x7f09012d;

        public static final int horizontalAlign=0x7f090132;

        public static final int icon_frame=0x7f090135;

        public static final int image=0x7f09013b;

        public static final int image1=0x7f09013c;

        public static final int itemLayout=0x7f090145;

        public static final int itemMenu=0x7f090146;

        public static final int itemName=0x7f090147;

        public static final int itemNumber=0x7f090148;

        public static final int item_copy=0x7f090149;

        public static final int item_cut=0x7f09014a;

        public static final int item_delete=0x7f09014b;

        public static final int item_markup=0x7f09014c;

        public static final int item_paste=0x7f09014d;

        public static final int item_recycler_view=0x7f09014e;

        public static final int layer_add=0x7f090153;

        public static final int layer_edit=0x7f090154;

        public static final int left=0x7f090156;

        public static final int left_border=0x7f090158;

        public static final int left_margin=0x7f090159;

        public static final int lock=0x7f090162;

        public static final int loop=0x7f090163;

        public static final int marginLayout=0x7f090166;

        public static final int markup=0x7f090167;

        public static final int media_player_layout=0x7f090182;

        public static final int menu_button=0x7f090183;

        public static final int menu_layout=0x7f090184;

        public static final int moreButton=0x7f09018e;

        public static final int mp1Button=0x7f090190;

        public static final int mp2Button=0x7f090191;

        public static final int multiViewButton=0x7f0901a9;

        public static final int name=0x7f0901ab;

        public static final int number=0x7f0901bf;

        public static final int ok_button=0x7f0901c1;

        public static final int pageLayout=0x7f0901d6;

        public static final int pictureButton=0x7f0901e1;

        public static final int position=0x7f0901e4;

        public static final int position_title=0x7f0901e5;

        public static final int preview=0x7f0901eb;

        public static final int rec_layout=0x7f0901f0;

        public static final int rec_options=0x7f0901f1;

        public static final int rec_title=0x7f0901f2;

        public static final int recordButton=0x7f0901f3;

        public static final int right=0x7f0901f8;

        public static final int right_border=0x7f0901fa;

        public static final int right_margin=0x7f0901fc;

        public static final int root=0x7f0901fe;

        public static final int select_color=0x7f090218;

        public static final int settings=0x7f09021c;

        public static final int showLinearLayout=0x7f090222;

        public static final int showMenu=0x7f090223;

        public static final int show_recycler_view=0x7f090225;

        public static final int style=0x7f090245;

        public static final int subTitle=0x7f090246;

        public static final int takeButton=0x7f090259;

        public static final int text=0x7f09025a;

        public static final int text1=0x7f09025b;

        public static final int text2=0x7f09025c;

        public static final int textLayout=0x7f09025e;

        public static final int title=0x7f09026d;

        public static final int toolbar=0x7f090271;

        public static final int top_border=0x7f090274;

        public static final int top_margin=0x7f090275;

        public static final int typeface=0x7f09027f;

        public static final int uri_code=0x7f090284;

        public static final int uri_def=0x7f090285;

        public static final int uri_name=0x7f090286;

        public static final int uri_public=0x7f090287;

        public static final int verticalAlign=0x7f090289;

        public static final int video_layout=0x7f09028b;

        public static final int video_options=0x7f09028c;

        public static final int webView1=0x7f090295;

        private id() {}
	}

	public static final class layout {

        public static final int activity_about=0x7f0c001c;

        public static final int activity_files=0x7f0c001d;

        public static final int activity_graphics=0x7f0c001e;

        public static final int activity_phone_main=0x7f0c001f;

        public static final int activity_remote_client_main=0x7f0c0020;

        public static final int activity_remote_server_main=0x7f0c0021;

        public static final int activity_settings=0x7f0c0022;

        public static final int activity_tablet_main=0x7f0c0023;

        public static final int color_dialog=0x7f0c0026;

        public static final int dialog_edit_command=0x7f0c0037;

        public static final int dialog_edit_markup=0x7f0c0038;

        public static final int dialog_uri=0x7f0c0039;

        public static final int event_view=0x7f0c003a;

        public static final int export_dialog=0x7f0c003c;

        public static final int item_view=0x7f0c003e;

        public static final int item_view_with_menu=0x7f0c003f;

        public static final int list_item=0x7f0c0040;

        public static final int options=0x7f0c0083;

        public static final int phone_actionbar=0x7f0c0084;

        public static final int preference=0x7f0c0085;

        public static final int properties_dialog=0x7f0c0095;

        public static final int settings_activity=0x7f0c0099;

        public static final int title=0x7f0c009b;

        private layout() {}
	}

	public static final class menu {

        public static final int add_command=0x7f0e0000;

        public static final int client_main=0x7f0e0001;

        public static final int contextual_menu=0x7f0e0002;

        public static final int edit_markup=0x7f0e0003;

        public static final int graphics=0x7f0e0004;

        public static final int phone_item=0x7f0e0005;

        public static final int phone_main=0x7f0e0006;

        public static final int server_main=0x7f0e0007;

        public static final int show=0x7f0e0008;

        public static final int tablet_event=0x7f0e0009;

        public static final int tablet_item=0x7f0e000a;

        public static final int tablet_main=0x7f0e000b;

        private menu() {}
	}

	public static final class string {

        public static final int action_sign_in=0x7f11001b;

        public static final int action_sign_in_short=0x7f11001c;

        public static final int app_name=0x7f11001e;

        public static final int default_web_client_id=0x7f11003e;

        public static final int drawer_close=0x7f110040;

        public static final int drawer_open=0x7f110041;

        public static final int firebase_database_url=0x7f110054;

        public static final int first_fragment_label=0x7f110055;

        public static final int gcm_defaultSenderId=0x7f110056;

        public static final int google_api_key=0x7f110057;

        public static final int google_app_id=0x7f110058;

        public static final int google_crash_reporting_api_key=0x7f110059;

        public static final int google_storage_bucket=0x7f11005a;

        public static final int hello_first_fragment=0x7f11005b;

        public static final int hello_second_fragment=0x7f11005c;

        public static final int invalid_password=0x7f11005f;

        public static final int invalid_username=0x7f110060;

        public static final int login_failed=0x7f110062;

        public static final int next=0x7f1100c9;

        public static final int previous=0x7f1100d1;

        public static final int project_id=0x7f1100d2;

        public static final int prompt_email=0x7f1100d3;

        public static final int prompt_password=0x7f1100d4;

        public static final int second_fragment_label=0x7f1100d9;

        public static final int title_activity_files=0x7f1100de;

        public static final int welcome=0x7f1100e1;

        private string() {}
	}

	public static final class style {

        public static final int AppNoActionbar=0x7f12000b;

        public static final int AppToolbarStyle=0x7f12000c;

        public static final int DlgTheme=0x7f120125;

        public static final int TextAppearance_Medium=0x7f120230;

        public static final int TextAppearance_Small=0x7f120231;

        public static final int alertStyle=0x7f120486;

        public static final int yourStyle=0x7f120487;

		private style() {}
	}

	public static final class xml {

        public static final int file_provider_paths=0x7f140000;

        public static final int settings=0x7f140002;

		private xml() {}
	}

}
