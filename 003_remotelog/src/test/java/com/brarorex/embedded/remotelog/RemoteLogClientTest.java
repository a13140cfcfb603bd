/*
 * Checks the remote log client against a small HTTP server on a loopback socket. Each test starts
 * a client whose connection opens sockets to that server and takes its availability and device id
 * from volatile fields. The test logs through log4j and reads the captured requests from a queue.
 * The tests cover the multipart POST that stop uploads, uploads driven by the timer or by a full
 * buffer, and a timer run that fails. They also cover leaving out the library's own loggers while
 * the root level is raised and restored, and sending nothing while the connection is unavailable
 * or the device id is null.
 */
package com.brarorex.embedded.remotelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brarorex.embedded.remotelog.config.Configuration;
import com.brarorex.embedded.remotelog.log4j.Log4jDebugLogger;
import com.brarorex.embedded.remotelog.upload.RemoteLogConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RemoteLogClientTest {

  /**
   * Lines are logged under device.app, and the uploaded lines show only the last part of that
   * name, app.
   */
  private static final Logger deviceLog = Logger.getLogger("device.app");

  /**
   * The server thread adds to this queue and the test thread takes from it with a timed poll.
   */
  private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
  private ServerSocket server;
  /**
   * These three fields are volatile because the client's threads read them while the test thread
   * sets them.
   */
  private volatile boolean available = true;
  private volatile String deviceId = "dev-7";
  private volatile boolean availabilityCheckFails;

  /** The log service: each connection's request, headers and body, goes into requests. */
  @Before
  public void startLogService() throws IOException {
    // Port 0 takes any free port, with a backlog of 5, bound to loopback only.
    server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    Thread thread = new Thread(new Runnable() {
      public void run() {
        try {
          // Connections are handled one at a time. Closing the server makes accept throw, which
          // ends the loop and the thread.
          while (true) {
            Socket socket = server.accept();
            try {
              requests.add(readRequest(socket));
            } finally {
              socket.close();
            }
          }
        } catch (IOException closed) {
        }
      }
    });
    // As a daemon, the thread cannot keep the JVM alive if a test fails before tearDown.
    thread.setDaemon(true);
    thread.start();
  }

  @After
  public void stopLogService() throws IOException {
    server.close();
  }

  private static String readRequest(Socket socket) throws IOException {
    DataInputStream in = new DataInputStream(socket.getInputStream());
    ByteArrayOutputStream headers = new ByteArrayOutputStream();
    // Headers are read one byte at a time up to the blank line, so no body byte is used up. A
    // stream that ends early returns only the headers read so far, which is how an empty
    // connection shows up as an empty string.
    while (!headers.toString("UTF-8").endsWith("\r\n\r\n")) {
      int b = in.read();
      if (b < 0) {
        return headers.toString("UTF-8");
      }
      headers.write(b);
    }
    Matcher length = Pattern.compile("Content-Length: (\\d+)").matcher(headers.toString("UTF-8"));
    // Without a Content-Length the body is empty; with one, exactly that many bytes are read.
    byte[] body = new byte[length.find() ? Integer.parseInt(length.group(1)) : 0];
    in.readFully(body);
    OutputStream out = socket.getOutputStream();
    // The 200 response with an empty body goes out before the drain below, so the client can read
    // its response.
    out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
    out.flush();
    // Anything past Content-Length is kept, so a wrong length shows in the request.
    socket.setSoTimeout(200);
    ByteArrayOutputStream rest = new ByteArrayOutputStream();
    try {
      for (int b = in.read(); b >= 0; b = in.read()) {
        rest.write(b);
      }
    } catch (IOException timeout) {
    }
    // Headers, body and any trailing bytes are joined into the one string that a test sees.
    return headers.toString("UTF-8") + new String(body, "UTF-8") + rest.toString("UTF-8");
  }

  private RemoteLogClient client() {
    // Each call makes a new client, whose sockets all reach this test's server.
    return new RemoteLogClient(new Log4jDebugLogger(), new RemoteLogConnection() {
      public Socket createSocket() throws IOException {
        return new Socket(server.getInetAddress(), server.getLocalPort());
      }

      public boolean isConnectionAvailable() {
        // The flag is cleared before throwing, so only the next availability check fails.
        if (availabilityCheckFails) {
          availabilityCheckFails = false;
          throw new IllegalStateException("availability check failed");
        }
        return available;
      }

      public String getDeviceId() {
        return deviceId;
      }
    });
  }

  private String nextRequest() throws InterruptedException {
    // Three seconds bounds the wait for an upload; null means no request came.
    return requests.poll(3, TimeUnit.SECONDS);
  }

  @Test
  public void stopUploadsTheLoggedLinesAsAMultipartPost() throws Exception {
    RemoteLogClient client = client();
    // A 60 second period means that within this test only stop can upload.
    client.start(new Configuration(8192, 60000));
    deviceLog.info("first line");
    deviceLog.debug("second line");
    client.stop();

    String request = nextRequest();
    assertNotNull(request);
    // The path ends with the device id that the connection gave.
    assertTrue(request, request.startsWith("POST /api/device/log/dev-7 HTTP/1.1\r\n"));
    String[] headersAndBody = request.split("\r\n\r\n", 2);
    Matcher length = Pattern.compile("Content-Length: (\\d+)").matcher(headersAndBody[0]);
    assertTrue(length.find());
    // Content-Length must equal the body's UTF-8 byte count, with no bytes left after the body.
    assertEquals(Integer.parseInt(length.group(1)), headersAndBody[1].getBytes("UTF-8").length);
    Matcher boundary = Pattern.compile("boundary=(\\w+)").matcher(headersAndBody[0]);
    assertTrue(boundary.find());
    // The body must be exactly one file part, debug.log as text/plain, between the opening and
    // closing boundary.
    Matcher file = Pattern.compile("--" + boundary.group(1) + "\r\nContent-Disposition: form-data; name=\"file\"; "
        + "filename=\"debug.log\"\r\nContent-Type: text/plain\r\n\r\n(.*)\r\n--" + boundary.group(1) + "--\r\n",
        Pattern.DOTALL).matcher(headersAndBody[1]);
    assertTrue(headersAndBody[1], file.matches());
    String[] lines = file.group(1).split("\n");
    assertEquals(2, lines.length);
    // A line holds the date and time, the level padded to five characters, the last part of the
    // logger name, the message and the thread in brackets.
    assertTrue(lines[0], lines[0].matches("\\d{4}-\\d\\d-\\d\\d [\\d:.]+ INFO  app - first line \\[main\\]"));
    assertTrue(lines[1], lines[1].endsWith("DEBUG app - second line [main]"));
  }

  @Test
  public void theTimerAndAFullBufferUploadBeforeStop() throws Exception {
    RemoteLogClient client = client();
    // A 200 ms period uploads before stop, and the poll waits up to three seconds for it.
    client.start(new Configuration(8192, 200));
    deviceLog.info("on the timer");
    String request = nextRequest();
    assertTrue(request, request.contains("on the timer"));
    client.stop();
    // The line has already gone out on the timer, so stop must not send another request.
    assertNull(requests.poll(500, TimeUnit.MILLISECONDS));

    // A timer run that fails leaves the later runs in place.
    availabilityCheckFails = true;
    client.start(new Configuration(8192, 200));
    deviceLog.info("after a failed run");
    request = nextRequest();
    assertTrue(request, request.contains("after a failed run"));
    client.stop();
    assertNull(requests.poll(500, TimeUnit.MILLISECONDS));

    // With a 64-character buffer and a long period, only a full buffer can cause the upload that
    // is expected next.
    client.start(new Configuration(64, 60000));
    deviceLog.info("a line that is longer than the sixty-four characters of the buffer");
    // The full buffer is uploaded, the rest of the line waits for the next upload.
    request = nextRequest();
    // The part ends where the buffer filled, right before the CRLF and the closing boundary.
    assertTrue(request, request.contains(" INFO  app - a line that is longer than t\r\n"));
    client.stop();
  }

  @Test
  public void theLibrarysOwnPackageIsLeftOutAndTheRootLevelPutBack() throws Exception {
    Logger root = Logger.getRootLogger();
    // The root starts at WARN so the test can see start raise it to DEBUG and stop put it back.
    root.setLevel(Level.WARN);
    RemoteLogClient client = client();
    client.start(new Configuration(8192, 60000));
    assertEquals(Level.DEBUG, root.getLevel());
    // This logger is inside the library's own package, so its line must be left out of the upload.
    Logger.getLogger("com.brarorex.embedded.remotelog.upload.Any").info("own line");
    deviceLog.info("device line");
    client.stop();
    assertEquals(Level.WARN, root.getLevel());
    // The root is set to DEBUG again once the restore has been checked.
    root.setLevel(Level.DEBUG);

    String request = nextRequest();
    assertTrue(request, request.contains("device line"));
    assertFalse(request, request.contains("own line"));
  }

  @Test
  public void nothingIsUploadedWhileUnavailableOrWithoutADeviceId() throws Exception {
    // While unavailable, the 100 ms timer sends nothing over the 300 ms wait.
    available = false;
    RemoteLogClient client = client();
    client.start(new Configuration(8192, 100));
    deviceLog.info("kept while unavailable");
    Thread.sleep(300);
    assertTrue(requests.isEmpty());
    client.stop();
    // Stop sends nothing either while the connection is unavailable.
    assertNull(requests.poll(500, TimeUnit.MILLISECONDS));

    available = true;
    deviceId = null;
    client.start(new Configuration(8192, 60000));
    deviceLog.info("no device id");
    client.stop();
    // The socket is opened, then closed with nothing sent.
    assertEquals("", nextRequest());
  }
}
