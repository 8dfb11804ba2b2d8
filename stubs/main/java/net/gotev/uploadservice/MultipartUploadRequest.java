// Stand-in for the upload service's MultipartUploadRequest (the served 3.3 has another API than the app
// calls): sends the parameters and files as one multipart/form-data POST through loopj's AsyncHttpClient,
// which tries again up to setMaxRetries times, and reports to the delegate on the caller's thread.
package net.gotev.uploadservice;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

public class MultipartUploadRequest {

    private final Context context;
    private final String serverUrl;
    private final RequestParams params = new RequestParams();
    private UploadNotificationConfig notificationConfig;
    private int maxRetries;
    private UploadStatusDelegate delegate;

    public MultipartUploadRequest(Context context, String serverUrl) throws MalformedURLException {
        this.context = context;
        this.serverUrl = new URL(serverUrl).toString();
        params.setForceMultipartEntityContentType(true);
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        params.put(name, value);
        return this;
    }

    public MultipartUploadRequest addFileToUpload(String path, String parameterName) throws FileNotFoundException {
        params.put(parameterName, new File(path));
        return this;
    }

    public MultipartUploadRequest setNotificationConfig(UploadNotificationConfig notificationConfig) {
        // The config is stored but never read, so no notification appears, whereas the upload
        // service shows the upload in a status-bar notification.
        this.notificationConfig = notificationConfig;
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    public MultipartUploadRequest setDelegate(UploadStatusDelegate delegate) {
        this.delegate = delegate;
        return this;
    }

    public String startUpload() {
        final UploadInfo info = new UploadInfo(UUID.randomUUID().toString());
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(maxRetries, 15000);
        client.post(context, serverUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // bytesWritten and totalSize are dropped, so the delegate gets the same info every
                // time, whereas the library's UploadInfo carries the bytes uploaded so far.
                delegate.onProgress(info);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                delegate.onCompleted(info, new ServerResponse(responseBody));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                delegate.onError(info, error instanceof Exception ? (Exception) error : new Exception(error));
            }
        });
        return info.uploadId;
    }
}
