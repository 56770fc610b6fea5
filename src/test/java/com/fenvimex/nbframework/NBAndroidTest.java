/*
 * Exercises NBAndroid's static bridge methods against a running game activity. The calls cover
 * device and storage facts, locale mapping, URLs, the clipboard, glyph drawing, root detection,
 * prompts and dialogs. The UI calls post their work to the main looper, so each is followed by an
 * idle before the result is checked. Results meant for the native side are read back from the
 * engine stub's recorded calls.
 */
package com.fenvimex.nbframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;

import com.fenvimex.miramolla.GameActivity;
import com.fenvimex.miramolla.GameTestSupport;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import enginestub.NativeEngine;

@RunWith(RobolectricTestRunner.class)
public class NBAndroidTest {
	private GameActivity game;

	@Before
	public void setUp() {
		game = GameTestSupport.startGame().get();
		// Drains the activities started while the game launched, so later checks see only the ones
		// a test starts.
		while (shadowOf(game).getNextStartedActivity() != null) {
		}
	}

	@Test
	public void deviceInfo() {
		ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the state is "none", and a network that is still connecting also
		// gives "none". Only a connected network reports its type name.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("none", NBAndroid.getNetworkState());
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING);
		// The type name is set by reflection because the shadow factory takes no name, and it is
		// what getNetworkState returns.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(wifi);
		assertEquals("none", NBAndroid.getNetworkState());
		shadowOf(wifi).setConnectionStatus(NetworkInfo.State.CONNECTED);
		assertEquals("WIFI", NBAndroid.getNetworkState());

		assertEquals("com.fenvimex.miramolla", NBAndroid.getPackageName());
		assertEquals(game.getFilesDir().getPath(), NBAndroid.getFilesDir());
		assertEquals(game.getCacheDir().getPath(), NBAndroid.getCacheDir());
		assertEquals(game.getExternalFilesDir(null).getPath(), NBAndroid.getExternalFilesDir());
		// The stats are block count, free blocks and available blocks. The expected 50 and 10 show
		// that NBAndroid reports the available blocks, not the free ones, and 4096 is the shadow's
		// block size.
		ShadowStatFs.registerStats(NBAndroid.getFilesDir(), 100, 60, 50);
		ShadowStatFs.registerStats(NBAndroid.getExternalFilesDir(), 200, 20, 10);
		assertArrayEquals(new int[] {4096, 100, 50, 4096, 200, 10}, new int[] {
				NBAndroid.getInternalBlockSize(), NBAndroid.getInternalBlockCount(), NBAndroid.getInternalAvailableBlocks(),
				NBAndroid.getExternalBlockSize(), NBAndroid.getExternalBlockCount(), NBAndroid.getExternalAvailableBlocks()});

		ShadowBuild.setVersionRelease("4.4");
		ShadowBuild.setProduct("product");
		ShadowBuild.setModel("model");
		assertEquals("4.4 product model", NBAndroid.getOSVersion() + " " + NBAndroid.getDeviceName() + " " + NBAndroid.getDeviceModelName());
		assertEquals("com.fenvimex.miramolla", NBAndroid.getBundleName());
		assertEquals("1.0", NBAndroid.getBundleVersion());

