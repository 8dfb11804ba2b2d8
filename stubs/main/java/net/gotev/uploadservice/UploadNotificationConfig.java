// Stand-in for the upload service's notification settings (the served 3.3 has another API than the app
// calls); this stand-in shows no notification and only keeps the messages.
package net.gotev.uploadservice;

public class UploadNotificationConfig {
    String completedMessage, errorMessage;

    public UploadNotificationConfig setCompletedMessage(String completedMessage) {
        this.completedMessage = completedMessage;
        return this;
    }

    public UploadNotificationConfig setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }
}
