/*
 * Hosts the web app in a WebView and puts a native Chat layer over it. onCreate stores the
 * activity in the static current, which runJavaScript uses to run script in the page from any
 * thread. The page calls back through the Bridge object registered as "android", whose methods
 * create, reopen or feed the single chatObject on the UI thread. Picker results, the back key and
 * destruction are all routed to that same chatObject, so each of these entry points checks it for
 * null first.
 */
package com.belnevio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belnevio.chat.Chat;
import com.belnevio.client.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The start: the web app in a WebView, the chat layer over it, and the bridge "android" that the
 * page calls.
 */
public class MainActivity extends Activity {
	/**
	 * Null until the page's first successful openChat; later openChat calls reuse this one
	 * instance rather than building another.
	 */
	public Chat chatObject;
	/**
	 * Set in onCreate; runJavaScript reads it, so it needs onCreate to have run first.
	 */
	private static MainActivity current;
	private WebView webView;

	/**
	 * Appends path to a fixed base URL; api("") gives the base itself, which onCreate loads as the
	 * page.
	 */
	public static String api(String path) {
		return "http://api.chat-service.example/" + path;
	}

	/**
	 * Static, so code holding no reference to the activity can reach the page. The call is posted
	 * to the UI thread because the WebView is used there, and the null callback means nothing the
	 * script returns is read; the tests see strings such as "window.chatFunction(0, id);" arrive
	 * here.
	 */
	public static void runJavaScript(final String js) {
		// Read once, so the Runnable uses the activity that was current when the call was made.
		final MainActivity activity = current;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.webView.evaluateJavascript(js, null);
			}
		});
	}

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else, so runJavaScript works as soon as a chat starts.
		current = this;
		setContentView(R.layout.main);
		MessageBox.init(this);
		// The loader singleton must be initialised before any displayImage call, PhotoActivity's
		// included.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		webView = (WebView) findViewById(R.id.web);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		// The page's script reaches the Bridge methods under this name, e.g.
		// android.openChat(json).
		webView.addJavascriptInterface(new Bridge(), "android");
		// Loaded only after the interface is added, so the bridge is there from the page's first
		// script.
		webView.loadUrl(api(""));
	}

	/** The page's calls come on its JavaBridge thread; each is run on the UI thread. */
	class Bridge {
		@JavascriptInterface
		public void openChat(final String paramsJson) {
			// While a chat exists, a second call only shows it again and ignores the new params;
			// bad JSON is logged and leaves chatObject null.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (chatObject != null) {
						chatObject.show(true);
						return;
					}
					try {
						chatObject = new Chat(MainActivity.this, new JSONObject(paramsJson));
					} catch (JSONException e) {
						Log.e("chat", "bad params " + paramsJson, e);
					}
				}
			});
		}

		@JavascriptInterface
		public void sendCoupon(final String ucid, final String amount) {
			// Coupons sent while no chat is open are dropped.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (chatObject != null) {
						chatObject.sendCoupon(ucid, amount);
					}
				}
			});
		}

		@JavascriptInterface
		public void progress(final boolean show) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MessageBox.progress(show);
				}
			});
		}

		/**
		 * Returns the static token directly on the bridge thread, with no hop to the UI thread.
		 */
		@JavascriptInterface
		public String devToken() {
			return WApp.devToken;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for request 9981 while a chat exists is handled.
		if (requestCode != 9981 || resultCode != RESULT_OK || chatObject == null) {
			return;
		}
		// The picker returns a list of paths; only the first one is sent.
		ArrayList<String> paths = data.getStringArrayListExtra("selector_results");
		if (paths == null || paths.isEmpty()) {
			return;
		}
		BitmapFactory.Options size = new BitmapFactory.Options();
		// With inJustDecodeBounds only the header is read: outWidth and outHeight are filled
		// without allocating pixels, so a 300x200 PNG gives 300 and 200. A file that cannot be
		// decoded leaves both at -1, and that is what sendPicture receives.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(paths.get(0), size);
		chatObject.sendPicture(paths.get(0), size.outWidth, size.outHeight);
	}

	@Override
	public void onBackPressed() {
		// Back closes a showing chat first, then walks back through the page's history, and only
		// then leaves the activity.
		if (chatObject != null && chatObject.isShow()) {
			chatObject.destory();
		} else if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		if (chatObject != null) {
			// Passes false, unlike the no-argument destory() used by the back key.
			chatObject.destory(false);
		}
		super.onDestroy();
	}
}
