/*
 * Manages a disk cache keyed by URL: each per-entry method turns a key and CacheFileType into a
 * path through FileCacheUtils.getCacheFilePath and then copies, streams, checks or deletes that
 * file. Whole-type operations work on the directory from FileCacheUtils.getFileDirByType, and
 * clearDiscCache repeats that delete for every CacheFileType. deleteCacheBitmap also drops the
 * matching bitmap from the LoadUtils memory cache, so both layers are cleared together. Most
 * methods report failure by returning false or null.
 */
package com.fentenex.imageload;

import android.content.Context;
import android.text.TextUtils;

import com.fentenex.imageload.CacheConsts.CacheFileType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class CacheManager {
	private static final String tag = "CacheManager";

	/**
	 * 
	 * @param key - 地址
	 * @param fileLocalPath - 本地要缓存的文件路径
	 * @param fileType - 缓存文件类型
	 */
	public static boolean addCacheFile(String key, String fileLocalPath,
			CacheFileType fileType) {
		// A null or empty key returns false before any path is built, so nothing is copied.
		if (TextUtils.isEmpty(key)) {
			return false;
		}
		String filePath = FileCacheUtils.getCacheFilePath(key, fileType);
		boolean isSuccess = Util.copyFile(fileLocalPath, filePath);
		FileCacheUtils.debugMsg(tag, "复制文件：  " + fileLocalPath
				+ (isSuccess ? "  成功" : "   失败"));
		return isSuccess;
	}

	/**
	 * 缓存数据流文件
	 */
	public static boolean addCacheFile(String key, InputStream inputStream,
			CacheFileType fileType) {
		try {
			if (TextUtils.isEmpty(key)) {
				return false;
			}
			String filePath = FileCacheUtils.getCacheFilePath(key, fileType);
			File targetFile = new File(filePath);
			// Opening the stream creates or truncates the target; if the file cannot be opened a
			// FileNotFoundException is caught below and the method returns false.
			OutputStream fos = new FileOutputStream(targetFile);

			byte[] buffer = new byte[1024];
			int length;
			try {
				// Copies in 1024-byte chunks until read returns -1 at end of stream.
				while ((length = inputStream.read(buffer)) > 0) {
					fos.write(buffer, 0, length);
				}
			} finally {
				// This method closes the caller's input stream once copying has finished or failed.
				inputStream.close();
				fos.close();
			}
			// Reached only when every chunk was written and both streams closed without an
			// IOException.
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 删除缓存文件
	 */
	public static boolean deleteCache(String url, CacheFileType fileType) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		String filePath = FileCacheUtils.getCacheFilePath(url, fileType);
		File targetFile = new File(filePath);
		// delete returns false when no file exists, so a missing entry and a failed delete look
		// the same to the caller.
		return targetFile.delete();
	}

	/**
	 * 删除缓存文件
	 */
	public static boolean deleteCacheBitmap(String url,
			CacheFileType fileType, int roundPx, int maxWidth, int maxHeight) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}

		// Sizes of zero or below become INVALID_NUMBER, the marker the options Builder uses for
		// unset values, so the memory removal sees the same form; for example roundPx 0 becomes
		// -1.
		if (roundPx <= 0) {
			roundPx = CacheConsts.INVALID_NUMBER;
		}
		if (maxWidth <= 0) {
			maxWidth = CacheConsts.INVALID_NUMBER;
		}
		if (maxHeight <= 0) {
			maxHeight = CacheConsts.INVALID_NUMBER;
		}
		if (!url.startsWith(CacheConsts.URL_START_LOCAL)) {
			url = FileCacheUtils.convertUrl(url);
		}

		String filePath = FileCacheUtils.getCacheFilePath(url, fileType);
		File targetFile = new File(filePath);

		// 清除内存的文件
		LoadUtils.getInstance().removeMemoryBitmap(url, fileType, roundPx,
				maxWidth, maxHeight);

		// 删除内容
		return targetFile.delete();
	}

	/**
	 * 获取缓存文件路径，文件不存在或为空时返回null
	 */
	public static String getCacheFilePath(String url, CacheFileType fileType) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}

		String filePath = FileCacheUtils.getCacheFilePath(url, fileType);
		File targetFile = new File(filePath);
		// A path is returned only for an existing regular file with at least one byte, so an empty
		// file counts as not cached.
		if (targetFile != null && targetFile.exists() && targetFile.isFile()
				&& targetFile.length() > 0) {
			return filePath;
		}
		return null;
	}

	/**
	 * 复制缓存文件到目标路径
	 */
	public static boolean copyCacheFile(String url, CacheFileType fileType,
			String targetPath) {
		// The path is resolved twice, once as the guard and once as the copy source.
		if (getCacheFilePath(url, fileType) != null) {
			return Util.copyFile(getCacheFilePath(url, fileType), targetPath);
		}
		return false;
	}

	/**
	 * 获取所有的缓存文件
	 * @return ArrayList<File> - 缓存文件
	 */
	public static ArrayList<File> getCacheFileList(CacheFileType fileType) {
		ArrayList<File> filePathList = null;
		String pathDir = FileCacheUtils.getFileDirByType(fileType);
		File targetFile = new File(pathDir);
		// A missing directory gives null rather than an empty list. The files stand in hashed
		// subfolders, which are walked but never listed themselves.
		if (!targetFile.exists()) {
			return null;
		}

		filePathList = new ArrayList<File>();
		ArrayList<File> folders = new ArrayList<File>();
		folders.add(targetFile);
		// folders grows while it is walked and size is re-read each pass, so subfolders found
		// later are still visited in breadth-first order.
		for (int folder = 0; folder < folders.size(); folder++) {
			File[] filePaths = folders.get(folder).listFiles();
			for (int index = 0; index < filePaths.length; index++) {
				File file = filePaths[index];
				if (file.isFile()) {
					filePathList.add(file);
				} else if (file.isDirectory()) {
					folders.add(file);
				}
			}
		}

		return filePathList;
	}

	/**
	 * 删除缓存目录
	 */
	public static boolean deleteCacheList(CacheFileType fileType) {
		String pathDir = FileCacheUtils.getFileDirByType(fileType);
		return Util.deleteFolder(pathDir);
	}
	

	/**
	 * 获取缓存文件路径，若该路径为目录则删除
	 */
	public static String getTargetCacheFilePath(String url, CacheFileType fileType) {

		// Unlike getCacheFilePath, this returns the path whether or not a file exists there; a
		// directory at that path is removed first so a file can take its place.
		String filePath = FileCacheUtils.getCacheFilePath(url, fileType);
		File targetFile = new File(filePath);
		if (targetFile.exists() && targetFile.isDirectory()) {
			targetFile.delete();
		}
		return filePath;
	}

	/**
	 * 清除文件缓存
	 */
	public static void clearDiscCache() {
		// Each boolean result is ignored, so a failed folder delete does not stop the remaining
		// types.
		for (CacheFileType fileType : CacheFileType.values()) {
			deleteCacheList(fileType);
		}
	}

	/**
	 * 清除内存缓存
	 */
	public static void clearMemoryCache(Context context) {
		// 清除图片内存缓存，加载时再存
		LoadUtils.getInstance().clearMemoryAll();
	}
}
