// Stand-in for ThinDownloadManager (the library is not served here): fetches each request's URL over HTTP
// on a thread of its own into the destination file, and reports progress, then complete or failed, on the
// main thread; a failed try is repeated as often as the request's retry policy allows.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ThinDownloadManager {

    public static final int ERROR_DOWNLOAD_FAILED = 1009;

    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Returns nothing and starts one thread per request, unlike the library, whose add returns the
     * request's download id and runs requests on its own queue.
     */
    public void add(final DownloadRequest request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int attempt = 0; ; attempt++) {
                    try {
                        download(request);
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                request.listener.onDownloadComplete(request);
                            }
                        });
                        return;
                    } catch (final IOException e) {
                        if (attempt >= request.retryPolicy.retries) {
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    request.listener.onDownloadFailed(request, ERROR_DOWNLOAD_FAILED, String.valueOf(e));
                                }
                            });
                            return;
                        }
                    }
                }
            }
        }).start();
    }

    private void download(final DownloadRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
        connection.setConnectTimeout(request.retryPolicy.timeout);
        connection.setReadTimeout(request.retryPolicy.timeout);
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            final long total = connection.getContentLength();
            long done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(new File(request.destinationUri.getPath()))) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    final long downloaded = done;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            int progress = total > 0 ? (int) (downloaded * 100 / total) : -1;
                            request.listener.onProgress(request, total, downloaded, progress);
                        }
                    });
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
