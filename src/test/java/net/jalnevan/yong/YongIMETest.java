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
import org.robolectric.RuntimeEnvironment;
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

	@Test
	public void enterPerformsTheFieldActionAndModifiedKeysBecomeKeyEvents() {
		EditText go = Host.field(EditorInfo.IME_ACTION_GO);
		go.setSingleLine(true);
		int[] got = new int[3];
		go.setOnEditorActionListener((v, action, event) -> { got[0] = action; return true; });
		go.setOnKeyListener((v, keyCode, event) -> { got[1] = keyCode; got[2] = event.getMetaState(); return false; });
		ime = Host.bind(go);
		ime.onYongKey(YongXIM.YK_ENTER);
		Host.idle();
		assertEquals(EditorInfo.IME_ACTION_GO, got[0]);
		ime.sendKey(YongXIM.KEYM_CTRL | 'a');
		Host.idle();
		assertEquals(android.view.KeyEvent.KEYCODE_A, got[1]);
		assertTrue((got[2] & android.view.KeyEvent.META_CTRL_ON) != 0);
	}

	@Test
	public void pageCommandsAreParsedAndCandidatesQuoted() {
		ime.xim.AddTempPhrase("a\"b\\");
		page("yong:key 97");
		assertEquals("Render.showCandidates([\"a\\\"b\\\\\",\"a\"],0,false,null,{code:\"a\",got:\"\",caret:1})", script());
		// A query with no number is not handled; one with a number is dispatched yet not consumed.
		assertFalse(page("yong:query x"));
		assertFalse(page("yong:query 1"));
		assertTrue(script().contains("[null,\"a\"]"));
		try {
			page("yong:key x");
			org.junit.Assert.fail();
		} catch(NumberFormatException e) {
		}
		// Nothing reaches a page that has not sent yong:init.
		YongKeyboardView fresh = (YongKeyboardView) ime.onCreateInputView();
		ime.UpdateView();
		assertEquals(null, shadowOf(fresh).getLastEvaluatedJavascript());
	}

	@Test
	public void initDataKeepsCopiedDataUnlessTheVersionIsNewer() throws Exception {
		File ini = new File(Environment.getExternalStorageDirectory(), "yong/yong.ini");
		Files.write(ini.toPath(), "changed".getBytes());
		assertFalse(Utils.InitData(ime));
		assertEquals("changed", Utils.readFileText(ini));
		assertTrue(Utils.isVersionNewer(new String[]{"", "12"}, new String[]{"", "9\n"}));
		assertTrue(Utils.isVersionNewer(new String[]{"x", "1"}, new String[]{"y", "5"}));
		assertFalse(Utils.isVersionNewer(new String[]{"", "5"}, new String[]{"a", "1"}));
		assertFalse(Utils.isVersionNewer(new String[]{"", "v2"}, new String[]{"", "1"}));
		// Without a readable yong.ini storage counts as refused: a tip and the app's settings.
		ini.delete();
		new File(ini.getParentFile(), ".yong/yong.ini").delete();
		assertFalse(Utils.InitData(ime));
		assertEquals("请授予存储访问权限", ShadowToast.getTextOfLatestToast());
		assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}
}
