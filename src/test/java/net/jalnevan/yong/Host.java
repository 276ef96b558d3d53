package net.jalnevan.yong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.SpeechRecognizer;
import android.view.inputmethod.EditorInfo;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import net.jalnevan.qrcode.CameraView;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Android's part, for the tests and the start: what the host, the page, the contacts, the speech
 * recognizer and the camera do.
 */
public class Host {
	/** A focused text field in a focused window, as the user has it when the keyboard shows. */
	public static EditText field(int imeOptions) {
		Activity app = Robolectric.setupActivity(Activity.class);
		EditText field = new EditText(app);
		field.setImeOptions(imeOptions);
		app.setContentView(field);
		field.requestFocus();
		((ShadowViewRootImpl) Shadow.extract(field.getViewRootImpl())).callWindowFocusChanged(true);
		return field;
	}

	/** The service created by Android and bound to the field through its InputMethod interface. */
	public static YongIME bind(EditText field) {
		YongIME ime = Robolectric.setupService(YongIME.class);
		EditorInfo info = new EditorInfo();
		ime.onCreateInputMethodInterface().startInput(field.onCreateInputConnection(info), info);
		return ime;
	}

	/** A message of the page's script through the page's channel, the chrome client. */
	public static boolean page(WebView view, String message) {
		boolean handled = shadowOf(view).getWebChromeClient().onConsoleMessage(
				new ConsoleMessage(message, "keyboard.html", 1, ConsoleMessage.MessageLevel.LOG));
		idle();
		return handled;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The speech recognizer hears these results. */
	public static void speak(String... results) {
		Bundle bundle = new Bundle();
		bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(results)));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(bundle);
		idle();
	}

	/** The contacts provider holds people with these names. */
	public static void contacts(String... names) {
		ContentProvider provider = new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts.DISPLAY_NAME});
				for(String name : names)
					c.addRow(new Object[]{name});
				return c;
			}
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String selection, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		};
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, provider);
	}

	/** The camera's surface is ready, so its preview runs. */
	public static void surfaceReady(CameraView view) {
		ReflectionHelpers.setField(view, "mSurfaceReady", true);
		view.startPreview();
	}

	/** The previewing camera sees this frame as many times as given. */
	public static void showToCamera(CameraView view, byte[] frame, int frames) {
		Camera camera = ReflectionHelpers.getField(view, "mCamera");
		for(int i = 0; i < frames; i++)
			shadowOf(camera).invokePreviewCallback(frame);
		idle();
	}

	/**
	 * A camera frame of the view's preview size, white, with the text's QR code in the square of
	 * half its height at its centre.
	 */
	public static byte[] qrFrame(CameraView view, String text) throws WriterException {
		Camera.Size size = ReflectionHelpers.<Camera>getField(view, "mCamera").getParameters().getPreviewSize();
		int w = size.width, h = size.height, side = h / 2;
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side,
				Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
		byte[] frame = new byte[w * h * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		for(int y = 0; y < side; y++) {
			for(int x = 0; x < side; x++) {
				if(code.get(x, y))
					frame[(y + (h - side) / 2) * w + x + (w - side) / 2] = 0;
			}
		}
		return frame;
	}
}
