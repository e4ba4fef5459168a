/*
 * Wraps a failure cause with an int code and takes over the cause's message.
 */
package com.galdenix.android;

/**
 * An SDK failure; the code is the HTTP status when the server refused a request, else 1.
 */
public class GaldeNixException extends Exception {
    private final int code;

    public GaldeNixException(Throwable cause) {
        // Code 1 marks failures that carry no HTTP status, such as network errors or bad data.
        this(cause, 1);
    }

    public GaldeNixException(Throwable cause, int code) {
        // The cause must be non-null, since its message is read here.
        super(cause.getMessage(), cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
