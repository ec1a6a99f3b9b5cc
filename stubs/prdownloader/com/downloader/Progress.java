// Stands in for PRDownloader's Progress: bytes received so far and the total (-1 when unknown).
package com.downloader;

public class Progress {
    public final long currentBytes, totalBytes;

    Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
