/* Stand-in for Audience Network's AdError (com.facebook.ads.AdError): an error code and message. The
 * stand-in's own errors use code 2001 (a bad or missing bid). */
package com.facebook.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getErrorCode() { return code; }

    public String getErrorMessage() { return message; }
}
