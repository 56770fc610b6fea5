package com.renren.mobile.rmsdk.core;

import android.app.Activity;

/**
 * Stand-in for the Renren SDK's login screen, which RMConnectCenter starts for result with the
 * extras "api_key" and "app_id". It is the host's part (tests answer it): RESULT_OK with the long
 * extra "user_id" signs that user in; any other result cancels.
 */
public class LoginActivity extends Activity {
}
