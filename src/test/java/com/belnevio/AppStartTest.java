/*
 * Robolectric tests of the start screen: the page loaded into the WebView, the empty chat layer,
 * the device token read over the bridge, and the progress dialog that the page drives.
 */
package com.belnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.belnevio.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void startShowsThePageWithTheChatLayerAndHandsItTheDeviceToken() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof WApp);
		TestApp app = new TestApp();
		assertEquals("http://api.chat-service.example/", shadowOf(app.web()).getLastLoadedUrl());
		// add_view holds the chat layer; no children means no chat is open at start.
		assertEquals(0, ((ViewGroup) app.view(R.id.add_view)).getChildCount());
		String token = app.page.devToken();
		// The token is "a|" followed by word characters.
		assertTrue(token, token.matches("a\\|\\w+"));
	}

	@Test
	public void progressFromThePageBlocksUntilThePageEndsIt() {
		TestApp app = new TestApp();
		app.page.progress(true);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CommProgressDialog && dialog.isShowing());
		// A full back press, down and up, followed by running the looper: the dialog still shows,
		// so only progress(false) ends it.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isShowing());
		app.page.progress(false);
		assertTrue(!dialog.isShowing());
	}
}
