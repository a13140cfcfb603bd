/*
 * Immutable holder for the buffer size and the upload interval, plus shared constants: the package
 * prefix excluded from the uploaded log, and the charset used to encode it.
 */
package com.brarorex.embedded.remotelog.config;

public class Configuration {

    public static final String PACKAGE_NAME = "com.brarorex.embedded.remotelog";
    public static final String ENCODING = "UTF-8";
    private final int bufferSizeBytes;
    private final long uploadIntervalMs;

    public Configuration(int bufferSizeBytes, long uploadIntervalMs) {
        this.bufferSizeBytes = bufferSizeBytes;
        this.uploadIntervalMs = uploadIntervalMs;
    }

    public int getBufferSizeBytes() {
        return bufferSizeBytes;
    }

    public long getUploadIntervalMs() {
        return uploadIntervalMs;
    }
}
