/*
 * Robolectric tests of the staff app, where the openChat params carry a tid besides the uid. An
 * owner Peer logs in with the uid before each test. The tests check which tid may reply, that the
 * first reply reaches the page once through window.answer, and that a coupon card follows the
 * claim state the owner sets with "SETC".
 */
package com.belnevio;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belnevio.client.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;

/** The staff app (package com.belnevio.wv), run by the build's second test execution. */
@RunWith(RobolectricTestRunner.class)
public class StaffAppTest {
	private final String uid = TestApp.uid();
	private TestApp app;
	private TestApp.Peer owner;

	@Before
	public void ownerStarts() throws Exception {
		// The owner's login comes first, before the staff opens the chat.
		owner = new TestApp.Peer("user", new JSONObject().put("uid", uid));
	}

	@After
	public void close() {
		app.close();
	}

	private TestApp open(String tid) {
		return new TestApp().open("{\"uid\":\"" + uid + "\",\"tid\":\"" + tid + "\"}");
	}

	@Test
	public void staffLogsInToTheOwnersSessionAndOthersOnlyBrowse() throws Exception {
		owner.call("T", UUID.randomUUID().toString(), "hi from owner");
		app = open("t1");
		// Confirms the staff build is the one under test.
		assertEquals("com.belnevio.wv", app.activity.getPackageName());
		app.waitForRow("hi from owner");
		// The owner's message uses row type 1.
		assertEquals(1, app.list().getAdapter().getItemViewType(0));
		assertEquals(View.VISIBLE, app.view(R.id.chat_bar).getVisibility());
		app.close();

		// t2 also logs in as staff first; opened as t2, the chat bar is hidden and the right
		// buttons leave the layer in place, so t2 can only read.
		new TestApp.Peer("tel", new JSONObject().put("uid", uid).put("tid", "t2")).socket.disconnect();
		app = open("t2");
		app.waitForRow("hi from owner");
		assertEquals(View.GONE, app.view(R.id.chat_bar).getVisibility());
		app.click(R.id.chat_b_right);
		app.click(R.id.chat_b_right2);
		assertEquals(1, ((ViewGroup) app.view(R.id.add_view)).getChildCount());
	}

	private void send(String text) {
		((EditText) app.view(R.id.chat_input)).setText(text);
		app.click(R.id.chat_b_send);
	}

	@Test
	public void theFirstReplyTellsThePageOnce() throws Exception {
		BlockingQueue<JSONObject> heard = owner.listen("T");
		app = open("t1");
		// Read once the chat is open; later page calls carry this id.
		int session = app.activity.chatObject.sessionId;
		send("hello");
		// The first reply calls window.answer with the session.
		assertEquals("window.answer(" + session + ")", app.lastJs());
		assertEquals("hello", app.hear(heard).getString("c"));

		app.click(R.id.chat_b_right);
		assertEquals("window.chatFunction(0, " + session + ");", app.lastJs());
		// The chat still exists, so "{}" only shows it again.
		app.page.openChat("{}");
		send("again");
		assertEquals("again", app.hear(heard).getString("c"));
		// The last script call is still chatFunction, so the second reply does not call answer.
		assertEquals("window.chatFunction(0, " + session + ");", app.lastJs());
	}

	@Test
	public void aCouponCardShowsWhetherTheOwnerClaimedIt() throws Exception {
		BlockingQueue<JSONObject> heard = owner.listen("M");
		app = open("t1");
		// The page sends a coupon through the bridge; the card shows it as not yet claimed.
		app.page.sendCoupon("c7", "50");
		app.waitForRow("￥50 未领取");
		// The owner marks the coupon message "1", as claimed, by its id.
		owner.call("SETC", app.hear(heard).getString("i"), "1");

		// Closing and reopening builds a new chat whose history shows the claimed card; the second
		// right button then leaves the layer in place.
		app.click(R.id.chat_b_left);
		app.page.openChat("{\"uid\":\"" + uid + "\",\"tid\":\"t1\"}");
		app.waitForRow("￥50 车主已领取");
		app.click(R.id.chat_b_right2);
		assertEquals(1, ((ViewGroup) app.view(R.id.add_view)).getChildCount());
	}
}
