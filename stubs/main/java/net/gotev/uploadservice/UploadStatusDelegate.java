// Stand-in for the upload service's delegate (the served 3.3 has another API than the app calls).
package net.gotev.uploadservice;

public interface UploadStatusDelegate {
    void onProgress(UploadInfo uploadInfo);

    void onError(UploadInfo uploadInfo, Exception exception);

    void onCompleted(UploadInfo uploadInfo, ServerResponse serverResponse);

    void onCancelled(UploadInfo uploadInfo);
}
