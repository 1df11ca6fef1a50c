/*
 * Stand-in for the media server the app downloads its lists and clips from (not reachable here):
 * a file server on 127.0.0.1 that serves a folder laid out like the server's paths
 * (ACCESS_KEY_PLACEHOLDER/xml/<category>.xml, ACCESS_KEY_PLACEHOLDER/mp3/<voice id>.mp3) by the
 * path of the URL it is asked for, 404 for what is missing. The app keeps its own URLs: the JVM
 * settings http.proxyHost and http.proxyPort point it here, and the proxy request's absolute URL
 * is served by its path.
 *
 * Run alone: java -cp target/test-classes host.MediaServer stubs/media PORT
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class MediaServer {
  private final HttpServer server;

  /** Serves root on the given loopback port (0: a free one) and points this JVM's proxy at it. */
  public MediaServer(File root, int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> serve(root, exchange));
    server.start();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(port()));
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private static void serve(File root, HttpExchange exchange) throws IOException {
    File file = new File(root, exchange.getRequestURI().getPath());
    if (file.isFile()) {
      exchange.sendResponseHeaders(200, file.length());
      try (OutputStream body = exchange.getResponseBody()) {
        Files.copy(file.toPath(), body);
      }
    } else {
      exchange.sendResponseHeaders(404, -1);
    }
    exchange.close();
  }

  public static void main(String[] args) throws IOException {
    MediaServer server = new MediaServer(new File(args[0]), Integer.parseInt(args[1]));
    System.out.println("Media server on 127.0.0.1:" + server.port() + ", serving " + args[0]);
  }
}
