package com.fentenex.imageload;

import java.io.File;

/**
 * Every callback carries the url, so one listener can tell apart several downloads running at
 * once.
 */
public interface IHttpProcessNotify {

    /**
     * 下载成功
     * @param url 下载的url
     * @param file 下载的file
     */
    void onSuccess(String url, File file);

    /**
     * 下载失败
     * @param url 下载的url
     * @param exception 异常对过
     * @param exMsg 异常消息
     */
    void onFailed(String url, Exception exception, String exMsg);

    /**
     * 下载过程中显示进度
     * @param url 下载的url
     * @param totalSize 下载的总大小
     * @param currentSize 下载过程中当前大小
     */
    void onProcessChange(String url, long totalSize, long currentSize);
}
