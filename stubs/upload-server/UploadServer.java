/*
 * Stand-in for the event's upload server, which cannot be had here: a small working replacement on
 * the JDK's HTTP server that takes what ResumableUploadWorker sends. Start it on loopback with
 * `java stubs/upload-server/UploadServer.java PORT FOLDER TOKEN`.
 */
package uploadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public final class UploadServer {
  private final HttpServer server;
  private final Path folder;
  private final String token;
  /** Per batch, per client file id: the bytes received so far and whether the file stands complete. */
  private final Map<String, Map<String, Upload>> batches = new HashMap<>();

  private static final class Upload {
    Path part;
    boolean complete;
  }

  public UploadServer(int port, Path folder, String token) throws IOException {
    this.folder = folder;
    this.token = token;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/batches/", this::handle);
  }

  public static void main(String[] args) throws IOException {
    UploadServer server = new UploadServer(Integer.parseInt(args[0]), Path.of(args[1]), args[2]).start();
    System.out.println("upload server on http://127.0.0.1:" + server.port() + " keeping files in " + args[1]);
  }

  public UploadServer start() {
    server.start();
    return this;
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    String[] path = exchange.getRequestURI().getRawPath().split("/");
    String method = exchange.getRequestMethod();
    System.out.println(method + " " + exchange.getRequestURI() + " offset=" + exchange.getRequestHeaders().getFirst("x-upload-offset"));
    byte[] body = exchange.getRequestBody().readAllBytes();
    if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("authorization"))) {
      reply(exchange, 401, "{\"error\": \"Token de envio inválido.\"}");
      return;
    }
    if (path.length != 4) {
      reply(exchange, 404, "{\"error\": \"Caminho desconhecido.\"}");
      return;
    }
    String batchId = URLDecoder.decode(path[2], StandardCharsets.UTF_8);
    Map<String, Upload> files = batches.computeIfAbsent(batchId, key -> new HashMap<>());
    Path batchFolder = folder.resolve(Path.of(batchId).getFileName());
    if ("PUT".equals(method) && "files".equals(path[3])) {
      String fileId = exchange.getRequestHeaders().getFirst("x-client-file-id");
      long offset = Long.parseLong(exchange.getRequestHeaders().getFirst("x-upload-offset"));
      long total = Long.parseLong(exchange.getRequestHeaders().getFirst("x-upload-total"));
      Files.createDirectories(batchFolder);
      Upload upload = files.computeIfAbsent(fileId, key -> new Upload());
      if (upload.part == null) upload.part = Files.createTempFile(batchFolder, ".upload-", ".part");
      long held = Files.size(upload.part);
      if (offset != held || upload.complete) {
        reply(exchange, 409, "{\"nextOffset\": " + held + "}");
        return;
      }
      Files.write(upload.part, body, StandardOpenOption.APPEND);
      held += body.length;
      if (held >= total) {
        String name = URLDecoder.decode(exchange.getRequestHeaders().getFirst("x-file-name"), StandardCharsets.UTF_8);
        Path target = batchFolder.resolve(Path.of(name).getFileName());
        upload.part = Files.move(upload.part, target, StandardCopyOption.REPLACE_EXISTING);
        upload.complete = true;
        System.out.println("complete: " + target + " (" + held + " bytes)");
      }
      reply(exchange, 200, "{\"nextOffset\": " + held + "}");
    } else if ("POST".equals(method) && "complete".equals(path[3])) {
      boolean complete = !files.isEmpty() && files.values().stream().allMatch(upload -> upload.complete);
      if (complete) System.out.println("batch complete: " + batchId + " (" + files.size() + " files)");
      reply(exchange, complete ? 200 : 409, complete ? "{\"files\": " + files.size() + "}" : "{\"error\": \"O lote ainda tem arquivos incompletos.\"}");
    } else {
      reply(exchange, 404, "{\"error\": \"Caminho desconhecido.\"}");
    }
  }

  private static void reply(HttpExchange exchange, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("content-type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(bytes);
    }
  }
}
