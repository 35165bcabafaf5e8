package com.belbefen.music.playrv1.Network;

/**
 * The HTTP status of a request together with its body. The code is -1 when no request was made or
 * it failed before a status was read; the message is never null.
 */
public class NetworkResultWithCode {
    private int code;
    private String message;

    public NetworkResultWithCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
