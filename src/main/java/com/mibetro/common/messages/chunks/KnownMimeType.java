/*
 * Media types an upload can declare, each mapped to the MIME string sent by ChunksInfo's older
 * request form.
 */
package com.mibetro.common.messages.chunks;

public enum KnownMimeType {
    BMP("image/x-bmp"),
    PNG("image/png"),
    JPEG("image/jpeg"),
    WAV("audio/x-wav"),;
    private final String _stringValue;

    private KnownMimeType(String stringValue) {
        _stringValue = stringValue;
    }

    public String getStringValue() {
        return _stringValue;
    }
}
