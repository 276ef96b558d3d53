/*
 * Tests the sync activity under Robolectric: each test builds the activity and its options menu,
 * then drives the download button, the update item or the exit item. Downloads go through a helper
 * that fills the password, clicks, and returns the activity's thread so a test can join it before
 * checking the status text.
 */
package net.jalnevan.yong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class YongSyncTest {
	YongSync sync;
	TextView status;
	Menu menu;

	@Before
	public void start() {
		sync = Robolectric.setupActivity(YongSync.class);
		status = sync.findViewById(R.id.sync_status);
		menu = new RoboMenu(sync);
		sync.onCreateOptionsMenu(menu);
	}

	/**
	 * Returns sync.mThread as it stands right after the click.
	 */
	SyncThread download(String password) {
		((EditText) sync.findViewById(R.id.sync_pass)).setText(password);
		sync.findViewById(R.id.sync_download).performClick();
		return sync.mThread;
	}

	@Test
	public void downloadRunsOneSyncAtATimeAndJoinsIt() throws Exception {
		SyncThread thread = download("secret");
		// A second request while the first still runs is expected only to show a toast.
		download("secret");
		assertEquals("正在进行同步", ShadowToast.getTextOfLatestToast());
		thread.join();
		Host.idle();
		assertEquals("同步完成", status.getText().toString());
		// After completion the activity's thread reference is expected to be cleared, so the
		// empty-password download below can start anew.
		assertNull(sync.mThread);
		download("").join();
		Host.idle();
		assertEquals("密码为空", status.getText().toString());
	}

	@Test
	public void updateOpensTheAddressWithTheApksSizeAndMd5() throws Exception {
		sync.onOptionsItemSelected(menu.findItem(2));
		String apk = sync.getPackageResourcePath();
		// The expected address carries the installed APK's byte length and MD5 as query
		// parameters.
		assertEquals(sync.getString(R.string.ime_update_url) + "?android=1&size=" + new File(apk).length()
				+ "&md5=" + Utils.GetFileMD5(apk), shadowOf(sync).getNextStartedActivity().getDataString());
		// A digest that starts with a zero keeps all 32 digits.
		File file = File.createTempFile("md5", null);
		Files.write(file.toPath(), "x15".getBytes());
		assertEquals("0e39f3f6373d84e769136923b2a7cef5", sync.GetFileMD5(file.getPath()));
	}

	@Test
	public void exitAbortsTheSyncAndEndsTheProcess() {
		SyncThread thread = download("secret");
		long begin = System.currentTimeMillis();
		sync.onOptionsItemSelected(menu.findItem(3));
		// The whole sync takes half a second; aborted, it returns at its next step.
		assertTrue(System.currentTimeMillis() - begin < 400);
		assertTrue(!thread.isAlive() && sync.isFinishing());
		// Exit must also kill this process, not just finish the activity.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
