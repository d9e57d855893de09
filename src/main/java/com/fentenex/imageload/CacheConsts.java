/*
 * Shared constants for the image cache: URL scheme prefixes, a debug flag, an unset-size marker,
 * and enums for cache file kinds and display styles.
 */
package com.fentenex.imageload;

public class CacheConsts {

	// 网络地址开始
	static final String URL_START_SERVER = "http://";
	static final String URL_START_LOCAL = "file://";
	static final boolean isCacheDebug = true;

	/**
	 * Means unset; the options Builder starts radius and sizes at this value.
	 */
	static final int INVALID_NUMBER = -1;

	/**
	 * 缓存文件类型
	 */
	public static enum CacheFileType {
		VIDEO, VOICE, IMAGE_IMPORTANCE, IMAGE_UNIMPORTANCE, IMAGE_GIF, FILE
	}

	public static enum ImageShowType {
		/** 剪切到中心仅4个圆角 */
		IMAGE_CORNER_CENTERCROP,
		/** 圆角周边等宽 */
		IMAGE_CORNER_EQUALITY,
		/** 等比缩放 */
		IMAGE_SCALE_NORMAL;
	}

}
