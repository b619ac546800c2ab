package mineRio.android.CScene.Christmas;

public final class R {
	public static final class attr {
	}
	public static final class drawable {
		public static final int bg_0=0x7f020000;
		public static final int bg_1=0x7f020001;
		public static final int bottom_txt=0x7f020002;
		public static final int icon=0x7f020003;
		public static final int top=0x7f020004;
	}
	public static final class id {
		public static final int bottom_body=0x7f050001;
		public static final int btn_start=0x7f050005;
		public static final int progress_bar=0x7f050004;
		public static final int progress_txt=0x7f050003;
		public static final int top_layout=0x7f050000;
		public static final int txt_bottom=0x7f050002;
	}
	public static final class layout {
		public static final int main=0x7f030000;
	}
	public static final class string {
		public static final int app_name=0x7f040000;
		public static final int channel=0x7f040001;
		public static final int tips_TipTitle=0x7f040002;
		public static final int btn_start=0x7f040003;
		public static final int btn_end=0x7f040004;
		public static final int tips_Quit=0x7f040005;
		public static final int tips_Installing=0x7f040006;
		
		public static final int tips_bottom = 0x7f040007;
		public static final int title = 0x7f040008;
		public static final int title_for = 0x7f040009;
		public static final int tips_download_messege = 0x7f04000a;
		public static final int btn_download_yes = 0x7f04000b;
		public static final int btn_download_no = 0x7f04000c;
	}
}
