/*
 * A mutable bean for one downloadable app entry. Every field has a plain getter and setter pair
 * with no checks, so a caller can overwrite any value, null included, and a field read before its
 * setter runs returns its initial value.
 */
package com.syviNia.eScanLockdown.model;

/**
 * Fields start as false, zero or empty strings until filled.
 */
public class AppDownloadData {
    private boolean isPlayStore = false;
    /**
     * Size in bytes as a long; AppStoreTest expects the store row to render 9 as "9.00B" and 0 as
     * "0.00B".
     */
    private long size = 0L;
    private String name = "";
    private String pkg = "";
    private String imagePath = "";
    private String apkPath = "";
    private String version = "";

    public boolean isPlayStore() { return isPlayStore; }
    public void setPlayStore(boolean playStore) { isPlayStore = playStore; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPkg() { return pkg; }
    public void setPkg(String pkg) { this.pkg = pkg; }
    public String getImagePath() { return imagePath; }
    public void setImagePath(String imagePath) { this.imagePath = imagePath; }
    public String getApkPath() { return apkPath; }
    public void setApkPath(String apkPath) { this.apkPath = apkPath; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
}
