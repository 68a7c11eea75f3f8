/*
 * Tests of sending and playing pictures and voice notes in the owner's chat. Before each test a
 * staff Peer is made and the chat is opened with only a uid; after each one the app is closed.
 * Pictures go from the camera button through ImagesSelectorActivity and back into
 * MainActivity.onActivityResult; voice notes are driven by touches on the speak button. A Peer
 * listening for "P" or "A" checks what arrives, and "C" fetches a stored note's bytes.
 */
package com.belnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevio.client.R;
import com.zfdang.multiple_images_selector.ImagesSelectorActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Pictures and voice notes, from the owner's chat opened through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	private final String uid = TestApp.uid();
	private TestApp app;
	private TestApp.Peer staff;

	@Before
	public void open() throws Exception {
		staff = TestApp.staffFor(uid);
		app = new TestApp().open("{\"uid\":\"" + uid + "\"}");
	}

	@After
	public void close() {
		app.close();
	}

	/** The picker's answer, handed back to MainActivity as the system would. */
	private void pickerAnswers(Intent picked) {
		// Takes the intent the chat started and delivers picked as its OK result, so
		// onActivityResult gets the request code that was used when it was started.
		shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivity(), Activity.RESULT_OK, picked);
	}

	private void pickerAnswers(String path) {
		// Wraps a single path in the "selector_results" list that onActivityResult reads.
		pickerAnswers(new Intent().putStringArrayListExtra("selector_results", new ArrayList<String>(Arrays.asList(path))));
	}

	/** Camera button, the picker's first picture, and what the other side hears of it. */
	private JSONObject sendPicture() throws Exception {
		BlockingQueue<JSONObject> heard = staff.listen("P");
		// Writes a 300x200 PNG into the public pictures folder, so the picker lists it as its
		// first image.
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs();
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", new File(pictures, "car.png"));
		app.click(R.id.chat_b_camera);
		Intent started = shadowOf(app.activity).peekNextStartedActivity();
		assertEquals(ImagesSelectorActivity.class.getName(), started.getComponent().getClassName());
		ImagesSelectorActivity picker = Robolectric.buildActivity(ImagesSelectorActivity.class, started).setup().get();
		ListView images = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		// A click on the first item finishes the picker, whose result intent is then handed back
		// to the chat.
		images.performItemClick(null, 0, 0);
		assertTrue(picker.isFinishing());
		pickerAnswers(shadowOf(picker).getResultIntent());
		return app.hear(heard);
	}

	@Test
	public void aPickedPictureIsUploadedShownAndSent() throws Exception {
		JSONObject message = sendPicture();
		// "c" is the upload path plus "|300,200", the size read by the bounds-only decode; "a" is
		// the thumbnail URL.
		assertTrue(message.getString("c"), message.getString("c").matches("/upload/\\w+\\.png\\|300,200"));
		assertTrue(message.getString("a"), message.getString("a").matches("http://doc.chat-service.example/upload/\\w+_thumb.png"));
		assertEquals("picture\n", app.rows());
	}

	@Test
	public void aMissingNamelessOrUnreadablePictureIsRefused() throws Exception {
		app.click(R.id.chat_b_camera);
		// A path that does not exist; step() runs the posted work so that the error text shows.
		pickerAnswers("/none/car.png");
		app.step();
		assertTrue(app.shows("图片不存在!"));

		// A real PNG with no file extension gets a different error, and no row is added.
		File nameless = new File(System.getProperty("java.io.tmpdir"), "car" + System.nanoTime());
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", nameless);
		app.click(R.id.chat_b_camera);
		pickerAnswers(nameless.getPath());
		app.step();
		assertTrue(app.shows("图片错误!"));
		assertEquals("", app.rows());

		// Text bytes under a .png name; the test waits until the activity's content view holds
		// exactly one child.
		File unreadable = new File(System.getProperty("java.io.tmpdir"), "car" + System.nanoTime() + ".png");
		Files.write(unreadable.toPath(), "no picture".getBytes("US-ASCII"));
		app.click(R.id.chat_b_camera);
		pickerAnswers(unreadable.getPath());
		final ViewGroup content = app.view(android.R.id.content);
		app.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return content.getChildCount() == 1;
			}
		});
	}

	@Test
	public void tappingAPictureOpensTheViewerAtItAndAFlingMovesOn() throws Exception {
		JSONObject mine = sendPicture();
		// Strips the host to get a path, then has staff send that picture back at size 120,80,
		// giving two picture rows.
		String thumb = mine.getString("a").replace("http://doc.chat-service.example", "");
		staff.call("P", UUID.randomUUID().toString(), thumb + "|120,80", mine.getString("a"));
		app.waitForRow("picture\npicture");

		app.row(0).findViewById(R.id.content).performClick();
		Intent shown = shadowOf(app.activity).getNextStartedActivity();
		// Tapping row 0 opens PhotoActivity at index 0 with both pictures in its list.
		assertEquals(0, shown.getIntExtra("index", -1));
		assertEquals(2, shown.getStringArrayExtra("list").length);
		PhotoActivity viewer = Robolectric.buildActivity(PhotoActivity.class, shown).setup().get();
		final ImageView photo = (ImageView) viewer.findViewById(R.id.photo_image);
		waitForWidth(photo, 300);

		long t = SystemClock.uptimeMillis();
		// The finger moves from x 250 to 50 within 40 ms, a leftward fling with negative
		// velocityX, so the viewer moves to index 1, the 120-pixel-wide picture.
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 200, 0));
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 200, 0));
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 200, 0));
		waitForWidth(photo, 120);
	}

	/**
	 * Polls because ImageLoader sets the bitmap asynchronously.
	 */
	private void waitForWidth(final ImageView photo, final int width) {
		app.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return photo.getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == width;
			}
		});
	}

	/**
	 * Touches the speak button at x 10; a negative y lies above the button.
	 */
	private void touchSpeak(int action, float y) {
		long t = SystemClock.uptimeMillis();
		app.view(R.id.chat_b_speak).dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
	}

	@Test
	public void holdingSpeakRecordsAndReleasingSendsTheNote() throws Exception {
		BlockingQueue<JSONObject> heard = staff.listen("A");
		app.click(R.id.chat_b_speaker);
		// Pressing shows the recording overlay; after 1300 ms of real time, release sends the
		// note.
		touchSpeak(MotionEvent.ACTION_DOWN, 10);
		assertEquals(View.VISIBLE, app.view(R.id.chat_speak_view).getVisibility());
		app.idle(1300);
		touchSpeak(MotionEvent.ACTION_UP, 10);
		JSONObject note = app.hear(heard);
		// "a" is 1 after the 1300 ms hold, and the row reads "1 '".
		assertEquals(1, note.getInt("a"));
		byte[] bytes = (byte[]) staff.call("C", note.getString("i"))[0];
		// Bytes fetched from the server through "C" start with the AMR header, and there are more
		// than 6 + 650 = 656 of them, so audio was recorded beyond the header.
		assertEquals("#!AMR\n", new String(bytes, 0, 6, "US-ASCII"));
		assertTrue(bytes.length > 6 + 13 * 50);
		assertEquals("1 '\n", app.rows());
		assertEquals(View.GONE, app.view(R.id.chat_speak_view).getVisibility());
	}

	@Test
	public void aShortDraggedAwayOrUnrecordableNoteIsNotSent() throws Exception {
		app.click(R.id.chat_b_speaker);
		// An immediate release cancels the note with the too-short text.
		touchSpeak(MotionEvent.ACTION_DOWN, 10);
		touchSpeak(MotionEvent.ACTION_UP, 10);
		app.step();
		assertTrue(app.shows("时间太短,已取消!"));

		touchSpeak(MotionEvent.ACTION_DOWN, 10);
		app.idle(800);
		// Dragging to y -60 after 800 ms cancels; the release that follows sends nothing.
		touchSpeak(MotionEvent.ACTION_MOVE, -60);
		app.step();
		assertTrue(app.shows("发送已取消"));
		touchSpeak(MotionEvent.ACTION_UP, -60);

		// With the permission denied, pressing shows no overlay; the empty row list confirms that
		// none of the three attempts was sent.
		shadowOf(app.activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		touchSpeak(MotionEvent.ACTION_DOWN, 10);
		assertEquals(View.GONE, app.view(R.id.chat_speak_view).getVisibility());
		touchSpeak(MotionEvent.ACTION_UP, 10);
		app.idle(300);
		assertEquals("", app.rows());
	}

	private int textColor(int row) {
		return ((TextView) app.row(row).findViewById(R.id.text)).getCurrentTextColor();
	}

	/** Taps the note in the row; it plays, then shows stopped again once the speaker is done. */
	private void playsToTheEnd(final int row) {
		app.row(row).findViewById(R.id.content).performClick();
		app.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return textColor(row) == 0xffffffff;
			}
		});
		app.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return textColor(row) == 0xff000000;
			}
		});
	}

	@Test
	public void aNotePlaysFromTheCacheOrIsFetchedFirst() throws Exception {
		// Records about 1.1 s and plays the note the app itself just recorded.
		app.click(R.id.chat_b_speaker);
		touchSpeak(MotionEvent.ACTION_DOWN, 10);
		app.idle(1100);
		touchSpeak(MotionEvent.ACTION_UP, 10);
		playsToTheEnd(0);

		// An AMR header followed by 100 identical 13-byte frames.
		ByteArrayOutputStream amr = new ByteArrayOutputStream();
		amr.write("#!AMR\n".getBytes("US-ASCII"));
		for (int i = 0; i < 100; i++) {
			amr.write(new byte[] {0x04, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		}
		// Staff sends the note with duration 2, so the row reads "2 '" and the app fetches the
		// audio before playing it.
		staff.call("A", UUID.randomUUID().toString(), 2, amr.toByteArray());
		app.waitForRow("2 '");
		playsToTheEnd(1);
	}
}
