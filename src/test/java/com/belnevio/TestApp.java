package com.belnevio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevio.client.R;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Ack;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The app from its launcher activity, with the page's side of the bridge, against the stand-in server. */
class TestApp {
	{
		// granted at install, as to any app that targets SDK 22
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
	}
	/**
	 * setup() takes the activity through create, start and resume, so the layout and the bridge
	 * exist before use.
	 */
	private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	final MainActivity activity = controller.get();
	/**
	 * The page's bridge object, as registered under "android". Tests call it on their own thread,
	 * where the page would call it on the JavaBridge thread.
	 */
	final MainActivity.Bridge page = (MainActivity.Bridge) shadowOf(web()).getJavascriptInterface("android");

	WebView web() {
		return (WebView) activity.findViewById(R.id.web);
	}

	String lastJs() {
		return shadowOf(web()).getLastEvaluatedJavascript();
	}

	/** Opens the chat through the bridge and waits until its history has been asked for and shown. */
	TestApp open(String params) {
		page.openChat(params);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Done once the login has failed (chatObject null), or once a session id is set
				// and the wait text is gone.
				return activity.chatObject == null || activity.chatObject.sessionId != 0 && !shows("请稍候");
			}
		});
		idle(300);
		return this;
	}

	/** The app goes away as the system would end it; its chat closes without telling the page. */
	void close() {
		// Ends the activity as the system would; onDestroy closes the chat with destory(false),
		// and step runs what that posts.
		controller.pause().stop().destroy();
		step();
	}

	/** Runs the main looper, with the socket's and the HTTP client's threads, until the condition holds. */
	void waitFor(Callable<Boolean> condition) {
		try {
			// 500 rounds of at least 20 ms each allow at least 10 s before timing out.
			for (int i = 0; i < 500; i++) {
				step();
				if (condition.call()) {
					return;
				}
				// Real sleep lets the socket and HTTP threads deliver their work to the looper.
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("timed out");
	}

	void waitForRow(final String text) {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rows().contains(text);
			}
		});
	}

	/** Runs what the main looper has due, then moves its clock on by 10 ms, so animations end too. */
	static void step() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// At most 200 tasks per step, so a task that keeps posting itself can't hold the loop
		// forever.
		for (int i = 0; i < 200 && !main.isIdle(); i++) {
			main.runOneTask();
		}
		// Moving the clock on makes delayed posts and running animations due on the next step.
		ShadowSystemClock.advanceBy(Duration.ofMillis(10));
	}

	/** The next message the other side hears, with the main looper kept running meanwhile. */
	JSONObject hear(final BlockingQueue<JSONObject> heard) {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !heard.isEmpty();
			}
		});
		return heard.poll();
	}

	/** Real time passes with the main looper kept running. */
	void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			step();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	<T extends View> T view(int id) {
		return (T) activity.findViewById(id);
	}

	void click(int id) {
		assertTrue(view(id).performClick());
		step();
	}

	ListView list() {
		return view(R.id.chat_list);
	}

	View row(int position) {
		// With a null convertView the adapter builds a fresh row, not the one on screen; clicks on
		// it still run the adapter's listeners.
		return list().getAdapter().getView(position, null, list());
	}

	/** Each row as the chat draws it: its text, its coupon's lines, or "picture". */
	String rows() {
		StringBuilder all = new StringBuilder();
		if (activity.chatObject != null) {
			for (int i = 0; i < list().getAdapter().getCount(); i++) {
				all.append(texts(row(i), i)).append('\n');
			}
		}
		return all.toString();
	}

	private static String texts(View row, int i) {
		StringBuilder s = new StringBuilder();
		for (int id : new int[] {R.id.text, R.id.chat_c_amount, R.id.chat_c_msg}) {
			TextView t = (TextView) row.findViewById(id);
			if (t != null && t.getVisibility() == View.VISIBLE) {
				s.append(t.getText().toString().trim()).append(' ');
			}
		}
		View image = row.findViewById(R.id.image);
		// "picture" is used only when the row shows no text.
		if (image != null && image.getVisibility() == View.VISIBLE && s.length() == 0) {
			s.append("picture ");
		}
		return s.toString().trim();
	}

	/** Whether some shown view in the activity's window reads the text. */
	boolean shows(String text) {
		return shows(activity.getWindow().getDecorView(), text);
	}

	private static boolean shows(View v, String text) {
		// A view that isn't VISIBLE hides its whole subtree. The text must match exactly, not just
		// be contained.
		if (v.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	static String uid() {
		// nanoTime gives each test its own uid, and so its own session on the server.
		return "u" + System.nanoTime();
	}

	/** The owner's session, made by the owner's first login, and a staff member serving it. */
	static Peer staffFor(String uid) throws Exception {
		// The owner's login makes the session; disconnecting leaves the owner's app free to log in
		// as that uid. Staff member t1 stays connected.
		new Peer("user", new JSONObject().put("uid", uid)).socket.disconnect();
		return new Peer("tel", new JSONObject().put("uid", uid).put("tid", "t1"));
	}

	/** The other side of a session: a plain socket.io client. */
	static class Peer {
		final Socket socket;

		Peer(String act, JSONObject params) throws Exception {
			IO.Options own = new IO.Options();
			// forceNew gives each Peer its own connection, rather than sharing one with the other
			// Peers.
			own.forceNew = true;
			socket = IO.socket("http://api.chat-service.example:8888", own);
			socket.connect();
			call(act, params);
		}

		Object[] call(String event, Object... args) throws InterruptedException {
			// Exactly one acknowledgement is expected, waited for at most 10 s.
			final BlockingQueue<Object[]> answer = new ArrayBlockingQueue<Object[]>(1);
			socket.emit(event, args, new Ack() {
				@Override
				public void call(Object... objects) {
					answer.add(objects);
				}
			});
			Object[] got = answer.poll(10, TimeUnit.SECONDS);
			assertTrue("no answer to " + event, got != null);
			return got;
		}

		BlockingQueue<JSONObject> listen(String event) {
			// Holds up to 10 unread events; past that, add throws on the socket's thread.
			final BlockingQueue<JSONObject> got = new ArrayBlockingQueue<JSONObject>(10);
			socket.on(event, new Emitter.Listener() {
				@Override
				public void call(Object... objects) {
					// Every event listened for must carry a JSONObject as its first argument.
					got.add((JSONObject) objects[0]);
				}
			});
			return got;
		}
	}
}
