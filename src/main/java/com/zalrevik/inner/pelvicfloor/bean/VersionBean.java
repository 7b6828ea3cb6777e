/*
 * Update info from the server: a number to compare, a display version and a download address.
 * versionNumber is a String, so it must be parsed to an integer before it can be compared with
 * versionCode.
 */
package com.zalrevik.inner.pelvicfloor.bean;

/**
 * The newest app version on the server: versionNumber is compared with the installed versionCode.
 */
public class VersionBean {
    private String versionNumber;
    private String version;
    private String downloadUrl;

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
