/*
 * Stand-in of the remote log service: a small working replacement of its upload endpoint, for
 * trying 003_remotelog on this machine. Run it with `java stubs/remotelog/RemoteLogService.java
 * <port>`. It listens on the loopback address, accepts POST /api/device/log/<device id> with a
 * multipart/form-data body, answers 200, and prints the device id and the content of the body's
 * "file" part.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class RemoteLogService {
  private static final String PATH = "/api/device/log/";

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext(PATH, RemoteLogService::upload);
    server.start();
    System.out.println("Remote log service listening on " + server.getAddress());
  }

  private static void upload(HttpExchange exchange) throws IOException {
    String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
    int status = 200;
    if (!"POST".equals(exchange.getRequestMethod())) {
      status = 405;
    } else if (contentType == null || !contentType.startsWith("multipart/form-data") || !contentType.contains("boundary=")) {
      status = 400;
    } else {
      String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
      String deviceId = exchange.getRequestURI().getPath().substring(PATH.length());
      String file = filePart(readBody(exchange.getRequestBody()), boundary);
      if (file == null) {
        status = 400;
      } else {
        System.out.println("Device " + deviceId + " uploaded:");
        System.out.print(file);
        System.out.flush();
      }
    }
    exchange.sendResponseHeaders(status, -1);
    exchange.close();
  }

  private static String readBody(InputStream in) throws IOException {
    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
  }

  /** The content of the part named "file", or null when the body has none. */
  private static String filePart(String body, String boundary) {
    for (String part : body.split("--" + boundary)) {
      int headersEnd = part.indexOf("\r\n\r\n");
      if (headersEnd >= 0 && part.substring(0, headersEnd).contains("name=\"file\"")) {
        String content = part.substring(headersEnd + 4);
        return content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
      }
    }
    return null;
  }
}
