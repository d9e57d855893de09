/*
 * Loads bitmaps into ImageViews and downloads files, using a lazily created singleton whose static
 * caches, maps and thread pool are shared by every caller. An image load first checks memory (an
 * LruCache for important images, a soft-reference map otherwise). On a miss it records the view
 * under its URL in mLoadingUrlMap, and only the first request for a URL queues a pool task. That
 * task tries the disk cache or a local path before an HTTP GET through HttpNetWork. Results are
 * fanned out to each waiting view as mHandler messages, where the view's tag is checked again so a
 * rebound view only shows the image it last asked for. File downloads follow the same pattern with
 * mDownFileMap and listener lists.
 */
package com.fentenex.imageload;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.example.imageloader_liam.R;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class  LoadUtils {

	private static final String tag = "LoadUtils";
	/**
	 * Fixed pool of mThreadCount workers created by the constructor; image and file download tasks
	 * both run on it.
	 */
	private static ExecutorService executorService = null;
	/**
	 * Important image bitmaps and drawable resources, keyed by getLoadingUrlKey or the decimal
	 * resource id; capacity is counted in bytes through sizeOf.
	 */
	private static LruCache<String, Bitmap> mLruImageCache;
	private static LruCache<String, File> mLruFileCache;
	/**
	 * Keyed by the download target path, not the URL; downLoadFile consults it before touching the
	 * disk.
	 */
	private static ConcurrentHashMap<String, SoftReference<File>> mSoftFileCache = null;
	/**
	 * Unimportant bitmaps; a reclaimed reference is only removed from the map when
	 * getBitmapFromSoftCache next looks it up.
	 */
	private static ConcurrentHashMap<String, SoftReference<Bitmap>> mSoftImageCache = null;
	/**
	 * volatile so the unsynchronized first check in getInstance sees a fully constructed object.
	 */
	private static volatile LoadUtils mInstance;
	// 将连接和用于保存下载后图片需要显示的ViewIamge，便于图片现在后通过连接找到对应view
	// Pool threads and the main thread share it, so it is used only in synchronized methods.
	private static HashMap<String, ArrayList<ViewListenerEntity>> mLoadingUrlMap;
	// 记录图片被下载情况，用于在图片下载后回调给原请求
	private static HashMap<String, ArrayList<IHttpProcessNotify>> mDownFileMap;
	/**
	 * View tag slot holding the string built by getImageTag; null means the view expects no
	 * pending result, and results are matched to it by prefix.
	 */
	private static final int IMAGEVIEW_KEY = R.id.imageview_tag_first;
	private static final int mThreadCount = 5;
	private static Context mContext;
	/**
	 * Codes 0 to 2 carry a DownLoadEntity for file downloads; codes 3 to 6 carry a
	 * ViewListenerEntity for image loads.
	 */
	private static final int DOWNLOAD_SUCCESS = 0;
	private static final int DOWNLOAD_FAILED = 1;
	private static final int DOWNLOAD_PROCESS = 2;
	private static final int DOWNLOAD_IMAGE_SUCCESS = 3;
	private static final int DOWNLOAD_IMAGE_FAILED = 4;
	private static final int DOWNLOAD_IMAGE_PROCESS = 5;
	private static final int DOWNLOAD_IMAGE_EMPTY = 6;
	/**
	 * Set by pause and resume; while true, a load that misses memory stops instead of queueing a
	 * download.
	 */
	private boolean isOnScroll = false;

	private LoadUtils() {
		executorService = Executors.newFixedThreadPool(mThreadCount);
		mSoftFileCache = new ConcurrentHashMap<String, SoftReference<File>>();
		mSoftImageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
		// maxMemory is the heap limit in bytes; the cast to int assumes it fits.
		final int maxMemory = (int) Runtime.getRuntime().maxMemory();
		// Each of the two LRU caches gets a quarter of the heap, e.g. a 256 MB heap gives 64 MB
		// per cache.
		final int mCacheSize = maxMemory / 4;
		mLruImageCache = new LruCache<String, Bitmap>(mCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Measuring in bytes makes maxSize a byte budget rather than an entry count.
				return (int) FileCacheUtils.getBitmapsize(value);
			}
		};
		mLruFileCache = new LruCache<String, File>(mCacheSize) {
			@Override
			protected int sizeOf(String key, File value) {
				// File length in bytes, so an empty file costs nothing against the budget.
				return (int) value.length();
			}
		};
		mLoadingUrlMap = new HashMap<String, ArrayList<ViewListenerEntity>>();
		mDownFileMap = new HashMap<String, ArrayList<IHttpProcessNotify>>();
	}

	/**
	 * The constructor fills the static caches, maps and pool, so they exist only after the first
	 * call here.
	 */
	public static LoadUtils getInstance() {
		if (mInstance == null) {
			synchronized (LoadUtils.class) {
				if (mInstance == null) {
					mInstance = new LoadUtils();
				}
			}
		}
		return mInstance;
	}

	/**
	 * Both this class and FileCacheUtils keep the Context; it is later passed to resource decoding
	 * and to every network request.
	 */
	public static void init(Context context) {
		mContext = context;
		FileCacheUtils.mContext = context;
	}

	/**
	 * 加载图片
	 * 
	 * @param imageView
	 *            加载目标
	 * @param loadUrl
	 *            加载的url
	 * @param defaultResId
	 *            默认图片资源id
	 * @param listener
	 *            加载监听
	 * @param roundPx
	 *            圆角半径
	 * @param showType
	 *            图片显示的方式
	 * @return
	 */
	public boolean loadImage(ImageView imageView, String loadUrl,
			int defaultResId, LoadImageListener listener, int roundPx,
			CacheConsts.ImageShowType showType) {
		// One resource id serves as the before, failed and empty image; sizes stay at
		// INVALID_NUMBER, and the load is not memory-only.
		return loadImage(imageView, loadUrl, defaultResId, defaultResId,
				defaultResId, listener, roundPx, true, showType,
				CacheConsts.INVALID_NUMBER, CacheConsts.INVALID_NUMBER, false, false);
	}

	public boolean loadImage(ImageView imageView, String loadUrl) {
		// Resource id 0 means no placeholder, since every later use checks for a non-zero id.
		return loadImage(imageView, loadUrl, 0, null);
	}

	public boolean loadImage(ImageView imageView, String loadUrl,
			LoadImageListener listener) {
		return loadImage(imageView, loadUrl, 0, listener);
	}

	public boolean loadImage(ImageView imageView, String loadUrl,
			int defaultResId) {
		return loadImage(imageView, loadUrl, defaultResId, null);
	}

	public boolean loadImage(ImageView imageView, String loadUrl,
			int defaultResId, int roundPx) {
		return loadImage(imageView, loadUrl, defaultResId, null, roundPx);
	}

	public boolean loadImage(ImageView imageView, String loadUrl,
			int defaultResId, LoadImageListener listener) {
		// Defaults: center-crop with corner radius 0, treated as important so the result goes into
		// the LRU cache.
		return loadImage(imageView, loadUrl, defaultResId, defaultResId,
				defaultResId, listener, 0, true,
				CacheConsts.ImageShowType.IMAGE_CORNER_CENTERCROP,
				CacheConsts.INVALID_NUMBER, CacheConsts.INVALID_NUMBER, false, false);
	}

	public boolean loadImage(ImageView imageView, String loadUrl,
			int defaultResId, LoadImageListener listener, int roundPx) {
		return loadImage(imageView, loadUrl, defaultResId, defaultResId,
				defaultResId, listener, roundPx, true,
				CacheConsts.ImageShowType.IMAGE_CORNER_CENTERCROP,
				CacheConsts.INVALID_NUMBER, CacheConsts.INVALID_NUMBER, false, false);
	}

	public boolean loadImage(ImageView imageView, String loadUrl,
			DisplayImageOptions options) {
		// Without options the call falls back to the plain overload, dropping nothing but the
		// listener.
		if (options == null) {
			return loadImage(imageView, loadUrl);
		}
		// isLoadCache is passed as isLoadMemory, which makes the load stop after the memory
		// lookup.
		return loadImage(imageView, loadUrl, options.getBeforeLoadingResId(),
				options.getFailedLoadingResId(),
				options.getEmptyLoadingResId(), null, options.getRoundPx(),
				options.isImportant(), options.getShowType(),
				options.getMaxWidth(), options.getMaxHeight(),
				options.isBackground(), options.isLoadCache());
	}

	public boolean loadImage(ImageView imageView, String loadUrl,
			DisplayImageOptions options, LoadImageListener listener) {
		if (options == null) {
			return loadImage(imageView, loadUrl, listener);
		}
		return loadImage(imageView, loadUrl, options.getBeforeLoadingResId(),
				options.getFailedLoadingResId(),
				options.getEmptyLoadingResId(), listener, options.getRoundPx(),
				options.isImportant(), options.getShowType(),
				options.getMaxWidth(), options.getMaxHeight(),
				options.isBackground(), options.isLoadCache());
	}

	/**
	 * 加载图片
	 * 
	 * @param imageView
	 *            加载目标
	 * @param loadUrl
	 *            加载的url
	 * @param defaultResId
	 *            默认图片资源id
	 * @param listener
	 *            加载监听
	 * @param isImportant
	 *            是否是重要图片(防止被GC)
	 * @return
	 */
	public boolean loadImage(ImageView imageView, String loadUrl,
			int defaultResId, LoadImageListener listener, boolean isImportant) {
		return loadImage(imageView, loadUrl, defaultResId, defaultResId,
				defaultResId, listener, 0, isImportant,
				CacheConsts.ImageShowType.IMAGE_CORNER_CENTERCROP,
				CacheConsts.INVALID_NUMBER, CacheConsts.INVALID_NUMBER, false, false);
	}

	/**
	 * 加载图片
	 * 
	 * @param imageView
	 *            加载目标
	 * @param loadUrl
	 *            加载的url
	 * @param defaultResId
	 *            默认图片资源id
	 * @param listener
	 *            加载监听
	 * @param roundPx
	 *            圆角半径
	 * @param isImportant
	 *            是否是重要图片(防止被GC)
	 * @return
	 */
	public boolean loadImage(ImageView imageView, String loadUrl,
			int defaultResId, LoadImageListener listener, int roundPx,
			boolean isImportant) {
		return loadImage(imageView, loadUrl, defaultResId, defaultResId,
				defaultResId, listener, roundPx, isImportant,
				CacheConsts.ImageShowType.IMAGE_CORNER_CENTERCROP,
				CacheConsts.INVALID_NUMBER, CacheConsts.INVALID_NUMBER, false, false);
	}

	/**
	 * 加载图片
	 * 
	 * @param imageView
	 *            加载目标
	 * @param loadUrl
	 *            加载的url
	 * @param defaultResId
	 *            默认图片资源id
	 * @param listener
	 *            加载监听
	 * @param roundPx
	 *            圆角半径
	 * @param showType
	 *            图片显示的方式
	 * @return
	 */
	private boolean loadImage(ImageView imageView, String url,
			int beforeLoadingResId, int failedLoadingResId,
			int emptyLoadingResId, LoadImageListener listener, int roundPx,
			boolean isImportant, CacheConsts.ImageShowType showType, int maxWidth,
			int maxHeight, boolean isBackGround, boolean isLoadMemory) {
		// 如果传入的url为空直接返回false，结束加载
		if (TextUtils.isEmpty(url)) {
			// An empty URL shows a placeholder and reports failure synchronously; onStart is never
			// called in this case.
			loadEmptyImage(imageView, url, beforeLoadingResId,
					failedLoadingResId, emptyLoadingResId, listener);
			return false;
		}
		if (listener != null) {
			// 加载开始的操作
			listener.onStart(imageView, url);
		}
		// 加载之前设置加载之前的图片
		if (beforeLoadingResId != 0) {
			setImage(imageView, beforeLoadingResId);
		}
		// 转换url为加载需要使用的格式
		if (!url.startsWith(CacheConsts.URL_START_LOCAL)) {
			// Local URLs keep their prefix so the pool task can recognise them; all others are
			// normalised before being used as cache and map keys.
			url = FileCacheUtils.convertUrl(url);
		}
		// 加载内存的图片
		final boolean isSuccess = loadMemoryImage(imageView, url,
				beforeLoadingResId, failedLoadingResId, listener, roundPx,
				isImportant, maxWidth, maxHeight, isBackGround);
		// 如果加载成功则直接返回
		if (isSuccess) {
			return isSuccess;
		}
		// 如果只需要从内存加载则直接退出，结束加载
		if (isLoadMemory) {
			// Clearing the tag makes the handler drop any earlier pending result for this view;
			// the method still returns true although nothing was shown.
			imageView.setTag(IMAGEVIEW_KEY, null);
			return isLoadMemory;
		}
		// 如果处于滑动状态直接退出
		if (isOnScroll) {
			// Same tag reset while scrolling, so a stale download cannot overwrite the
			// placeholder; returns false.
			imageView.setTag(IMAGEVIEW_KEY, null);
			return isSuccess;
		}
		// 保存请求的信息到map中
		final boolean isRequest = saveRequestInfo(imageView, listener,
				beforeLoadingResId, failedLoadingResId, emptyLoadingResId,
				roundPx, showType, maxWidth, maxHeight, isBackGround, url,
				isImportant);
		// 如果map中存在相同请求则直接退出
		if (!isRequest) {
			return true;
		}

		// 调用方法下载图片
		downLoadImage(imageView, url, FileCacheUtils.getCacheFilePath(url,
				isImportant ? CacheConsts.CacheFileType.IMAGE_IMPORTANCE
						: CacheConsts.CacheFileType.IMAGE_UNIMPORTANCE), listener, roundPx,
				isImportant, showType, maxWidth, maxHeight, isBackGround,
				listener);
		return true;
	}

	/**
	 * 下载图片
	 * 
	 * @param imageView
	 *            加载目标
	 * @param url
	 *            加载的url
	 * @param targetDir
	 *            下载文件存放目录
	 * @param roundPx
	 *            圆角半径
	 * @param isImportant
	 *            重要性
	 * @param showType
	 *            图片显示方式
	 * @param maxWidth
	 *            允许的最大宽度
	 * @param maxHeight
	 *            允许的最大高度
	 * @param isBackGround
	 *            是否背景
	 */
	private void downLoadImage(final ImageView imageView, final String url,
			String targetDir, final LoadImageListener listener,
			final int roundPx, final boolean isImportant,
			final CacheConsts.ImageShowType showType, final int maxWidth,
			final int maxHeight, final boolean isBackGround,
			final LoadImageListener loadImageListener) {
		// An empty directory falls back to the default directory from getFileDirByType(null).
		if (TextUtils.isEmpty(targetDir)) {
			targetDir = FileCacheUtils.getFileDirByType(null);
		}
		final String targetPath = targetDir;
		// The Thread object is only used as a Runnable by the pool; it is never started itself.
		Thread thread = new Thread() {
			@Override
			public void run() {
				// 判断是否本地图片
				if (url.startsWith(CacheConsts.URL_START_LOCAL)) {
					// Local files are decoded straight from disk and never reach the network.
					loadLocalImage(imageView, url, loadImageListener, roundPx,
							isImportant, showType, maxWidth, maxHeight);
					return;
				}
				// 加载缓存文件
				final boolean isLoadSuccess = loadCacheImage(
						imageView, url, loadImageListener, roundPx,
						isImportant, showType, maxWidth, maxHeight);
				if (isLoadSuccess) {
					return;
				}

				FileCacheUtils.debugMsg(tag, "开始加载：" + url);
				// The response is written to targetPath, which is the same path getCacheBitmap
				// later reads on a cache hit.
				RequestInfo requestInfo = new RequestInfo(url);
				requestInfo.setDownloadFile(targetPath);
				HttpNetWork httpNetwork = HttpNetWork.getInstance();
				requestInfo
						.setProcessNotifyCallback(new IHttpProcessNotify() {

							@Override
							public void onSuccess(String downUrl, File file) {
								Bitmap decodeImage = FileCacheUtils
										.getDecodeImage(file.getPath());
								// A file that decodes to nothing or to a zero-size bitmap is
								// turned into a failure, so waiting views get their failed
								// placeholder.
								if (decodeImage == null
										|| (FileCacheUtils
												.getBitmapsize(decodeImage) == 0)) {
									onFailed(downUrl, null, "file is null");
									return;
								}
								// isOriginal true makes loadImageSuccess shape and cache the
								// bitmap separately for each waiting view.
								loadImageSuccess(downUrl, decodeImage, true);
							}

							@Override
							public void onProcessChange(String downUrl,
									long total, long current) {
								// Progress is fanned out to every view waiting on this URL.
								loadImageProcess(downUrl, total, current);
							}

							@Override
							public void onFailed(String downUrl,
									Exception exception, String exMsg) {
								// The network failure maps to DOWNLOAD_IMAGE_FAILED, which shows
								// the failed or before placeholder.
								loadImageFailed(downUrl, exception, exMsg,
										DOWNLOAD_IMAGE_FAILED);

							}
						});
				httpNetwork.doGetRequest(mContext, requestInfo, true);
			}
		};
		executorService.execute(thread);
	}

	/**
	 * 图片加载成功时
	 * 
	 * @param downUrl
	 *            加载的url
	 * @param decodeImage
	 *            加载生成的bitmap
	 * @param isOriginal
	 *            是否原始图片
	 */
	private synchronized void loadImageSuccess(String downUrl, Bitmap decodeImage,
			boolean isOriginal) {
		// Runs on a pool thread; being synchronized keeps it from interleaving with
		// saveRequestInfo changing the same list.
		final ArrayList<ViewListenerEntity> arrayList = mLoadingUrlMap
				.get(downUrl);
		for (ViewListenerEntity entity : arrayList) {
			final ImageView image = entity.getImageView();
			// Every entity in a list was stored with the same key URL, so this reassignment leaves
			// the key used by the final remove unchanged.
			downUrl = entity.getUrl();
			// String.valueOf turns a null tag into the text "null", so tag is never null here. A
			// cleared tag fails the startsWith test instead.
			final String tag = String.valueOf(image.getTag(IMAGEVIEW_KEY));
			// Views rebound to another URL or not visible are skipped, and their entry is dropped
			// with the list below.
			if (tag == null || !tag.startsWith(downUrl)
					|| image.getVisibility() != View.VISIBLE) {
				continue;
			}
			// The unshaped bitmap is kept so onResult receives the decoded original, not the
			// rounded copy.
			entity.setOriginalBitmap(decodeImage);
			// 是否原始图片
			if (isOriginal) {

				// The tag holds this view's radius, size limits and show type, so one download can
				// be shaped differently for each view.
				final DisplayImageOptions options = decodeImageTag(tag);
				final int round = options.getRoundPx();
				final boolean isImportant = entity.isImportant();
				// 获取圆角图片
				final Bitmap bitmap = FileCacheUtils.getRoundedCornerBitmap(
						image, decodeImage, round, options.getMaxWidth(),
						options.getMaxHeight(), options.getShowType());
				entity.setBitmap(bitmap);
				// 根据图片的重要性（是否需要防止被GC）选化不同的保存方式
				if (isImportant) {
					addBitmapToMemeryCache(getLoadingUrlKey(downUrl, round,
							options.getMaxWidth(), options.getMaxHeight()),
							bitmap);
				} else {
					addBitmapToSoftCache(getLoadingUrlKey(downUrl, round,
							options.getMaxWidth(), options.getMaxHeight()),
							bitmap);
				}
			} else {
				// Bitmaps from the disk cache or a local file were already shaped in
				// getCacheBitmap or getLocalCacheBitmap, using the parameters of the request that
				// started the task.
				entity.setBitmap(decodeImage);
			}
			// The view itself is only touched in mHandler, not on this pool thread.
			final Message msg = new Message();
			msg.what = DOWNLOAD_IMAGE_SUCCESS;
			msg.obj = entity;
			mHandler.sendMessage(msg);
		}
		// Removing the entry lets a later load of the URL start a new task.
		mLoadingUrlMap.remove(downUrl);
	}

	/**
	 * 图片加载失败的处理
	 * 
	 * @param downUrl
	 *            加载的url
	 * @param exception
	 *            异常
	 * @param exMsg
	 *            异常消息
	 * @param msgWhat
	 *            消息标识
	 */
	private synchronized void loadImageFailed(String downUrl, Exception exception,
			String exMsg, int msgWhat) {
		// msgWhat selects the handler branch: DOWNLOAD_IMAGE_FAILED prefers the failed resource,
		// and DOWNLOAD_IMAGE_EMPTY prefers the empty one.
		final ArrayList<ViewListenerEntity> arrayList = mLoadingUrlMap
				.get(downUrl);
		for (ViewListenerEntity entity : arrayList) {
			final ImageView image = entity.getImageView();
			final String tag = String.valueOf(image.getTag(IMAGEVIEW_KEY));
			if (tag == null || !tag.startsWith(downUrl)
					|| image.getVisibility() != View.VISIBLE) {
				continue;
			}
			entity.setException(exception);
			entity.setExMsg(exMsg);
			final Message msg = new Message();
			msg.what = msgWhat;
			msg.obj = entity;
			mHandler.sendMessage(msg);
		}
		mLoadingUrlMap.remove(downUrl);
	}

	/**
	 * 下载进度改变
	 * 
	 * @param downUrl
	 * @param total
	 * @param current
	 */
	private synchronized void loadImageProcess(String downUrl, long total, long current) {
		final ArrayList<ViewListenerEntity> arrayList = mLoadingUrlMap
				.get(downUrl);
		// Progress is sent to every waiting view without the tag check, and the entry stays in
		// place.
		for (ViewListenerEntity entity : arrayList) {
			entity.setTotal(total);
			entity.setCurrent(current);
			final Message msg = new Message();
			msg.what = DOWNLOAD_IMAGE_PROCESS;
			msg.obj = entity;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * 保存加载的信息
	 * 
	 * @param imageView
	 *            加载的view
	 * @param listener
	 *            监听
	 * @param beforeLoadingResId
	 *            加载前的资源id
	 * @param failedLoadingResId
	 *            加载失败的资源id
	 * @param emptyLoadingResId
	 *            加载为空的资源id
	 * @param roundPx
	 *            圆角半径
	 * @param showType
	 *            图片显示方式
	 * @param maxWidth
	 *            最大允许宽度
	 * @param maxHeight
	 *            最大允许高度
	 * @param isBackGround
	 *            是否背景
	 * @param loadUrl
	 *            加载的url
	 * @param isImportant
	 *            是否重要图片
	 * @return
	 */
	private synchronized boolean saveRequestInfo(final ImageView imageView,
			final LoadImageListener listener, final int beforeLoadingResId,
			final int failedLoadingResId, final int emptyLoadingResId,
			final int roundPx, final CacheConsts.ImageShowType showType,
			final int maxWidth, final int maxHeight,
			final boolean isBackGround, final String loadUrl,
			final boolean isImportant) {
		// The local prefix is stripped so the map key and tag use the bare path; replaceAll treats
		// the prefix as a regular expression and removes every match.
		String loadUrl_use = loadUrl;
		if (loadUrl.startsWith(CacheConsts.URL_START_LOCAL)) {
			loadUrl_use = loadUrl_use.replaceAll(CacheConsts.URL_START_LOCAL, "");
		}
		// 记录加载标志（URL+imageview）
		imageView.setTag(IMAGEVIEW_KEY, getImageTag(loadUrl_use, roundPx,
				maxWidth, maxHeight, isBackGround, showType));
		// 已有相同url的请求，则追加该view
		if (mLoadingUrlMap.containsKey(loadUrl_use)) {
			final ArrayList<ViewListenerEntity> arrayList = mLoadingUrlMap
					.get(loadUrl_use);
			// A key mapped to a null list falls through and gets a new list.
			if (arrayList != null) {
				boolean isContains = false;
				for (ViewListenerEntity entity : arrayList) {
					// A view already queued is not added twice; its earlier entity, with its
					// original listener and resource ids, stays in the list.
					if (entity.getImageView().equals(imageView)) {
						isContains = true;
						break;
					}
				}
				if (!isContains) {
					final ViewListenerEntity entity = new ViewListenerEntity();
					entity.setImageView(imageView);
					entity.setUrl(loadUrl_use);
					entity.setLoadImageListener(listener);
					entity.setEmptyResId(emptyLoadingResId);
					entity.setBeforeResId(beforeLoadingResId);
					entity.setFailedResId(failedLoadingResId);
					entity.setBackGround(isBackGround);
					entity.setMaxHeight(maxHeight);
					entity.setMaxWidth(maxWidth);
					entity.setRoundPx(roundPx);
					entity.setShowType(showType);
					entity.setImportant(isImportant);
					arrayList.add(entity);
					mLoadingUrlMap.put(loadUrl_use, arrayList);
				}
				// false in both branches tells the caller that a task for this URL is already
				// running.
				return false;
			}
		}
		// 否则没有记录，即没有请求过，则记录之
		final ArrayList<ViewListenerEntity> imageList = new ArrayList<ViewListenerEntity>();
		final ViewListenerEntity entity = new ViewListenerEntity();
		entity.setImageView(imageView);
		entity.setUrl(loadUrl_use);
		entity.setLoadImageListener(listener);
		entity.setEmptyResId(emptyLoadingResId);
		entity.setBeforeResId(beforeLoadingResId);
		entity.setFailedResId(failedLoadingResId);
		entity.setBackGround(isBackGround);
		entity.setMaxHeight(maxHeight);
		entity.setMaxWidth(maxWidth);
		entity.setRoundPx(roundPx);
		entity.setShowType(showType);
		entity.setImportant(isImportant);
		imageList.add(entity);
		mLoadingUrlMap.put(loadUrl_use, imageList);
		return true;
	}

	/**
	 * 加载缓存的图片
	 * 
	 * @param imageview
	 * @param loadUrl
	 * @param listener
	 * @param roundPx
	 * @param isImportant
	 * @param showType
	 * @param maxWidth
	 * @param maxHeight
	 * @return
	 */
	private boolean loadCacheImage(final ImageView imageview,
			final String loadUrl, final LoadImageListener listener,
			final int roundPx, final boolean isImportant,
			final CacheConsts.ImageShowType showType, final int maxWidth,
			final int maxHeight) {

		// 从缓存中获取位图
		final Bitmap bitmap = getCacheBitmap(imageview, loadUrl, isImportant,
				roundPx, showType, maxWidth, maxHeight);

		// 缓存文件存在，则直接作为加载成功处理
		if (bitmap != null) {
			// A cache hit is delivered as not original, because getCacheBitmap has already shaped
			// and cached it.
			loadImageSuccess(loadUrl, bitmap, false);
			return true;
		}

		return false;
	}

	/**
	 * 加载本地图片
	 * 
	 * @param imageView
	 *            加载的目标image
	 * @param url
	 *            图片路径
	 * @param listener
	 *            加载监听
	 * @param roundPx
	 *            圆角半径
	 * @param isImportant
	 *            是否重要（防止被GC）
	 * @param showType
	 *            图片显示方式
	 * @param maxWidth
	 *            最大允许宽
	 * @param maxHeight
	 *            最大允许高
	 * @return
	 */
	private boolean loadLocalImage(final ImageView imageView, String url,
			final LoadImageListener listener, final int roundPx,
			final boolean isImportant, final CacheConsts.ImageShowType showType,
			final int maxWidth, final int maxHeight) {
		FileCacheUtils.debugMsg(tag, "加载本地Image|url:" + url);
		// The rewritten url serves both as the file path and as the key looked up in
		// mLoadingUrlMap.
		url = FileCacheUtils.convertLocalUrl(url);
		final Bitmap localCacheBitmap = getLocalCacheBitmap(imageView, url,
				isImportant, roundPx, showType, maxWidth, maxHeight);
		if (localCacheBitmap != null) {
			loadImageSuccess(url, localCacheBitmap, false);
			return true;
		}
		// A local file that cannot be read or decoded is reported as empty rather than failed.
		loadImageFailed(url, null, null, DOWNLOAD_IMAGE_EMPTY);
		return false;
	}

	/**
	 * 显示空图片
	 * 
	 * @param imageView
	 *            加载目标
	 * @param url
	 *            原始的url
	 * @param beforeLoadingResId
	 *            加载前
	 * @param failedLoadingResId
	 *            失败
	 * @param emptyLoadingResId
	 *            加载为空（url为空）
	 * @param listener
	 *            监听
	 */
	private void loadEmptyImage(ImageView imageView, String url,
			int beforeLoadingResId, int failedLoadingResId,
			int emptyLoadingResId, LoadImageListener listener) {
		// 按优先级设置空Image资源：空 > 失败 > 加载前
		if (emptyLoadingResId != 0) {
			// If all three ids are 0 the view keeps whatever it showed before.
			setImage(imageView, emptyLoadingResId);
		} else if (failedLoadingResId != 0) {
			setImage(imageView, failedLoadingResId);
		} else if (beforeLoadingResId != 0) {
			setImage(imageView, beforeLoadingResId);
		}
		// 清除记录
		imageView.setTag(IMAGEVIEW_KEY, null);
		// onResult runs synchronously on the caller's thread with no bitmap.
		if (listener != null) {
			// 加载失败的操作
			listener.onResult(imageView, url, false, null);
		}
		FileCacheUtils.debugMsg(tag, "url:" + url + "       |url==null");
	}

	/**
	 * 从内存缓存加载图片
	 * 
	 * @param imageView
	 *            加载目标
	 * @param loadUrl
	 *            加载的url
	 * @param beforeLoadingResId
	 *            前
	 * @param failedLoadingResId
	 *            失败
	 * @param listener
	 *            监听
	 * @param roundPx
	 *            圆角
	 * @param isImportant
	 *            重要性
	 * @param maxWidth
	 *            最大允许宽
	 * @param maxHeight
	 *            最大允许高
	 * @param isBackGround
	 *            背景
	 * @return
	 */
	private boolean loadMemoryImage(ImageView imageView, String loadUrl,
			int beforeLoadingResId, int failedLoadingResId,
			LoadImageListener listener, int roundPx, boolean isImportant,
			int maxWidth, int maxHeight, boolean isBackGround) {
		// Keys are normalised the same way here as in removeMemoryBitmap, so lookups and removals
		// agree.
		if (!loadUrl.startsWith(CacheConsts.URL_START_LOCAL)) {
			loadUrl = FileCacheUtils.convertUrl(loadUrl);
		} else {
			loadUrl = FileCacheUtils.convertLocalUrl(loadUrl);
		}
		final Bitmap bitmapFromMemCache;
		// The cache chosen follows importance, so a bitmap stored as important is not found by an
		// unimportant request for the same URL.
		if (isImportant) {
			bitmapFromMemCache = getBitmapFromMemCache(getLoadingUrlKey(
					loadUrl, roundPx, maxWidth, maxHeight));
		} else {
			bitmapFromMemCache = getBitmapFromSoftCache(getLoadingUrlKey(
					loadUrl, roundPx, maxWidth, maxHeight));
		}
		// A zero-size bitmap counts as a miss.
		if (bitmapFromMemCache != null
				&& FileCacheUtils.getBitmapsize(bitmapFromMemCache) > 0) {
			setImage(imageView, bitmapFromMemCache, false);
			// Clearing the tag makes the handler ignore any download still pending for this view.
			imageView.setTag(IMAGEVIEW_KEY, null);
			if (listener != null) {
				listener.onResult(imageView, loadUrl, true, bitmapFromMemCache);
			}
			return true;
		} else {
			// On a miss the before placeholder is shown, or the failed one when no before id was
			// given.
			if (beforeLoadingResId != 0) {
				setImage(imageView, beforeLoadingResId);
			} else if (failedLoadingResId != 0) {
				setImage(imageView, failedLoadingResId);
			}
		}
		return false;
	}

	/**
	 * 加载drawable中的图片资源
	 * 
	 * @param imageView
	 * @param resId
	 */
	public void loadImage(ImageView imageView, int resId) {
		// Clearing the tag stops a pending URL load from replacing the resource image.
		imageView.setTag(IMAGEVIEW_KEY, null);
		// Resource keys are the decimal id, e.g. 42 gives "42"; they contain none of the
		// separators used in URL keys.
		Bitmap bitmapFromMemCache = getBitmapFromMemCache(resId + "");
		if (bitmapFromMemCache != null) {
			setImage(imageView, bitmapFromMemCache, false);
		} else {
			bitmapFromMemCache = FileCacheUtils.getBitMapByResId(mContext,
					resId);
			// The resource is decoded on the calling thread and always goes into the LRU cache.
			addBitmapToMemeryCache(resId + "", bitmapFromMemCache);
			setImage(imageView, bitmapFromMemCache, false);
		}
	}

	/**
	 * 加载drawable中的图片资源
	 * 
	 * @param imageView
	 * @param resId
	 * @param isImportant
	 */
	public void loadImage(ImageView imageView, int resId, boolean isImportant) {
		if (isImportant) {
			// Important resources take the LRU path above; others use the soft cache below.
			loadImage(imageView, resId);
			return;
		}
		imageView.setTag(IMAGEVIEW_KEY, null);
		Bitmap bitmap = getBitmapFromSoftCache(String.valueOf(resId));
		if (bitmap != null) {
			setImage(imageView, bitmap, false);
		} else {
			bitmap = FileCacheUtils.getBitMapByResId(mContext, resId);
			addBitmapToSoftCache(resId + "", bitmap);
			setImage(imageView, bitmap, false);
		}
	}

	/**
	 * 获取文件缓存中的图片
	 * 
	 * @param url
	 *            加载的url
	 * @param isImportant
	 *            是否重要
	 * @return
	 */
	private Bitmap getCacheBitmap(ImageView imageview, String url,
			boolean isImportant, int roundPx, CacheConsts.ImageShowType showType,
			int maxWidth, int maxHeight) {
		// The file must exist in the importance-specific cache directory and be non-empty before
		// decoding is tried.
		if (FileCacheUtils.isCacheFileExists(
				url,
				isImportant ? CacheConsts.CacheFileType.IMAGE_IMPORTANCE
						: CacheConsts.CacheFileType.IMAGE_UNIMPORTANCE)
				&& FileCacheUtils.getFileSize(
						url,
						isImportant ? CacheConsts.CacheFileType.IMAGE_IMPORTANCE
								: CacheConsts.CacheFileType.IMAGE_UNIMPORTANCE) > 0) {
			Bitmap bitmap = FileCacheUtils
					.getBitmap(
							url,
							isImportant ? CacheConsts.CacheFileType.IMAGE_IMPORTANCE
									: CacheConsts.CacheFileType.IMAGE_UNIMPORTANCE);
			if (bitmap != null && FileCacheUtils.getBitmapsize(bitmap) > 0) {
				// The shaped bitmap is cached under the requesting view's radius and size,
				// matching the key loadMemoryImage builds for the same parameters.
				bitmap = FileCacheUtils.getRoundedCornerBitmap(imageview,
						bitmap, roundPx, maxWidth, maxHeight, showType);
				if (isImportant) {
					addBitmapToMemeryCache(
							getLoadingUrlKey(url, roundPx, maxWidth, maxHeight),
							bitmap);
				} else {
					addBitmapToSoftCache(
							getLoadingUrlKey(url, roundPx, maxWidth, maxHeight),
							bitmap);
				}
				return bitmap;
			}
		}
		return null;
	}

	/**
	 * 获取本地图片
	 * 
	 * @param path
	 *            本地图片路径
	 * @param isImportant
	 *            是否重要
	 * @return
	 */
	private Bitmap getLocalCacheBitmap(ImageView imageview, String path,
			boolean isImportant, int roundPx, CacheConsts.ImageShowType showType,
			int maxWidth, int maxHeight) {

		File file = new File(path);
		// isFile is false for directories and missing paths, so both return null.
		if (file.isFile()) {
			if (file.exists() && file.length() > 0) {
				Bitmap bitmap = FileCacheUtils.getDecodeImage(path);
				if (bitmap != null && FileCacheUtils.getBitmapsize(bitmap) > 0) {
					bitmap = FileCacheUtils.getRoundedCornerBitmap(imageview,
							bitmap, roundPx, maxWidth, maxHeight, showType);
					if (isImportant) {
						addBitmapToMemeryCache(
								getLoadingUrlKey(path, roundPx, maxWidth,
										maxHeight), bitmap);
					} else {
						addBitmapToSoftCache(
								getLoadingUrlKey(path, roundPx, maxWidth,
										maxHeight), bitmap);
					}
					return bitmap;
				}
			}
		}
		return null;
	}

	/**
	 * 增加bitmap到内存缓存
	 * 
	 * @param key
	 * @param bitmap
	 */
	private void addBitmapToMemeryCache(String key, Bitmap bitmap) {
		// The first bitmap stored under a key wins; later puts for the same key are ignored, and
		// null is never stored.
		if (getBitmapFromMemCache(key) == null && bitmap != null) {
			mLruImageCache.put(key, bitmap);
			ImageLog.d(tag, "CacheSize:" + mLruImageCache.size() + "/"
					+ mLruImageCache.maxSize());
		}
	}

	/**
	 * 获取内存缓存中的bitmap
	 * 
	 * @param key
	 * @return
	 */
	private Bitmap getBitmapFromMemCache(String key) {
		Bitmap bitmap = mLruImageCache.get(key);
		// Entries reporting zero size are evicted and treated as misses.
		if (bitmap == null || FileCacheUtils.getBitmapsize(bitmap) <= 0) {
			mLruImageCache.remove(key);
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * 增加file到内存缓存
	 * 
	 * @param key
	 * @param file
	 */
	private void addFileToMemeryCache(String key, File file) {
		if (getFileFromMemCache(key) == null && file != null) {
			mLruFileCache.put(key, file);
			ImageLog.d(tag, "File_CacheSize:" + mLruFileCache.size() + "/"
					+ mLruFileCache.maxSize());
		}
	}

	/**
	 * 设置Image资源
	 * 
	 * @param imageView
	 * @param bitmap
	 */
	private void setImage(ImageView imageView, Bitmap bitmap, boolean isAnim) {
		imageView.setImageBitmap(bitmap);
	}

	/**
	 * 设置Image资源
	 * 
	 * @param imageView
	 * @param res
	 */
	private void setImage(ImageView imageView, int res) {
		imageView.setImageResource(res);
	}

	/**
	 * 获取内存缓存中的file
	 * 
	 * @param key
	 * @return
	 */
	private File getFileFromMemCache(String key) {
		File file = mLruFileCache.get(key);
		if (file == null) {
			mLruFileCache.remove(key);
		}
		return file;
	}

	/**
	 * 添加bitmap到软引用
	 * 
	 * @param key
	 * @param bitmap
	 */
	private void addBitmapToSoftCache(String key, Bitmap bitmap) {
		// As with the LRU cache, an existing live entry is kept and the new bitmap is dropped.
		if (getBitmapFromSoftCache(key) == null && bitmap != null) {
			mSoftImageCache.put(key, new SoftReference<Bitmap>(bitmap));
		}
	}

	/**
	 * 获取软引用中的bitmap
	 * 
	 * @param key
	 * @return
	 */
	private Bitmap getBitmapFromSoftCache(String key) {
		SoftReference<Bitmap> softReference = mSoftImageCache.get(key);
		if (softReference != null) {
			Bitmap bitmap = softReference.get();
			// A reclaimed reference is removed so the map does not accumulate empty entries.
			if (bitmap == null) {
				mSoftImageCache.remove(key);
			}
			return bitmap;
		}
		return null;
	}

	/**
	 * 获取loadingurl用作缓存的key=url+roundPx+maxWidth+maxHeigh
	 * 
	 * @param url
	 * @param roundPx
	 * @param maxWidth
	 * @param maxHeight
	 * @return
	 */
	private String getLoadingUrlKey(String url, int roundPx, int maxWidth,
			int maxHeight) {
		// E.g. "a.png", 8, 200, 100 gives "a.png+8@200#100", which is a prefix of the tag
		// getImageTag builds from the same values.
		return url + "+" + roundPx + "@" + maxWidth + "#" + maxHeight;
	}

	/**
	 * 获取图片标签，形如url+imageview要显示的区域用于判断是否该imageviw还应该显示该图片，
	 * 
	 * @param url
	 * @param roundPx
	 * @param maxWidth
	 * @param maxHeight
	 * @return
	 */
	private String getImageTag(String url, int roundPx, int maxWidth,
			int maxHeight, boolean isBackGround, CacheConsts.ImageShowType showType) {
		int type = 0;
		// The show type is encoded as 0, 1 or 2, matching the switch in decodeImageTag; any other
		// value leaves 0.
		switch (showType) {
		case IMAGE_CORNER_CENTERCROP:
			type = 0;
			break;
		case IMAGE_CORNER_EQUALITY:
			type = 1;
			break;
		case IMAGE_SCALE_NORMAL:
			type = 2;
			break;
		}
		// Background flag and type are appended after "*" and "&", e.g. "a.png+8@200#100*0&1".
		return url + "+" + roundPx + "@" + maxWidth + "#" + maxHeight + "*"
				+ (isBackGround ? "1" : "0") + "&" + type;
	}

	/**
	 * 解析自定义imageTag，转换成displayOption，解析失败则返回null
	 * 
	 * @param imageTag
	 * @return
	 */
	private DisplayImageOptions decodeImageTag(String imageTag) {
		try {
			// lastIndexOf is used so separator characters inside the URL do not matter; only the
			// trailing numeric fields are parsed.
			int roundPx = Integer.parseInt(imageTag.substring(
					imageTag.lastIndexOf("+") + 1, imageTag.lastIndexOf("@")));
			int maxWidth = Integer.parseInt(imageTag.substring(
					imageTag.lastIndexOf("@") + 1, imageTag.lastIndexOf("#")));
			int maxHeight = Integer.parseInt(imageTag.substring(
					imageTag.lastIndexOf("#") + 1, imageTag.lastIndexOf("*")));
			boolean isBackGround = Integer.parseInt(imageTag.substring(
					imageTag.lastIndexOf("*") + 1, imageTag.lastIndexOf("&"))) == 1;
			// "a.png+8@200#100*0&1" decodes to radius 8, width 200, height 100, no background, and
			// type 1.
			int type = Integer.parseInt(imageTag.substring(imageTag
					.lastIndexOf("&") + 1));
			// Unknown type codes fall back to center-crop.
			CacheConsts.ImageShowType showType = CacheConsts.ImageShowType.IMAGE_CORNER_CENTERCROP;
			switch (type) {
			case 0:
				showType = CacheConsts.ImageShowType.IMAGE_CORNER_CENTERCROP;
				break;
			case 1:
				showType = CacheConsts.ImageShowType.IMAGE_CORNER_EQUALITY;
				break;
			case 2:
				showType = CacheConsts.ImageShowType.IMAGE_SCALE_NORMAL;
				break;
			}
			final DisplayImageOptions options = new DisplayImageOptions.Builder()
					.setRoundPx(roundPx).setMaxWidth(maxWidth)
					.setMaxHeight(maxHeight).setBackground(isBackGround)
					.setShowType(showType).build();
			return options;
		} catch (NumberFormatException e) {
			FileCacheUtils.errorMsg(tag, e);
			// Callers get null only when a field is not a number.
			return null;
		}
	}

	/**
	 * 取消图片下载任务
	 */
	private synchronized void cancelTask() {
		if (executorService != null) {
			executorService.shutdownNow();
			executorService = null;
		}
	}

	/**
	 * 下载文件，若不是http链接则直接作为本地文件返回，不需要网络请求
	 * 
	 * @param loadUrl
	 *            下载URL路径
	 * @param targetPath
	 *            文件保存路径
	 * @param process
	 *            下载状态监听
	 */
	public void downLoadFile(final String loadUrl, final String targetPath,
			final IHttpProcessNotify process) {
		// Public downloads always check the soft and disk caches first.
		downLoadFile(loadUrl, targetPath, process, true);
	}

	/**
	 * 下载文件，若不是http链接则直接作为本地文件返回，不需要网络请求
	 * 
	 * @param loadUrl
	 *            下载URL路径
	 * @param type
	 *            缓存文件类型，用于确定保存路径
	 * @param process
	 *            下载状态监听
	 */
	public void downLoadFile(final String loadUrl, final CacheConsts.CacheFileType type,
			final IHttpProcessNotify process) {
		// The target path comes from the URL and cache type, so repeated downloads of one URL
		// reuse the same file.
		downLoadFile(loadUrl, FileCacheUtils.getCacheFilePath(loadUrl, type),
				process, true);
	}

	/**
	 * 下载文件，若不是http链接则直接作为本地文件返回，不需要网络请求
	 * 
	 * @param loadUrl
	 * @param targetPath
	 * @param process
	 * @param isFromCache
	 */
	private void downLoadFile(final String loadUrl, String targetPath,
			final IHttpProcessNotify process, final boolean isFromCache) {
		// An empty URL fails synchronously on the caller's thread.
		if (TextUtils.isEmpty(loadUrl)) {
			ImageLog.d(tag, "sourceUrl == null || targetPath == null");
			if (process != null) {
				process.onFailed(loadUrl, new Exception("loadUrl is null"),
						"loadUrl is null");
			}
			return;
		}
		if (TextUtils.isEmpty(targetPath)) {
			targetPath = FileCacheUtils.getFileDirByType(null);
		}
		final String targetPathBase = targetPath;
		if (!loadUrl.startsWith(CacheConsts.URL_START_SERVER) && !loadUrl.startsWith("https://")) {
			File file = new File(loadUrl);
			if (process != null) {
				process.onSuccess(loadUrl, file);
			}
			return;
		}
		if (isFromCache) {
			try {
				File cacheFile;
				// A soft-cache hit still requires the file to exist on disk.
				if (mSoftFileCache.containsKey(targetPathBase)) {
					SoftReference<File> softReference = mSoftFileCache
							.get(targetPathBase);
					if ((cacheFile = softReference.get()) != null) {
						if (cacheFile.exists() && cacheFile.isFile()) {
							if (process != null) {
								process.onSuccess(loadUrl, cacheFile);
							}
							return;
						}
					}
				}
			} catch (Exception e) {
				// Any error here is logged, and the method falls through to the disk check below.
				ImageLog.e(tag, e);
			}
			File file = new File(targetPathBase);
			// A non-empty file already at the target path counts as downloaded and is remembered
			// in the soft cache.
			if (file.exists() && file.isFile() && file.length() > 0) {
				if (process != null) {
					process.onSuccess(loadUrl, file);
				}
				mSoftFileCache.put(targetPathBase, new SoftReference<File>(
						file));
				return;
			}
		}
		// A download for this URL is already running: the listener joins its list, duplicates and
		// null are skipped, and no new request is made.
		if (mDownFileMap.containsKey(loadUrl)) {
			final ArrayList<IHttpProcessNotify> arrayList = mDownFileMap
					.get(loadUrl);
			if (process != null && !arrayList.contains(process)) {
				arrayList.add(process);
				mDownFileMap.put(loadUrl, arrayList);
			}
			return;
		}
		final ArrayList<IHttpProcessNotify> notifyList = new ArrayList<IHttpProcessNotify>();
		// The first caller's listener, if any, opens the list. The handler later notifies everyone
		// in it and removes the list.
		if (process != null) {
			notifyList.add(process);
		}
		// The entry is stored before the task is queued, so callers arriving meanwhile join this
		// download.
		mDownFileMap.put(loadUrl, notifyList);
		final RequestInfo requestInfo = new RequestInfo(loadUrl);
		requestInfo.setDownloadFile(targetPathBase);
		Thread thread = new Thread() {
			@Override
			public void run() {
				final HttpNetWork httpNetwork = HttpNetWork.getInstance();
				requestInfo.setProcessNotifyCallback(new IHttpProcessNotify() {

					@Override
					public void onSuccess(String loadUrl, File file) {
						// Only cache-using downloads remember the resulting file.
						if (isFromCache) {
							mSoftFileCache.put(targetPathBase,
									new SoftReference<File>(file));
						}
						// The handler looks up the listeners by the URL passed to this callback,
						// so it has to equal the loadUrl key.
						DownLoadEntity entity = new DownLoadEntity();
						entity.setFile(file);
						entity.setUrl(loadUrl);
						Message msg = new Message();
						msg.what = DOWNLOAD_SUCCESS;
						msg.obj = entity;
						mHandler.sendMessage(msg);
					}

					@Override
					public void onProcessChange(String url, long total,
							long current) {
						DownLoadEntity entity = new DownLoadEntity();
						entity.setTotal(total);
						entity.setCurrent(current);
						entity.setUrl(url);
						Message msg = new Message();
						msg.what = DOWNLOAD_PROCESS;
						msg.obj = entity;
						mHandler.sendMessage(msg);
					}

					@Override
					public void onFailed(String url, Exception exception,
							String exMsg) {
						DownLoadEntity entity = new DownLoadEntity();
						entity.setException(exception);
						entity.setExMsg(exMsg);
						entity.setUrl(url);
						Message msg = new Message();
						msg.what = DOWNLOAD_FAILED;
						msg.obj = entity;
						mHandler.sendMessage(msg);
					}
				});
				httpNetwork.doGetRequest(mContext, requestInfo, true);
			}
		};
		executorService.execute(thread);
	}

	/**
	 * 删除内存缓存图片
	 * 
	 * @param key
	 * @param type
	 * @param maxHeight
	 * @param maxWidth
	 * @param roundPx
	 */
	public void removeMemoryBitmap(String key, CacheConsts.CacheFileType type, int roundPx,
			int maxWidth, int maxHeight) {
		// The key is normalised as in loadMemoryImage, and only the variant with this exact radius
		// and size is removed.
		if (!key.startsWith(CacheConsts.URL_START_LOCAL)) {
			key = FileCacheUtils.convertUrl(key);
		} else {
			key = FileCacheUtils.convertLocalUrl(key);
		}
		// Any other type removes nothing.
		if (type == CacheConsts.CacheFileType.IMAGE_IMPORTANCE) {
			mLruImageCache.remove(getLoadingUrlKey(key, roundPx, maxWidth,
					maxHeight));
		} else if (type == CacheConsts.CacheFileType.IMAGE_UNIMPORTANCE) {
			mSoftImageCache.remove(getLoadingUrlKey(key, roundPx, maxWidth,
					maxHeight));
		}
	}

	/**
	 * 清除所有缓存
	 */
	public void clearMemoryAll() {
		// Only memory is cleared; files on disk and pending download maps stay.
		mLruImageCache.evictAll();
		mLruFileCache.evictAll();
		mSoftImageCache.clear();
		mSoftFileCache.clear();
	}

	/**
	 * 进入滑动状态，不再进行加载
	 */
	public void pause() {
		// Downloads already queued keep running; only new loads that miss memory are skipped.
		isOnScroll = true;
	}

	/**
	 * 恢复加载
	 */
	public void resume() {
		isOnScroll = false;
	}

	/**
	 * 图片加载监听
	 * 
	 */
	public interface LoadImageListener {
		/**
		 * onStart runs on the caller's thread before the placeholder is set. onResult for a memory
		 * hit or an empty URL runs there too; all other callbacks come from mHandler.
		 */
		void onStart(ImageView imageView, String url);

		void onResult(ImageView imageView, String url, boolean isSuccess,
				Bitmap bitmap);

		void onProcessChange(ImageView imageView, String url, long total,
				long current);
	}

	/**
	 * 处理消息加载和下载结果
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_SUCCESS:
				DownLoadEntity successEntity = (DownLoadEntity) msg.obj;
				final String successFileUrl = successEntity.getUrl();
				ArrayList<IHttpProcessNotify> notifyList = mDownFileMap
						.get(successFileUrl);
				// Every listener queued for the URL is notified, then the entry is removed so the
				// next request starts fresh.
				for (IHttpProcessNotify notify : notifyList) {
					notify.onSuccess(successFileUrl, successEntity.getFile());
				}
				mDownFileMap.remove(successFileUrl);
				break;
			case DOWNLOAD_FAILED:
				DownLoadEntity failedEntity = (DownLoadEntity) msg.obj;
				final String failedUrl = failedEntity.getUrl();
				ArrayList<IHttpProcessNotify> failedNotifyList = mDownFileMap
						.get(failedUrl);
				for (IHttpProcessNotify notify : failedNotifyList) {
					notify.onFailed(failedUrl, failedEntity.getException(),
							failedEntity.getExMsg());
				}
				mDownFileMap.remove(failedUrl);
				break;
			case DOWNLOAD_PROCESS:
				DownLoadEntity processEntity = (DownLoadEntity) msg.obj;
				final String processUrl = processEntity.getUrl();
				ArrayList<IHttpProcessNotify> processNotifyList = mDownFileMap
						.get(processUrl);
				// Progress keeps the entry, because the download is still running.
				for (IHttpProcessNotify notify : processNotifyList) {
					notify.onProcessChange(processUrl,
							processEntity.getTotal(), processEntity.getCurrent());
				}
				break;
			case DOWNLOAD_IMAGE_SUCCESS:
				ViewListenerEntity successImageEntity = (ViewListenerEntity) msg.obj;
				final ImageView imageView = successImageEntity.getImageView();
				final String successUrl = successImageEntity.getUrl();
				final String tag = String.valueOf(imageView.getTag(IMAGEVIEW_KEY));
				// The tag is checked again, since the view may have been rebound between posting
				// and handling.
				if (tag != null && tag.startsWith(successUrl)
						&& imageView.getVisibility() == View.VISIBLE) {
					// Listeners get the unshaped original bitmap, while the view shows the shaped
					// one.
					setImage(imageView, successImageEntity.getBitmap(), true);
					// 已经完成重置标识
					imageView.setTag(IMAGEVIEW_KEY, null);
					final LoadImageListener successImageListener = successImageEntity
							.getLoadImageListener();
					if (successImageListener != null) {
						// 加载成功的操作
						successImageListener.onResult(imageView, successUrl,
								true, successImageEntity.getOriginalBitmap());
					}
				}
				break;
			case DOWNLOAD_IMAGE_FAILED:
				ViewListenerEntity failedImageEntity = (ViewListenerEntity) msg.obj;
				final ImageView image = failedImageEntity.getImageView();
				final String downUrl = failedImageEntity.getUrl();
				final String failedTag = String.valueOf(image.getTag(IMAGEVIEW_KEY));
				if (failedTag != null && failedTag.startsWith(downUrl)
						&& image.getVisibility() == View.VISIBLE) {
					final int failedLoadingResId = failedImageEntity
							.getFailedResId();
					final int beforeLoadingResId = failedImageEntity
							.getBeforeResId();
					// The failed resource takes precedence over the before resource; with both 0
					// the view is unchanged.
					if (failedLoadingResId != 0) {
						image.setImageResource(failedLoadingResId);
					} else if (beforeLoadingResId != 0) {
						image.setImageResource(beforeLoadingResId);
					}
					final LoadImageListener imageListener = failedImageEntity
							.getLoadImageListener();
					if (imageListener != null) {
						// 加载失败的操作
						imageListener.onResult(image, downUrl, false, null);
					}
					image.setTag(IMAGEVIEW_KEY, null);
				}
				break;
			case DOWNLOAD_IMAGE_PROCESS:
				final ViewListenerEntity processImageEntity = (ViewListenerEntity) msg.obj;
				final LoadImageListener processImageListener = processImageEntity
						.getLoadImageListener();
				// Progress goes to the listener even if the view has since been rebound.
				if (processImageListener != null) {
					processImageListener.onProcessChange(
							processImageEntity.getImageView(),
							processImageEntity.getUrl(),
							processImageEntity.getTotal(),
							processImageEntity.getCurrent());
				}
				break;
			case DOWNLOAD_IMAGE_EMPTY:
				final ViewListenerEntity emptyImageEntity = (ViewListenerEntity) msg.obj;
				final LoadImageListener emptyImageListener = emptyImageEntity
						.getLoadImageListener();
				final ImageView emptyImageView = emptyImageEntity
						.getImageView();
				final String emptyUrl = emptyImageEntity.getUrl();
				final String emptyTag = String.valueOf(emptyImageView.getTag(IMAGEVIEW_KEY));
				if (emptyTag != null && emptyTag.startsWith(emptyUrl)
						&& emptyImageView.getVisibility() == View.VISIBLE) {
					final int emptyLoadingResId = emptyImageEntity
							.getEmptyResId();
					final int failedResId = emptyImageEntity.getFailedResId();
					final int beforeResId = emptyImageEntity.getBeforeResId();
					// Same precedence as loadEmptyImage: empty, then failed, then before.
					if (emptyLoadingResId != 0) {
						setImage(emptyImageView, emptyLoadingResId);
					} else if (failedResId != 0) {
						setImage(emptyImageView, failedResId);
					} else if (beforeResId != 0) {
						setImage(emptyImageView, beforeResId);
					}
					if (emptyImageListener != null) {
						emptyImageListener.onResult(emptyImageView, emptyUrl,
								false, null);
					}
					emptyImageView.setTag(IMAGEVIEW_KEY, null);
				}
				break;
			}
		}
	};
}
