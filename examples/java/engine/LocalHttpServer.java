/*
 * Answers HTTP requests on the loopback interface at a port the system picks, each on a thread
 * from a cached pool, all through one handler that chooses the response by the request path alone.
 * url() builds the address clients use, and close() stops the server and interrupts any thread
 * still answering.
 */
package engine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small HTTP server on this machine for the networking and web view plugins: /hello answers a
 * greeting, /echo the method, the X-Game header and the body it got, /file 20000 bytes, /slow the
 * same after two seconds, /moved redirects to /echo with 307, and /page.html is a page.
 */
public final class LocalHttpServer implements AutoCloseable {
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final HttpServer server;

    public LocalHttpServer() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 leaves the queue length to the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each request its own thread, so a /slow request sleeping two seconds
        // does not hold up the others.
        server.setExecutor(threads);
        server.createContext("/", this::answer);
        server.start();
    }

    public String url(String path) {
        // The port is only known after binding, so it is read from the server each time.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        switch (path) {
            case "/hello":
                body = "hello from the local server".getBytes(StandardCharsets.UTF_8);
                break;
            case "/echo":
                String received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = (exchange.getRequestMethod() + " X-Game=" + exchange.getRequestHeaders().getFirst("X-Game")
                        + " body=" + received).getBytes(StandardCharsets.UTF_8);
                break;
            case "/slow":
                try {
                    // close() interrupts this sleep through shutdownNow, and the thread then
                    // returns without sending a response.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    return;
                }
                // fall through
            case "/file":
                body = new byte[20000];
                break;
            case "/moved":
                exchange.getResponseHeaders().add("Location", "/echo");
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(307, -1);
                exchange.close();
                return;
            case "/page.html":
                body = "<html><body><h1>Offer</h1></body></html>".getBytes(StandardCharsets.UTF_8);
                break;
            default:
                status = 404;
                body = ("no page " + path).getBytes(StandardCharsets.UTF_8);
        }
        // The full body is built first, so its length is sent as the Content-Length before
        // writing; closing the stream ends the exchange.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges in progress.
        server.stop(0);
        threads.shutdownNow();
    }
}
