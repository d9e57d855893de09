/*
 * Runs the real loader against the urls given on the command line, one at a time, printing each
 * listener callback and then the size of the bitmap left in the view. Each url gets a fresh
 * ImageView and its own done flag, and the wait for onResult is capped before moving to the next
 * url. Nothing is asserted, so a failed load only shows in the output.
 */
package com.fentenex.imageload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Loads each space-separated http:// or file:// URL into its own ImageView and prints what the
 * listener hears. Robolectric is the Android host; run it with
 * mvn -q test -Dtest=LoadImageExample -Durls="URL URL ..."
 */
@RunWith(RobolectricTestRunner.class)
public class LoadImageExample {

	@Test
	public void loadEachUrl() throws InterruptedException {
		// As on a device: the cache goes to the application's external cache dir.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		LoadUtils.init(app);
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.setMaxWidth(200).setMaxHeight(200).setRoundPx(10).build();
		// After trim, splitting on runs of whitespace gives one empty string when no urls are set,
		// which the check below skips.
		for (String url : System.getProperty("urls", "").trim().split("\\s+")) {
			if (url.isEmpty()) {
				continue;
			}
			ImageView imageView = new ImageView(app);
			// A one-element array lets the anonymous listener set the flag, since a captured local
			// must be effectively final.
			final boolean[] done = new boolean[1];
			LoadUtils.getInstance().loadImage(imageView, url, options,
					new LoadUtils.LoadImageListener() {
						@Override
						public void onStart(ImageView view, String url) {
							System.out.println("onStart " + url);
						}

						@Override
						public void onProcessChange(ImageView view, String url,
								long total, long current) {
							System.out.println("onProcessChange " + current + "/" + total);
						}

						@Override
						public void onResult(ImageView view, String url,
								boolean isSuccess, Bitmap bitmap) {
							System.out.println("onResult success=" + isSuccess
									+ (bitmap == null ? "" : " bitmap "
											+ bitmap.getWidth() + "x" + bitmap.getHeight()));
							done[0] = true;
						}
					});
			// Results reach the view through the main looper's Handler.
			for (int i = 0; i < 3000 && !done[0]; i++) {
				// Each pass runs the main looper's queued messages; 3000 passes of 10 ms cap the
				// wait at about 30 seconds.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			// No drawable, or one that is not a BitmapDrawable, is reported as nothing shown.
			if (imageView.getDrawable() instanceof BitmapDrawable) {
				Bitmap shown = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
				System.out.println("shown " + shown.getWidth() + "x" + shown.getHeight());
			} else {
				System.out.println("shown nothing");
			}
		}
	}
}
