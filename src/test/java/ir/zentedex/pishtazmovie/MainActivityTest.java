/*
 * Exercises MainActivity's WebView wrapper under Robolectric. Each test builds a fresh activity
 * through start or startOffline. It then calls the WebViewClient and WebChromeClient callbacks
 * directly through shadows. It checks the effects on started intents, window flags, view
 * visibility and the latest toast. Callback order matters where one state overwrites another, as
 * with the offline panel and a later finished page.
 */
package ir.zentedex.pishtazmovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Base for every expected URL; the in-app host checks compare against this host.
	 */
	private static final String SITE = "https://android.filmhouse.example/";
	/**
	 * Toast text expected whenever the offline panel appears, whether from the startup
	 * connectivity check or from onReceivedError.
	 */
	private static final String NO_NET = "خطا در اتصال به اینترنت";

	private static MainActivity start(String act) {
		return Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("act", act)).setup().get();
	}

	private static MainActivity startOffline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network before the build makes onCreate take its offline path;
		// setting it after start would have no effect on the shown panel.
		shadowOf(cm).setActiveNetworkInfo(null);
		return start(null);
	}

	private static WebView webView(MainActivity activity) {
		return activity.findViewById(R.id.myWebView);
	}

	private static WebViewClient client(MainActivity activity) {
		return shadowOf(webView(activity)).getWebViewClient();
	}

	private static boolean hasFlag(MainActivity activity, int flag) {
		return (activity.getWindow().getAttributes().flags & flag) != 0;
	}

	private static int visibility(MainActivity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	private static void assertNoNetPanel(MainActivity activity) {
		assertEquals(View.VISIBLE, visibility(activity, R.id.layNoNet));
		assertEquals(View.VISIBLE, visibility(activity, R.id.txtNoNet));
		assertEquals(View.GONE, visibility(activity, R.id.LinearLayout01));
		assertEquals(NO_NET, ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Minimal main-frame GET, so the WebResourceRequest overloads of shouldOverrideUrlLoading and
	 * onReceivedError can be driven with any URL.
	 */
	private static WebResourceRequest request(final String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}

	@Test
	public void startPageFollowsAct() {
		// With no "act" the index page loads with its query; "ok" switches to the orders list and
		// adds a thank-you toast.
		assertEquals(SITE + "index?v=1", shadowOf(webView(start(null))).getLastLoadedUrl());

		MainActivity paid = start("ok");
		assertEquals(SITE + "UserPanel/Orders/ListOfOrders.aspx",
				shadowOf(webView(paid)).getLastLoadedUrl());
		// showedToast searches every toast shown, not only the latest.
		assertTrue(ShadowToast.showedToast("با تشکر، خرید شما با موفقیت ثبت شد."));
	}

	@Test
	public void noNetworkShowsThePanel() {
		MainActivity activity = startOffline();
		assertNoNetPanel(activity);
	}

	@Test
	public void retryRestartsWithTheSameIntent() {
		MainActivity activity = start("cok");
		// Retry finishes and relaunches MainActivity with the same "act" value, so a retried paid
		// start still opens the orders page.
		activity.findViewById(R.id.btnRefresh).performClick();
		assertTrue(activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("cok", next.getStringExtra("act"));
	}

	@Test
	public void linksStayInAppOnlyForListedHosts() {
		MainActivity activity = start(null);
		WebView view = webView(activity);
		// A host outside the allowed list leaves the app through an ACTION_VIEW intent carrying
		// the exact URL.
		client(activity).shouldOverrideUrlLoading(view, "https://example.com/a");
		Intent outside = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("https://example.com/a", outside.getDataString());

		// A subdomain of the payment host stays inside: no intent is started and the WebView loads
		// it itself.
		client(activity).shouldOverrideUrlLoading(view, "https://m.shaparak.ir/pay");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("https://m.shaparak.ir/pay", shadowOf(view).getLastLoadedUrl());

		// The same suffix without a dot boundary must count as an outside host.
		client(activity).shouldOverrideUrlLoading(view, "https://xshaparak.ir/pay");
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

		assertFalse(hasFlag(activity, WindowManager.LayoutParams.FLAG_FULLSCREEN));
		// The String overload also turns fullscreen on for a "Watch" path on the site host.
		client(activity).shouldOverrideUrlLoading(view, SITE + "Watch/12");
		assertTrue(hasFlag(activity, WindowManager.LayoutParams.FLAG_FULLSCREEN));
	}

	@Test
	public void backGoesBackThenExits() {
		MainActivity activity = start(null);
		// Reporting history makes the first back press navigate instead of exiting.
		shadowOf(webView(activity)).setCanGoBack(true);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		// The first press is consumed: it shows the exit hint, drops fullscreen and calls goBack
		// once without finishing.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("برای خروج یکبار دیگر بازگشت را بزنید.", ShadowToast.getTextOfLatestToast());
		assertFalse(hasFlag(activity, WindowManager.LayoutParams.FLAG_FULLSCREEN));
		assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		// The page that goBack loads reports its progress before the second press.
		shadowOf(webView(activity)).getWebChromeClient().onProgressChanged(webView(activity), 100);
		// Once the previous page has finished loading, the second press finishes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageErrorShowsDialogAndPanel() {
		MainActivity activity = start(null);
		WebView view = webView(activity);
		// A host-lookup failure on the main frame is treated like having no network.
		client(activity).onReceivedError(view, request(SITE + "index"), new WebResourceError() {
			public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
			public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
		});
		assertNoNetPanel(activity);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The failed page is replaced with a blank one, so the WebView's own error page stays
		// hidden behind the dialog and panel.
		assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void requestsSetFullscreenOnlyForWatchPages() {
		MainActivity activity = start(null);
		// A non-watch page forces the not-fullscreen flag and clears fullscreen.
		client(activity).shouldOverrideUrlLoading(webView(activity), request(SITE + "Dashboard.aspx"));
		assertTrue(hasFlag(activity, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN));
		assertFalse(hasFlag(activity, WindowManager.LayoutParams.FLAG_FULLSCREEN));

		// The lowercase "watch/" path also sets fullscreen through the request overload.
		client(activity).shouldOverrideUrlLoading(webView(activity), request(SITE + "watch/7"));
		assertTrue(hasFlag(activity, WindowManager.LayoutParams.FLAG_FULLSCREEN));
	}

	@Test
	public void finishedPageIsShown() {
		MainActivity activity = startOffline();
		// A finished load shows the content layout even after an offline start, overriding the
		// panel state.
		client(activity).onPageFinished(webView(activity), SITE + "index?v=1");
		assertEquals("Loaded!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, visibility(activity, R.id.LinearLayout01));
	}

	@Test
	public void inviteLinkSharesPriceAndLink() {
		MainActivity activity = start(null);
		String link = SITE + "r/AB12";
		client(activity).shouldOverrideUrlLoading(webView(activity),
				request(SITE + "UserPanel/InviteCode.aspx?price=5000&link=" + link));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		// For price=5000 the share text must contain "5000".
		assertTrue(text.contains("5000"));
		// The branch splits the lowercased URL, so the link arrives lowercased.
		assertTrue(text.contains(link.toLowerCase()));
	}
}
