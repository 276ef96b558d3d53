/*
 * Hosts the scanner screen. It registers itself as its CameraView's result callback, switches the
 * torch from the options menu and holds the camera only while resumed. Intent extras choose
 * between returning the decoded text to the caller and acting on it here, and whether the activity
 * finishes after one result. When acting on the text it opens known payment and messaging links in
 * their apps, other web links in a viewer, and shows any other text in a dialog that offers to
 * copy it.
 */
package net.jalnevan.qrcode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;

import net.jalnevan.yong.R;

public class QRCodeScan extends Activity implements QRResult{

	CameraView mCamera;
	
	/**
	 * From extra "oneshot": finish after a result; when false the screen stays open and the user
	 * taps the square to scan again.
	 */
	boolean mOneshot = true;
	/**
	 * From extra "get_result": return the text to the caller instead of acting on it.
	 */
	boolean mGetResult = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_main);
		Intent intent = getIntent();
		if( intent != null ) {
			mGetResult = intent.getBooleanExtra("get_result",false);
			mOneshot = intent.getBooleanExtra("oneshot",true);
		}
		mCamera = findViewById(R.id.camera_view);
		// The border must exist before startDecode, which draws it.
		mCamera.addBorder();
		mCamera.setCallback(this);
		mCamera.startDecode();
	}
	
    @Override  
    public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(100,2,1,"打开闪光灯");
		menu.add(100,3,2,"关闭闪光灯");
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Only one of item 2 (torch on) and item 3 (torch off) is shown, chosen from the camera's
		// current flash mode.
		if( mCamera.isLightOn() == false) {
			menu.findItem(2).setVisible(true);
			menu.findItem(3).setVisible(false);
		} else {
			menu.findItem(2).setVisible(false);
			menu.findItem(3).setVisible(true);
		}
		return true;
	}
	
    @Override  
    public boolean onOptionsItemSelected(MenuItem item) {  
    	
    	switch( item.getItemId() ) {
    	case 2:
    		mCamera.turnLightOn();
    		break;
    	case 3:
    		mCamera.turnLightOff();
    		break;
    	}
    	return true;
    }
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The camera is held only while resumed and is released in onPause, so other apps can open
		// it in between.
		mCamera.lock();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mCamera.unlock();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	public void showText(String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(text);
		builder.setPositiveButton("复制",new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Before Honeycomb only the android.text clipboard class exists; later versions
				// use the android.content one.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager c = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					c.setText(text);
				}
				else {
					android.content.ClipboardManager c = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					c.setText(text);
				}
				if( mOneshot )
					finish();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if( mOneshot )
					finish();
			}
		});
		AlertDialog dlg = builder.create();
		dlg.show();		
	}
	
	@Override
	public void onQRResult(String text) {
		if( mGetResult ) {
			Intent intent = new Intent();
			intent.putExtra("result", text);
			// The text goes back to the caller as extra "result" with RESULT_OK.
			setResult(RESULT_OK, intent);
			if( mOneshot )
				finish();
		} else {
			if( text.startsWith("https://qr.alipay.com/") || text.startsWith("https://m.alipay.com/") ) {
				// Links with these payment prefixes open the payment app's scanner through its URI
				// scheme; if that launch throws, the text is shown instead.
				try {
					Uri uri = Uri.parse( "alipayqr://platformapi/startapp?saId=10000007" );
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} catch( Exception e ) {
					showText(text);
					return ;
				}
			} else if( text.startsWith("http://weixin.qq.com/") == true || text.startsWith("https://wx.tenpay.com/") == true || text.startsWith("https://open.weixin.qq.com/") == true ) {
				// Links with these messaging prefixes open that app through its shortcut action in
				// a new task.
				try {
					Intent intent = new Intent("com.tencent.mm.action.BIZSHORTCUT");
					intent.putExtra("app_name", "wechat");
					intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					startActivity(intent);
				} catch( Exception e ) {
					// After a failed launch the dialog takes over, and the return leaves finishing
					// to its buttons.
					showText(text);
					return ;
				}
			} else if( text.startsWith("http://") || text.startsWith("https://") ) {
				// Other web links open in whichever app handles the URI.
				Uri uri = Uri.parse(text);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} else {
				// Other text is shown; finishing is left to the dialog buttons.
				showText(text);
				return ;
			}

			if( mOneshot )
				finish();
		}
	}
	
}
