/*
 * Holds the display settings for one image load, filled in through the nested Builder: each setter
 * stores one value and returns the builder for chaining, and build copies every builder field into
 * the final fields of a new instance. The settings are placeholder resource ids for loading,
 * failure and empty states, a priority flag, corner radius, size limits, a background flag, a
 * display style and whether to load the local cached image. Getters return the stored values
 * unchanged, with no range checks.
 */
package com.fentenex.imageload;

import android.view.View;

import com.fentenex.imageload.CacheConsts.ImageShowType;

public final class DisplayImageOptions {

	/** 开始加载时图片 */
	private final int beforeLoadingResId;
	/** 加载失败 */
	private final int failedLoadingResId;
	/** 空数据 */
	private final int emptyLoadingResId;

	/** 优先级 是否紧急 */
	private final boolean isImportant;

	/** 设置圆角像素值 */
	private final int roundPx;

	/** 设置宽度 */
    private final int maxWidth;
    
    /** 设置高度 */
    private final int maxHeight;
    
    /** 后台加载 */
    private final boolean isBackground;
    
	/** 显示的样式 */
    private final ImageShowType showType;
    
	
	/** 是否加载本地缓存图片 */
	private final boolean isLoadCache;


	/**
	 * All values are copied here, so later setter calls on the same builder do not change this
	 * instance.
	 */
	public DisplayImageOptions(Builder builder) {
		beforeLoadingResId = builder.beforeLoadingResId;

		failedLoadingResId = builder.failedLoadingResId;
		emptyLoadingResId = builder.emptyLoadingResId;

		roundPx = builder.roundPx;
		isImportant = builder.isImportant;
		
		maxWidth = builder.maxWidth;
		maxHeight = builder.maxHeight;
		
		isBackground = builder.isBackground;
		showType = builder.showType;
		
		isLoadCache = builder.isLoadCache;
	}

	public int getBeforeLoadingResId() {
		return beforeLoadingResId;
	}

	public int getFailedLoadingResId() {
		return failedLoadingResId;
	}

	public int getEmptyLoadingResId() {
		return emptyLoadingResId;
	}

	public int getRoundPx() {
		return roundPx;
	}

	public boolean isImportant() {
		return isImportant;
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	public int getMaxHeight() {
		return maxHeight;
	}

	public boolean isBackground() {
		return isBackground;
	}

	public ImageShowType getShowType() {
		return showType;
	}

	public boolean isLoadCache() {
		return isLoadCache;
	}

	/**
	 * Defaults: important on, background off, radius and sizes at INVALID_NUMBER meaning unset,
	 * IMAGE_SCALE_NORMAL style, no cache loading, and all resource ids at 0.
	 */
	public static class Builder {
		/** 开始加载时图片 */
		private int beforeLoadingResId;
		/** 加载失败 */
		private int failedLoadingResId;
		/** 空数据 */
		private int emptyLoadingResId;

		/** 是否紧急 */
		private boolean isImportant = true;

		/** 设置圆角像素值 */
		private int roundPx = CacheConsts.INVALID_NUMBER;

		/** 设置宽度 */
	    private int maxWidth = CacheConsts.INVALID_NUMBER;
	    
	    /** 设置高度 */
	    private int maxHeight = CacheConsts.INVALID_NUMBER;
	    
	    /** 后台加载 */
	    private boolean isBackground;
	    
	    /** 显示的样式 */
	    private ImageShowType showType = ImageShowType.IMAGE_SCALE_NORMAL;
	    
	    /** 是否加载本地缓存图片 */
		private boolean isLoadCache = false;

		
		/**
		 * 构造方法
		 */
		public Builder() {

		}
		
		/**
		 * 不对视图做任何设置，直接返回
		 */
		public Builder setView(View view) {
			return this;
		}
		
		public Builder setBeforeLoadingResId(int beforeLoadingResId) {
			this.beforeLoadingResId = beforeLoadingResId;
			return this;
		}

		public Builder setFailedLoadingResId(int failedLoadingResId) {
			this.failedLoadingResId = failedLoadingResId;
			return this;
		}

		public Builder setEmptyLoadingResId(int emptyLoadingResId) {
			this.emptyLoadingResId = emptyLoadingResId;
			return this;
		}

		/**
		 * Any int is stored as given, including 0 or negatives; CacheManager.deleteCacheBitmap
		 * treats zero or below as INVALID_NUMBER.
		 */
		public Builder setRoundPx(int roundPx) {
			this.roundPx = roundPx;
			return this;
		}


		public Builder setImportant(boolean isImportant) {
			this.isImportant = isImportant;
			return this;
		}

		public Builder setMaxWidth(int maxWidth) {
			this.maxWidth = maxWidth;
			return this;
		}

		public Builder setMaxHeight(int maxHeight) {
			this.maxHeight = maxHeight;
			return this;
		}

		public Builder setBackground(boolean isBackground) {
			this.isBackground = isBackground;
			return this;
		}

		public Builder setShowType(ImageShowType showType) {
			this.showType = showType;
			return this;
		}

		public Builder setLoadCache(boolean isLoadCache) {
			this.isLoadCache = isLoadCache;
			return this;
		}

		/**
		 * Each call makes a fresh instance from the current state, so one builder can yield
		 * several options that differ only by setter calls made between builds.
		 */
		public DisplayImageOptions build(){
			return new DisplayImageOptions(this);
		}
	}

}
