package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * STAND-IN for the subscription licence server (the real one can't be had): an HTTP server on this
 * machine (127.0.0.1) that refuses every request with 403 Forbidden and a plain-text REASON, and
 * never serves a licence.
 * Run alone: java stub.LicenseServer [PORT]
 */
public final class LicenseServer implements HttpHandler {
    public static final int REFUSED = 403;
    public static final String REASON = "no licence is served here";
    private final HttpServer server;

    /** Starts refusing; port 0 takes a free one. */
    public LicenseServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().close();
        byte[] body = REASON.getBytes("US-ASCII");
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(REFUSED, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        LicenseServer server = new LicenseServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Licence server stand-in refusing on 127.0.0.1:" + server.getPort());
    }
}
