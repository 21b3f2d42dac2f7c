/*
 * Stand-in for GLive, the publisher's sign-in and social service, which is not part of this
 * project. It is a plain activity that shows its name and the language it was opened with;
 * gIsRunning stays set while it is open and is cleared when it closes.
 */
package com.solsatra.android.ANMP.GloftFSKG.ML;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class GLiveMain extends Activity {
	public static boolean gIsRunning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("GLive (stand-in), language " + getIntent().getIntExtra("language", -1));
		setContentView(text);
	}

	@Override
	protected void onDestroy() {
		gIsRunning = false;
		super.onDestroy();
	}
}
