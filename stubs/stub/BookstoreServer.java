package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * STAND-IN for the bookstore's download server (the real one can't be had): serves the files of
 * one folder over HTTP on this machine (127.0.0.1), by the last part of the URL's path; anything
 * else is 404. It answers proxy requests too ("GET http://host/file"), so a client whose proxy
 * setting (http.proxyHost, http.proxyPort) points here reaches it for any bookstore URL.
 * Run alone: java stub.BookstoreServer FOLDER [PORT]
 */
public final class BookstoreServer implements HttpHandler {
    private final File folder;
    private final HttpServer server;

    /** Starts serving folder; port 0 takes a free one. */
    public BookstoreServer(File folder, int port) throws IOException {
        this.folder = folder;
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
        File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, file.length());
            OutputStream out = exchange.getResponseBody();
            Files.copy(file.toPath(), out);
            out.close();
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        BookstoreServer server = new BookstoreServer(new File(args[0]),
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Bookstore stand-in serving " + args[0] + " on 127.0.0.1:" + server.getPort());
    }
}
