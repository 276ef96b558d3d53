/*
 * Connects the engine in xim with Android. Commands from the keyboard and popup pages arrive
 * through the OnKeyboardActionListener methods and go to the engine. The engine calls back into
 * SendString, sendKey, UpdateView and the launch methods to change the field, the pages or other
 * apps. onCreate prepares the user data and starts the engine before any view exists, so the view
 * methods check mInputView and mCandView for null until onCreateInputView and
 * onCreateCandidatesView have run. mVoiceResults is the one piece of shared mode: while it is set,
 * onSelect commits a spoken result instead of choosing an engine candidate, and UpdateView clears
 * it.
 */
package net.jalnevan.yong;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The input method service. It owns the engine (xim), whose callbacks arrive here, and the
 * keyboard page, whose commands arrive through OnKeyboardActionListener.
 */
public class YongIME extends InputMethodService implements YongKeyboardView.OnKeyboardActionListener {

	/**
	 * Engine key codes without a printable character, paired with the Android key code sent for
	 * each.
	 */
	private static final int[][] KEY_CODES = {
		{YongXIM.YK_BACKSPACE, KeyEvent.KEYCODE_DEL},
		{YongXIM.YK_TAB, KeyEvent.KEYCODE_TAB},
		{YongXIM.YK_ENTER, KeyEvent.KEYCODE_ENTER},
		{YongXIM.YK_ESC, KeyEvent.KEYCODE_ESCAPE},
		{YongXIM.YK_DELETE, KeyEvent.KEYCODE_FORWARD_DEL},
		{YongXIM.YK_INSERT, KeyEvent.KEYCODE_INSERT},
		{YongXIM.YK_HOME, KeyEvent.KEYCODE_MOVE_HOME},
		{YongXIM.YK_END, KeyEvent.KEYCODE_MOVE_END},
		{YongXIM.YK_PGUP, KeyEvent.KEYCODE_PAGE_UP},
		{YongXIM.YK_PGDN, KeyEvent.KEYCODE_PAGE_DOWN},
		{YongXIM.YK_LEFT, KeyEvent.KEYCODE_DPAD_LEFT},
		{YongXIM.YK_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT},
		{YongXIM.YK_UP, KeyEvent.KEYCODE_DPAD_UP},
		{YongXIM.YK_DOWN, KeyEvent.KEYCODE_DPAD_DOWN},
	};

	/**
	 * ACTION_NAMES and ACTION_IDS are parallel arrays. onAction finds a name's index in the first
	 * array and reads the id at the same index in the second, so both must keep the same order and
	 * length; for example "done" is index 4, which gives IME_ACTION_DONE.
	 */
	private static final String[] ACTION_NAMES = {"go", "search", "send", "next", "done"};
	private static final int[] ACTION_IDS = {EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_SEARCH,
		EditorInfo.IME_ACTION_SEND, EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_DONE};

	/**
	 * Set in onCreate, so the engine exists before any view or key callback can reach this
	 * service.
	 */
	public YongXIM xim;
	private YongKeyboardView mInputView;
	private PopupView mCandView;
	/**
	 * Created without a looper argument, so it binds to the thread that builds the service;
	 * UpdateViewAsync posts its redraws here.
	 */
	private Handler mHandler = new Handler();
	/**
	 * The speech recognizer's results while the page shows them in place of the candidates.
	 */
	private ArrayList<String> mVoiceResults;

	@Override
	public void onCreate() {
		super.onCreate();
		// The user data is copied and the user file is made before the engine is built, so the
		// engine's Init finds its files in place.
		Utils.InitData(this);
		Utils.createUserFile();
		xim = new YongXIM();
		// im is set before Init, so the engine has its service from its first call on.
		xim.im = this;
		xim.Init();
	}

