/*
 * Tests the service end to end under Robolectric. Before each test a fresh service is bound to a
 * focused field, the keyboard page is created, and the page sends yong:init, without which nothing
 * is rendered to the page. Page messages go in as console messages through Host.page. script()
 * returns the last JavaScript the service evaluated on the page, so most assertions compare the
 * exact text of a Render call. Tests that write under /sdcard remove what they made in finally,
 * and they delete /sdcard itself only if the test created it.
 */
package net.jalnevan.yong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsResult;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class YongIMETest {
	YongIME ime;
	EditText field;
	YongKeyboardView view;

	@Before
	public void start() {
		// With IME_ACTION_UNSPECIFIED, Enter in this field is sent as a key event, not an editor
		// action.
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
		// Service creation copies yong.ini both into the base folder and into .yong inside it.
		assertTrue(new File(base, ".yong/yong.ini").exists());
		assertEquals("file:///android_asset/www/keyboard.html", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void typingShowsCandidatesAndCommitsTheSelected() {
		type("ni");
		// caret:2 matches the two typed letters.
		assertEquals("Render.showCandidates([\"ni\"],0,false,null,{code:\"ni\",got:\"\",caret:2})", script());
		// Key 32, the space key, commits the first candidate and leaves an empty candidate list.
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
		// Eleven phrases and the typed code make more than one page. The first page starts with
		// ab0 and ab1 and its true flag marks further pages; the second page holds ab10 and the
		// code "ab" itself.
		for(int i = 0; i < 11; i++)
			ime.xim.AddTempPhrase("ab" + i);
		type("ab");
		assertTrue(script().startsWith("Render.showCandidates([\"ab0\",\"ab1\","));
		assertTrue(script().contains(",0,true,null,"));
		page("yong:page");
		assertEquals("Render.showCandidates([\"ab10\",\"ab\"],0,false,null,{code:\"ab\",got:\"\",caret:2})", script());
		page("yong:query 0");
		// The tips come back one per candidate, null where the engine has no tip.
		assertTrue(script().contains(",0,false,[\"ab\",null],"));
		// Index 1 on the second page is the code "ab" itself.
		page("yong:select 1");
		assertEquals("ab", field.getText().toString());
	}

	@Test
	public void textHideActionInitAndAlerts() {
		assertTrue(page("yong:text 你好"));
		assertEquals("你好", field.getText().toString());
		page("yong:init");
		assertEquals("Render.hint(true)", script());
		// Left shift switches the engine's mode, which the engine announces in a tip.
		page("yong:key " + YongXIM.YK_LSHIFT);
		assertEquals("英文", ShadowToast.getTextOfLatestToast());
		ime.UpdateMain();
		// UpdateMain pushes the engine's state to the page as a setState call.
		assertEquals("Render.setState(1,\"stand-in\")", script());
		// A page alert that is no command shows as a toast.
		assertTrue(shadowOf(view).getWebChromeClient().onJsAlert(view, "", "hello", new JsResult(r -> {})));
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		assertTrue(page("yong:hide"));
		assertTrue(page("yong:action done"));
	}

	@Test
	public void userSkinFolderComesBeforeTheBundledPage() throws Exception {
		File dir = new File("/sdcard/yong/.yong/android");
		// Records whether /sdcard existed before the test, so that finally removes only what the
		// test made.
		boolean made = !new File("/sdcard").exists();
		dir.mkdirs();
		File page = new File(dir, "keyboard.html");
		Files.write(page.toPath(), "<html></html>".getBytes());
		try {
			view.loadUrl();
			// The doubled slash comes from joining the folder with the file name. Turning to
			// landscape and loading the default skin still picks the user's page.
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
		// got holds the editor action, then the key code, then the meta state seen by the field.
		int[] got = new int[3];
		go.setOnEditorActionListener((v, action, event) -> { got[0] = action; return true; });
		go.setOnKeyListener((v, keyCode, event) -> { got[1] = keyCode; got[2] = event.getMetaState(); return false; });
		ime = Host.bind(go);
		// Enter given to the engine reaches the field as the GO action, not as a key.
		ime.onYongKey(YongXIM.YK_ENTER);
		Host.idle();
		assertEquals(EditorInfo.IME_ACTION_GO, got[0]);
		// KEYM_CTRL with 'a' reaches the field as KEYCODE_A with Ctrl in its meta state.
		ime.sendKey(YongXIM.KEYM_CTRL | 'a');
		Host.idle();
		assertEquals(android.view.KeyEvent.KEYCODE_A, got[1]);
		assertTrue((got[2] & android.view.KeyEvent.META_CTRL_ON) != 0);
	}

	@Test
	public void pageCommandsAreParsedAndCandidatesQuoted() {
		// The quote and the backslash in this phrase are each escaped with a backslash in the
		// script.
		ime.xim.AddTempPhrase("a\"b\\");
		page("yong:key 97");
		assertEquals("Render.showCandidates([\"a\\\"b\\\\\",\"a\"],0,false,null,{code:\"a\",got:\"\",caret:1})", script());
		// A query with no number is not handled; one with a number is.
		assertFalse(page("yong:query x"));
		assertTrue(page("yong:query 1"));
		assertTrue(script().contains("[null,\"a\"]"));
		try {
			// A key that is not a number throws NumberFormatException out of the page call.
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
		// The edited yong.ini survives, and InitData returns false because the bundled version is
		// not newer.
		Files.write(ini.toPath(), "changed".getBytes());
		assertFalse(Utils.InitData(ime));
		assertEquals("changed", Utils.readFileText(ini));
		// "12" over "9\n" counts as newer, so the second fields are compared as numbers; as text,
		// "9" would sort after "12".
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

	@Test
	public void voiceResultsShowAndTheChosenOneIsCommitted() {
		page("yong:voice");
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH,
				shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent().getAction());
		Host.speak("你好。", "你号");
		// The list still shows the full stop, and the -1 marks voice results; only the committed
		// text drops it.
		assertEquals("Render.showCandidates([\"你好\",\"你号\"],-1,false)", script());
		page("yong:select 0");
		assertEquals("你好", field.getText().toString());
		// The engine's candidates are back: a select chooses among them again.
		type("ab");
		page("yong:select 0");
		assertEquals("你好ab", field.getText().toString());
	}

	@Test
	public void feedbackVibrates() {
		page("yong:feedback");
		// The vibrator reports the 20 milliseconds asked for.
		assertEquals(20, shadowOf((Vibrator) ime.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void engineRequestsOpenStartBrowseAndReadContacts() {
		ime.xim.ExploreUrl("https://example.com/");
		assertEquals("https://example.com/", shadowOf(ime).getNextStartedActivity().getDataString());
		// Launching the service's own package finds its launcher activity.
		ime.xim.StartApp(ime.getPackageName());
		assertEquals(ime.getPackageName(), shadowOf(ime).getNextStartedActivity().getComponent().getPackageName());
		ime.xim.StartApp("no.such.app");
		assertEquals("未找到应用 no.such.app", ShadowToast.getTextOfLatestToast());
		ime.xim.BrowsePath("/");
		assertEquals("resource/folder", shadowOf(ime).getNextStartedActivity().getType());
		// ReadContacts adds both names as temporary phrases, so typing "zha" lists them before the
		// code itself.
		Host.contacts("zhangsan", "zhaoliu");
		ime.xim.ReadContacts();
		type("zha");
		// UpdateViewAsync only posts the redraw; idling the looper runs it.
		ime.xim.UpdateViewAsync();
		Host.idle();
		assertTrue(script().startsWith("Render.showCandidates([\"zhangsan\",\"zhaoliu\",\"zha\"]"));
		// What Android refuses ends in a tip.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ime.xim.ExploreUrl("https://example.com/");
		assertEquals("无法打开 https://example.com/", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void popupShowsTheEngineCandidates() {
		PopupView popup = (PopupView) ime.onCreateCandidatesView();
		// The popup loads its own page and also needs yong:init before it is rendered to.
		assertEquals("file:///android_asset/www/popup.html", shadowOf(popup).getLastLoadedUrl());
		Host.page(popup, "yong:init");
		type("ab");
		assertEquals("Render.showCandidates([\"ab\"],0,false,null)", shadowOf(popup).getLastEvaluatedJavascript());
		Host.page(popup, "yong:select 0");
		assertEquals("ab", field.getText().toString());
	}

	@Test
	public void pageFileBridgeWorksUnderSdcardYongOnly() {
		// Paths are taken relative to /sdcard/yong, and a leading slash means the same as none, as
		// the writes and getSize calls show.
		FsObject fs = (FsObject) shadowOf(view).getJavascriptInterface("fs");
		boolean made = !new File("/sdcard").exists();
		new File("/sdcard/yong").mkdirs();
		String hi = Base64.getEncoder().encodeToString("hi".getBytes());
		try {
			fs.mkdir("t");
			fs._writeFile("t/a.txt", hi);
			fs._writeFile("/t/.hidden", hi);
			assertEquals(hi, fs._readFile("t/a.txt"));
			assertEquals(2, fs.getSize("/t/a.txt"));
			// .hidden was written but is not listed.
			assertEquals("[{\"name\":\"a.txt\"}]", fs._readdir("t"));
			// Neither a way up nor a sibling with the same beginning is inside.
			fs._writeFile("../yongX/a.txt", hi);
			assertFalse(new File("/sdcard/yongX/a.txt").exists());
			// Paths that lead outside /sdcard/yong give null from _readdir and -1 from getSize.
			assertEquals(null, fs._readdir("t/../.."));
			assertEquals(-1, fs.getSize("../yong/../yongX"));
			// unlink removes the directory together with its files.
			fs.unlink("t");
			assertFalse(new File("/sdcard/yong/t").exists());
		} finally {
			Utils.deleteDir(new File(made ? "/sdcard" : "/sdcard/yong/t"));
		}
		// pathJoin drops the doubled slash, gives the second part alone when the first part is
		// empty, and gives the first part alone when the second part is null.
		assertEquals("a/b", Utils.pathJoin("a", "/b"));
		assertEquals("b", Utils.pathJoin("", "b"));
		assertEquals("a", Utils.pathJoin("a", null));
	}
}
