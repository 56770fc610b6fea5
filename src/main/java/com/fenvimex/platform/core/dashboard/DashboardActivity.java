package com.fenvimex.platform.core.dashboard;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.R;

/**
 * The platform's screen: the config's background and a close button that returns to the game.
 */
public class DashboardActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout layout = new FrameLayout(this);
		layout.setBackgroundDrawable(FenvimexPlatform.getConfig().getBackgroundDrawable(this));

		ImageButton close = new ImageButton(this);
		close.setImageResource(R.drawable.web_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// FenvimexPlatform.onActivityResult reports the close to the game.
				finish();
			}
		});
		layout.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

		setContentView(layout);
	}
}
