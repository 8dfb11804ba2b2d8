// Stand-in for the upload service's UploadInfo (the served 3.3 has another API than the app calls).
package net.gotev.uploadservice;

public class UploadInfo {
    public final String uploadId;

    UploadInfo(String uploadId) {
        this.uploadId = uploadId;
    }
}
