/*
 * The url is fixed at construction while the path and callback are set afterwards;
 * HttpNetWork.doGetRequest builds a File from the path and calls the callback without null checks,
 * so both must be set first.
 */
package com.fentenex.imageload;

/**
 * One download request for HttpNetWork: the url, the file it is saved to and who is told.
 */
class RequestInfo {

    private final String url;
    private String downloadFile;
    private IHttpProcessNotify processNotifyCallback;

    public RequestInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getDownloadFile() {
        return downloadFile;
    }

    public void setDownloadFile(String downloadFile) {
        this.downloadFile = downloadFile;
    }

    public IHttpProcessNotify getProcessNotifyCallback() {
        return processNotifyCallback;
    }

    public void setProcessNotifyCallback(IHttpProcessNotify processNotifyCallback) {
        this.processNotifyCallback = processNotifyCallback;
    }
}
