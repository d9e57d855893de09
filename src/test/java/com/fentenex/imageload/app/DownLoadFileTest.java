/*
 * Exercises LoadUtils.downLoadFile through the public IHttpProcessNotify callback, with targets
 * under the app cache folder's downloads directory. The tests cover a download with progress, a
 * download into the cache by type, empty urls, local paths and existing targets that need no
 * request, several callers sharing one running download, and failures that must leave no file.
 */
package com.fentenex.imageload.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fentenex.imageload.CacheConsts.CacheFileType;
import com.fentenex.imageload.CacheManager;
import com.fentenex.imageload.IHttpProcessNotify;
import com.fentenex.imageload.LoaderTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Downloads as an app outside the library's package makes them. */
@RunWith(RobolectricTestRunner.class)
public class DownLoadFileTest extends LoaderTestBase {

	/** Records what an IHttpProcessNotify hears. */
	static class Notify implements IHttpProcessNotify {
		final List<Long> progress = new ArrayList<Long>();
		long total;
		File file;
		/**
		 * Holds the url followed by the message, so the failure test can check it starts with the
		 * url as given.
		 */
		String failure;

		@Override
		public void onSuccess(String url, File file) {
			this.file = file;
		}

		@Override
		public void onFailed(String url, Exception exception, String exMsg) {
			failure = url + ": " + exMsg;
		}

		@Override
		public void onProcessChange(String url, long totalSize, long currentSize) {
			total = totalSize;
			progress.add(currentSize);
		}

		/**
		 * Either result ends the wait; each test then checks the other one stays unset where it
		 * matters.
		 */
		boolean done() {
			return file != null || failure != null;
		}
	}

	private File target(String name) {
		return new File(app.getCacheDir(), "downloads/" + name);
	}

	@Test
	public void fileIsDownloadedWithProgress() throws Exception {
		Notify notify = new Notify();
		loader.downLoadFile(url("/300x200.png"), target("a.png").getPath(), notify);
		await(notify::done);
		assertEquals(target("a.png"), notify.file);
		assertArrayEquals(png(300, 200), Files.readAllBytes(notify.file.toPath()));
		// The last progress value equals the reported total, the server's Content-Length.
		assertEquals(Long.valueOf(notify.total), notify.progress.get(notify.progress.size() - 1));

		String cached = url("/cache/300x200.png");
		Notify intoCache = new Notify();
		loader.downLoadFile(cached, CacheFileType.FILE, intoCache);
		await(intoCache::done);
		// Downloading by cache type writes to the same path CacheManager then reports for that
		// url.
		assertEquals(CacheManager.getCacheFilePath(cached, CacheFileType.FILE),
				intoCache.file.getPath());

		Notify empty = new Notify();
		loader.downLoadFile("", target("b.png").getPath(), empty);
		// An empty url fails synchronously: the failure is set without idling the looper, and no
		// request is made.
		assertNotNull(empty.failure);
		assertEquals(2, requests.get());
	}

	@Test
	public void localPathsAndFilesAlreadyThereNeedNoRequest() throws Exception {
		Notify local = new Notify();
		loader.downLoadFile("/sdcard/file.bin", target("c.bin").getPath(), local);
		// A path without a scheme is treated as a local file: the callback gets that path itself,
		// synchronously, not the target.
		assertEquals(new File("/sdcard/file.bin"), local.file);

		File existing = target("d.png");
		existing.getParentFile().mkdirs();
		Files.write(existing.toPath(), png(10, 10));
		Notify reused = new Notify();
		// An existing target is reported without a request, though it holds a 10x10 image rather
		// than the 300x200 one at the url.
		loader.downLoadFile(url("/300x200.png"), existing.getPath(), reused);
		assertEquals(existing, reused.file);
		assertEquals(0, requests.get());
	}

	@Test
	public void callersOfARunningDownloadJoinIt() throws Exception {
		String url = url("/300x200.png");
		gate = new CountDownLatch(1);
		Notify first = new Notify();
		Notify second = new Notify();
		// A null callback is accepted; all four calls made while the gate holds the request share
		// it, so both callbacks get the same file.
		loader.downLoadFile(url, target("e.png").getPath(), null);
		loader.downLoadFile(url, target("e.png").getPath(), first);
		loader.downLoadFile(url, target("e.png").getPath(), second);
		loader.downLoadFile(url, target("e.png").getPath(), null);
		gate.countDown();
		await(() -> first.done() && second.done());
		assertEquals(first.file, second.file);
		assertEquals(1, requests.get());
	}

	@Test
	public void failedDownloadReportsAndLeavesNoFile() throws Exception {
		for (String url : Arrays.asList(url("/missing.png"), refusedUrl("/300x200.png"),
				refusedUrl("/300x200.png").replace("http://", "https://"))) {
			Notify notify = new Notify();
			loader.downLoadFile(url, target("f.png").getPath(), notify);
			await(notify::done);
			// Each message starts with the url exactly as passed, https included.
			assertTrue(notify.failure, notify.failure.startsWith(url));
			assertNull(notify.file);
			// Whether the server answered 404 or nothing listened, no file is left at the target.
			assertFalse(target("f.png").exists());
		}
	}
}
