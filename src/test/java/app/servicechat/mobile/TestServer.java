/*
 * A backend for the tests on 127.0.0.1: each path answers as the test sets it, and every request is
 * recorded as "METHOD path Authorization body".
 */
package app.servicechat.mobile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * One handler on "/" records each request, then dispatches by exact path to the answer set with
 * on(), or replies 404 "{}" when no answer is set. Handlers run on pool threads while tests read
 * results, hence the concurrent list and map.
 */
final class TestServer implements AutoCloseable {
  interface Answer {
    void answer(HttpExchange exchange) throws IOException, InterruptedException;
  }

  final List<String> requests = new CopyOnWriteArrayList<>();
  private final Map<String, Answer> answers = new ConcurrentHashMap<>();
  private final HttpServer server;

  TestServer() throws IOException {
    // Port 0 lets the system pick a free port; origin() reads it back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A cached pool lets an answer that blocks, such as the latch-held chat stream, run beside
    // other requests.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      // The recorded URI includes any query, and Authorization is null when the header is absent.
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
          + exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
      try {
        // Lookup uses the path alone, so a query string does not change which answer runs.
        answers.getOrDefault(exchange.getRequestURI().getPath(), reply(404, "{}")).answer(exchange);
      } catch (InterruptedException error) {
        // The handler may only throw IOException, so interruption is wrapped.
        throw new IOException(error);
      } finally {
        // The exchange is closed after every answer, even a failing one.
        exchange.close();
      }
    });
    server.start();
  }

  String origin() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  void on(String path, Answer answer) {
    answers.put(path, answer);
  }

  static Answer reply(int status, String json) {
    return exchange -> send(exchange, status, "application/json", json);
  }

  static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type);
    // A length of -1 sends no body, which is used for 204; otherwise the exact byte count is
    // announced.
    exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
    if (status != 204) {
      try (OutputStream stream = exchange.getResponseBody()) {
        stream.write(bytes);
      }
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