	@Override
	public View onCreateInputView() {
		mInputView = new YongKeyboardView(this);
		mInputView.setXIM(xim);
		mInputView.setOnKeyboardActionListener(this);
		// The page takes the orientation at the moment the view is made.
		mInputView.setLandscape(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		// loadUrl chooses between a page in the user's folder and the bundled page; the tests show
		// that the user's page wins when it exists.
		mInputView.loadUrl();
		return mInputView;
	}

	@Override
	public View onCreateCandidatesView() {
		mCandView = new PopupView(this);
		// The popup gets the service so that its selections come back through onSelect, like those
		// from the keyboard page.
		mCandView.setService(this);
		return mCandView;
	}

	/**
	 * No skin is chosen anywhere, so the default page is always the one in use.
	 */
	public String getSkinCur() {
		return "默认";
	}

	public void SendString(String text) {
		// With no current connection the text is dropped. commitText with 1 leaves the cursor
		// after the inserted text.
		InputConnection ic = getCurrentInputConnection();
		if(ic != null)
			ic.commitText(text, 1);
	}

	/**
	 * A key the engine gave back: KEYM_* bits become meta states, YK_* codes and letters or digits
	 * with a modifier become key events, any other character is committed as text. Enter performs
	 * the field's editor action where it has one.
	 */
	public void sendKey(int key) {
		InputConnection ic = getCurrentInputConnection();
		if(ic == null)
			return;
		// The low 16 bits hold the character or YK_ code, and the KEYM_ bits above them become the
		// meta state; for example KEYM_CTRL | 'a' gives code 0x61 with META_CTRL_ON.
		int code = key & 0xffff;
		int meta = 0;
		if((key & YongXIM.KEYM_CTRL) != 0)
			meta |= KeyEvent.META_CTRL_ON;
		if((key & YongXIM.KEYM_SHIFT) != 0)
			meta |= KeyEvent.META_SHIFT_ON;
		if((key & YongXIM.KEYM_ALT) != 0)
			meta |= KeyEvent.META_ALT_ON;
		int keyCode = KeyEvent.KEYCODE_UNKNOWN;
		// Every pair is scanned; a code that is not in the table keeps KEYCODE_UNKNOWN.
		for(int[] pair : KEY_CODES) {
			if(pair[0] == code)
				keyCode = pair[1];
		}
		EditorInfo info = getCurrentInputEditorInfo();
		// A plain Enter in a field that allows an enter action performs that action instead of
		// sending a key; for example a field with IME_ACTION_GO receives performEditorAction(GO).
		// NONE and UNSPECIFIED fall through and send KEYCODE_ENTER.
		if(code == YongXIM.YK_ENTER && meta == 0 && info != null
				&& (info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0) {
			int action = info.imeOptions & EditorInfo.IME_MASK_ACTION;
			if(action != EditorInfo.IME_ACTION_NONE && action != EditorInfo.IME_ACTION_UNSPECIFIED) {
				ic.performEditorAction(action);
				return;
			}
		}
		// Letters and digits become key codes only when a modifier is held. Ctrl with 'A' lowers
		// to 'a' and gives KEYCODE_A + 0, while an unmodified letter stays UNKNOWN and is
		// committed as text below.
		if(keyCode == KeyEvent.KEYCODE_UNKNOWN && meta != 0) {
			char c = Character.toLowerCase((char)code);
			if(c >= 'a' && c <= 'z')
				keyCode = KeyEvent.KEYCODE_A + c - 'a';
			else if(c >= '0' && c <= '9')
				keyCode = KeyEvent.KEYCODE_0 + c - '0';
		}
		if(keyCode == KeyEvent.KEYCODE_UNKNOWN) {
			// Control characters below space that have no key code are dropped.
			if(code >= ' ')
				ic.commitText(String.valueOf((char)code), 1);
			return;
		}
		// The down and up events share one timestamp and a repeat count of 0, so the field sees a
		// single complete press.
		long now = SystemClock.uptimeMillis();
		ic.sendKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
		ic.sendKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0, meta));
	}

	/**
	 * The engine's state to the pages: code tips once the engine filled one, the typed code while
	 * the engine shows it.
	 */
	public void UpdateView() {
		// Clearing the voice results ends voice mode, so the next select goes back to the engine;
		// this includes the redraw onSelect makes after committing a spoken result.
		mVoiceResults = null;
		boolean codetip = false;
		// Only the first CandWordCount entries count, and one non-empty tip is enough to set the
		// flag.
		for(int i = 0; i < xim.CandWordCount; i++) {
			if(xim.CodeTips[i].length() > 0)
				codetip = true;
		}
		boolean code = xim.InputShow != 0;
		if(mInputView != null)
			mInputView.showCandidates(codetip, code);
		if(mCandView != null)
			mCandView.setSuggestions(Arrays.asList(xim.CandTable).subList(0, xim.CandWordCount), true);
	}

	public void UpdateViewAsync() {
		// The redraw waits in the main thread's queue and runs only when that looper does; the
		// tests idle the looper before they check the page.
		mHandler.post(new Runnable() {
			public void run() {
				UpdateView();
			}
		});
	}

	public void UpdateMain() {
		if(mInputView != null)
			mInputView.updateMain();
		if(mCandView != null)
			mCandView.updateMain();
	}

