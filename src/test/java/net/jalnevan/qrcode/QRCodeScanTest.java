/*
 * Drives the QR scanner activity under Robolectric with camera frames painted by Host, and checks
 * what each scanned text leads to: a result returned to the caller, a started activity, or a
 * dialog whose text can be copied. open sets the shared controller, scan and camera, so each test
 * calls it first. tapBorder touches the view next to the camera. The tests show that a tap
 * restarts decoding after a result and stops it while a scan is running. dialogText reads the
 * message of the latest alert.
 */
package net.jalnevan.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.hardware.Camera;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;

import net.jalnevan.yong.Host;
import net.jalnevan.yong.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QRCodeScanTest {
	ActivityController<QRCodeScan> controller;
	QRCodeScan scan;
	CameraView camera;

	/** Android starts the scanner with these extras and its camera's surface gets ready. */
	void open(Intent intent) {
		// setup runs the activity to its resumed state. Host then marks the surface ready and
		// starts the preview, which must happen before any frame because showToCamera reads the
		// view's camera.
		controller = Robolectric.buildActivity(QRCodeScan.class, intent).setup();
		scan = controller.get();
		camera = scan.findViewById(R.id.camera_view);
		Host.surfaceReady(camera);
	}

	void show(String text) throws Exception {
		// Ten frames at the test's rate cover the half-second decode interval.
		Host.showToCamera(camera, Host.qrFrame(camera, text), 10);
	}

	void tapBorder() {
		((ViewGroup) camera.getParent()).getChildAt(1).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	String dialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives null when no alert has been shown yet.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void scanForACallerReturnsTheResult() throws Exception {
		// With get_result the text comes back in the "result" extra and the activity finishes.
		open(new Intent().putExtra("get_result", true));
		show("你好 QR");
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		assertEquals("你好 QR", shadowOf(scan).getResultIntent().getStringExtra("result"));
		assertTrue(scan.isFinishing());
	}

	@Test
	public void linksOpenPayAppsStartAndTextIsShownToCopy() throws Exception {
		// oneshot false keeps the activity open after each result, which is why each later scan
		// needs a tap first.
		open(new Intent().putExtra("oneshot", false));
		show("https://example.com/a");
		assertEquals("https://example.com/a", shadowOf(scan).getNextStartedActivity().getDataString());
		tapBorder();
		show("https://qr.alipay.com/x");
		// A pay link is started under a different URI from the one scanned.
		assertEquals("alipayqr://platformapi/startapp?saId=10000007", shadowOf(scan).getNextStartedActivity().getDataString());
		// No app takes it: the text is shown.
		shadowOf(scan.getApplication()).checkActivities(true);
		tapBorder();
		show("http://weixin.qq.com/x");
		assertEquals("http://weixin.qq.com/x", dialogText());
		tapBorder();
		show("plain text");
		assertEquals("plain text", dialogText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The copy is posted, so the looper is idled before the clipboard is read.
		Host.idle();
		assertEquals("plain text", scan.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
		assertFalse(scan.isFinishing());
	}

	@Test
	public void torchMenuBorderTapAndCameraReleasedOnPause() throws Exception {
		open(new Intent());
		Menu menu = new RoboMenu(scan);
		scan.onCreateOptionsMenu(menu);
		scan.onPrepareOptionsMenu(menu);
		// With the light off, item 2 is visible and item 3 is hidden; selecting one swaps them,
		// and selecting item 3 turns the light off.
		assertTrue(menu.findItem(2).isVisible() && !menu.findItem(3).isVisible());
		scan.onOptionsItemSelected(menu.findItem(2));
		scan.onPrepareOptionsMenu(menu);
		assertTrue(!menu.findItem(2).isVisible() && menu.findItem(3).isVisible());
		scan.onOptionsItemSelected(menu.findItem(3));
		assertFalse(camera.isLightOn());
		// Stopped by a tap, decoding acts on nothing.
		tapBorder();
		show("plain");
		assertNull(dialogText());
		Camera first = ReflectionHelpers.getField(camera, "mCamera");
		controller.pause();
		// Pausing releases the camera. After resume a tap is needed again before decoding acts.
		assertTrue(shadowOf(first).isReleased());
		controller.resume();
		tapBorder();
		show("plain");
		assertEquals("plain", dialogText());
	}

	@Test
	public void halfSecondFramesAndOnlyTheCentreAreDecoded() throws Exception {
		open(new Intent().putExtra("get_result", true).putExtra("oneshot", false));
		byte[] frame = Host.qrFrame(camera, "a");
		// At 10 frames a second the fifth frame is the first decoded.
		Host.showToCamera(camera, frame, 4);
		assertNull(shadowOf(scan).getResultIntent());
		Host.showToCamera(camera, frame, 1);
		assertEquals("a", shadowOf(scan).getResultIntent().getStringExtra("result"));
		// The same code moved out of the centre square is not seen.
		byte[] moved = new byte[frame.length];
		Arrays.fill(moved, (byte) 255);
		// The copy starts 200 bytes into the white frame, which moves the code 200 pixels along
		// the luma rows and out of the centre square, so the result stays "a".
		System.arraycopy(Host.qrFrame(camera, "b"), 0, moved, 200, frame.length - 200);
		tapBorder();
		Host.showToCamera(camera, moved, 10);
		assertEquals("a", shadowOf(scan).getResultIntent().getStringExtra("result"));
	}
}
