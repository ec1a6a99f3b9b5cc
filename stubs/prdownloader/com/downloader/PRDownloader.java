// Stands in for the PRDownloader library entry point: starts downloads and cancels them by id.
package com.downloader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PRDownloader {
    private static final Map<Integer, DownloadRequest> running = new ConcurrentHashMap<>();
    private static final AtomicInteger lastId = new AtomicInteger();

    public static DownloadRequest.Builder download(String url, String dirPath, String fileName) {
        return new DownloadRequest.Builder(url, dirPath, fileName);
    }

    public static void cancel(int id) {
        DownloadRequest request = running.get(id);
        if (request != null) request.cancelled = true;
    }

    public static void cancelAll() {
        for (DownloadRequest request : running.values()) request.cancelled = true;
    }

    static int add(DownloadRequest request) {
        // Ids count up from 1 per start. PRDownloader instead derives an id from the url, folder
        // and file name.
        int id = lastId.incrementAndGet();
        running.put(id, request);
        return id;
    }

    static void remove(int id) {
        running.remove(id);
    }
}