	public void ShowTip(String text) {
		Utils.ShowTip(text, this);
	}

	public void ExploreUrl(String url) {
		startIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void StartApp(String name) {
		// A null launch intent means no launchable app goes by that package name, and it ends in a
		// tip.
		Intent intent = getPackageManager().getLaunchIntentForPackage(name);
		if(intent == null) {
			ShowTip("未找到应用 " + name);
			return;
		}
		startIntent(intent);
	}

	public void BrowsePath(String path) {
		File file = new File(path);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Directories get the folder type and anything else gets the wildcard type; Uri.fromFile
		// gives a file: URI.
		intent.setDataAndType(Uri.fromFile(file), file.isDirectory() ? "resource/folder" : "*/*");
		startIntent(intent);
	}

	/**
	 * Each contact's name goes to the engine as a phrase; a refused query ends in a tip.
	 */
	public void ReadContacts() {
		try {
			// DISPLAY_NAME is the only projected column, so index 0 is the name; rows with a null
			// name are skipped.
			Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
					new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
			if(c == null)
				return;
			while(c.moveToNext()) {
				if(c.getString(0) != null)
					xim.AddTempPhrase(c.getString(0));
			}
			c.close();
		} catch(Exception e) {
			ShowTip("无法读取联系人");
		}
	}

	/**
	 * Starts an activity outside this service; one that Android refuses ends in a tip.
	 */
	private void startIntent(Intent intent) {
		// A service has no task of its own, and Android requires NEW_TASK to start an activity
		// from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch(Exception e) {
			ShowTip("无法打开 " + intent.getData());
		}
	}

	@Override
	public void onYongKey(int key) {
		xim.ProcessKey(key);
	}

	@Override
	public void onSelect(int index) {
		// With no voice results the index goes to the engine. With voice results an index outside
		// the list is ignored.
		if(mVoiceResults == null) {
			xim.SelectCand(index);
		} else if(index >= 0 && index < mVoiceResults.size()) {
			// Every full stop "。" is removed, so "你好。" is committed as "你好". UpdateView then ends
			// voice mode and redraws the engine's candidates.
			SendString(mVoiceResults.get(index).replace("。", ""));
			UpdateView();
		}
	}

	@Override
	public void onPageDown() {
		xim.PageDown();
	}

	@Override
	public void onQueryCode(int index) {
		xim.QueryCode(index);
	}

	@Override
	public void onText(CharSequence text) {
		SendString(text.toString());
	}

	@Override
	public void onHideSelf() {
		requestHideSelf(0);
	}

	@Override
	public void onAction(String action) {
		InputConnection ic = getCurrentInputConnection();
		// indexOf gives -1 for an unknown name, so an unknown action does nothing, and so does any
		// action when there is no connection.
		int i = Arrays.asList(ACTION_NAMES).indexOf(action);
		if(ic != null && i >= 0)
			ic.performEditorAction(ACTION_IDS[i]);
	}

	@Override
	public void onVoiceInput() {
		// Each call makes a new recognizer, and the recognizer destroys itself in onResults or
		// onError.
		SpeechRecognizer recognizer = SpeechRecognizer.createSpeechRecognizer(this);
		recognizer.setRecognitionListener(new RecognitionListener() {
			public void onResults(Bundle results) {
				ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
				// The recognizer is destroyed before the list is checked, so empty results free it
				// too.
				recognizer.destroy();
				if(list == null || list.isEmpty() || mInputView == null)
					return;
				mInputView.showVoiceResults(list);
				// Stored after the page shows the results; from now on onSelect commits from this
				// list.
				mVoiceResults = list;
			}
			public void onError(int error) {
				recognizer.destroy();
				ShowTip("语音识别失败");
			}
			public void onReadyForSpeech(Bundle params) {}
			public void onBeginningOfSpeech() {}
			public void onRmsChanged(float rmsdB) {}
			public void onBufferReceived(byte[] buffer) {}
			public void onEndOfSpeech() {}
			public void onPartialResults(Bundle partialResults) {}
			public void onEvent(int eventType, Bundle params) {}
		});
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		recognizer.startListening(intent);
	}

	@Override
	public void onFeedback() {
		((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(20);
	}

	/**
	 * Keys from the page come through onYongKey; onKey, onPress and onRelease do nothing.
	 */
	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
	}

	@Override
	public void onPress(int primaryCode) {
	}

	@Override
	public void onRelease(int primaryCode) {
	}
}
