/* Stand-in for the app's servers (configuration, REST API, file downloads, Parse push registration on HTTP;
   Pusher real-time channel on WebSocket), all in memory, started from a seed file.
   Run: java com.peldavik.stubserver.StubServer [host [port [seed]]] (or -Dstub.host, -Dstub.port,
   -Dstub.wsPort, -Dstub.seed); defaults localhost, 8080, WebSocket on port+1, stubs/server/seed.json.
   In-process: new StubServer("localhost", 0).start(), httpPort(), wsPort(), baseUrl(), reset(), stop(). */
package com.peldavik.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

public class StubServer {

  private final String host;
  private final int port;
  private final int wsPort;
  private final String seed;
  private HttpServer http;
  private ExecutorService executor;
  private PusherServer pusher;
  private Store store;

  /** Port 0 takes free ports for both servers; otherwise the WebSocket listens on port + 1. */
  public StubServer(String host, int port) {
    this(host, port, port == 0 ? 0 : port + 1, "stubs/server/seed.json");
  }

  /** The seed is read from this file, or else from the class path resource of its name (seed.json). */
  public StubServer(String host, int port, int wsPort, String seed) {
    this.host = host;
    this.port = port;
    this.wsPort = wsPort;
    this.seed = seed;
  }

  public static void main(String[] args) throws Exception {
    String host = args.length > 0 ? args[0] : System.getProperty("stub.host", "localhost");
    int port = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("stub.port", "8080"));
    String seed = args.length > 2 ? args[2] : System.getProperty("stub.seed", "stubs/server/seed.json");
    StubServer s = new StubServer(host, port, Integer.getInteger("stub.wsPort", port == 0 ? 0 : port + 1), seed).start();
    System.out.println("Stand-in server: " + s.baseUrl() + "/configuration, Pusher ws://" + host + ":" + s.wsPort() + "/app/{key}");
  }

  public StubServer start() throws Exception {
    pusher = new PusherServer(new InetSocketAddress(host, wsPort));
    store = new Store(pusher);
    reset();
    pusher.start();
    for (int i = 0; pusher.getPort() <= 0 && i < 500; i++) {
      Thread.sleep(10);
    }
    http = HttpServer.create(new InetSocketAddress(host, port), 0);
    http.createContext("/", this::serve);
    executor = Executors.newCachedThreadPool();
    http.setExecutor(executor);
    http.start();
    return this;
  }

  public void stop() throws Exception {
    http.stop(0);
    executor.shutdownNow();
    pusher.stop(1000);
  }

  /** Drops every change and starts again from the seed. */
  public void reset() throws Exception {
    File file = new File(seed);
    try (InputStream in = file.exists() ? new FileInputStream(file) : StubServer.class.getResourceAsStream("/" + file.getName())) {
      store.load(new JSONObject(new String(read(in), StandardCharsets.UTF_8)));
    }
  }

  public int httpPort() {
    return http.getAddress().getPort();
  }

  public int wsPort() {
    return pusher.getPort();
  }

  public String baseUrl() {
    return "http://" + host + ":" + httpPort();
  }

  private void serve(HttpExchange ex) throws IOException {
    int status = 200;
    byte[] out;
    String type = "application/json; charset=utf-8";
    try {
      Map<String, String> params = new HashMap<>();
      Map<String, Store.StoredFile> parts = new HashMap<>();
      form(ex.getRequestURI().getRawQuery(), params);
      byte[] body = read(ex.getRequestBody());
      String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
      if (contentType.startsWith("application/x-www-form-urlencoded")) {
        form(new String(body, StandardCharsets.UTF_8), params);
      } else if (contentType.startsWith("multipart/form-data")) {
        multipart(body, contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), params, parts);
      }
      String hostHeader = ex.getRequestHeaders().getFirst("Host");
      Object answer = store.handle(ex.getRequestMethod(), ex.getRequestURI().getPath(), params, parts,
          new String(body, StandardCharsets.UTF_8), "http://" + (hostHeader != null ? hostHeader : host + ":" + httpPort()));
      if (answer instanceof Store.StoredFile) {
        out = ((Store.StoredFile) answer).data;
        type = ((Store.StoredFile) answer).type;
      } else {
        out = answer.toString().getBytes(StandardCharsets.UTF_8);
      }
    } catch (Exception e) {
      status = e instanceof Store.Fail ? ((Store.Fail) e).code : 500;
      if (status == 500) {
        e.printStackTrace();
      }
      out = ("{\"error\":{\"code\":" + status + "}}").getBytes(StandardCharsets.UTF_8);
    }
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
    try (OutputStream o = ex.getResponseBody()) {
      o.write(out);
    }
  }

  private static void form(String s, Map<String, String> params) throws IOException {
    for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
      int eq = pair.indexOf('=');
      params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
  }

  /** Splits a multipart/form-data body: parts with a filename go to files, the others to params. */
  private static void multipart(byte[] b, String boundary, Map<String, String> params, Map<String, Store.StoredFile> files) {
    byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    int at = indexOf(b, delimiter, 0);
    while (at >= 0 && at + delimiter.length + 2 <= b.length && b[at + delimiter.length] != '-') {
      int start = at + delimiter.length + 2;
      int next = indexOf(b, delimiter, start);
      int headersEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
      if (next < 0 || headersEnd < 0) {
        return;
      }
      String headers = new String(b, start, headersEnd - start, StandardCharsets.UTF_8);
      byte[] content = Arrays.copyOfRange(b, headersEnd + 4, next - 2);
      Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
      Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
      Matcher contentType = Pattern.compile("(?i)content-type: *([^\r\n]+)").matcher(headers);
      if (name.find() && fileName.find()) {
        Store.StoredFile f = new Store.StoredFile();
        f.name = fileName.group(1);
        f.type = contentType.find() ? contentType.group(1) : "application/octet-stream";
        f.data = content;
        files.put(name.group(1), f);
      } else if (name.find(0)) {
        params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
      }
      at = next;
    }
  }

  private static int indexOf(byte[] b, byte[] sought, int from) {
    for (int i = from; i <= b.length - sought.length; i++) {
      int k = 0;
      while (k < sought.length && b[i + k] == sought[k]) {
        k++;
      }
      if (k == sought.length) {
        return i;
      }
    }
    return -1;
  }

  private static byte[] read(InputStream in) throws IOException {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0; ) {
      o.write(buffer, 0, n);
    }
    return o.toByteArray();
  }
}
