/*
 * Callback for download progress: bytes so far, total length and a done flag.
 */
package com.melrolor.sdk.api.network.download;

public interface ProgressListener {
    void update(long bytesRead, long contentLength, boolean done);
}
