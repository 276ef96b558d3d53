package net.jalnevan.yong;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import net.jalnevan.qrcode.CameraView;
import net.jalnevan.qrcode.QRCodeScan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app under Robolectric, doing Android's part only, and prints what the app
 * did. README tells how to give it input.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * -Dkeys: page messages separated by commas; a single character is that key typed.
	 * -Dcontacts, -Dvoice: the contacts' names and the recognizer's results, separated by commas.
	 */
	@Test
	public void keyboard() {
		if(System.getProperty("contacts") != null)
			Host.contacts(System.getProperty("contacts").split(","));
		EditText field = Host.field(EditorInfo.IME_ACTION_UNSPECIFIED);
		YongIME ime = Host.bind(field);
		YongKeyboardView view = (YongKeyboardView) ime.onCreateInputView();
		PopupView popup = (PopupView) ime.onCreateCandidatesView();
		Host.page(view, "yong:init");
		Host.page(popup, "yong:init");
		for(String message : System.getProperty("keys", "n,i,yong:select 0").split(",")) {
			Host.page(view, message.length() == 1 ? "yong:key " + (int) message.charAt(0) : message);
			if(message.equals("yong:voice"))
				Host.speak(System.getProperty("voice", "").split(","));
			System.out.println("page: " + shadowOf(view).getLastEvaluatedJavascript());
		}
		System.out.println("popup: " + shadowOf(popup).getLastEvaluatedJavascript());
		System.out.println("field: " + field.getText());
		System.out.println("tip: " + ShadowToast.getTextOfLatestToast());
	}

	/** -Dpassword: typed into the sync screen before download is tapped. */
	@Test
	public void sync() throws Exception {
		YongSync sync = Robolectric.setupActivity(YongSync.class);
		((EditText) sync.findViewById(R.id.sync_pass)).setText(System.getProperty("password", ""));
		sync.findViewById(R.id.sync_download).performClick();
		SyncThread thread = sync.mThread;
		thread.join();
		Host.idle();
		System.out.println("status: " + ((TextView) sync.findViewById(R.id.sync_status)).getText());
	}

	/** -Dqr: the text of the QR code that the camera sees. */
	@Test
	public void scan() throws Exception {
		ActivityController<QRCodeScan> controller = Robolectric.buildActivity(QRCodeScan.class,
				new Intent().putExtra("oneshot", false)).setup();
		QRCodeScan scan = controller.get();
		CameraView camera = scan.findViewById(R.id.camera_view);
		Host.surfaceReady(camera);
		Host.showToCamera(camera, Host.qrFrame(camera, System.getProperty("qr", "hello")), 10);
		Intent started = shadowOf(scan).getNextStartedActivity();
		System.out.println("started: " + (started == null ? null : started.toUri(0)));
		System.out.println("dialog: " + (ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}
}
