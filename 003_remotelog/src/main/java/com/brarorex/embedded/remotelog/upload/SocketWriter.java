/*
 * Writer whose writes each become an asynchronous HTTP multipart upload over a raw socket. write()
 * drops the chunk when there is no connection or an upload is already running. Otherwise it copies
 * the chunk and hands it to a new thread. That thread encodes the text, opens a socket, sends a
 * POST with headers and one file part, reads the status line, and closes everything. It clears the
 * in-progress flag whatever happens. flush() and close() do nothing, so data leaves only through
 * write().
 */
package com.brarorex.embedded.remotelog.upload;

import com.brarorex.embedded.remotelog.config.Configuration;
import com.brarorex.embedded.remotelog.util.AtomicBoolean;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

import org.apache.log4j.Logger;

public class SocketWriter extends Writer {

    private final static Logger logger = Logger.getLogger(SocketWriter.class);
    private final RemoteLogConnection connection;
    private static final String CRLF = "\r\n";
    /**
     * Set by a successful compareAndSet in write() and cleared in the upload thread's finally
     * block, so at most one upload runs at a time.
     */
    private final AtomicBoolean uploadInProgress = new AtomicBoolean(false);

    public SocketWriter(RemoteLogConnection connection) {
        this.connection = connection;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        // If connection is unavailable return immediately (will result in loss of log stream data)
        if (!canWrite()) {
            logger.warn("No connection available, no upload will be performed and log buffer will be dropped");
            return;
        }

        // If upload is already in progress don't start another upload (results in loss of log stream data)
        if (uploadInProgress.compareAndSet(false, true)) {

            // Clone the current data
            final char[] logDataToWrite = new char[len];
            // The copy is needed because the caller may reuse cbuf as soon as write() returns,
            // while the upload reads the data later on another thread.
            System.arraycopy(cbuf, off, logDataToWrite, 0, len);

            // Trigger a background task to upload the collected data
            new Thread(new Runnable() {
                public void run() {
                    try {
                        logger.debug("Uploading logs");
                        upload(logDataToWrite);
                    } catch (Exception e) {
                        logger.error("Failed to upload logs", e);
                    } finally {
                        uploadInProgress.set(false);
                    }
                }
            }, "debug-log-upload-" + System.currentTimeMillis()).start();
        } else {
            logger.warn("Log upload already in progress, log buffer will be dropped");
        }
    }

    public void flush() throws IOException {
    }

    public void close() throws IOException {
        // Do nothing
    }

    public boolean canWrite() {
        return connection.isConnectionAvailable();
    }

    private void upload(char[] logData) throws IOException {

        String charset = Configuration.ENCODING;
        // Encoded up front so the byte count needed for Content-Length is known before any header
        // is sent.
        byte[] logBytes = new String(logData).getBytes(charset);
        InputStream fileInputStream = new ByteArrayInputStream(logBytes);

        // Open socket - do this now, if this fails we don't waste time creating the entire
        // multipart message and uploading
        Socket socket = connection.createSocket();
        // A null socket means there is no connection yet. The chunk is dropped without a retry.
        if(socket == null) {
        	logger.warn("Connection not yet available, Unable to upload logs");
        	return;
        }        

        String deviceId = connection.getDeviceId();

        // Abort if we can't determine device ID
        if (deviceId == null) {
            logger.warn("No device ID exists, Unable to upload logs");
            socket.close();
            return;
        }

        // Multipart form boundaries
        String boundary = Long.toHexString(System.currentTimeMillis());
        String formStart = createFormStart(boundary);
        String formEnd = createFormEnd(boundary);

        // Ready to "send"
        Writer writer = null;
        try {
            OutputStream outputStream = socket.getOutputStream();
            writer = new OutputStreamWriter(outputStream, charset);

            String host = new StringBuffer()
                    .append(socket.getInetAddress().getHostAddress()).append(":").append(socket.getPort())
                    .toString();
            // This is the body length in bytes. The start and end parts are pure ASCII, so their
            // char lengths equal their byte lengths. For example, with an 11-char boundary,
            // formEnd is 2+2+11+2+2 = 19 bytes.
            int contentLength = logBytes.length + formStart.length() + formEnd.length();
            writeURLAndHttpHeaders(deviceId, contentLength, boundary, host, writer);
            writeFormData(formStart, formEnd, fileInputStream, outputStream, writer);

            logger.debug("Finished uploading logs");
            // The response is read only after the whole body is written. Its status line is only
            // logged, so a server error status does not count as a failed upload.
            logResponse(socket);
        } finally {
            // Release resources
            if (writer != null) {
                // Closing the writer also closes the socket's output stream. The socket itself is
                // closed afterwards in every case.
                writer.close();
            }
            socket.close();
        }
    }

    private String createFormEnd(String boundary) {
        return new StringBuffer()
                .append(CRLF).append("--").append(boundary).append("--").append(CRLF)
                .toString();
    }

    private String createFormStart(String boundary) {
        return new StringBuffer()
                .append("--").append(boundary).append(CRLF)
                .append("Content-Disposition: form-data; name=\"file\"; filename=\"debug.log\"").append(CRLF)
                .append("Content-Type: text/plain").append(CRLF)
                .append(CRLF)
                .toString();
    }

    private void logResponse(Socket socket) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Only the first response line, the HTTP status line, is read.
            logger.debug(new StringBuffer().append("HTTP response: ").append(reader.readLine()).toString());
        } finally {
            if (reader != null) {
                // Release reader
                reader.close();
            }
        }
    }

    private void writeURLAndHttpHeaders(String deviceId, int contentLength, String boundary, String host, Writer writer) throws IOException {

        // Provide URL to remote log service
        writer.write(new StringBuffer().append("POST /api/device/log/").append(deviceId).append(" HTTP/1.1").append(CRLF).toString());

        // Provide additional headers to indicate we are sending multipart stuff
        writer.write(new StringBuffer().append("Content-Type: multipart/form-data; boundary=").append(boundary).append(CRLF).toString());
        writer.write("User-Agent: Java" + CRLF);
        writer.write(new StringBuffer().append("Host: ").append(host).append(CRLF).toString());
        writer.write("Connection: keep-alive" + CRLF);

        // Content length, then end headers
        writer.write(new StringBuffer()
                .append("Content-Length: ").append(contentLength).append(CRLF)
                .append(CRLF)
                .toString());
        // Flushed so the headers reach the socket stream before writeFormData starts writing.
        writer.flush();
    }

    private void writeFormData(String formStart, String formEnd, InputStream in, OutputStream out, Writer writer) throws IOException {

        // Start multipart form
        writer.write(formStart);
        // This flush matters because the raw bytes below bypass the writer. Without it, the
        // still-buffered form text would reach the socket after those bytes.
        writer.flush();

        // Write buffered bytes
        byte[] buffer = new byte[1024];
        int read;
        // Copies in chunks of up to 1024 bytes until the in-memory stream reports end of data
        // (-1).
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }

        // Flush buffer
        out.flush();

        // Write end
        writer.write(formEnd);

        // Flush
        writer.flush();
    }

}
