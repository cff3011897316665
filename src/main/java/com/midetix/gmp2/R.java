package com.midetix.gmp2;

public final class R {
	private R() {}

	public static final class anim {
		public static final int error_frame_in = 0x7f01000d;
		public static final int error_x_in = 0x7f01000e;
		public static final int modal_in = 0x7f01000f;
		public static final int modal_out = 0x7f010010;
		public static final int success_bow_roate = 0x7f010012;
		public static final int success_mask_layout = 0x7f010013;

		private anim() {}
	}

	public static final class attr {
		public static final int fromDeg = 0x7f03007c;
		public static final int matProg_barColor = 0x7f0300a1;
		public static final int matProg_barSpinCycleTime = 0x7f0300a2;
		public static final int matProg_barWidth = 0x7f0300a3;
		public static final int matProg_circleRadius = 0x7f0300a4;
		public static final int matProg_fillRadius = 0x7f0300a5;
		public static final int matProg_linearProgress = 0x7f0300a6;
		public static final int matProg_progressIndeterminate = 0x7f0300a7;
		public static final int matProg_rimColor = 0x7f0300a8;
		public static final int matProg_rimWidth = 0x7f0300a9;
		public static final int matProg_spinSpeed = 0x7f0300aa;
		public static final int pivotX = 0x7f0300bc;
		public static final int pivotY = 0x7f0300bd;
		public static final int rollType = 0x7f0300d5;
		public static final int toDeg = 0x7f030114;

		private attr() {}
	}

	public static final class color {
		public static final int blue_btn_bg_color = 0x7f050021;
		public static final int blue_btn_bg_pressed_color = 0x7f050022;
		public static final int button_text_color = 0x7f05002d;
		public static final int error_stroke_color = 0x7f050035;
		public static final int float_transparent = 0x7f050036;
		public static final int gray_btn_bg_color = 0x7f05003b;
		public static final int gray_btn_bg_pressed_color = 0x7f05003c;
		public static final int material_blue_grey_80 = 0x7f050044;
		public static final int material_blue_grey_90 = 0x7f050046;
		public static final int material_blue_grey_95 = 0x7f050048;
		public static final int material_deep_teal_20 = 0x7f05004a;
		public static final int material_deep_teal_50 = 0x7f05004c;
		public static final int red_btn_bg_color = 0x7f050062;
		public static final int red_btn_bg_pressed_color = 0x7f050063;
		public static final int success_stroke_color = 0x7f05006a;
		public static final int sweet_dialog_bg_color = 0x7f05006b;
		public static final int text_color = 0x7f050074;
		public static final int trans_success_stroke_color = 0x7f050078;
		public static final int warning_stroke_color = 0x7f05007b;

		private color() {}
	}

	public static final class dimen {
		public static final int alert_width = 0x7f06004d;
		public static final int button_height = 0x7f060050;
		public static final int common_circle_width = 0x7f060051;
		public static final int content_text_size = 0x7f06005a;
		public static final int progress_circle_radius = 0x7f060074;
		public static final int text_size = 0x7f06007b;
		public static final int title_text_size = 0x7f06007c;

		private dimen() {}
	}

	public static final class drawable {
		public static final int blue_button_background = 0x7f070063;
		public static final int dialog_background = 0x7f070086;
		public static final int error_center_x = 0x7f07008b;
		public static final int error_circle = 0x7f07008c;
		public static final int gray_button_background = 0x7f070090;
		public static final int red_button_background = 0x7f070108;
		public static final int success_bow = 0x7f07011b;
		public static final int success_circle = 0x7f07011c;
		public static final int warning_circle = 0x7f070122;
		public static final int warning_sigh = 0x7f070123;

		private drawable() {}
	}

	public static final class id {
		public static final int cancel_button = 0x7f08002f;
		public static final int confirm_button = 0x7f08003b;
		public static final int content_text = 0x7f080040;
		public static final int content_view = 0x7f080041;
		public static final int custom_image = 0x7f080047;
		public static final int error_frame = 0x7f08005a;
		public static final int error_x = 0x7f08005b;
		public static final int img_tips = 0x7f080077;
		public static final int loading = 0x7f0800a1;
		public static final int mask_left = 0x7f0800c7;
		public static final int mask_right = 0x7f0800c8;
		public static final int progressWheel = 0x7f0800e5;
		public static final int progress_dialog = 0x7f0800e7;
		public static final int success_frame = 0x7f08013b;
		public static final int success_tick = 0x7f08013c;
		public static final int title_text = 0x7f08016c;
		public static final int warning_frame = 0x7f080180;
		
		public static final int x = 0x7f08018e;
		public static final int y = 0x7f080191;
		public static final int z = 0x7f08019b;

		private id() {}
	}

	public static final class layout {
		public static final int alert_dialog = 0x7f0a0023;
		public static final int loding_dialog = 0x7f0a0036;

		private layout() {}
	}

	public static final class string {
		public static final int LOADING = 0x7f0b0000;
		public static final int app_name = 0x7f0b001e;
		public static final int dialog_cancel = 0x7f0b001f;
		public static final int dialog_default_title = 0x7f0b0020;
		public static final int dialog_ok = 0x7f0b0021;

		private string() {}
	}

	public static final class style {
		public static final int alert_dialog = 0x7f0c015c;
		public static final int dialog_blue_button = 0x7f0c015e;

		private style() {}
	}

	public static final class styleable {
		public static final int[] ProgressWheel = { 0x7f0300a1, 0x7f0300a2, 0x7f0300a3, 0x7f0300a4, 0x7f0300a5, 0x7f0300a6, 0x7f0300a7, 0x7f0300a8, 0x7f0300a9, 0x7f0300aa };
		public static final int ProgressWheel_matProg_barColor = 0;
		public static final int ProgressWheel_matProg_barSpinCycleTime = 1;
		public static final int ProgressWheel_matProg_barWidth = 2;
		public static final int ProgressWheel_matProg_circleRadius = 3;
		public static final int ProgressWheel_matProg_fillRadius = 4;
		public static final int ProgressWheel_matProg_linearProgress = 5;
		public static final int ProgressWheel_matProg_progressIndeterminate = 6;
		public static final int ProgressWheel_matProg_rimColor = 7;
		public static final int ProgressWheel_matProg_rimWidth = 8;
		public static final int ProgressWheel_matProg_spinSpeed = 9;
		public static final int[] Rotate3dAnimation = { 0x7f03007c, 0x7f0300bc, 0x7f0300bd, 0x7f0300d5, 0x7f030114 };
		public static final int Rotate3dAnimation_fromDeg = 0;
		public static final int Rotate3dAnimation_pivotX = 1;
		public static final int Rotate3dAnimation_pivotY = 2;
		public static final int Rotate3dAnimation_rollType = 3;
		public static final int Rotate3dAnimation_toDeg = 4;

		private styleable() {}
	}
}
