/*
 * Tests of the owner's chat against a socket.io server. TestApp opens the chat through the bridge
 * with params carrying a fresh uid, and a TestApp.Peer plays the staff side: it emits "T" text and
 * "M" coupons, listens for what the app sends, and reads coupon state with "GETC". Each test then
 * drives the views and keeps the main looper running until the expected rows or page calls appear.
 * The app is closed after each test that opened one.
 */
package com.belnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.belnevio.chat.Chat;
import com.belnevio.client.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

/** The owner's chat: login, history, text, live messages, bar buttons and coupons. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * A time-based uid, so it differs in each test.
	 */
	private final String uid = TestApp.uid();
	/**
	 * Owner login params: the uid plus empty avatar fields.
	 */
	private final String params = "{\"uid\":\"" + uid + "\",\"useravata\":\"\",\"techavata\":\"\"}";

	private TestApp app;

	@After
	public void close() {
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void openShowsTheNewestHistoryAndPullingDownAddsTheOlderPage() throws Exception {
		TestApp.Peer staff = TestApp.staffFor(uid);
		// Twelve staff messages, m1 to m12, exist before the owner opens the chat.
		for (int i = 1; i <= 12; i++) {
			staff.call("T", UUID.randomUUID().toString(), "m" + i);
		}
		app = new TestApp().open(params);
		app.waitForRow("m12");
		// Only the newest ten come first, m3 to m12.
		assertEquals(10, app.list().getAdapter().getCount());
		assertTrue(app.rows().startsWith("m3\n"));

		// Scrolls to the top, then drags the pull-to-refresh frame from y 10 down to 500 in
		// 20-pixel moves (30, 50, … 490) and lifts, which asks for the older page.
		app.list().setSelection(0);
		app.idle(100);
		View frame = app.view(R.id.store_house_ptr_frame);
		long t = SystemClock.uptimeMillis();
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 30; y <= 500; y += 20) {
			frame.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 50, 500, 0));
		app.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return app.list().getAdapter().getCount() == 12;
			}
		});
		// The two older rows, m1 and m2, are placed before the earlier ten, making 12.
		assertTrue(app.rows(), app.rows().startsWith("m1\nm2\nm3\n"));
		assertEquals(View.VISIBLE, app.view(R.id.chat_loader_label).getVisibility());
		assertEquals(View.GONE, app.view(R.id.chat_loader_progress).getVisibility());
	}

	@Test
	public void aRefusedLoginSaysSoAndClosesTheChat() {
		// Params without a uid, so the login is refused.
		app = new TestApp().open("{}");
		assertTrue(app.shows("登录失败"));
		// After the failure, chatObject is null again and the layer holds no view.
		assertNull(app.activity.chatObject);
		assertEquals(0, ((ViewGroup) app.view(R.id.add_view)).getChildCount());
	}

	@Test
	public void textGoesOutBySendButtonOrKeyboardAndNeverEmpty() throws Exception {
		TestApp.Peer staff = TestApp.staffFor(uid);
		BlockingQueue<JSONObject> heard = staff.listen("T");
		app = new TestApp().open(params);
		EditText input = app.view(R.id.chat_input);

		input.setText("hello");
		// Typing swaps the camera button for the send button; after a send, the input is cleared
		// and the camera button comes back.
		assertEquals(View.VISIBLE, app.view(R.id.chat_b_send).getVisibility());
		assertEquals(View.GONE, app.view(R.id.chat_b_camera).getVisibility());
		app.click(R.id.chat_b_send);
		assertEquals("hello", app.hear(heard).getString("c"));
		assertEquals("", input.getText().toString());
		assertEquals(View.VISIBLE, app.view(R.id.chat_b_camera).getVisibility());

		input.setText("again");
		// The Enter key and the IME Done action both send, just like the button.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("again", app.hear(heard).getString("c"));
		input.setText("done");
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("done", app.hear(heard).getString("c"));

		// Enter on an empty input sends nothing: after 300 ms nothing has been heard, and only the
		// three texts are in the list.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		app.idle(300);
		assertNull(heard.poll());
		assertEquals("hello\nagain\ndone\n", app.rows());
	}

	@Test
	public void liveTextFromTheOtherSideAppears() throws Exception {
		TestApp.Peer staff = TestApp.staffFor(uid);
		app = new TestApp().open(params);
		// Sent after the chat is open, so it must arrive live rather than as history.
		staff.call("T", UUID.randomUUID().toString(), "live one");
		app.waitForRow("live one");
	}

	@Test
	public void barButtonsCloseOrHandTheChatToThePage() throws Exception {
		app = new TestApp().open(params);
		Chat chat = app.activity.chatObject;
		ViewGroup layer = app.view(R.id.add_view);

		// The speaker button hides the text input for voice mode; the keyboard button restores it.
		app.click(R.id.chat_b_speaker);
		assertEquals(View.GONE, app.view(R.id.chat_input).getVisibility());
		assertEquals(View.VISIBLE, app.view(R.id.chat_b_keyboard).getVisibility());
		app.click(R.id.chat_b_keyboard);
		assertEquals(View.VISIBLE, app.view(R.id.chat_input).getVisibility());
		assertEquals(View.VISIBLE, app.view(R.id.chat_b_speaker).getVisibility());

		// The right button removes the layer and calls chatFunction(0, sessionId) in the page;
		// openChat then puts the same Chat object back.
		app.click(R.id.chat_b_right);
		assertEquals(0, layer.getChildCount());
		assertEquals("window.chatFunction(0, " + chat.sessionId + ");", app.lastJs());
		app.page.openChat(params);
		assertEquals(1, layer.getChildCount());
		assertSame(chat, app.activity.chatObject);

		// The second right button sends 1 in place of 0.
		app.click(R.id.chat_b_right2);
		assertEquals("window.chatFunction(1, " + chat.sessionId + ");", app.lastJs());
		app.page.openChat(params);

		// The left button calls app.dismiss() and clears chatObject, so the next openChat would
		// build a new chat.
		app.click(R.id.chat_b_left);
		assertEquals("app.dismiss()", app.lastJs());
		assertNull(app.activity.chatObject);
		assertEquals(0, layer.getChildCount());
	}

	@Test
	public void aCouponFromStaffIsClaimedByATap() throws Exception {
		TestApp.Peer staff = TestApp.staffFor(uid);
		app = new TestApp().open(params);
		String coupon = UUID.randomUUID().toString();
		// A coupon message with its id, the code "c42" and the amount "50".
		staff.call("M", coupon, "c42", "50");
		app.waitForRow("立即领取");

		// Tapping the card passes its code to window.getCoun and hides the chat layer.
		app.row(0).findViewById(R.id.content).performClick();
		assertEquals("window.getCoun(\"c42\");", app.lastJs());
		assertEquals(0, ((ViewGroup) app.view(R.id.add_view)).getChildCount());
		app.page.openChat(params);
		// Reopened, the same card now shows as claimed.
		assertEquals("已经领取\n", app.rows());
		// Polls the server through "GETC" until it records the coupon as "1".
		app.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return "1".equals(staff.call("GETC", coupon)[0]);
			}
		});
	}
}
