// Stands in for PRDownloader's download request: fetches url over HTTP on a background thread into
// dirPath/fileName (through a .temp file) and reports to its listeners on the main thread.
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadRequest {
    public static class Builder {
        private final String url, dirPath, fileName;

        Builder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadRequest build() {
            return new DownloadRequest(url, dirPath, fileName);
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String url, dirPath, fileName;
    private OnStartOrResumeListener onStartOrResume;
    private OnCancelListener onCancel;
    private OnProgressListener onProgress;
    volatile boolean cancelled;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResume = listener;
        return this;
    }

    /**
     * The listener is dropped and this stub has no pause call, so onPause never fires.
     * PRDownloader itself keeps the listener and calls it after PRDownloader.pause on that
     * download.
     */
    public DownloadRequest setOnPauseListener(OnPauseListener listener) { // downloads here never pause
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        onCancel = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgress = listener;
        return this;
    }

    public int start(OnDownloadListener listener) {
        int id = PRDownloader.add(this);
        new Thread(() -> {
            run(listener);
            PRDownloader.remove(id);
        }).start();
        return id;
    }

    private void run(OnDownloadListener listener) {
        File temp = new File(dirPath, fileName + ".temp");
        if (onStartOrResume != null) main.post(onStartOrResume::onStartOrResume);
        try {
            new File(dirPath).mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                long total = connection.getContentLengthLong(), done = 0;
                byte[] buffer = new byte[8192];
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    Progress progress = new Progress(done += n, total);
                    if (onProgress != null) main.post(() -> onProgress.onProgress(progress));
                }
            } finally {
                connection.disconnect();
            }
            if (cancelled) {
                temp.delete();
                if (onCancel != null) main.post(onCancel::onCancel);
            } else if (temp.renameTo(new File(dirPath, fileName))) {
                main.post(listener::onDownloadComplete);
            } else {
                throw new IOException("cannot rename " + temp);
            }
        } catch (IOException e) {
            temp.delete();
            main.post(() -> listener.onError(new Error(e.toString())));
        }
    }
}
