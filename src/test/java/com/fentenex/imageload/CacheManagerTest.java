/*
 * Checks CacheManager's disk entries per CacheFileType and its removal of decoded bitmaps, using a
 * PNG in the app cache folder and the counting server from LoaderTestBase. The disk test adds
 * files by path, by stream and by writing straight to the target path, then finds, copies, lists
 * and deletes them; the memory test loads urls through LoadUtils and checks whether a later load
 * completes at once or must wait for the looper.
 */
package com.fentenex.imageload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.fentenex.imageload.CacheConsts.CacheFileType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest extends LoaderTestBase {
	private static final CacheFileType FILE = CacheFileType.FILE;

	@Test
	public void diskCacheAddsFindsCopiesListsAndDeletesFiles() throws Exception {
		File source = pngFile("source.png", 10, 10);
		byte[] bytes = Files.readAllBytes(source.toPath());
		assertTrue(CacheManager.addCacheFile("key-a", source.getPath(), FILE));
		assertTrue(CacheManager.addCacheFile("key-b", new ByteArrayInputStream(bytes), FILE));
		// A file written directly to the path from getTargetCacheFilePath counts as an entry:
		// key-c is found later and counted among the three.
		try (OutputStream out = new FileOutputStream(
				CacheManager.getTargetCacheFilePath("key-c", FILE))) {
			out.write(bytes);
		}
		// An empty key is refused.
		assertFalse(CacheManager.addCacheFile("", source.getPath(), FILE));
		assertNull(CacheManager.getCacheFilePath("key-none", FILE));

		File copy = new File(app.getCacheDir(), "copy/b.png");
		assertTrue(CacheManager.copyCacheFile("key-b", FILE, copy.getPath()));
		assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
		assertEquals(3, CacheManager.getCacheFileList(FILE).size());

		assertTrue(CacheManager.deleteCache("key-a", FILE));
		assertNull(CacheManager.getCacheFilePath("key-a", FILE));
		assertNotNull(CacheManager.getCacheFilePath("key-c", FILE));
		assertEquals(2, CacheManager.getCacheFileList(FILE).size());

		assertTrue(CacheManager.deleteCacheList(FILE));
		// Once the type's entries are deleted, the list comes back null rather than empty.
		assertNull(CacheManager.getCacheFileList(FILE));
	}

	@Test
	public void clearDiscCacheEmptiesEveryType() throws Exception {
		File source = pngFile("source.png", 10, 10);
		for (CacheFileType type : CacheFileType.values()) {
			assertTrue(CacheManager.addCacheFile("key", source.getPath(), type));
		}
		CacheManager.clearDiscCache();
		for (CacheFileType type : CacheFileType.values()) {
			assertNull(CacheManager.getCacheFilePath("key", type));
		}
	}

	@Test
	public void memoryBitmapsAreRemovedByKeyAndCleared() throws Exception {
		String local = "file://" + pngFile("local.png", 300, 300).getPath();
		String remote = url("/600x400.png");
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.setRoundPx(10).setMaxWidth(100).setMaxHeight(100).build();
		for (String url : new String[] {local, remote}) {
			await(load(url, options)::done);
			// The radius and size arguments match the options, round 10 and 100 by 100, so the
			// same memory entry is removed; the reload then waits, but the load after it completes
			// at once.
			loader.removeMemoryBitmap(url, CacheFileType.IMAGE_IMPORTANCE, 10, 100, 100);
			await(load(url, options)::done);
			assertTrue(load(url, options).done());
			// After deleteCacheBitmap the load is again not instant; only the remote url reaches
			// the server, and across its reloads it is fetched twice in all.
			CacheManager.deleteCacheBitmap(url, CacheFileType.IMAGE_IMPORTANCE, 10, 100, 100);
			Recorder reload = load(url, options);
			assertFalse(reload.done());
			await(reload::done);
		}
		assertEquals(2, requests.get());

		assertTrue(load(remote, options).done());
		// clearMemoryCache drops the decoded bitmap, so the same load no longer completes before
		// the looper runs.
		CacheManager.clearMemoryCache(app);
		assertFalse(load(remote, options).done());
	}

	private Recorder load(String url, DisplayImageOptions options) {
		Recorder recorder = new Recorder();
		loader.loadImage(new ImageView(app), url, options, recorder);
		return recorder;
	}
}
