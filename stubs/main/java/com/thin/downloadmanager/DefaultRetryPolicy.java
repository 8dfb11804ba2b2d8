// Stand-in for ThinDownloadManager's retry policy (the library is not served here):
// a failed download is tried again once, with a 5 s connect and read timeout.
package com.thin.downloadmanager;

public class DefaultRetryPolicy {
    int timeout = 5000;
    int retries = 1;
}
