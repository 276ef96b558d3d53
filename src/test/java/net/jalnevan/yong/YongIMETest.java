package net.jalnevan.yong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class YongIMETest {
	YongIME ime;
	EditText field;
	YongKeyboardView view;

	@Before
	public void start() {
		field = Host.field(EditorInfo.IME_ACTION_UNSPECIFIED);
		ime = Host.bind(field);
		view = (YongKeyboardView) ime.onCreateInputView();
		page("yong:init");
	}

	boolean page(String message) {
		return Host.page(view, message);
	}

	String script() {
		return shadowOf(view).getLastEvaluatedJavascript();
	}

	void type(String letters) {
		for(char c : letters.toCharArray())
			page("yong:key " + (int) c);
	}

	@Test
	public void startCopiesDataAndLoadsBundledKeyboard() {
		File base = new File(Environment.getExternalStorageDirectory(), "yong");
		assertTrue(new File(base, "yong.ini").exists());
		assertTrue(new File(base, ".yong/yong.ini").exists());
		assertEquals("file:///android_asset/www/keyboard.html", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void typingShowsCandidatesAndCommitsTheSelected() {
		type("ni");
		assertEquals("Render.showCandidates([\"ni\"],0,false,null,{code:\"ni\",got:\"\",caret:2})", script());
		page("yong:key 32");
		assertEquals("ni", field.getText().toString());
		assertEquals("Render.showCandidates([],0,false,null)", script());
		// Keys the engine does not use reach the field.
		page("yong:key 8");
		assertEquals("n", field.getText().toString());
		page("yong:key 49");
		assertEquals("n1", field.getText().toString());
	}

	@Test
	public void selectPageAndQueryWorkOnTheEngineCandidates() {
		for(int i = 0; i < 11; i++)
			ime.xim.AddTempPhrase("ab" + i);
		type("ab");
		assertTrue(script().startsWith("Render.showCandidates([\"ab0\",\"ab1\","));
		assertTrue(script().contains(",0,true,null,"));
		page("yong:page");
		assertEquals("Render.showCandidates([\"ab10\",\"ab\"],0,false,null,{code:\"ab\",got:\"\",caret:2})", script());
		page("yong:query 0");
		assertTrue(script().contains(",0,false,[\"ab\",null],"));
		page("yong:select 1");
		assertEquals("ab", field.getText().toString());
	}

	@Test
	public void textHideActionInitAndAlerts() {
		assertTrue(page("yong:text 你好"));
		assertEquals("你好", field.getText().toString());
		page("yong:init");
		assertEquals("Render.hint(true)", script());
		page("yong:key " + YongXIM.YK_LSHIFT);
		assertEquals("英文", ShadowToast.getTextOfLatestToast());
		ime.UpdateMain();
		assertEquals("Render.setState(1,\"stand-in\")", script());
		assertFalse(page("hello"));
		assertTrue(page("yong:hide"));
		assertTrue(page("yong:action done"));
	}

	@Test
	public void userSkinFolderComesBeforeTheBundledPage() throws Exception {
		File dir = new File("/sdcard/yong/.yong/android");
		boolean made = !new File("/sdcard").exists();
		dir.mkdirs();
		File page = new File(dir, "keyboard.html");
		Files.write(page.toPath(), "<html></html>".getBytes());
		try {
			view.loadUrl();
			assertEquals("file:///sdcard/yong/.yong/android//keyboard.html", shadowOf(view).getLastLoadedUrl());
			view.setLandscape(true);
			view.loadSkin("默认");
			assertEquals("file:///sdcard/yong/.yong/android//keyboard.html", shadowOf(view).getLastLoadedUrl());
		} finally {
			Utils.deleteDir(made ? new File("/sdcard") : page);
		}
	}
}
