/*
 * Keeps the keyboard view it was created with, and logs the description of each page-load error
 * under the "yong" tag.
 */
package net.jalnevan.yong;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class YongWebViewClient extends WebViewClient {
	private YongKeyboardView appView;
	
	public YongWebViewClient(YongKeyboardView view) {
		super();
		appView = view;
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Log.i("yong", description);
	}
}
