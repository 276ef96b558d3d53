/*
 * Passes the keyboard page's alert and console text to YongKeyboardView.onJsCommand as commands,
 * and shows alert text it rejects as a short toast.
 */
package net.jalnevan.yong;

import android.content.Context;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

class YongChromeClient extends WebChromeClient {

	private Context context;
	private YongKeyboardView appView;
	
	public YongChromeClient(Context context, YongKeyboardView appView) {
		super();
        this.context = context;
		this.appView = appView;
	}
	
	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		// Confirming at once lets the page's alert return without a dialog, and returning true
		// keeps the WebView from showing its own.
		result.confirm();
		if(!appView.onJsCommand(message)) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
		return true;
	}
	
	@Override
	public boolean onConsoleMessage(ConsoleMessage msg) {
		return appView.onJsCommand(msg.message());
	}
}
