/*
 * Shows a list of image URIs passed in the "list" extra, starting at "index" (0 if absent), and
 * steps through them with horizontal flings. onTouchEvent feeds every touch to the
 * GestureDetector, whose onFling moves index by one and redisplays through the shared ImageLoader.
 */
package com.belnevio;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.belnevio.client.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows the chat's pictures one at a time (extras "list" and "index"); a fling moves to the next
 * or previous one.
 */
public class PhotoActivity extends Activity {
	private String[] list;
	private int index;
	private ImageView image;
	private GestureDetector gestures;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo);
		image = (ImageView) findViewById(R.id.photo_image);
		list = getIntent().getStringArrayExtra("list");
		index = getIntent().getIntExtra("index", 0);
		gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A negative velocityX (a fling to the left) advances. With two images, a left
				// fling from 0 goes to 1; another left fling computes 2, which is not below the
				// length, so nothing changes.
				int next = velocityX < 0 ? index + 1 : index - 1;
				if (next >= 0 && next < list.length) {
					index = next;
					display();
				}
				// Reports the fling as handled even when it falls out of range.
				return true;
			}
		});
		display();
	}

	private void display() {
		// Loads asynchronously; index must be a valid position in list.
		ImageLoader.getInstance().displayImage(list[index], image);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches the detector does not consume fall through to the default handling.
		return gestures.onTouchEvent(event) || super.onTouchEvent(event);
	}
}
