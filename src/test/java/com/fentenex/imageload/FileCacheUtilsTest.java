/*
 * Checks the sizes FileCacheUtils produces when scaling, decoding and rounding bitmaps, compared
 * as WxH strings; rounded passes a 10 px radius and -1 for both size limits.
 */
package com.fentenex.imageload;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.fentenex.imageload.CacheConsts.ImageShowType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileCacheUtilsTest extends LoaderTestBase {

	private static Bitmap bitmap(int width, int height) {
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void zoomBringsEachShapeWithinTheLimits() {
		// Both sides scale by the tighter limit: 600x400 into 200x200 uses 200/600, giving 200 by
		// 133.3, truncated to 133.
		assertEquals("200x133", size(FileCacheUtils.getZoomImage(bitmap(600, 400), 200, 200)));
		assertEquals("133x200", size(FileCacheUtils.getZoomImage(bitmap(400, 600), 200, 200)));
		assertEquals("200x200", size(FileCacheUtils.getZoomImage(bitmap(600, 600), 200, 200)));
		// With -1 as the height limit only the width applies, and 600x600 scaled to width 100
		// stays square.
		assertEquals("100x100", size(FileCacheUtils.getZoomImage(bitmap(600, 600), 100, -1)));
		// An image already within the limits keeps its size and is not enlarged.
		assertEquals("150x100", size(FileCacheUtils.getZoomImage(bitmap(150, 100), 200, 200)));
	}

	@Test
	public void largeDecodedImageIsBroughtWithin800() throws Exception {
		// A 1000x1000 file decodes to at most 800 on a side.
		assertEquals("800x800", size(FileCacheUtils.getDecodeImage(
				pngFile("big.png", 1000, 1000).getPath())));
	}

	@Test
	public void equalityScalesTheLongSideTo300AndTheShortSideToAtLeast120() {
		// Not proportional: 600x200 gets its long side set to 300 and its short side raised from
		// 100 to the minimum of 120.
		assertEquals("300x120", size(rounded(null, bitmap(600, 200), ImageShowType.IMAGE_CORNER_EQUALITY)));
		assertEquals("120x300", size(rounded(null, bitmap(100, 400), ImageShowType.IMAGE_CORNER_EQUALITY)));
		assertEquals("300x300", size(rounded(null, bitmap(100, 100), ImageShowType.IMAGE_CORNER_EQUALITY)));
	}

	@Test
	public void centerCropTakesTheViewsAspectOrASquare() {
		ImageView view = new ImageView(app);
		view.layout(0, 0, 100, 50);
		// A laid-out 100x50 view gives a 2:1 crop, so 600x400 becomes 600x300; without a view the
		// crop is a square on the short side.
		assertEquals("600x300", size(rounded(view, bitmap(600, 400), ImageShowType.IMAGE_CORNER_CENTERCROP)));
		assertEquals("400x400", size(rounded(null, bitmap(600, 400), ImageShowType.IMAGE_CORNER_CENTERCROP)));
		assertEquals("300x300", size(rounded(null, bitmap(300, 500), ImageShowType.IMAGE_CORNER_CENTERCROP)));
	}

	private static Bitmap rounded(ImageView view, Bitmap bitmap, ImageShowType showType) {
		return FileCacheUtils.getRoundedCornerBitmap(view, bitmap, 10, -1, -1, showType);
	}
}
