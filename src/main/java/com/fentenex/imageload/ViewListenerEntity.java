/*
 * Carries the settings and results for one image request on one view: the source URL and target
 * view, display limits and placeholder resources, the listener to notify, and the latest progress,
 * bitmap or error. It has no logic of its own, and fields that are never set keep Java defaults
 * (null, zero, false).
 */
package com.fentenex.imageload;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.fentenex.imageload.CacheConsts.ImageShowType;
import com.fentenex.imageload.LoadUtils.LoadImageListener;

import java.io.Serializable;

class ViewListenerEntity implements Serializable {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1896707760073440685L;

    private String url;
    private ImageView imageView;
    private Bitmap bitmap;
    /**
     * Stored separately from bitmap; the two setters are independent, so either may be null while
     * the other is set.
     */
    private Bitmap originalBitmap;

    /**
     * Progress counters; current is not checked against total, and total stays 0 until set, so any
     * current/total ratio must handle a zero total.
     */
    private long current;
    private long total;
    private LoadImageListener loadImageListener;
    /**
     * Failure details; both stay null on success, and exMsg is not derived from exception, so one
     * can be set without the other.
     */
    private Exception exception;
    private String exMsg;

    private boolean isImportant;
    private ImageShowType showType;
    /**
     * Both default to zero when never set, and nothing here rejects negative values.
     */
    private int maxWidth;
    private int maxHeight;
    private int roundPx;
    private boolean isBackGround;
    /**
     * Resource ids for the empty, before and failed states; 0 is their default, a value Android
     * never assigns to a real resource.
     */
    private int emptyResId;
    private int beforeResId;
    private int failedResId;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getCurrent() {
        return current;
    }

    public void setCurrent(long current) {
        this.current = current;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public String getExMsg() {
        return exMsg;
    }

    public void setExMsg(String exMsg) {
        this.exMsg = exMsg;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getOriginalBitmap() {
        return originalBitmap;
    }

    public void setOriginalBitmap(Bitmap originalBitmap) {
        this.originalBitmap = originalBitmap;
    }

    public int getRoundPx() {
        return roundPx;
    }

    public void setRoundPx(int roundPx) {
        this.roundPx = roundPx;
    }

    public boolean isImportant() {
        return isImportant;
    }

    public void setImportant(boolean isImportant) {
        this.isImportant = isImportant;
    }

    public ImageShowType getShowType() {
        return showType;
    }

    public void setShowType(ImageShowType showType) {
        this.showType = showType;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public boolean isBackGround() {
        return isBackGround;
    }

    public void setBackGround(boolean isBackGround) {
        this.isBackGround = isBackGround;
    }

    public int getEmptyResId() {
        return emptyResId;
    }

    public void setEmptyResId(int emptyResId) {
        this.emptyResId = emptyResId;
    }

    public int getBeforeResId() {
        return beforeResId;
    }

    public void setBeforeResId(int beforeResId) {
        this.beforeResId = beforeResId;
    }


    public int getFailedResId() {
        return failedResId;
    }

    public void setFailedResId(int failedResId) {
        this.failedResId = failedResId;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    /**
     * Returns the same listener instance that was stored, or null if none was set.
     */
    public LoadImageListener getLoadImageListener() {
        return loadImageListener;
    }

    public void setLoadImageListener(LoadImageListener loadImageListener) {
        this.loadImageListener = loadImageListener;
    }
}
