// Stand-in for the upload service's ServerResponse (the served 3.3 has another API than the app calls).
package net.gotev.uploadservice;

import java.nio.charset.StandardCharsets;

public class ServerResponse {
    private final byte[] body;

    ServerResponse(byte[] body) {
        this.body = body == null ? new byte[0] : body;
    }

    public String getBodyAsString() {
        return new String(body, StandardCharsets.UTF_8);
    }
}
