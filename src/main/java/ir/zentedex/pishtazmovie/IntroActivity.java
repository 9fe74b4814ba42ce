/*
 * Splash screen that either relays a payment result or opens the main screen after a delay. With
 * extras, it turns the "content" code into a Persian toast, then at once starts MainActivity with
 * the raw code as the "act" extra and finishes. Without extras, or when that path throws, an Init
 * thread waits and then makes the same launch without an extra.
 */
package ir.zentedex.pishtazmovie;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

public class IntroActivity extends AppCompatActivity {

	private final int SPLASH_DISPLAY_LENGTH = 1000;
	private ActionBar mActionbar;
	private Init init;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);
		mActionbar = getSupportActionBar();
		mActionbar.hide();
		try {

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				String content = extras.getString("content");
				// Kept unchanged because content is replaced by the message text; MainActivity
				// picks its start page from this code.
				final String rawContent = extras.getString("content");
				if (content.equals("cancell")) {
					content = "متاسفانه تراکنش انجام نشد.";
				}
				if (content.equals("ok")) {
					content = "خرید با موفقیت انجام شد.";
				}
				if (content.equals("ccancell")) {
					content = "متاسفانه تراکنش انجام نشد.";
				}
				if (content.equals("cok")) {
					content = "خرید با موفقیت انجام شد.";
				}
				Toast.makeText(IntroActivity.this, content, Toast.LENGTH_SHORT)
						.show();

				Intent mainIntent = new Intent(IntroActivity.this,
						MainActivity.class);
				// NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task, so back does not
				// return to the splash.
				mainIntent.setFlags(mainIntent.getFlags()
						| Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				mainIntent.putExtra("act", rawContent);

				startActivity(mainIntent);
				finish();
			} else {
				init = new Init();
				init.start();
			}
		} catch (Exception e) {
			// An extras bundle without "content" makes content.equals throw, which lands here and
			// falls back to the delayed launch.
			init = new Init();
			init.start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the splash during the wait cancels the delayed launch.
		if (init != null) {
			init.interrupt();
		}
	}

	class Init extends Thread {
		public void run() {
			try {
				sleep(3000);
				Intent mainIntent = new Intent(IntroActivity.this,
						MainActivity.class);
				mainIntent.setFlags(mainIntent.getFlags()
						| Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(mainIntent);
				finish();
			} catch (InterruptedException e) {
				// Reached when onDestroy interrupts the sleep, so no launch follows.
				e.printStackTrace();
			}
		}
	}
}
