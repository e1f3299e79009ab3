// A plain stand-in for the HTTP interface of FreeSWITCH media servers, used by the tests and the start script.
// It answers GET /webapi/<cmd>?<args> and POST /RPC2 (XML-RPC freeswitch.api), logs every command as
// "<local address> <cmd> <args>" and keeps only a little real state: killed channels, running recordings,
// and fsctl pause per local address (127.0.0.1, 127.0.0.2 ... act as distinct hosts).
// Run: java stubs/FreeSwitchStub.java [port]   (default 8088)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FreeSwitchStub {
    private final HttpServer server;
    private final ExecutorService executor;
    private final List<String> commands = new ArrayList<>();
    private final Set<String> killed = ConcurrentHashMap.newKeySet();
    private final Map<String, String> recording = new ConcurrentHashMap<>();
    private final Set<String> paused = ConcurrentHashMap.newKeySet();
    private volatile boolean print;

    private FreeSwitchStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("0.0.0.0", port), 50);
        executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "fs-stub"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        server.createContext("/webapi/", this::webapi);
        server.createContext("/RPC2", this::rpc);
    }

    public static FreeSwitchStub start(int port) throws IOException {
        FreeSwitchStub stub = new FreeSwitchStub(port);
        stub.server.start();
        return stub;
    }

    public List<String> commands() {
        synchronized (commands) { return new ArrayList<>(commands); }
    }

    public void clear() {
        synchronized (commands) { commands.clear(); }
        killed.clear();
        recording.clear();
        paused.clear();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void webapi(HttpExchange ex) throws IOException {
        String cmd = ex.getRequestURI().getRawPath().substring("/webapi/".length());
        String query = ex.getRequestURI().getRawQuery();
        String reply = handle(ex, decode(cmd), query == null ? "" : decode(query));
        send(ex, "text/plain", reply);
    }

    private void rpc(HttpExchange ex) throws IOException {
        String cmd = "", args = "";
        try {
            NodeList params = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()))
                    .getElementsByTagName("value");
            cmd = text((Element) params.item(0)).trim();
            args = params.getLength() > 1 ? text((Element) params.item(1)) : "";
        } catch (Exception e) {
            System.err.println("FreeSwitchStub: unreadable XML-RPC request: " + e);
        }
        String reply = handle(ex, cmd, args).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        send(ex, "text/xml", "<?xml version=\"1.0\"?><methodResponse><params><param><value><string>"
                + reply + "</string></value></param></params></methodResponse>");
    }

    private static String text(Element value) {
        NodeList s = value.getElementsByTagName("string");
        return s.getLength() > 0 ? s.item(0).getTextContent() : value.getTextContent();
    }

    private String handle(HttpExchange ex, String cmd, String args) {
        String host = ex.getLocalAddress().getAddress().getHostAddress();
        String line = host + " " + cmd + " " + args;
        synchronized (commands) { commands.add(line); }
        if (print) System.out.println(line);
        String[] a = args.trim().split("\\s+");
        String uuid = a[0];
        switch (cmd) {
            case "originate":
                return "+OK " + UUID.randomUUID();
            case "expand":
                return uuid.equals("originate") ? "+OK " + UUID.randomUUID() : "+OK";
            // Answers +OK even for a uuid that was never created or was already killed, where
            // FreeSWITCH replies "-ERR No such channel!".
            case "uuid_kill":
                killed.add(uuid);
                return "+OK";
            // An unset variable gives "+OK" here, where FreeSWITCH replies "_undef_". A uuid that
            // was never created also answers as a live channel.
            case "uuid_getvar":
                if (killed.contains(uuid)) return "-ERR No such channel!";
                return a.length > 1 && a[1].equals("current_application") ? "park" : "+OK";
            case "uuid_dump":
                if (killed.contains(uuid)) return "-ERR No such channel!";
                String dump = "Event-Name: CHANNEL_DATA\nUnique-ID: " + uuid + "\nChannel-State: CS_EXECUTE\n"
                        + "variable_current_application: park\n";
                String file = recording.get(uuid);
                return file == null ? dump : dump + "variable_RECORD_FILE: " + urlEncode(file) + "\n";
            case "uuid_record":
                if (a.length > 2 && a[1].equals("start")) recording.put(uuid, a[2]);
                if (a.length > 1 && a[1].equals("stop")) recording.remove(uuid);
                return "+OK Success";
            case "fsctl":
                if (uuid.equals("pause")) paused.add(host);
                if (uuid.equals("resume")) paused.remove(host);
                return uuid.equals("pause_check") ? String.valueOf(paused.contains(host)) : "+OK";
            // An unknown command also gets +OK, where FreeSWITCH replies with a "Command not
            // found" error.
            default:
                return "+OK";
        }
    }

    private static void send(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    // Decodes %XX only; '+' and '&' stay literal.
    private static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            if (b[i] == '%' && i + 2 < b.length && Character.digit(b[i + 1], 16) >= 0 && Character.digit(b[i + 2], 16) >= 0) {
                out.write(Character.digit(b[i + 1], 16) * 16 + Character.digit(b[i + 2], 16));
                i += 2;
            } else {
                out.write(b[i]);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    // Encodes the characters that FreeSWITCH escapes in channel variable values.
    private static String urlEncode(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte c : s.getBytes(StandardCharsets.UTF_8)) {
            if (c < 0x21 || c > 0x7e || "\"#%&+:;<=>?@[\\]^`{|}".indexOf(c) >= 0) sb.append(String.format("%%%02X", c & 0xff));
            else sb.append((char) c);
        }
        return sb.toString();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        FreeSwitchStub stub = start(port);
        stub.print = true;
        System.out.println("FreeSwitchStub listening on 0.0.0.0:" + port);
    }
}
