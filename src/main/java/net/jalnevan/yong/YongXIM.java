/*
 * Connects Java to a native input engine. The native methods take keys, mode switches and
 * candidate choices, while the plain Java methods pass each request on to the YongIME stored in
 * im. A key code is a base code, optionally ORed with the KEYM modifier bits.
 */
package net.jalnevan.yong;

public class YongXIM {
	public static final int YK_NONE = 0;
	public static final int YK_BACKSPACE = 8;
	public static final int YK_SPACE = 32;
	public static final int YK_TAB = 9;
	public static final int YK_INSERT = 0xff63;
	public static final int YK_HOME = 0xff50;
	public static final int YK_PGUP = 0xff55;
	public static final int YK_PGDN = 0xff56;
	public static final int YK_END = 0xff57;
	public static final int YK_ENTER = 0xd;
	public static final int YK_ESC = 0x1b;
	public static final int YK_DOWN = 0xff54;
	public static final int YK_LEFT = 0xff51;
	public static final int YK_RIGHT = 0xff53;
	public static final int YK_UP = 0xff52;
	public static final int YK_DELETE = 0xff;
	public static final int YK_LSHIFT = 0xe1;
	public static final int YK_RSHIFT = 0xe2;
	public static final int YK_LCTRL = 0xe3;
	public static final int YK_RCTRL = 0xe4;
	
	// KEYM_VIRT | 0x14
	public static final int YK_VIRT_CARET = 0x800000 | 0x14;
	
	/**
	 * Modifier bits are ORed onto a base code, for example KEYM_CTRL | YK_ENTER = 0x1000d. They
	 * lie above 0xffff, so they never overlap the base codes.
	 */
	public static final int KEYM_CTRL = 0x10000;
	public static final int KEYM_SHIFT = 0x20000;
	public static final int KEYM_ALT = 0x40000;
	public static final int KEYM_VIRT = 0x800000;
	
	public static final int LANG_CN = 0;
	public static final int LANG_EN = 1;
	
	public static final int CORNER_HALF = 0;
	public static final int CORNER_FULL = 1;
	
	public String[] IMList;
	/**
	 * Both ten-slot tables are filled with empty strings in the constructor, so no entry is null
	 * before the first update.
	 */
	public String[] CandTable = new String[10];
	public int CandWordCount;
	public int CandPageCount;
	public int IMIndex;
	public int CurCandPage;
	public int SelectIndex;
	public int Lang;
	public int Trad;
	public int Biaodian;
	public int Corner;
	public int InputShow;
	public String StringGet;
	public String CodeInput;
	public String YongTip;
	public String[] CodeTips = new String[10];

	public int CaretPos;

	YongXIM() {
		for(int i = 0; i < 10; i++)
			CandTable[i] = "";
		for(int i = 0; i < 10; i++)
			CodeTips[i] = "";
	}

	public native void SetLang(int i);
	public native int SetCaret(int i);
	public native int SetTrad(int i);
	public native void SetBiaodian(int i);
	public native void SetCorner(int i);
	public native void SwitchIM(int i);
	public native void QueryCode(int i);
	public native void SelectCand(int i);
	public native void PageUp();
	public native void PageDown();
	public native void Request(int i);	
	public native void Init();
	public native void Cleanup();
	public native void Reset();
	public native int ProcessKey(int key);
	public native void AddTempPhrase(String text);

	public void SendString(String text) {
		im.SendString(text);
	}
	
	public void UpdateView() {
		im.UpdateView(); 
	}
	
	public void UpdateViewAsync() {
		im.UpdateViewAsync();
	}
	
	public void UpdateMain() {
		im.UpdateMain();
	}
	
	public void ForwardKey(int key) {
		im.sendKey(key);
	}
	
	/**
	 * A null tip is skipped rather than forwarded.
	 */
	public void ShowTip() {
		if(YongTip!=null)
			im.ShowTip(YongTip);
	}

	public void ReadContacts() {
		im.ReadContacts();
	}

	public void ExploreUrl(String url) {
		im.ExploreUrl(url);
	}

	public void StartApp(String name) {
		im.StartApp(name);
	}

	public void BrowsePath(String name) {
		im.BrowsePath(name);
	}

	/**
	 * Must be assigned before any forwarding method above is called, because each one dereferences
	 * it without a check.
	 */
	public YongIME im;

	static {
		// Runs once, when the class is initialised and before any native method can be bound. If
		// either library is missing, UnsatisfiedLinkError is thrown.
		System.loadLibrary("l");
		System.loadLibrary("yong");
	}
}
