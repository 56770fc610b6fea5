/*
 * Bridges native game code to the Android activity: it opens URLs and browser screens, copies
 * text, reports device, storage, network and locale facts, rasterises text for the native side,
 * runs root-environment checks, and shows input and alert dialogs. initialize must run first,
 * because almost every method reads the static activity, and setRootView must run before any input
 * prompt or embedded web view is used. Calls that touch UI are posted with runOnUiThread, so they
 * return before the UI work happens. Results from dialogs go back through the three native methods
 * at the end rather than as return values, except debugAlert, which blocks its caller.
 */
package com.fenvimex.nbframework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class NBAndroid {
	/**
	 * Set by initialize and shared by nearly every method, so calling most methods before
	 * initialize throws NullPointerException.
	 */
	static Activity mActivity;
	/**
	 * The input prompt uses its window token to hide the soft keyboard, and a new web view
	 * controller is built with it.
	 */
	private static RelativeLayout mRootView;
	private static NBWebViewController mWebViewController;
	/**
	 * True from the moment a prompt is shown until one of its buttons or the back key ends it;
	 * IsInputStarted exposes it for polling.
	 */
	private static boolean m_bInputStarted;
	/**
	 * Holds the prompt's starting text so the negative button can report it instead of whatever
	 * was typed.
	 */
	private static String m_saveString;
	private static boolean m_bSingleLine = false;
	/**
	 * Also clears the debug-alert flag, so a wait left over from an earlier activity does not keep
	 * blocking.
	 */
	public static void initialize(Activity activity) {
		NBAndroid.mActivity = activity;
		mDebugAlertIsActive = false;
	}
	
	public static void setRootView(RelativeLayout rootview) {
		mRootView = rootview;
	}
	
	/**
	 * A null URL is ignored; any failure at launch, for example when no app handles the URI, is
	 * logged and otherwise swallowed.
	 */
	public static void openUrl(final String szURL) {
		if (szURL != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(szURL)));
					}
					catch (Exception ex) {
						Log.e("NBFramework", "Unable to open url: " + szURL);
						Log.e("NBFramework", "Exception message: " + ex.getMessage());
					}
				}
			});
		}
	}
	
	public static void copyToClipboard(final String str) {
		if (str != null)
		{
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Before API 11 only the text clipboard exists; later versions store a
					// plain-text ClipData under a fixed label.
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
					{
						ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Activity.CLIPBOARD_SERVICE);
						clipboard.setText(str);
					}
					else
					{
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mActivity.getSystemService(Activity.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("fenvimex", str);
						clipboard.setPrimaryClip(clip);
					}
				}
			});
		}
	}
	
	// Active network type name, or "none" when not connected
	public static String getNetworkState() {
		ConnectivityManager cm = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null with no default network, and a network still connecting
		// also yields "none"; otherwise the result is the type name, such as "WIFI" or "MOBILE".
		if(info != null && info.isConnected()) {
			return info.getTypeName();
		}
		return "none";
	}
	
	// Internal path get
	public static String getPackageName() {
		return mActivity.getPackageName();
	}
	
	public static String getFilesDir() {
		return mActivity.getFilesDir().getPath();
	}
	
	public static String getCacheDir() {
		return mActivity.getCacheDir().getPath();
	}
	
	// external read-writable dir get
	public static String getExternalFilesDir() {
		// getExternalFilesDir returns null when shared storage is unavailable, so check
		// isMountExternalStorage first or getPath will throw.
		return mActivity.getExternalFilesDir(null).getPath();
	}
	
	// SD card exist check
	public static boolean isMountExternalStorage() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	// disk capacity
	public static int getInternalBlockSize() {
		// Bytes equal block size times a count; multiply as long, since 4096 * 1,000,000 already
		// exceeds the int range.
		@SuppressWarnings("deprecation")
		StatFs fs = new StatFs(mActivity.getFilesDir().getPath());
		return fs.getBlockSize();
	}
	
	public static int getInternalBlockCount() {
		@SuppressWarnings("deprecation")
		StatFs fs = new StatFs(mActivity.getFilesDir().getPath());
		return fs.getBlockCount();
	}
	
	/**
	 * Available blocks are those usable by the app, which can be fewer than the free total.
	 */
	public static int getInternalAvailableBlocks() {
		@SuppressWarnings("deprecation")
		StatFs fs = new StatFs(mActivity.getFilesDir().getPath());
		return fs.getAvailableBlocks();
	}
	
	/**
	 * Same three statistics as the internal getters, measured on the volume holding the app's
	 * external files directory, with the same null caveat.
	 */
	public static int getExternalBlockSize() {
		@SuppressWarnings("deprecation")
		StatFs fs = new StatFs(mActivity.getExternalFilesDir(null).getPath());
		return fs.getBlockSize();
	}
	
	public static int getExternalBlockCount() {
		@SuppressWarnings("deprecation")
		StatFs fs = new StatFs(mActivity.getExternalFilesDir(null).getPath());
		return fs.getBlockCount();
	}
	
	public static int getExternalAvailableBlocks() {
		@SuppressWarnings("deprecation")
		StatFs fs = new StatFs(mActivity.getExternalFilesDir(null).getPath());
		return fs.getAvailableBlocks();
	}
	
	// simple device info
	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}
	
	public static String getDeviceName() {
		return Build.PRODUCT;
	}
    
	public static String getDeviceModelName() {
		return Build.MODEL;
	}
      
	/**
	 * Queries the package manager for this app's own package, returning "Unknown" if the lookup
	 * fails.
	 */
	public static String getBundleName() {
		PackageManager packageManager = mActivity.getPackageManager();
		PackageInfo packageInfo;
		String packageName = "";
		try {
			packageInfo = packageManager.getPackageInfo(mActivity.getPackageName(), PackageManager.GET_ACTIVITIES);
			packageName = packageInfo.packageName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			packageName = "Unknown";
		}
		
		return packageName;
    }
	
	/**
	 * versionName comes from the manifest; "Unknown" is returned only when the package lookup
	 * throws.
	 */
	public static String getBundleVersion() {
		PackageManager packageManager = mActivity.getPackageManager();
		PackageInfo packageInfo;
		String versionName = "";
		try {
			packageInfo = packageManager.getPackageInfo(mActivity.getPackageName(), PackageManager.GET_ACTIVITIES);
			versionName = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			versionName = "Unknown";
		}
		
		return versionName;
    }
    
	/**
	 * Maps the default locale to one of a fixed set of tags, with "en" as the fallback for every
	 * locale not matched.
	 */
	public static String getDeviceLanguage() {
       	String returnValue = "";
		Locale cLocale = Locale.getDefault();
		String langage = cLocale.getLanguage();
		String country = cLocale.getCountry();
       	
		// Both constants are zh_CN, so mainland Chinese maps to simplified.
		if (cLocale.equals(Locale.CHINA) ||
			cLocale.equals(Locale.SIMPLIFIED_CHINESE)) {
			returnValue = "zh-Hans";
		}
		else if (cLocale.equals(Locale.TAIWAN) ||
		 		 cLocale.equals(Locale.TRADITIONAL_CHINESE) ||
			 	 cLocale.equals(Locale.CHINESE)) {
			returnValue = "zh-Hant";
		}
		else if (langage.equals("zh")) {
			if(country.equals("HK")) 
				returnValue = "zh-Hant";
			else
				returnValue = "zh-Hans";
		}
		else if (cLocale.equals(Locale.JAPAN) || 
				 cLocale.equals(Locale.JAPANESE)) {
			returnValue = "ja";
		}
		else if (cLocale.equals(Locale.CANADA_FRENCH) ||
				 cLocale.equals(Locale.FRANCE) || 
				 cLocale.equals(Locale.FRENCH)) {
			returnValue = "fr";
		}
		else if (cLocale.equals(Locale.ITALIAN) || 
				 cLocale.equals(Locale.ITALY)) {
			returnValue = "it";
		}
		else if (cLocale.equals(Locale.GERMAN) || 
				 cLocale.equals(Locale.GERMANY)) {
			returnValue = "de";
		}
		else if (cLocale.equals(Locale.KOREA) || 
				 cLocale.equals(Locale.KOREAN)) {
			returnValue = "ko";
		}
		else {
		    // Thai is detected by the three-letter country or language code; everything else
		    // becomes "en".
		    if (cLocale.getISO3Country().equalsIgnoreCase("tha") || 
		    		cLocale.getISO3Language().equalsIgnoreCase("tha"))
		        returnValue = "th";
		    else 
		    	returnValue = "en";
		}
       	
       	return returnValue;
    }

	/**
	 * The controller is built once; repeat calls only recompute screen dimensions until
	 * webviewClose discards it.
	 */
	public static void webviewInitialize() {
		if (mWebViewController == null) {
			mWebViewController = new NBWebViewController(mActivity, mRootView);
		}
		else {
			mWebViewController.setScreenDimensions();
		}
	}
	
	/**
	 * Every webview call below is a no-op when no controller exists.
	 */
	public static void webviewSetTarget(int target) {
		if (mWebViewController != null) {
			mWebViewController.setTarget(target);
		}
	}
	
	public static void webviewSetSubWindowSpace(int size) {
		if (mWebViewController != null) {
			mWebViewController.setSubWindowSpace(size);
		}
	}
	
	public static void webviewSetCloseActionURL(String url) {
		if (mWebViewController != null) {
			mWebViewController.setCloseActionURL(url);
		}
	}
	
	public static void webviewSetFrame(int x, int y, int w, int h) {
		if (mWebViewController != null) {
			mWebViewController.setFrame(x, y, w, h);
		}
	}
	
	/**
	 * The controller receives only the URL.
	 */
	public static void webviewOpenURL(String szURL, boolean bOpenExternal) {
		if (mWebViewController != null) {
			mWebViewController.openURL(szURL);
		}
	}
	
	public static void webviewClose() {
		if (mWebViewController != null) {
			mWebViewController.close();
		}
		// Cleared so the next webviewInitialize creates a fresh controller.
		mWebViewController = null;
	}

	public static void webviewGoForward() {
		if (mWebViewController != null) {
			mWebViewController.goForward();
		}
	}
	
	public static void webviewGoBack() {
		if (mWebViewController != null) {
			mWebViewController.goBack();
		}
	}
	
	public static void webviewReload() {
		if (mWebViewController != null) {
			mWebViewController.reload();
		}
	}
	
	/**
	 * Launches the in-app browser activity; the request code must match the one checked in
	 * onActivityResult.
	 */
	public static void webbrowserOpenURL(final String url, final boolean useNavigationBar, final boolean useListener) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
		        	Intent i = new Intent(mActivity.getApplicationContext(), NBWebBrowserActivity.class);
		        	i.putExtra("URL", url);
		        	i.putExtra("USE_NAVIGATION_BAR", useNavigationBar);
		        	i.putExtra("USE_LISTENER", useListener);
		        	mActivity.startActivityForResult(i, 35812);
	            }
				catch (Exception ex) {
					Log.e("NBFramework", "Unable to open url: " + url);
                    Log.e("NBFramework", "Exception message: " + ex.getMessage());
				}
			}
		});
	}
	
	/**
	 * The host activity should forward its results here; a true return means the browser's result
	 * was consumed, whatever resultCode was.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {	
		boolean processed = false;
		if (requestCode == 35812) {
			NBWebBrowserActivity.onWebBrowserClosed();
			processed = true;
		}
		return processed;
	}
	
	/**
	 * Renders text into a square ARGB bitmap whose side is the font's line height, shrinking the
	 * font if that height exceeds the requested size.
	 */
	public static int[] drawFont(String text, int fontSize)
	{
		int useFontSize = fontSize;
		
		Paint paint = new Paint();
		paint.setTextSize(useFontSize);
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// Ascent is negative, so line height is descent minus ascent, rounded up.
		int glyphSize = (int) Math.ceil(-fontMetrics.ascent + fontMetrics.descent);


		// Example: size 32 with ascent -30 and descent 8 gives 38; rate 32/38 sets text size 26,
		// then the height is measured again.
		if(glyphSize > fontSize) {
			float rate = (float) fontSize / (float) glyphSize;
			paint.setTextSize((int) (useFontSize * rate));
			fontMetrics = paint.getFontMetrics();
			glyphSize = (int) Math.ceil(-fontMetrics.ascent + fontMetrics.descent);
		}

		Bitmap bitmap = Bitmap.createBitmap(glyphSize, glyphSize, Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		paint.setAntiAlias(true);
		// Drawing at y = -ascent puts the baseline so the tallest glyph touches the top edge.
		canvas.drawText(text, 0, -fontMetrics.ascent, paint);
			
		// Layout for the native side: [0] is the advance width, [1] the side length, then
		// side*side ARGB pixels row by row starting at index 2.
		int glyphData[] = new int[glyphSize * glyphSize + 2];
		glyphData[0] = (int) paint.measureText(text);
		glyphData[1] = glyphSize;
		bitmap.getPixels(glyphData, 2, glyphSize, 0, 0, glyphSize, glyphSize);
		bitmap.recycle();
		return glyphData;
	} 
	
    /**
     * Returns true whenever exec starts the command without IOException; it does not wait for or
     * read an exit code, and the process is destroyed at once.
     */
    public static boolean checkProcess(String funcName) {
    	
    	boolean available = true;
		
		int exitCode = 0;
		Process process = null;
		
		try {
			process = Runtime.getRuntime().exec(funcName);
	        exitCode = 0;
        } catch(IOException ioe) {
            exitCode = -1;
            available = false;
        }
        finally {
        	if (process != null) {
        		try {
        			process.destroy();
        		} catch (Exception e) {
        		}
        	}
        }
		
		if (exitCode == 0){ 
			available = true;
		}
		return available;
    }
	
	public static boolean execProcess(String funcName) {
    	
    	// True only when the command runs to the end and exits with 0.
    	boolean available = false;
		
		int exitCode = 0;
	    Process process = null;
		
	    try {
	        // Unlike checkProcess, this waits for the process to exit and uses its real exit code.
	        process = Runtime.getRuntime().exec(funcName);
	        exitCode = process.waitFor();
		} catch(IOException | InterruptedException ioe) {
            exitCode = -1;
            available = false;
		} finally {
			if (process != null) {
				try {
	                process.destroy();
	            } catch (Exception e) {
	            }
			}
		}
		
		if (exitCode == 0) {
			available = true;
		}
		return available;
    } 
	
	/**
	 * Checks the path directly; any throwable, such as a security error, is treated as absent.
	 */
	public static boolean isFileExists(String filename) {
        try {
            File file = new File(filename);
            if (file.exists()) {
               return true;
            }
        } catch (Throwable e) {
        }
        return false;
    }
	
	/**
	 * Checks existence by running ls and looking for an output line equal to the exact path, so
	 * the name must match ls's output form.
	 */
	public static boolean isFileExists2(String filename) {
	    boolean found = false;
	    
		Process process = null;
	    InputStreamReader in = null;
	    BufferedReader reader = null;
	    
	    try {
	        // Only standard output is read; an error message for a missing file goes to standard
	        // error, leaving found false.
	        process = Runtime.getRuntime().exec("ls " + filename);
	        in = new InputStreamReader(process.getInputStream(), "UTF-8");
	        reader = new BufferedReader(in);
	        String line;
	        while((line = reader.readLine()) != null) {
	            if (line.trim().equals(filename)) {
	                found = true;
	                break;
	            }
	        }
	    } catch(IOException ioe) {
	    } finally {
	        if (reader != null) {
	            try {
	                reader.close();
	            } catch (IOException e) {
	            }
	        }
	        if (in != null) {
	            try {
	                in.close();
	            } catch (IOException e) {
	            }
	        }
	        if (process != null) {
	            try {
	                process.destroy();
	            } catch (Exception e) {
	            }
	        }
	    } 
	    return found;
	}
	
	/**
	 * Built lazily once and reused by every findBinary call.
	 */
	private static List<String> mCheckPathList = null;
	/**
	 * Combines the PATH entries from the first "export PATH" line of /init.rc with a fixed list of
	 * directories, skipping any already present.
	 */
	public static void createSystemCheckPaths() {
		if (mCheckPathList == null)
		{
			String[] paths = {
				"/sbin/",
				"/system/bin/",
				"/system/xbin/",
				"/data/local/xbin/",
				"/data/local/bin/",
				"/system/sd/xbin/",
				"/system/bin/failsafe/",
				"/data/local/",
			};
			
			mCheckPathList = new ArrayList<String>();

			FileReader fr = null;
			LineNumberReader lnr = null;

			try {
				// Any failure reading the file is swallowed, leaving only the fixed directories in
				// the list.
				fr = new FileReader("/init.rc");
				lnr = new LineNumberReader(fr);
				String line;
				while((line = lnr.readLine()) != null) {
					if (line.contains("export PATH")) {
						// Takes everything from the first slash, so "export PATH
						// /sbin:/system/bin" yields "/sbin/" and "/system/bin/" once trailing
						// slashes are added. A line with no slash makes substring throw, which is
						// caught.
						int tmp = line.indexOf("/");
						List<String> sysPaths = Arrays.asList(line.substring(tmp).split(":"));
						for (int i = 0; i < sysPaths.size(); i++) {
							String sysPath = sysPaths.get(i);
							if (!sysPath.endsWith("/"))
								sysPath += "/";
							
							mCheckPathList.add(sysPath);
						}
						break;
					}
				}
			} catch(Exception ioe) {
			} finally {
				if (lnr != null) {
					try {
						lnr.close();
					} catch (IOException e) {
					}
				}
				if (fr != null) {
					try {
						fr.close();
					} catch (IOException e) {
					}
				}
			}
			
			// Duplicates are skipped by exact string, so "/sbin/" found in init.rc is not added
			// twice.
			for(int i=0; i<paths.length; i++) {
				if (mCheckPathList.indexOf(paths[i]) < 0) {
					mCheckPathList.add(paths[i]);
				}
			}
		}	
	}
	
	/**
	 * Tests every directory even after a match, running one ls process per directory.
	 */
	public static boolean findBinary(String binName) {
		boolean found = false;
		createSystemCheckPaths();
		
		for (int i=0; i<mCheckPathList.size(); i++) {
			if (isFileExists2(mCheckPathList.get(i) + binName)) {
				found = true;
			}
		}
		return found;
	}
	
	/**
	 * Scans /default.prop for any of four key=value pairs and stops reading at the first match.
	 */
	public static boolean isSettingRooted() {
		boolean isRooted = false;
		FileReader fr = null;
		LineNumberReader lnr = null;
		
		try {
			String[][] checkTags = {
				{"ro.secure", "0"},
				{"ro.allow.mock.location", "1"},
				{"ro.debuggable", "1"},
				{"persist.sys.usb.config", "adb"}
			};
			
			fr = new FileReader("/default.prop");
			lnr = new LineNumberReader(fr);
			String line;
			while ((line = lnr.readLine()) != null) {
				if (isRooted)
					break;
				
				if (line.indexOf("=") >= 0) {
					// Split on every "=", so only the first two pieces are compared, and values
					// must match exactly: "persist.sys.usb.config=mtp,adb" does not match "adb".
					List<String> keyValue = Arrays.asList(line.split("="));
					if (keyValue.size() >= 2) {
						for (int i = 0; i < checkTags.length; i++) {
							if (keyValue.get(0).equals(checkTags[i][0]) && 
								keyValue.get(1).equals(checkTags[i][1])) {
								isRooted = true;
								break;
							}
						}
					}
				}
			}
		} catch(Exception ioe) {
		} finally {
			if (lnr != null) {
				try {
					lnr.close();
				} catch (IOException e) {
				}
			}
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
				}
			}
		}
		
		return isRooted;
	}
	
	/**
	 * Instance method; reads the global ADB setting, and any exception reports false.
	 */
	public boolean isDebugMode() {
		boolean enable = true;
		try
		{
			int i = Settings.Secure.getInt(mActivity.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
			enable = (i != 0);
		}
		catch(Exception ex)
		{
			enable = false;
		}
		return enable;
	}
	
	/**
	 * Compares the whole TAGS string, so "release-keys,test-keys" would not equal "test-keys".
	 */
	public static boolean checkBuildTag(String tag) {
		return tag.equals(android.os.Build.TAGS);
	}
	
	// detect the root environment
	public static boolean isRootAvailable() {
		// All six checks run before the OR, so each check runs every time, including starting su
		// and scanning every directory.
		boolean suProcessEnable = checkProcess("su");
        boolean suApkEnable = isFileExists("/system/app/Superuser.apk");
        boolean suEnable = findBinary("su");
        boolean busyBoxEnable = findBinary("busybox");
        boolean isTagTestKey = checkBuildTag("test-keys");
        boolean isPropRooted = isSettingRooted();
        
        return (suProcessEnable || suApkEnable || suEnable || busyBoxEnable || isTagTestKey || isPropRooted);
	}
	
	/**
	 * Shows a modal text-entry dialog and returns immediately; the result arrives later through
	 * SetUserInputResult.
	 */
	public static void PromptUserInput(String defaultMessage,  String strPositive, String strNegative, String placeHolderText, final boolean singleLine, boolean editBeginClearText, final int characterLimit)
	{
		// Stored statically and read by the handlers when clicked, so they report the value from
		// the most recent call.
		m_bSingleLine = singleLine;
		final String defaultText = defaultMessage;
		final String positiveText = strPositive;
		final String negativeText = strNegative;
		final String placeHolder = placeHolderText;
		final boolean clearText = editBeginClearText;	
		final Activity mainAct = mActivity;
		
		try
		{
			mainAct.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder cAlert = new AlertDialog.Builder(mainAct);
					final EditText cInput = new EditText(mainAct);
					InputFilter[] FilterArray = new InputFilter[1];
					// Zero or a negative limit means no practical limit, via Integer.MAX_VALUE.
					int characterLimitFinal = characterLimit;
					if (characterLimitFinal <= 0)
					{
						characterLimitFinal = Integer.MAX_VALUE;
					}
					if (singleLine)
					{
						cInput.setSingleLine();
			            FilterArray[0] = new InputFilter.LengthFilter(characterLimitFinal); 
					}
					else
					{
						cInput.setLines(3);
						FilterArray[0] = new InputFilter.LengthFilter(characterLimitFinal); 
					}
					// Saved before optional clearing, so cancelling restores the original text
					// even when the field started empty.
					m_saveString = defaultText;
					
					String finalyText = defaultText;
					if (clearText)
					{
						finalyText = "";
					}
					cInput.setText(finalyText);
					cInput.setFilters(FilterArray);
					cInput.setSelection(finalyText.length());
					cInput.setHint(placeHolder);
					cInput.getTextSize();
					cAlert.setView(cInput);
					
					cAlert.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							m_bInputStarted = false;
							// Trimmed text is returned; text that is empty after trimming is
							// reported as null.
							String value = cInput.getText().toString().trim();
							if (value.length() <= 0)
							{
								NBAndroid.SetUserInputResult(null, m_bSingleLine);
							}
							else
							{
								NBAndroid.SetUserInputResult(value, m_bSingleLine);
							}
							InputMethodManager mgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);			
					        mgr.hideSoftInputFromWindow(mRootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
					});
					
					cAlert.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							m_bInputStarted = false;
							dialog.cancel();
							// Cancel reports the saved starting text, not the edited text, and
							// null if that text is empty.
							String value = m_saveString;
							if (value.length() <= 0)
							{
								NBAndroid.SetUserInputResult(null, m_bSingleLine);
							}
							else
							{
								NBAndroid.SetUserInputResult(value, m_bSingleLine);
							}
							InputMethodManager mgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);			
					        mgr.hideSoftInputFromWindow(mRootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
					});
					
					cAlert.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							// Back reports null once, on key up. Returning false lets the dialog
							// still handle the key itself.
							if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
							{
								m_bInputStarted = false;
								NBAndroid.SetUserInputResult(null, m_bSingleLine);
							}
							return false;
						}
					});
					
					// Set before the dialog is built so a caller polling IsInputStarted sees the
					// prompt as active right away.
					m_bInputStarted = true;
					AlertDialog dialog = cAlert.create();
					// Stops a tap outside from closing the dialog without reporting a result.
					dialog.setCanceledOnTouchOutside(false);
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							InputMethodManager mgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
							Configuration config = mainAct.getResources().getConfiguration();
							// The soft keyboard is requested only when no hardware keyboard is
							// exposed.
							if (config.hardKeyboardHidden == android.content.res.Configuration.HARDKEYBOARDHIDDEN_YES)
							{
								mgr.showSoftInput(cInput, 0);
							}
						}
					});
					dialog.show();
				}
			});
		}
		catch(Exception e)
		{
			Log.e("Crash", e.getClass().getName() + " > " + e.getMessage());
		}
	}
	
	public static boolean IsInputStarted()
	{
		return m_bInputStarted;
	}
	
	/**
	 * Each button is added only when its label is non-empty; both report through
	 * onShowDialogFinished.
	 */
	public static void showDialog(final String message, final String title, final String okButtonLabel, final String cancelButtonLabel) {
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
		 
				if (title != null && !title.equals("")) {
					alertDialogBuilder.setTitle(title);
				}
				
				if (message != null && !message.equals("")) {
					alertDialogBuilder.setMessage(message);
				}
				
				if (okButtonLabel != null && !okButtonLabel.equals("")) {
		 
					alertDialogBuilder.setPositiveButton(okButtonLabel,new DialogInterface.OnClickListener(){
			 
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onShowDialogFinished(true);
						}
					});
				}
				
				if (cancelButtonLabel != null && !cancelButtonLabel.equals("")) {
		 
					alertDialogBuilder.setNegativeButton(cancelButtonLabel,new DialogInterface.OnClickListener(){
			 
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onShowDialogFinished(false);
						}
					});
					
					alertDialogBuilder.setCancelable(true);
				}
				
				// No cancel listener is set, so closing it without pressing a button reports
				// nothing to the native side.
				AlertDialog alertDialog = alertDialogBuilder.create();
				
				alertDialog.show();
			}
		});
	}
	
	/**
	 * Volatile because the UI thread clears it while the caller's thread polls it.
	 */
	private static volatile boolean mDebugAlertIsActive = false;
	public static void debugAlert(final String message) {
		// Set before posting so the wait loop below cannot finish before the dialog appears. The
		// caller must not be the UI thread, which has to stay free to handle the buttons.
		mDebugAlertIsActive = true;
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
		 
				alertDialogBuilder.setTitle("ASSERT");
				alertDialogBuilder.setMessage(message);
				alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener(){
		 
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mDebugAlertIsActive = false;
					}
				});
				alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener(){
					 
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mDebugAlertIsActive = false;
						// Cancel also finishes the activity after releasing the waiting thread.
						mActivity.finish();
					}
				});
				
				alertDialogBuilder.setCancelable(true);
				// Closing it with the back key releases the waiting thread as OK does.
				alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						mDebugAlertIsActive = false;
					}
				});
				
				AlertDialog alertDialog = alertDialogBuilder.create();
				
				alertDialog.show();
			}
		});
		
		// block the calling thread until the alert is dismissed
		while (mDebugAlertIsActive) {
			try {
				// Polls twice a second; an interrupt is printed and the wait goes on.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Implemented in the native library; SetUserInputResult gets null for empty or cancelled
	 * input, and onShowDialogFinished gets true for OK and false for cancel.
	 */
	public static native void SetUITextDefaultSelectText(String ui, String tag);
	public static native void SetUserInputResult(String message, boolean bSinglelline);
	public static native void onShowDialogFinished(boolean result);
}
