/*
 * Shows the site inside a WebView and routes its links. onCreate turns the "act" extra sent by the
 * splash screen into a start URL and, for successful purchases, a thank-you toast. It then shows
 * either the content or the no-network panel through checkConnection and installs the
 * link-handling client. Each link goes through isInAppHost: hosts outside the list open in an
 * external viewer. In-app links load in place, switch to fullscreen when they contain "watch/",
 * and invite-code links also raise a plain-text share. The back field is shared between link
 * handling, which resets it, and onKeyDown, which counts presses and finishes on the second.
 */
package ir.zentedex.pishtazmovie;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {

	private ActionBar mActionbar;

	/**
	 * Back presses counted since the last followed link; onKeyDown finishes the activity when it
	 * reaches 2.
	 */
	int back = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mActionbar = getSupportActionBar();
		mActionbar.hide();

		// Kept as the start page when act is null or matches none of the codes below, as on a
		// splash launch without extras.
		String mywebviewurl = "https://android.filmhouse.example/index?v=1";
		String act = getIntent().getStringExtra("act");
		if (act != null) {
			if (act.equals("cancell")) {
				mywebviewurl = "https://android.filmhouse.example/Userpanel/Payment/Payment.aspx";
			}
			if (act.equals("ok")) {
				mywebviewurl = "https://android.filmhouse.example/UserPanel/Orders/ListOfOrders.aspx";
				Toast.makeText(MainActivity.this,
						"با تشکر، خرید شما با موفقیت ثبت شد.", Toast.LENGTH_LONG)
						.show();

			}
			if (act.equals("ccancell")) {
				mywebviewurl = "https://android.filmhouse.example/Dashboard.aspx";
			}
			if (act.equals("cok")) {
				mywebviewurl = "https://android.filmhouse.example/Dashboard.aspx";
				Toast.makeText(MainActivity.this,
						"با تشکر، خرید اشتراک انجام شد.", Toast.LENGTH_LONG)
						.show();
			}
		}

		final WebView myWebView;
		// Runs before the WebView is configured and only toggles panels; the start URL below is
		// loaded even when offline.
		checkConnection();

		Button checkinternet = findViewById(R.id.btnRefresh);
		checkinternet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Relaunches with the original intent, so the same act extra again selects the
				// start page and any purchase toast.
				finish();
				startActivity(getIntent());
			}
		});

		myWebView = findViewById(R.id.myWebView);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setAppCacheEnabled(true);
		// Own-site and payment links stay in the WebView, others open in the browser
		myWebView.setWebViewClient(new MyWebViewClient() {
			// This String overload serves platforms that call the older callback; where WebView
			// passes a WebResourceRequest, MyWebViewClient's override handles the link instead.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				back = 0;
				if (!isInAppHost(url)) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse( url));
					startActivity(browserIntent);
				} else {
					// Matched case-insensitively anywhere in the URL, so any path containing
					// watch/ turns on fullscreen; onKeyDown clears it on back.
					if (url.toLowerCase().indexOf("watch/") != -1) {
						getWindow().setFlags(
								WindowManager.LayoutParams.FLAG_FULLSCREEN,
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
					}
					// Only a URL starting with the exact https invite-code address, in any letter
					// case, takes the share branch.
					if (url
							.toLowerCase()
							.indexOf(
									"https://android.filmhouse.example/userpanel/invitecode.aspx?price=") == -1) {
						view.loadUrl(url);
					} else {
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);

						// Example: ...invitecode.aspx?price=5000&link=abc split on price= gives
						// "5000&link=abc", split on &link= gives ["5000","abc"], shared as "5000
						// abc"; the text is lowercased because the URL was.
						String[] parts = url.toLowerCase()
								.split("price=");
						String priceAndLink = parts[1];
						String[] priceAndLinkParts = priceAndLink.split("&link=");
						sendIntent.putExtra(Intent.EXTRA_TEXT, TextUtils.join(" ", priceAndLinkParts));
						sendIntent
								.setType("text/plain");
						startActivity(sendIntent);

					}
					// After a share the invite page itself still loads in the WebView.
					view.loadUrl(url);
				}
				// Returning true tells WebView the link is handled here, including links sent to
				// the external viewer.
				return true;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
		});
		myWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The page that a back press loads keeps the double-back counter. Only a followed
				// link resets it, in shouldOverrideUrlLoading.
			}
		});

		myWebView.loadUrl(mywebviewurl);
	}

	/**
	 * Accepts the listed hosts and their subdomains: "m.filmhouse.example" matches through the dot
	 * suffix, "xfilmhouse.example" does not. A null URL or one without a host, such as a mailto:
	 * link, returns false and so goes to an external viewer.
	 */
	private boolean isInAppHost(String url) {
		String host = url == null ? null : Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase();
		String[] domains = { "android.filmhouse.example", "mainsite.example",
				"filmhouse.example", "shaparak.ir" };
		for (String domain : domains) {
			if (host.equals(domain) || host.endsWith("." + domain)) {
				return true;
			}
		}
		return false;
	}

	protected boolean isOnline() {

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		// A network that is still connecting counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;

		}

		return false;

	}

	/**
	 * Shows the content layout when online; otherwise hides it and shows the no-network panel and
	 * its text with a toast.
	 */
	public void checkConnection() {
		if (isOnline()) {
			LinearLayout layout = findViewById(R.id.LinearLayout01);
			layout.setVisibility(View.VISIBLE);
			LinearLayout noNetLayout = findViewById(R.id.layNoNet);

			noNetLayout.setVisibility(View.GONE);

		} else {
			Toast.makeText(this, "خطا در اتصال به اینترنت",
					Toast.LENGTH_SHORT).show();
			LinearLayout layout = findViewById(R.id.LinearLayout01);
			layout.setVisibility(View.GONE);
			LinearLayout noNetLayout = findViewById(R.id.layNoNet);

			noNetLayout.setVisibility(View.VISIBLE);

			TextView txtNoNet = findViewById(R.id.txtNoNet);
			txtNoNet.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		WebView myWebView = findViewById(R.id.myWebView);
		boolean result = true;
		// Only when the WebView has history; otherwise the Activity's default key handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			if (back == 0) {
				Toast.makeText(this, "برای خروج یکبار دیگر بازگشت را بزنید.",
						Toast.LENGTH_SHORT).show();
			}
			// First press shows the hint and goes back a page; a second press before any link is
			// followed finishes the activity.
			back++;
			if(back == 2){
				finish();
			}
			myWebView.goBack();
			result = true;
		} else
			result = super.onKeyDown(keyCode, event);
		return result;
	}

	/**
	 * Routes links like the anonymous client in onCreate but through the WebResourceRequest
	 * callback. It handles the older error callback by blanking the page and showing the
	 * no-network panel.
	 */
	private class CustomWebViewClient extends WebViewClient {

		@Override
		@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
		public boolean shouldOverrideUrlLoading(WebView view,
				WebResourceRequest request) {
			if (!isInAppHost(request.getUrl().toString())) {
				Intent browserIntent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse(request.getUrl().toString()));
				startActivity(browserIntent);
			} else {
				if (request
						.getUrl()
						.toString()
						.toLowerCase()
						.indexOf(
								"watch/") != -1) {
					getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
				if (request
						.getUrl()
						.toString()
						.toLowerCase()
						.indexOf(
								"https://android.filmhouse.example/userpanel/invitecode.aspx?price=") == -1) {
					view.loadUrl(request.getUrl().toString());
				} else {
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);

					String[] parts = request.getUrl().toString().toLowerCase()
							.split("price=");
					String priceAndLink = parts[1];
					String[] priceAndLinkParts = priceAndLink.split("&link=");
					sendIntent.putExtra(Intent.EXTRA_TEXT, TextUtils.join(" ", priceAndLinkParts));
					sendIntent
							.setType("text/plain");
					startActivity(sendIntent);
				}
				view.loadUrl(request.getUrl().toString());
			}
			return true;
		}
		
		/**
		 * Older error callback with a code and failing URL; it replaces the page with about:blank
		 * before showing a dialog, a toast and the no-network panel.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			try {
				view.stopLoading();
			} catch (Exception e) {
			}
			 
			try {
				view.clearView();
			} catch (Exception e) {
			}
			 
			view.loadUrl("about:blank");
			 
			AlertDialog alertDialog = new AlertDialog.Builder(
					MainActivity.this).create();
			alertDialog.setTitle("");
			alertDialog.setMessage("خطا در اتصال به اینترنت");
			alertDialog.show();
			 
			super.onReceivedError(view, errorCode, description, failingUrl);
			Toast.makeText(MainActivity.this, "خطا در اتصال به اینترنت",
					Toast.LENGTH_SHORT).show();
			LinearLayout layout = findViewById(R.id.LinearLayout01);
			layout.setVisibility(View.GONE);
			LinearLayout noNetLayout = findViewById(R.id.layNoNet);

			noNetLayout.setVisibility(View.VISIBLE);
			TextView txtNoNet = findViewById(R.id.txtNoNet);
			txtNoNet.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Adds to CustomWebViewClient the back-counter reset, a non-fullscreen request for pages
	 * without watch/, a layout reveal on each finished page and a request-based error handler.
	 * onCreate uses an anonymous subclass of it.
	 */
	private class MyWebViewClient extends CustomWebViewClient {
		

		@Override
		@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
		public boolean shouldOverrideUrlLoading(WebView view,
				WebResourceRequest request) {
			// Following any link restarts the double-back count.
			back = 0;
			if (!isInAppHost(request.getUrl().toString())) {
				Intent browserIntent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse(request.getUrl().toString()));
				startActivity(browserIntent);
			} else {
				if (request.getUrl().toString().toLowerCase().indexOf("watch/") != -1) {
					getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
				} else {
					getWindow().setFlags(
									WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
									WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				}
				if (request
						.getUrl()
						.toString()
						.toLowerCase()
						.indexOf(
								"https://android.filmhouse.example/userpanel/invitecode.aspx?price=") == -1) {
					view.loadUrl(request.getUrl().toString());
				} else {
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);

					String[] parts = request.getUrl().toString().toLowerCase()
							.split("price=");
					String priceAndLink = parts[1];
					String[] priceAndLinkParts = priceAndLink.split("&link=");
					sendIntent.putExtra(Intent.EXTRA_TEXT, TextUtils.join(" ", priceAndLinkParts));
					sendIntent
							.setType("text/plain");
					startActivity(sendIntent);

				}
				view.loadUrl(request.getUrl().toString());
			}
			return true;
		}

		/**
		 * Reveals the content layout after each page load; the no-network panel is left as it is.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {

			LinearLayout layout = findViewById(R.id.LinearLayout01);
			layout.setVisibility(View.VISIBLE);
			Toast.makeText(MainActivity.this, "Loaded!", Toast.LENGTH_SHORT)
					.show();
		}

		/**
		 * Newer error callback: unlike the older one it leaves the failed page in place and shows
		 * only the toast and the no-network panel.
		 */
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request,
				WebResourceError error) {
			super.onReceivedError(view, request, error);
			Toast.makeText(MainActivity.this, "خطا در اتصال به اینترنت",
					Toast.LENGTH_SHORT).show();
			LinearLayout layout = findViewById(R.id.LinearLayout01);
			layout.setVisibility(View.GONE);
			LinearLayout noNetLayout = findViewById(R.id.layNoNet);

			noNetLayout.setVisibility(View.VISIBLE);
			TextView txtNoNet = findViewById(R.id.txtNoNet);
			txtNoNet.setVisibility(View.VISIBLE);

		}
	}
}
