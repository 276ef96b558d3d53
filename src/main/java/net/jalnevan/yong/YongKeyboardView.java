/*
 * A WebView that hosts an HTML keyboard skin, loaded from a skin directory on external storage or
 * else from the APK's www assets. The page talks back through alert and console messages, which
 * onJsCommand turns into calls on the OnKeyboardActionListener. Candidates, input-method state and
 * key hints from the YongXIM go the other way as Render.* script calls. Nothing is sent until the
 * page reports yong:init, so setXIM must be called before that point: updateMain and
 * showCandidates read xim.
 */
package net.jalnevan.yong;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.inputmethodservice.Keyboard;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class YongKeyboardView extends WebView {
	
	/**
	 * Receives the actions decoded by onJsCommand; for example the page command "yong:key 65"
	 * becomes onYongKey(65).
	 */
	public interface OnKeyboardActionListener {
	    void onKey(int primaryCode, int[] keyCodes);
	    void onText(CharSequence text);
	    void onPress(int primaryCode);
	    void onRelease(int primaryCode);
	    void onQueryCode(int index);
	    void onYongKey(int key);
	    void onHideSelf();
	    void onPageDown();
	    void onSelect(int index);
	    void onVoiceInput();
	    void onFeedback();
	    void onAction(String action);
	}
	
	private Keyboard mKeyboard;
	private YongXIM xim;
	
    private Context mContext;
    private YongWebViewClient viewClient;
    private YongChromeClient chromeClient;
    private OnKeyboardActionListener mKeyboardActionListener;
    
    /**
     * Set only by the page's yong:init command. Until then each method that writes script returns
     * early, and updateMain only records the language.
     */
    private boolean mInit = false;
    /**
     * Kept even before init, so the yong:init handler can reapply it to the freshly loaded page.
     */
    private boolean mKeyHint = true;
    private int mLang = 0;
    /**
     * Together with mCode, holds the flags of the last showCandidates call, which copyState reads
     * from another view.
     */
    private boolean mCodeTip = false;
    private boolean mCode = false;
    private boolean mLandscape = false;
    
    /**
     * Shared by showCandidates and showVoiceResults; each clears it with setLength(0) before
     * building, so their builds must not interleave.
     */
    private StringBuilder sb = new StringBuilder();
	
    public YongKeyboardView(Context context) {
    	super(context);
    	this.mContext = context;
    	setup();
    }

    public YongKeyboardView(Context context, AttributeSet attrs) {
    	super(context,attrs);
    	this.mContext = context;
    	setup();
    }

    public YongKeyboardView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	this.mContext = context;
    	setup();
    }
    
    public YongKeyboardView(Context context, String file) {
    	super(context);
    	this.mContext = context;
    	setup();
    	// The page loads after setup, so both clients and all settings are in place before the
    	// first load.
    	loadFile(file);
    }
    
    public void setOnKeyboardActionListener(OnKeyboardActionListener listener) {
        mKeyboardActionListener = listener;
    }
    
    public void setXIM(YongXIM ic) {
    	xim = ic;
    }

    public void setKeyboard(Keyboard keyboard) {
        mKeyboard = keyboard;
    }
    
    public Keyboard getKeyboard() {
    	return mKeyboard;
    }
    
    public void setLandscape(boolean land) {
    	mLandscape = land;
    }
    
    public boolean setShifted(boolean shifted) {
        if (mKeyboard != null) {
            return mKeyboard.setShifted(shifted);
        }
        return false;
    }

    public boolean isShifted() {
    	if (mKeyboard != null) {
    		return mKeyboard.isShifted();
    	}
    	return false;
    }
    
    public void closing() {
    }
    
	/**
	 * Prefers the file under the external skin directory and otherwise loads the same relative
	 * path from the www assets. For example, "a.html" loads the asset copy when no such file
	 * exists on storage.
	 */
	public void loadFile(String path) {
		String url = "/sdcard/yong/.yong/android/"+path;
		File file = new File(url);
		if(!file.exists()) {
			loadUrl("file:///android_asset/www/"+path);
		}else{
			loadUrl("file://"+url);
		}
		// Drops the back/forward entries left by earlier loads.
		super.clearHistory();
	}
	
	public void loadUrl() {
		// The view's context must be a YongIME, since the current skin name comes from its
		// getSkinCur.
		String current = ((YongIME)mContext).getSkinCur();
		loadSkin(current);
	}
	
	public void loadAssetSkin() {
		String file;
		if(mLandscape)
			file = "/keyboard_l.html";
		else
			file = "/keyboard.html";
		// In landscape the asset is probed by opening and closing it; if keyboard_l.html is
		// missing, the IOException switches to the portrait page.
		if(mLandscape) {
			try {
				AssetManager am = mContext.getAssets();
				InputStream is = am.open("www"+file);
				is.close();
			}catch(IOException e) {
				file = "/keyboard.html";
			}
		}
		loadUrl("file:///android_asset/www"+file);
	}
	
	/**
	 * Lookup order in landscape for skin "S": S/keyboard_l.html on storage, then S/keyboard.html
	 * on storage, then loadAssetSkin. Null or 默认 maps to an empty skin, so files are looked up
	 * directly in the android directory.
	 */
	public void loadSkin(String skin) {
		String file;
		if(mLandscape)
			file = "/keyboard_l.html";
		else
			file = "/keyboard.html";
		if(skin == null || skin.equals("默认"))
			skin = "";
		boolean has = true;
		String url = "/sdcard/yong/.yong/android/"+skin+file;
		File f = new File(url);
		if(!f.exists()) {
			has = false;
			if(mLandscape) {
				file = "/keyboard.html";
				url = "/sdcard/yong/.yong/android/"+skin+file;
				f = new File(url);
				if(f.exists())
					has = true;
			}
		}
		if(!has) {
			loadAssetSkin();
		}else{
			loadUrl("file://"+url);
		}
		super.clearHistory();
	}
	
	/**
	 * Returning false tells child views not to delay their pressed state, as they would inside a
	 * scrolling container.
	 */
	@Override public boolean shouldDelayChildPressedState() {
		return false;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setup() {
		// The clients go in first, so alert and console commands from any later load reach
		// onJsCommand.
		setWebChromeClient(new YongChromeClient(mContext,this));
		initWebViewClient(mContext);
		super.setInitialScale(0);
		super.setVerticalScrollBarEnabled(false);
		super.setLayerType(LAYER_TYPE_SOFTWARE, null);
		// The listener consumes every long press, so the WebView's own long-press handling does
		// not run.
		super.setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				return true;
			}
		});
		super.setLongClickable(false);
		
		WebSettings settings = super.getSettings();
	    settings.setJavaScriptEnabled(true);
	    // Pages may use only local resources; network fetches are blocked.
	    settings.setBlockNetworkLoads(true);
	    settings.setBuiltInZoomControls(false);
	    settings.setSupportZoom(false);
	    settings.setTextZoom(100);
	    settings.setDatabaseEnabled(false);
	    settings.setDomStorageEnabled(false);	    	
	    settings.setSaveFormData(false);
	    settings.setSavePassword(false);
	    // With no cache, each load reads the skin files again, so edited files show on the next
	    // load.
	    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	    settings.setAppCacheEnabled(false);
	    settings.setGeolocationEnabled(false);
	    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
	    settings.setUseWideViewPort(true);
	    // Page scripts reach the files under /sdcard/yong through window.fs.
	    super.addJavascriptInterface(new FsObject(), "fs");
	    
	    // Full width, height from content, and weight 1 inside a LinearLayout parent.
	    LinearLayout.LayoutParams lpWeb =
					new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1 );
       super.setLayoutParams( lpWeb );
	}
	
	private void initWebViewClient(Context context) {
		setWebViewClient(new YongWebViewClient(this));
	}
	
	/**
	 * Keeps a reference to the client as well as installing it in the WebView; setWebChromeClient
	 * below does the same.
	 */
	public void setWebViewClient(YongWebViewClient client) {
		this.viewClient = client;
		super.setWebViewClient(client);
	}
	
	public void setWebChromeClient(YongChromeClient client) {
		this.chromeClient = client;
		super.setWebChromeClient(client);
	}
	
	/**
	 * Returns true for recognized commands. It returns false for unknown text (which is logged)
	 * and for a "yong:query" with a non-numeric index; YongChromeClient then shows alert text as a
	 * toast or leaves console text to default handling.
	 */
	public boolean onJsCommand(String command) {
		if(command.equals("yong:init")) {
			// mInit is set first because updateMain, showCandidates and setKeyHint all return
			// early while it is false.
			mInit = true;
			updateMain();
			showCandidates(false,false);
			setKeyHint(mKeyHint);
		}else if(command.equals("yong:page")) {
			mKeyboardActionListener.onPageDown();
		}else if(command.startsWith("yong:key ")) {
			// "yong:key " is 9 characters, so "yong:key 13" passes 13; the other prefixes are cut
			// the same way, e.g. "yong:select 2" selects 2.
			int key = Integer.parseInt(command.substring(9));
			mKeyboardActionListener.onYongKey(key);
		}else if(command.startsWith("yong:text ")) {
			mKeyboardActionListener.onText(command.substring(10));
		}else if(command.startsWith("yong:select ")) {
			int index = Integer.parseInt(command.substring(12));
			mKeyboardActionListener.onSelect(index);
		}else if(command.equals("yong:hide")) {
			mKeyboardActionListener.onHideSelf();
		}else if(command.equals("yong:voice")) {
			mKeyboardActionListener.onVoiceInput();
		}else if(command.equals("yong:feedback")) {
			mKeyboardActionListener.onFeedback();
		}else if(command.startsWith("yong:query ")) {
			int index;
			try {
				index = Integer.parseInt(command.substring(11));
			}catch(NumberFormatException e) {
				return false; 
			}
			mKeyboardActionListener.onQueryCode(index);
			return true;
		}else if(command.startsWith("yong:action ")) {
			String action = command.substring(12);
			mKeyboardActionListener.onAction(action);
		}else{
			Log.i("yong", command);
			return false;
		}
		return true;
	}
	
	/**
	 * Writes code as a JavaScript double-quoted literal, escaping quotes and backslashes, or
	 * writes null for null; a"b\ becomes "a\"b\\".
	 */
	private void AppendJSString(StringBuilder sb,String code) {
		if(code == null) {
			sb.append("null");
			return;
		}
		sb.append('\"');
		int l = code.length();
		for(int j = 0; j < l; j++) {
			char c = code.charAt(j);
			if(c == '\"') {
				sb.append('\\');
				sb.append('\"');
			}else if(c == '\\'){
				sb.append("\\\\");
			}else{
				sb.append(c);
			}
		}
		sb.append('\"');
	}
	
	/**
	 * Builds Render.showCandidates(words, selectIndex, hasMore, tips[, codeInfo]). Two words x and
	 * y, select 0 on page 0 of 3, with both flags false, give
	 * Render.showCandidates(["x","y"],0,true,null).
	 */
	public void showCandidates(boolean codetip,boolean code) {
		if(!mInit)
			return;
		mCodeTip = codetip;
		mCode = code;
		int i;
		sb.setLength(0);
		// Before KitKat the script runs through loadUrl, which needs the javascript: prefix; later
		// versions pass it to evaluateJavascript without the prefix.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			sb.append("javascript:");
		sb.append("Render.showCandidates([");
		for(i=0;i<xim.CandWordCount;i++) {
			if(i != 0)
				sb.append(',');
			AppendJSString(sb,xim.CandTable[i]);
		}
		sb.append("],");
		sb.append(xim.SelectIndex);
		// More pages follow only before the last page index; page 2 of 3 gives false.
		if(xim.CurCandPage < xim.CandPageCount-1)
			sb.append(",true");
		else
			sb.append(",false");
		if(codetip) {
			sb.append(",[");
			for(i=0;i<xim.CandWordCount;i++) {
				if(i != 0)
					sb.append(',');
				// An empty tip is sent as null rather than "".
				if(xim.CodeTips[i].length() == 0) {
					sb.append("null");
					continue;
				}
				AppendJSString(sb,xim.CodeTips[i]);
			}
			sb.append("]");
		}else{
			sb.append(",null");
		}
		if(code) {
			sb.append(",{");
			sb.append("code:");
			AppendJSString(sb,xim.CodeInput);
			sb.append(",got:");
			AppendJSString(sb,xim.StringGet);
			sb.append(",caret:");
			sb.append(xim.CaretPos);
			sb.append("}");
		}
		sb.append(')');
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			super.loadUrl(sb.toString());
		}else{
			super.evaluateJavascript(sb.toString(),null);
		}
	}
	
	/**
	 * Shows voice results as candidates with the character 。 removed from each result, with no
	 * selection (-1) and no next page.
	 */
	public void showVoiceResults(ArrayList<String> results) {
		if(!mInit)
			return;
		int size = results.size();
		int i;
		sb.setLength(0);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			sb.append("javascript:");
		sb.append("Render.showCandidates([");
		for(i=0;i<size;i++) {
			String result = results.get(i);
			result = result.replace("。", "");
			if(i != 0)
				sb.append(',');
			AppendJSString(sb,result);
		}
		sb.append("],-1,false)");
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			super.loadUrl(sb.toString());
		}else{
			super.evaluateJavascript(sb.toString(),null);
		}	
	}
	
	public void updateMain() {
		// The language is recorded even before init, so getLang reflects the XIM right away.
		mLang = xim.Lang;
		if(mInit) {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				// When the XIM lists input methods, the name at IMIndex is passed as the second
				// argument; otherwise only the language is passed.
				if(xim.IMList != null && xim.IMList.length > 0) {
					super.loadUrl("javascript:Render.setState("+xim.Lang+",\""+xim.IMList[xim.IMIndex]+"\")");
				}else{
					super.loadUrl("javascript:Render.setState("+xim.Lang+")");
				}
			}else{
				if(xim.IMList != null && xim.IMList.length > 0) {
					super.evaluateJavascript("Render.setState("+xim.Lang+",\""+xim.IMList[xim.IMIndex]+"\")",null);
				}else{
					super.evaluateJavascript("Render.setState("+xim.Lang+")",null);
				}
			}
		}
	}
	
	public int getLang() {
		return mLang;
	}
	
	/**
	 * Renders this view's XIM state using the code-tip and code flags last shown by v; null or
	 * this view itself is ignored.
	 */
	public void copyState(YongKeyboardView v) {
		if(v == null || this == v)
			return;
		updateMain();
		showCandidates(v.mCodeTip,v.mCode);
	}
	
	/**
	 * Stores the setting first, so a call made before init still takes effect when yong:init runs.
	 */
	public void setKeyHint(boolean show) {
		mKeyHint = show;
		if(!mInit)
			return;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			if(show) {
				super.loadUrl("javascript:Render.hint(true)");
			}else{
				super.loadUrl("javascript:Render.hint(false)");
			}
		}else{
			if(show) {
				super.evaluateJavascript("Render.hint(true)",null);
			}else{
				super.evaluateJavascript("Render.hint(false)",null);
			}
		}
	}
}
