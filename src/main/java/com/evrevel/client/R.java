package com.evrevel.client;

public final class R {
	public static final class color {
		public static int notification = 0x7f04006a;
	}
	public static final class drawable {
		public static int icon = 0x7f060086;
		public static int notification = 0x7f0600c5;
	}
	public static final class id {
		public static int pauseButton = 0x7f07008a;
		public static int extractingView = 0x7f070058;
		public static int resumeOverCellular = 0x7f070096;
		public static int approveCellular = 0x7f070020;
		public static int statusText = 0x7f0700b4;
		public static int progressBar = 0x7f07008e;
		public static int progressTimeRemaining = 0x7f07008f;
		public static int progressAverageSpeed = 0x7f07008d;
		public static int progressAsFraction = 0x7f07008b;
		public static int progressAsPercentage = 0x7f07008c;
		public static int loadingView = 0x7f070079;
		public static int browserWebview = 0x7f070029;
		public static int webLoadingProgress = 0x7f0700d3;
		public static int webCloseButton = 0x7f0700d2;
		public static int wifiSettingsButton = 0x7f0700d6;
		public static int downloaderDashboard = 0x7f070051;
	}
	public static final class layout{
		public static int main = 0x7f090027;
		public static int browser = 0x7f09001a;
		public static int downloader = 0x7f090020;
	}
	public static final class string{
		public static int facebook_app_id = 0x7f0c0053;
		public static int app_display_name = 0x7f0c001e;
		public static String notification_action_scheme = "leviathan://";
		public static String notification = "com.wb.shadowofwar.NOTIFICATION";

		public static int text_button_pause = 0x7f0c00c7;
		public static int text_button_resume = 0x7f0c00c8;
		public static int text_button_wifi_settings = 0x7f0c00ca;
		public static int text_button_resume_cellular = 0x7f0c00c9;
		public static int text_paused_cellular = 0x7f0c00cb;
		public static int text_paused_cellular_2 = 0x7f0c00cc;
		public static int text_verifying_download = 0x7f0c00d0;
		public static int text_validation_failed  = 0x7f0c00cf;
		public static int text_validation_complete = 0x7f0c00ce;
		public static int text_button_cancel_verify = 0x7f0c00c6;
		public static int text_button_cancel = 0x7f0c00c5;

		public static int time_remaining = 0x7f0c00d1;
		public static int kilobytes_per_second = 0x7f0c009d;

		public static int error_title = 0x7f0c0052;
		public static int quit_button = 0x7f0c00ac;
		public static int support_button = 0x7f0c00c3;
		public static int out_of_space_message = 0x7f0c00a2;
		public static int graphics_hardware_unsupported_message = 0x7f0c0055;

		public static int permissions_rationale_title = 0x7f0c00a9;
		public static int permissions_denied_retry = 0x7f0c00a5;
		public static int permissions_denied_accept = 0x7f0c00a3;
		public static int permissions_denied_title = 0x7f0c00a6;
		public static int permissions_required_title = 0x7f0c00ab;
		
		public static int permissions_rationale_message = 0x7f0c00a7;
		public static int permissions_rationale_message_storage = 0x7f0c00a7;
		public static int permissions_rationale_message_contacts = 0x7f0c00a8;
		
		public static int permissions_denied_final = 0x7f0c00a4;
		public static int permissions_required_message_storage = 0x7f0c00aa;
	}
	public static final class style {
		public static int material_dialog = 0x7f0d018c;
	}
	public static final class raw {
		public static int splash = 0x7f0b0002;
	}
}
