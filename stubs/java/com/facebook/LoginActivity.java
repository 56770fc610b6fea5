package com.facebook;

import android.app.Activity;

/**
 * Stand-in for the Facebook SDK's login screen, which Session starts for result with the extras
 * "application_id", "permissions", "login_behavior" and "default_audience". It is the host's part
 * (tests answer it): RESULT_OK with the extra "user_id" signs that user in and grants the
 * permissions; RESULT_CANCELED cancels.
 */
public class LoginActivity extends Activity {
}