		// Each row is language, country and the expected tag. Chinese maps to zh-Hans for CN and
		// SG and to zh-Hant for TW, HK or no country. Japanese, French, Italian, German, Korean
		// and Thai give the bare language, while Spanish falls back to "en".
		String[][] cases = {
			{"zh", "CN", "zh-Hans"}, {"zh", "TW", "zh-Hant"}, {"zh", "", "zh-Hant"}, {"zh", "HK", "zh-Hant"},
			{"zh", "SG", "zh-Hans"}, {"ja", "JP", "ja"}, {"fr", "CA", "fr"}, {"it", "", "it"}, {"de", "DE", "de"},
			{"ko", "KR", "ko"}, {"th", "TH", "th"}, {"th", "", "th"}, {"es", "ES", "en"}, {"en", "US", "en"}};
		// The default locale is global to the JVM, so it is restored in finally even when an
		// assert fails.
		Locale saved = Locale.getDefault();
		try {
			for (String[] c : cases) {
				Locale.setDefault(new Locale(c[0], c[1]));
				assertEquals(c[0] + "_" + c[1], c[2], NBAndroid.getDeviceLanguage());
			}
		} finally {
			Locale.setDefault(saved);
		}
	}

	@Test
	public void openUrlStartsViewOnlyForUrl() {
		// A null URL starts no activity at all.
		NBAndroid.openUrl(null);
		GameTestSupport.idleMain();
		assertNull(shadowOf(game).getNextStartedActivity());
		NBAndroid.openUrl("http://127.0.0.1/page");
		GameTestSupport.idleMain();
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://127.0.0.1/page"), intent.getData());
	}

	@Test
	public void copyToClipboard() {
		NBAndroid.copyToClipboard("code 123");
		GameTestSupport.idleMain();
		ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("code 123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void drawFontFitsGlyphInFontSize() {
		// The result holds the width, then the height, then the pixels, and the test expects 19 ×
		// 19 pixel values after the two header values.
		int[] data = NBAndroid.drawFont("Wi", 20);
		Paint paint = new Paint();
		paint.setTextSize(16);
		assertEquals((int) paint.measureText("Wi"), data[0]);
		// 20 px text is 24 px tall, so it is drawn at 16 px, 19 px tall.
		assertEquals(19, data[1]);
		assertEquals(19 * 19 + 2, data.length);
		assertTrue(inked(data));
		assertFalse(inked(NBAndroid.drawFont(" ", 20)));
	}

	/**
	 * A glyph counts as drawn when any pixel after the two header values has a non-zero alpha
	 * byte, so a space gives false.
	 */
	private static boolean inked(int[] glyph) {
		for (int i = 2; i < glyph.length; i++) {
			if ((glyph[i] >>> 24) != 0) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void rootDetectionMatchesThisMachine() throws Exception {
		assertTrue(NBAndroid.checkProcess("ls"));
		assertFalse(NBAndroid.checkProcess("/nonexistent/su"));
		File file = File.createTempFile("nbroot", ".bin");
		file.deleteOnExit();
		String path = file.getAbsolutePath();
		assertTrue(NBAndroid.isFileExists(path) && NBAndroid.isFileExists2(path));
		assertFalse(NBAndroid.isFileExists(path + ".x") || NBAndroid.isFileExists2(path + ".x"));

		// findBinary has to agree with whether /sbin/ldconfig exists on this machine, and a
		// made-up name is never found.
		assertEquals(new File("/sbin/ldconfig").exists(), NBAndroid.findBinary("ldconfig"));
		assertFalse(NBAndroid.findBinary("nbroot-missing"));
		// isSettingRooted may only be true on a machine where /default.prop exists.
		assertTrue(new File("/default.prop").exists() || !NBAndroid.isSettingRooted());

		ShadowBuild.setTags("release-keys");
		assertFalse(NBAndroid.checkBuildTag("test-keys"));
		// With release keys, isRootAvailable has to equal whether an executable su is on PATH or
		// /sbin/su or /sbin/busybox exists.
		boolean suOnPath = false;
		for (String dir : System.getenv("PATH").split(":")) {
			suOnPath |= new File(dir, "su").canExecute();
		}
		boolean suInChecked = new File("/sbin/su").exists() || new File("/sbin/busybox").exists();
		assertEquals(suOnPath || suInChecked, NBAndroid.isRootAvailable());
		ShadowBuild.setTags("test-keys");
		// Test-keys build tags alone are enough for root to count as available.
		assertTrue(NBAndroid.checkBuildTag("test-keys") && NBAndroid.isRootAvailable());
	}

	private AlertDialog prompt(String def, boolean singleLine, boolean clear, int limit) {
		// The arguments are the default text, the OK label, the Cancel label, the hint,
		// single-line mode, whether to start with the field empty, and the length limit. The
		// prompt stays started until a result is reported.
		NBAndroid.PromptUserInput(def, "OK", "Cancel", "Name", singleLine, clear, limit);
		GameTestSupport.idleMain();
		assertTrue(NBAndroid.IsInputStarted());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static EditText input(AlertDialog dialog) {
		return (EditText) shadowOf(dialog).getView();
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		GameTestSupport.idleMain();
	}

	/**
	 * Returns the arguments of the latest SetUserInputResult call, which are the text and a flag.
	 */
	private static Object[] lastInput() {
		List<Object[]> calls = NativeEngine.calls("NBAndroid.SetUserInputResult");
		return calls.get(calls.size() - 1);
	}

	@Test
	public void promptReportsTrimmedInput() {
		// The limit of 5 keeps "  Han" of "  Hanako ", and trimming then leaves "Han", which OK
		// reports with true.
		AlertDialog dialog = prompt("Taro", true, false, 5);
		EditText edit = input(dialog);
		assertEquals("Taro", edit.getText().toString());
		assertEquals("Name", edit.getHint().toString());
		assertTrue(edit.isSingleLine());
		edit.setText("  Hanako ");
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(NBAndroid.IsInputStarted());
		assertArrayEquals(new Object[] {"Han", true}, lastInput());
	}

	@Test
	public void promptCancelBackAndBlank() {
		// Cancel reports the saved default even when the field started empty.
		AlertDialog dialog = prompt("Taro", false, true, 0);
		// With clearing on, the field starts empty even though "Taro" was given. Without
		// single-line mode it allows up to 3 lines.
		EditText edit = input(dialog);
		assertEquals("", edit.getText().toString());
		assertFalse(edit.isSingleLine());
		assertEquals(3, edit.getMaxLines());
		edit.setText("Hanako");
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertArrayEquals(new Object[] {"Taro", false}, lastInput());

		dialog = prompt("Taro", true, false, 0);
		// Input that is blank after trimming is reported as null with true.
		input(dialog).setText("   ");
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(new Object[] {null, true}, lastInput());

		int before = NativeEngine.calls("NBAndroid.SetUserInputResult").size();
		dialog = prompt("Taro", true, false, 0);
		// The back key dismisses the prompt, ends input and adds exactly one result, null with
		// true.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		GameTestSupport.idleMain();
		assertFalse(NBAndroid.IsInputStarted());
		assertFalse(dialog.isShowing());
		assertEquals(before + 1, NativeEngine.calls("NBAndroid.SetUserInputResult").size());
		assertArrayEquals(new Object[] {null, true}, lastInput());
	}

	@Test
	public void showDialogReportsButton() {
		// The arguments are the message, title, OK label and Cancel label, and the engine later
		// hears true for OK and false for Cancel.
		NBAndroid.showDialog("Retry?", "Error", "OK", "Cancel");
		GameTestSupport.idleMain();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(dialog).getTitle().toString());
		assertEquals("Retry?", shadowOf(dialog).getMessage().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		NBAndroid.showDialog("Retry?", "Error", "OK", "Cancel");
		GameTestSupport.idleMain();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		List<Object[]> calls = NativeEngine.calls("NBAndroid.onShowDialogFinished");
		assertEquals(2, calls.size());
		assertArrayEquals(new Object[] {true}, calls.get(0));
		assertArrayEquals(new Object[] {false}, calls.get(1));
	}

	@Test
	public void debugAlertBlocksUntilOkOrBack() throws Exception {
		for (boolean back : new boolean[] {false, true}) {
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			Thread engine = new Thread(new Runnable() {
				@Override
				public void run() {
					NBAndroid.debugAlert("assert failed");
				}
			});
			// As a daemon, a thread that never returns cannot keep the test JVM alive.
			engine.setDaemon(true);
			engine.start();
			AlertDialog dialog = before;
			long end = System.currentTimeMillis() + 5000;
			while (dialog == before && System.currentTimeMillis() < end) {
				Thread.sleep(10);
				GameTestSupport.idleMain();
				dialog = ShadowAlertDialog.getLatestAlertDialog();
			}
			assertNotSame(before, dialog);
			assertEquals("assert failed", shadowOf(dialog).getMessage().toString());
			engine.join(100);
			assertTrue(engine.isAlive());
			if (back) {
				dialog.onBackPressed();
				GameTestSupport.idleMain();
			} else {
				click(dialog, DialogInterface.BUTTON_POSITIVE);
			}
			engine.join(5000);
			assertFalse(engine.isAlive());
		}
	}

	@Test
	public void execProcessRunsTheCommandToItsEnd() throws Exception {
		// The nanoTime suffix gives a fresh file name. Deleting the file proves that touch ran to
		// its end, and "false" exits with an error, so it reports false.
		File file = new File(System.getProperty("java.io.tmpdir"), "nbexec" + System.nanoTime());
		assertTrue(NBAndroid.execProcess("touch " + file.getAbsolutePath()));
		assertTrue(file.delete());
		assertFalse(NBAndroid.execProcess("false"));
	}
}
