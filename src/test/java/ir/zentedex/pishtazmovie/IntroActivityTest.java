/*
 * Drives IntroActivity under Robolectric through its two exits. Without a "content" extra, a
 * background wait ends by starting MainActivity with FLAG_ACTIVITY_CLEAR_TASK and finishing. With
 * "content", it toasts at once and passes the value on as "act". Both tests share awaitLaunch.
 */
package ir.zentedex.pishtazmovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Launches IntroActivity as the launcher does. The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

	/** Waits for the splash thread to open MainActivity and returns what it started. */
	private static Intent awaitLaunch(IntroActivity activity) throws InterruptedException {
		// Nothing may be started yet, so a launch made synchronously during setup fails here; the
		// check relies on the splash delay.
		assertNull(shadowOf(activity).peekNextStartedActivity());
		// Polls up to 100 times at 100 ms, giving the splash thread about ten seconds before the
		// next assertion fails.
		for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
			Thread.sleep(100);
		}
		assertTrue(activity.isFinishing());
		// Unlike peek above, getNextStartedActivity consumes the queued intent.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		return next;
	}

	@Test
	public void splashOpensMainActivityAfterItsWait() throws Exception {
		awaitLaunch(Robolectric.setupActivity(IntroActivity.class));
	}

	@Test
	public void paymentResultIsToastedAndRelayedAsAct() throws Exception {
		// A "content" extra skips the wait: the toast and the relayed intent already exist when
		// setup returns.
		IntroActivity paid = Robolectric.buildActivity(IntroActivity.class,
				new Intent().putExtra("content", "ok")).setup().get();
		assertEquals("خرید با موفقیت انجام شد.", ShadowToast.getTextOfLatestToast());
		assertEquals("ok", shadowOf(paid).getNextStartedActivity().getStringExtra("act"));
		assertTrue(paid.isFinishing());

		IntroActivity other = Robolectric.buildActivity(IntroActivity.class,
				new Intent().putExtra("other", "ok")).setup().get();
		// Any other extra takes the delayed path, and the intent it produces carries no "act".
		assertNull(awaitLaunch(other).getStringExtra("act"));
	}
}
