/*
 * Maps URLs to cache file paths on disk, decodes cached images, and reshapes bitmaps for display
 * by scaling, cropping and rounding their corners. Each path is built from three parts:
 * getCacheDirectory, a per-type folder from getFileDirByType, and a two-level hashed name from
 * makeFileName. Because of that, the static mContext must be set before any path method runs.
 * getBitmap decodes a cached file through getDecodeImage, which shrinks oversized results with
 * getZoomImage. getRoundedCornerBitmap chains getZoomImage, then a center crop or flexImageView,
 * then an anti-aliased rounded mask.
 */
package com.fentenex.imageload;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class FileCacheUtils {
	private static final String tag = "FileCacheUtils";
	
	/** 圖片的最長邊 */
	private static final int IMAGE_LONG_SIDE = 300;
	/** 圖片的最短邊 */
	private static final int IMAGE_SHORT_SIDE = 120;

	/**
	 * Byte threshold compared against getBitmapsize in getDecodeImage; a decoded image above
	 * 1,048,576 bytes is scaled to fit BITMAP_MAX_WIDTH by BITMAP_MAX_HEIGHT.
	 */
	private static final int BITMAP_MAX_LENGTH = 1024 * 1024;
	private static final int BITMAP_MAX_WIDTH = 800;
	private static final int BITMAP_MAX_HEIGHT = 800;

	/**
	 * Shared by every path method; getCacheDirectory dereferences it, so it must be assigned
	 * before the first lookup.
	 */
	protected static Context mContext;


	/**
	 * When external media is mounted, returns the external cache dir with a trailing separator.
	 * Otherwise, or if building that path throws, it falls back to a relative path made from the
	 * context's class name plus "/cache/".
	 */
	private static String getCacheDirectory() {
        String path = "";
        try {
			path = android.os.Environment.getExternalStorageState()
					.equals(android.os.Environment.MEDIA_MOUNTED) 
					? mContext.getExternalCacheDir().getPath()
							+ File.separator
							: mContext.getClass().getName() + "/cache/";
		} catch (Exception e) {
			path = mContext.getClass().getName() + "/cache/";
			e.printStackTrace();
		}
        
		return path;
	}
	
	/**
	 * 獲取不同文件的本地存儲路徑
	 * 
	 * @param type
	 *            文件類型
	 * @return 目錄路徑
	 */
	protected static String getFileDirByType(CacheConsts.CacheFileType type) {
		// Each listed type gets its own subfolder named by Util.toMD5 of the type's name; any
		// other type lands directly in the cache root.
		switch (type) {
		case VIDEO:
			return getCacheDirectory() + Util.toMD5("VIDEO")
					+ File.separator;

		case VOICE:
			return getCacheDirectory() + Util.toMD5("VOICE")
					+ File.separator;

		case IMAGE_IMPORTANCE:
			return getCacheDirectory()
					+ Util.toMD5("IMAGE_IMPORTANCE") + File.separator;

		case IMAGE_UNIMPORTANCE:
			return getCacheDirectory()
					+ Util.toMD5("IMAGE_UNIMPORTANCE")
					+ File.separator;

		case IMAGE_GIF:
			return getCacheDirectory() + Util.toMD5("IMAGE_GIF")
					+ File.separator;

		case FILE:
			return getCacheDirectory() + Util.toMD5("FILE")
					+ File.separator;

		default:
			return getCacheDirectory();
		}
	}

	/**
	 * 判断文件是否已下載并存儲在本地
	 * 
	 * @param url
	 *            文件链接地址
	 * @return 是否存在
	 */
	protected static boolean isCacheFileExists(String url, CacheConsts.CacheFileType type) {
		
		// Builds the same path as getCacheFilePath but creates no folders; a directory at that
		// path does not count as cached.
		File file = new File(
				getFileDirByType(type) + makeFileName(url));
		
		if (file.exists() && file.isFile()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * 獲取文件大小
	 * @param url
	 *            文件链接地址
	 * @param type
	 * 			       文件類型
	 */
	protected static long getFileSize(String url, CacheConsts.CacheFileType type) {
		File file = new File(
				getFileDirByType(type) + makeFileName(url));
		// File.length gives 0 for a missing file, so an uncached URL reads as size 0.
		return file.length();
	}
	
	protected static boolean isFileExist(String filePath) {
		if (filePath == null) {
			return false;
		}

		File file = new File(filePath);

		return isFileExist(file);
	}

	/**
	 * The argument must be non-null here; only the String overload checks for null.
	 */
	protected static boolean isFileExist(File file) {

		if (file.exists() && file.isFile()) {
			return true;
		}

		return false;
	}

	/**
	 * Returns null when the file is missing or cannot be decoded, as decided by getDecodeImage.
	 */
	protected static Bitmap getBitmap(String url, CacheConsts.CacheFileType type) {

		// 从本地获取图片
		return getDecodeImage(getFileDirByType(type)
				+ makeFileName(url));
	}

	/**
	 * 獲取指定文件在本地存儲的路徑
	 * 
	 * @param url
	 *            文件链接地址
	 * @return 文件本地路徑
	 */
	public static String getCacheFilePath(String url, CacheConsts.CacheFileType type) {
		// A null or empty URL returns null before any disk access.
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		String filePath = getFileDirByType(type) + makeFileName(url);
		// The type folder and the two hashed subfolders of the returned path are created here.
		createFolder(new File(filePath).getParent());
		return filePath;
	}

	/**
	 * 生成文件名及其存儲路徑
	 * 
	 * @param url
	 *            文件链接
	 * @return 本地存儲路徑
	 */
	private static String makeFileName(String url) {

		// The first two and next two characters become nested folders. For example, a value
		// starting "ab12" is stored as "ab/12/ab12…". The value must therefore have at least four
		// characters, or substring throws.
		String md5 = Util.toMD5(url);
		String dir1 = md5.substring(0, 2);
		String dir2 = md5.substring(2, 4);

		md5 = dir1 + File.separator + dir2 + File.separator + md5;

		return md5;
	}

	protected static final Bitmap getDecodeImage(String msgImagePath) {
		
		Bitmap bmp = null;
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inDither = false;
		opts.inJustDecodeBounds = false;
		// RGB_565 stores 2 bytes per pixel and drops alpha, so decoded images are opaque.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inInputShareable = true;
		opts.inPurgeable = true;

		File file = new File(msgImagePath);
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			// A missing file leaves fs null, so the method skips decoding and returns null.
			debugMsg(tag, Log.getStackTraceString(e));
		}
		if (fs != null) {
			try {

				bmp = BitmapFactory.decodeStream(fs, null, opts);
				
				// Example: a 1000x800 RGB_565 image is 1,600,000 bytes, which exceeds the limit.
				// getZoomImage then fits it to 800x640.
				if (getBitmapsize(bmp) > BITMAP_MAX_LENGTH) {					
					bmp = getZoomImage(bmp, BITMAP_MAX_WIDTH, BITMAP_MAX_HEIGHT);
				}
			} catch (OutOfMemoryError e) {
				// If decoding itself runs out of memory, bmp stays null. If only the zoom step
				// does, the full-size decoded bitmap is returned.
				debugMsg(tag, Log.getStackTraceString(e));
			} finally {
				try {
					fs.close();
				} catch (IOException e) {
					debugMsg(tag, Log.getStackTraceString(e));
				}
			}
		}
		if (bmp == null) {
			System.gc();
		}
		return bmp;
	}
	
	/**
	 * Needs outWidth and outHeight already filled in options. It takes the smaller rounded ratio.
	 * Example: 1600x1200 with a 400x400 request gives height ratio 3 and width ratio 4, so the
	 * result is 3.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
   }

	protected static Bitmap getBitMapByResId(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();

		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;

		// 運用BitmapFactory
		InputStream is = context.getResources().openRawResource(resId);
		try {
			// The raw resource stream is closed in finally even if decoding throws.
			return BitmapFactory.decodeStream(is, null, opt);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * 縮圖
	 */
	protected static Bitmap getZoomImage(Bitmap bitmap, int maxWidth,
			int maxHeight) {// bitmap:source bitmap maxWidth:the max width
							// maxHeight:the max height

		try {
			// Non-positive limits on both sides mean no scaling at all.
			if (maxWidth <= 0 && maxHeight <= 0) {
				return bitmap;
			}
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			if (width <= maxWidth && height <= maxHeight) {
				return bitmap;
			}
			
			if (width == 0 || height == 0) {
				return null;
			}

			// w and h give how many times each side exceeds its limit. Within the landscape or
			// portrait branch, the larger ratio picks which side is fitted first. The other side
			// is then fitted too if it is still over its limit, keeping the aspect ratio.
			float w = ((float) width / maxWidth);
			float h = ((float) height / maxHeight);
			// 1.先求比率
			if (width > height) {
				if (h > w) {
					if (maxHeight != CacheConsts.INVALID_NUMBER && height > maxHeight) {
						width = (int) (width * ((double) maxHeight / (double) height));
						height = maxHeight;

						if (maxWidth != CacheConsts.INVALID_NUMBER && width > maxWidth) {
							height = (int) (height * ((double) maxWidth / (double) width));
							width = maxWidth;

						}
					}
				} else {
					if (maxWidth != CacheConsts.INVALID_NUMBER && width > maxWidth) {
						height = (int) (height * ((double) maxWidth / (double) width));
						width = maxWidth;

						if (maxHeight != CacheConsts.INVALID_NUMBER && height > maxHeight) {
							width = (int) (width * ((double) maxHeight / (double) height));
							height = maxHeight;
						}
					}
				}

			} else {
				if (w > h) {
					if (maxWidth != CacheConsts.INVALID_NUMBER && width > maxWidth) {
						height = (int) (height * ((double) maxWidth / (double) width));
						width = maxWidth;

						if (maxHeight != CacheConsts.INVALID_NUMBER && height > maxHeight) {
							width = (int) (width * ((double) maxHeight / (double) height));
							height = maxHeight;
						}
					}
				} else {
					if (maxHeight != CacheConsts.INVALID_NUMBER && height > maxHeight) {
						width = (int) (width * ((double) maxHeight / (double) height));
						height = maxHeight;

						if (maxWidth != CacheConsts.INVALID_NUMBER && width > maxWidth) {
							height = (int) (height * ((double) maxWidth / (double) width));
							width = maxWidth;
						}
					}
				}
			}

			// Filtering smooths the result. The source bitmap is left as is and a separate scaled
			// bitmap is returned.
			Bitmap mBitmap = Bitmap.createScaledBitmap(bitmap, width,
					height, true);

			return mBitmap;
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	protected static Bitmap getRoundedCornerBitmap(ImageView imageView,
			Bitmap bm, int roundPx, int maxWidth, int maxHeight, CacheConsts.ImageShowType showType) {

		// A null input yields a 1x1 ARGB_8888 bitmap, which starts fully transparent, rather than
		// null.
		if (bm == null) {
			return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}
		
		bm = getZoomImage(bm, maxWidth, maxHeight);
		
		// With no positive radius, the bitmap is only reshaped by showType and returned without a
		// mask. In this path a null from flexImageView, for a zero-sized bitmap, reaches the
		// caller.
		if(roundPx <= 0){
			if(showType != null){
				if(showType == CacheConsts.ImageShowType.IMAGE_CORNER_CENTERCROP){
					
					if(imageView == null){
						// Passing 0x0 makes the crop square. An ImageView reporting zero size,
						// such as one not yet laid out, gets the same square crop.
						bm = resizeBitmapByCenterCrop(bm, 0, 0);
					}
					else{
						bm = resizeBitmapByCenterCrop(bm, imageView.getWidth(),
								imageView.getHeight());
					}
					
				}
				else if(showType == CacheConsts.ImageShowType.IMAGE_CORNER_EQUALITY){
					bm = flexImageView(bm);
				}
			}
			return bm;
		}		
			
		Bitmap bitmap = null;
		if (showType == CacheConsts.ImageShowType.IMAGE_CORNER_CENTERCROP) {
			
			if(imageView == null){
				bitmap = resizeBitmapByCenterCrop(bm, 0, 0);
			}
			else{
				bitmap = resizeBitmapByCenterCrop(bm, imageView.getWidth(),
						imageView.getHeight());
			}
			
		} else if (showType == CacheConsts.ImageShowType.IMAGE_CORNER_EQUALITY) {
			bitmap = flexImageView(bm);
		}
		
		// Show types other than the two handled, or a null from flexImageView, fall back to the
		// zoomed bitmap.
		if(bitmap == null){
			bitmap = bm;
		}
		
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		
		if(roundPx > 0){
			// The radius is scaled to the bitmap width using integer division of 100. Example:
			// width 300 with roundPx 10 gives 300/10=30; roundPx 30 gives 100/30=3, so the radius
			// is 300/3=100.
			float m = (float) bitmap.getWidth()/ (float) (100/roundPx);
			if(m > 1){
				roundPx = (int)m;
			}
			else{
				roundPx = 1;
			}
		}					

		// ARGB_8888 is needed so the cut corners can be transparent, since the source may be
		// RGB_565 without alpha.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(output);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// The rounded rectangle serves only as a mask, so only its opaque alpha matters, not its
		// color.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps bitmap pixels only where the mask was drawn, leaving the corners
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * Fits the longer side to IMAGE_LONG_SIDE and forces the shorter side to at least
	 * IMAGE_SHORT_SIDE, which stretches very thin images. Example: 1000x200 scales to 300x60,
	 * which is then raised to 300x120. A square becomes 300x300, and a zero dimension returns
	 * null.
	 */
	private static Bitmap flexImageView(Bitmap bitmap) {
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		if(width == 0 || height ==0){
			return null;
		}
		
		if (width > height) {
			if (width == IMAGE_LONG_SIDE) {
				if (height >= IMAGE_SHORT_SIDE) {
					return bitmap;
				}
				height = IMAGE_SHORT_SIDE;
			} else {
				height = (int) (height * ((float) IMAGE_LONG_SIDE / (float) width));
				width = IMAGE_LONG_SIDE;
				if (height < IMAGE_SHORT_SIDE) {
					height = IMAGE_SHORT_SIDE;
				}
			}
		} else if (width == height) {
			if (width == IMAGE_LONG_SIDE) {
				return bitmap;
			} else {
				width = IMAGE_LONG_SIDE;
				height = IMAGE_LONG_SIDE;
			}
		} else {
			if (height == IMAGE_LONG_SIDE) {
				if (width >= IMAGE_SHORT_SIDE) {
					return bitmap;
				}
				width = IMAGE_SHORT_SIDE;
			} else {
				width = (int) (width * ((float) IMAGE_LONG_SIDE / (float) height));
				height = IMAGE_LONG_SIDE;
				if (width < IMAGE_SHORT_SIDE) {
					width = IMAGE_SHORT_SIDE;
				}
			}
		}
		

		Bitmap mBitmap = Bitmap.createScaledBitmap(bitmap, width, height,
				true);

		return mBitmap;
	}

	/**
	 * Crops the centered region that matches the target aspect ratio without scaling, so the
	 * result keeps the source resolution.
	 */
	private static Bitmap resizeBitmapByCenterCrop(Bitmap src, int destWidth,
			int destHeight) {
		if (src == null) {
			return null;
		} else {
			int w = src.getWidth();
			int h = src.getHeight();

			int x = destWidth, y = destHeight;
			if (x == 0 || y == 0) {// 未指定尺寸時裁成正方形
				if(w == h){
					return src;
				}
				else {
					if(w > h){
						x = y = h;
					}
					else{
						x = y = w;
					}
				}
				
			}

			// temp compares the target aspect y/x with the source aspect h/w. Example: a 400x200
			// source with no target size gets a 200x200 target, so temp = 1 - 0.5 > 0. The width
			// is then cut to 200*200/200=200, starting at x=(400-200)/2=100.
			float temp = (y / (float) x - h / (float) w);

			try {
				Bitmap newb = null;
				if (temp > 0) {
					int w1 = h * x / y;// 截取长度
					newb = Bitmap.createBitmap(src, ((w - w1) / 2), 0, w1, h);
				} else {
					int h1 = y * w / x;// 截取长度
					newb = Bitmap.createBitmap(src, 0, ((h - h1) / 2), w, h1);
				}
				return newb;
			} catch (Exception e) {
				// If creating the crop throws, the uncropped source is returned.
				return src;
			}
		}
	}
	
	protected static String convertUrl(String url) {
		try {
			// Only spaces are encoded. A null URL throws inside the try and yields an empty
			// string.
			return url.replaceAll(" ", "%20");
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return "";
	}
	
	protected static String convertLocalUrl(String url){
		// replaceAll treats CacheConsts.URL_START_LOCAL as a regular expression and removes every
		// match, not just a leading one.
		return url.replaceAll(CacheConsts.URL_START_LOCAL, "");
	}

	/**
	 * 计算Bitmap对象的大小(单位：字节)
	 * @param bitmap		Bitmap对象
	 * @return				Bitmap对象的大小
	 */
	@SuppressLint("NewApi")
	protected static long getBitmapsize(Bitmap bitmap) {
		if (bitmap == null) {
			return 0;
		}

		long size = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {		//API 12
			size = bitmap.getByteCount();
		} else {
			size = bitmap.getRowBytes() * bitmap.getHeight();
		}
		
		// Sizes of 4 bytes or less, such as a 1x1 ARGB_8888 bitmap, are logged and reported as 0.
		if (size <= 4) {
			debugMsg(tag, "size-----------------------------------:" + size);
			size = 0;
		}
		
		return size;
	}
	
	protected static void debugMsg(String tag, String content) {
    	ImageLog.d(tag, content);
    }
	
	protected static void errorMsg(String tag, Throwable t) {
		// The Throwable is turned into its full stack trace text with Log.getStackTraceString
		// before being passed on.
		ImageLog.e(tag, Log.getStackTraceString(t));
    }
	
	protected static void errorMsg(String tag, String content) {
		ImageLog.e(tag, content);
    }
	
	/**
	 * Returns true if the directory already exists or mkdirs creates every missing level. A null
	 * or empty path returns false, and so does a path held by a regular file, since mkdirs fails
	 * there.
	 */
	protected static boolean createFolder(String folderPath) {
		if (!TextUtils.isEmpty(folderPath)) {
			File dir = new File(folderPath);
			if (dir.exists() && dir.isDirectory()) {
				return true;
			}
			if (null != dir) {
				return dir.mkdirs();
			}
		}

		return false;
	}
}
