/*
 * Drives LoadUtils.loadImage against the counting image server and checks what each listener
 * hears, what each view ends up showing and how many requests were made. A load counts as served
 * from memory when its Recorder is done right after loadImage returns, before the looper has run;
 * otherwise await idles the looper until the result is posted. Placeholders are told apart by the
 * resource id the view's drawable was created from.
 */
package com.fentenex.imageload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import com.fentenex.imageload.CacheConsts.CacheFileType;
import com.fentenex.imageload.CacheConsts.ImageShowType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoadImageTest extends LoaderTestBase {
	/**
	 * Three distinct framework drawables serve as the before, failed and empty placeholders so
	 * shownResId can tell them apart.
	 */
	private static final int BEFORE = android.R.drawable.ic_menu_gallery;
	private static final int FAILED = android.R.drawable.ic_dialog_alert;
	private static final int EMPTY = android.R.drawable.ic_delete;

	private ImageView view() {
		return new ImageView(app);
	}

	private Recorder load(ImageView view, String url, DisplayImageOptions options) {
		Recorder recorder = new Recorder();
		loader.loadImage(view, url, options, recorder);
		return recorder;
	}

	private static DisplayImageOptions.Builder options() {
		return new DisplayImageOptions.Builder();
	}

	@Test
	public void httpImageIsDownloadedIntoTheDiskCacheResizedAndShown() throws Exception {
		ImageView view = view();
		String url = url("/a/600x400.png");
		Recorder recorder = load(view, url, options().setBeforeLoadingResId(BEFORE)
				.setMaxWidth(200).setMaxHeight(200).setRoundPx(10).build());
		// onStart and the before placeholder happen inside loadImage, before any download.
		assertEquals(1, recorder.starts);
		assertEquals(BEFORE, shownResId(view));
		await(recorder::done);
		assertTrue(recorder.success);
		// The listener gets the decoded bitmap at full size, while the view gets it scaled by
		// 200/600 to 200x133.
		assertEquals("600x400", size(recorder.bitmap));
		assertEquals("200x133", size(shown(view)));
		// The last progress value equals the PNG's byte length because the server sends it as
		// Content-Length and the whole body is read.
		assertEquals(Long.valueOf(png(600, 400).length),
				recorder.progress.get(recorder.progress.size() - 1));
		assertNotNull(CacheManager.getCacheFilePath(url, CacheFileType.IMAGE_IMPORTANCE));

		ImageView other = view();
		Recorder second = new Recorder();
		// The overload with resource id, listener, radius and show type returns true when it
		// starts a load; the new path costs a second request.
		assertTrue(loader.loadImage(other, url("/b/300x200.png"), BEFORE, second, 10,
				ImageShowType.IMAGE_SCALE_NORMAL));
		await(second::done);
		assertEquals("300x200", size(shown(other)));
		assertEquals(2, requests.get());
	}

	@Test
	public void localImageIsLoadedWithoutARequest() throws Exception {
		File file = pngFile("local.png", 300, 600);
		ImageView view = view();
		Recorder recorder = load(view, "file://" + file.getPath(),
				options().setMaxWidth(100).setMaxHeight(100).build());
		await(recorder::done);
		assertTrue(recorder.success);
		// 300x600 within 100x100 is scaled by 100/600, giving 50x100.
		assertEquals("50x100", size(shown(view)));

		ImageView missing = view();
		Recorder absent = load(missing, "file://" + file.getPath() + ".gone",
				options().setEmptyLoadingResId(EMPTY).build());
		await(absent::done);
		assertFalse(absent.success);
		assertEquals(EMPTY, shownResId(missing));
		assertEquals(0, requests.get());
	}

	@Test
	public void repeatLoadIsServedFromMemoryAtOnce() throws Exception {
		String url = url("/600x400.png");
		DisplayImageOptions options = options().build();
		await(load(view(), url, options)::done);

		ImageView view = view();
		Recorder again = load(view, url, options);
		// A memory hit completes inside loadImage, with no looper run.
		assertTrue(again.done());
		assertTrue(again.success);
		assertNotNull(shown(view));

		// setLoadCache(true) answers from memory only: the cached url completes at once, while an
		// uncached one is still not done after the looper runs and sends no request.
		DisplayImageOptions memoryOnly = options().setLoadCache(true).build();
		assertTrue(load(view(), url, memoryOnly).done());
		Recorder notCached = load(view(), url("/other/600x400.png"), memoryOnly);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(notCached.done());
		assertEquals(1, requests.get());
	}

	@Test
	public void afterMemoryIsClearedTheDiskCacheServesWithoutARequest() throws Exception {
		String url = url("/600x400.png");
		await(load(view(), url, options().build())::done);
		CacheManager.clearMemoryCache(app);

		ImageView view = view();
		Recorder recorder = load(view, url, options().build());
		// With memory cleared the load is not instant, but it completes from disk without another
		// request.
		assertFalse(recorder.done());
		await(recorder::done);
		assertTrue(recorder.success);
		assertEquals("600x400", size(shown(view)));
		assertEquals(1, requests.get());
	}

	@Test
	public void emptyUrlShowsTheEmptyPlaceholderAndFails() {
		for (String url : Arrays.asList("", null)) {
			ImageView view = view();
			Recorder recorder = new Recorder();
			// An empty or null url makes loadImage return false, report failure at once without
			// onStart, and show the empty placeholder even though before and failed are set.
			assertFalse(loader.loadImage(view, url, options().setBeforeLoadingResId(BEFORE)
					.setFailedLoadingResId(FAILED).setEmptyLoadingResId(EMPTY).build(), recorder));
			assertFalse(recorder.success);
			assertEquals(0, recorder.starts);
			assertEquals(EMPTY, shownResId(view));
		}
	}

	@Test
	public void failedDownloadShowsTheFailedPlaceholder() throws Exception {
		for (String url : Arrays.asList(url("/missing.png"), refusedUrl("/600x400.png"))) {
			ImageView view = view();
			Recorder recorder = load(view, url, options().setBeforeLoadingResId(BEFORE)
					.setFailedLoadingResId(FAILED).setEmptyLoadingResId(EMPTY).build());
			await(recorder::done);
			assertFalse(recorder.success);
			assertEquals(FAILED, shownResId(view));
		}
	}

	@Test
	public void placeholdersFallBackInTheirOrder() throws Exception {
		String missingFile = "file://" + new File(app.getCacheDir(), "none.png").getPath();
		String missingUrl = url("/missing.png");
		// Order: an empty url or missing local file shows EMPTY, else FAILED, else BEFORE; a
		// failed download never uses EMPTY and falls from FAILED straight to BEFORE.
		assertEquals(EMPTY, placeholder("", BEFORE, FAILED, EMPTY));
		assertEquals(FAILED, placeholder("", BEFORE, FAILED, 0));
		assertEquals(BEFORE, placeholder("", BEFORE, 0, 0));
		assertEquals(EMPTY, placeholder(missingFile, BEFORE, FAILED, EMPTY));
		assertEquals(FAILED, placeholder(missingFile, BEFORE, FAILED, 0));
		assertEquals(BEFORE, placeholder(missingFile, BEFORE, 0, 0));
		assertEquals(FAILED, placeholder(missingUrl, BEFORE, FAILED, EMPTY));
		assertEquals(BEFORE, placeholder(missingUrl, BEFORE, 0, EMPTY));
	}

	private int placeholder(String url, int before, int failed, int empty) throws Exception {
		ImageView view = view();
		Recorder recorder = load(view, url, options().setBeforeLoadingResId(before)
				.setFailedLoadingResId(failed).setEmptyLoadingResId(empty).build());
		await(recorder::done);
		return shownResId(view);
	}

	@Test
	public void viewsWaitingOnOneUrlEachGetTheirOwnDisplayOptions() throws Exception {
		String url = url("/600x400.png");
		// The closed gate holds the one download, so all three views queue on it before a result
		// exists.
		gate = new CountDownLatch(1);
		ImageView scaled = view();
		ImageView equal = view();
		ImageView cropped = view();
		Recorder first = load(scaled, url, options().setMaxWidth(200).setMaxHeight(200).build());
		Recorder second = load(equal, url, options().setRoundPx(10)
				.setShowType(ImageShowType.IMAGE_CORNER_EQUALITY).build());
		Recorder third = load(cropped, url, options()
				.setShowType(ImageShowType.IMAGE_CORNER_CENTERCROP).build());
		gate.countDown();
		await(() -> first.done() && second.done() && third.done());
		// Each view applies its own options to the shared result: 200x133 within 200x200, 300x200
		// for equality with the short side already over 120, and a 400x400 square for a crop with
		// an unlaid-out view, while the listener gets the full 600x400.
		assertEquals("200x133", size(shown(scaled)));
		assertEquals("300x200", size(shown(equal)));
		assertEquals("400x400", size(shown(cropped)));
		assertEquals("600x400", size(third.bitmap));
		assertEquals(1, requests.get());
	}

	@Test
	public void viewAskingWhileTheResultIsHandedOutGetsItsImage() throws Exception {
		String url = url("/600x400.png");
		CountDownLatch handingOut = new CountDownLatch(1);
		CountDownLatch asked = new CountDownLatch(1);
		// The pool thread reads the first view's visibility as it hands the result out.
		ImageView first = new ImageView(app) {
			@Override
			public int getVisibility() {
				// Looper.myLooper() is null only on a thread without a looper, so only the first
				// pool-thread call stalls; the timed wait keeps the test from hanging if the
				// second load never comes.
				if (Looper.myLooper() == null && handingOut.getCount() > 0) {
					handingOut.countDown();
					try {
						asked.await(1, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				return super.getVisibility();
			}
		};
		Recorder firstResult = load(first, url, options().build());
		// The pool thread is now paused mid-handout, so the second load lands in that window and
		// must still get its image.
		assertTrue(handingOut.await(10, TimeUnit.SECONDS));
		ImageView second = view();
		Recorder secondResult = load(second, url, options().build());
		asked.countDown();
		await(() -> firstResult.done() && secondResult.done());
		assertEquals("600x400", size(shown(second)));
	}

	@Test
	public void viewReboundWhileLoadingIsLeftToItsNewImage() throws Exception {
		String slow = url("/slow/600x400.png");
		String cached = url("/cached/300x200.png");
		await(load(view(), cached, options().build())::done);

		gate = new CountDownLatch(1);
		ImageView view = view();
		Recorder rebound = load(view, slow, options().build());
		Recorder waiting = load(view(), slow, options().build());
		// Rebinding the view to the already cached url completes at once while the slow download
		// is still held.
		assertTrue(load(view, cached, options().build()).done());
		gate.countDown();
		await(waiting::done);
		// The superseded load never reports, so success stays null and the view keeps its newer
		// 300x200 image; waiting on the other view ensures the slow download finished first.
		assertNull(rebound.success);
		assertEquals("300x200", size(shown(view)));
	}

	@Test
	public void memoryKeyKeepsRoundAndSizeVariantsApart() throws Exception {
		String url = url("/600x400.png");
		// Radius, max width and max height each change the memory key: every variant misses memory
		// yet comes from disk with no new request, and the original stays an instant hit.
		DisplayImageOptions round10 = options().setRoundPx(10).setMaxWidth(200).build();
		await(load(view(), url, round10)::done);
		for (DisplayImageOptions variant : Arrays.asList(
				options().setRoundPx(20).setMaxWidth(200).build(),
				options().setRoundPx(10).setMaxWidth(100).build(),
				options().setRoundPx(10).setMaxWidth(200).setMaxHeight(50).build())) {
			Recorder recorder = load(view(), url, variant);
			assertFalse(recorder.done());
			await(recorder::done);
		}
		assertTrue(load(view(), url, round10).done());
		assertEquals(1, requests.get());
	}

	@Test
	public void unimportantDownloadIsServedFromMemoryOnItsNextLoad() throws Exception {
		String url = url("/600x400.png");
		DisplayImageOptions unimportant = options().setImportant(false).build();
		await(load(view(), url, unimportant)::done);
		// With setImportant(false) the file goes under IMAGE_UNIMPORTANCE, and the bitmap is still
		// kept in memory for the next load.
		assertNotNull(CacheManager.getCacheFilePath(url, CacheFileType.IMAGE_UNIMPORTANCE));
		assertTrue(load(view(), url, unimportant).done());
	}

	@Test
	public void drawableResourceIsLoadedAndKeptInMemory() {
		ImageView view = view();
		// Resource loads are synchronous: the drawable is shown before loadImage returns, and a
		// second view gets the same Bitmap instance.
		loader.loadImage(view, android.R.drawable.ic_menu_gallery);
		assertNotNull(shown(view));
		ImageView again = view();
		loader.loadImage(again, android.R.drawable.ic_menu_gallery);
		assertSame(shown(view), shown(again));

		ImageView soft = view();
		// With false as the third argument the bitmap is still reused on the next load.
		loader.loadImage(soft, android.R.drawable.ic_delete, false);
		assertNotNull(shown(soft));
		ImageView softAgain = view();
		loader.loadImage(softAgain, android.R.drawable.ic_delete, false);
		assertSame(shown(soft), shown(softAgain));
	}

	@Test
	public void pausedLoaderSkipsLoadsThatMissMemory() throws Exception {
		String url = url("/600x400.png");
		// While paused, a load that misses memory is skipped: loadImage returns false, no callback
		// arrives and nothing is requested.
		loader.pause();
		Recorder skipped = new Recorder();
		assertFalse(loader.loadImage(view(), url, skipped));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(skipped.done());
		assertEquals(0, requests.get());

		loader.resume();
		Recorder resumed = new Recorder();
		assertTrue(loader.loadImage(view(), url, resumed));
		await(resumed::done);
		assertTrue(resumed.success);
	}
}
