// A plain stand-in for the VCC contact-center server, used by the tests and the start script.
// It receives the call and conference events sent to a domain's vccUrl: any method on any path is
// answered 200 "OK" and logged as "METHOD /path?query body".
// Run: java stubs/VccStub.java [port]   (default 8090)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VccStub {
    private final HttpServer server;
    private final ExecutorService executor;
    private final List<String> requests = new ArrayList<>();
    private volatile boolean print;

    private VccStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("0.0.0.0", port), 50);
        executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "vcc-stub"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static VccStub start(int port) throws IOException {
        VccStub stub = new VccStub(port);
        stub.server.start();
        return stub;
    }

    public List<String> requests() {
        synchronized (requests) { return new ArrayList<>(requests); }
    }

    public void clear() {
        synchronized (requests) { requests.clear(); }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String line = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body;
        synchronized (requests) { requests.add(line); }
        if (print) System.out.println(line);
        byte[] ok = "OK".getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, ok.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(ok); }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        VccStub stub = start(port);
        stub.print = true;
        System.out.println("VccStub listening on 0.0.0.0:" + port);
    }
}
