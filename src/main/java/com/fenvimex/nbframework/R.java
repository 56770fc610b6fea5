package com.fenvimex.nbframework;

/**
 * nbframework のリソースID
 */
public final class R{
	
	public static final class anim {
		public static final int nbfw_activity_close_down = 0x7f040010;
		public static final int nbfw_activity_none = 0x7f040011;
		public static final int nbfw_activity_open_up = 0x7f040012;
	}

	public static final class style {
		public static final int AppBaseTheme = 0x7f0d0039;
		public static final int AppTheme = 0x7f0d003a;
		public static final int nbfw_Animation_Activity = 0x7f0d0040;
		public static final int nbfw_activity_theme = 0x7f0d0041;
	}
}
