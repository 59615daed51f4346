// A stand-in for an Apache Solr server, so that RefreshIndex can be run here: it keeps the uploads
// posted to a core's update handlers and commits them, and does no indexing or search.
// Start it with: java stubs/SolrStandIn.java [port]   (default 8983, on loopback)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SolrStandIn {

    private static final Pattern UPDATE_PATH = Pattern.compile("/solr/([^/]+)(/update(/json/docs|/extract)?)");

    private final Map<String, List<byte[]>> pendingUploads = new HashMap<>();

    private final Map<String, List<byte[]>> committedUploads = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8983;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new SolrStandIn()::handle);
        server.start();
        System.out.println("Solr stand-in listening on http://localhost:" + port + "/solr");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        long start = System.currentTimeMillis();
        Matcher matcher = UPDATE_PATH.matcher(exchange.getRequestURI().getPath());
        // Any path other than a core's /update, /update/json/docs or /update/extract gets a bare
        // 404 here, whereas a real Solr also serves other handlers such as /select.
        if (!matcher.matches()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String core = matcher.group(1);
        String handler = matcher.group(2);
        Map<String, String> params = queryParams(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        List<byte[]> pending = pendingUploads.computeIfAbsent(core, c -> new ArrayList<>());
        if ("POST".equals(exchange.getRequestMethod())) {
            pending.add(body);
            String literalId = params.containsKey("literal.id") ? " literal.id=" + params.get("literal.id") : "";
            System.out.println(core + " " + handler + literalId + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body.length + " bytes");
        }
        // Pending uploads move to committed only for commit=true on plain /update here, whereas a
        // real Solr also honours commit=true sent with an upload to /update/extract or
        // /update/json/docs.
        if ("/update".equals(handler) && "true".equals(params.get("commit"))) {
            List<byte[]> committed = committedUploads.computeIfAbsent(core, c -> new ArrayList<>());
            committed.addAll(pending);
            System.out.println(core + " commit: " + pending.size() + " added, " + committed.size() + " in all");
            pending.clear();
        }
        byte[] response = ("{\"responseHeader\":{\"status\":0,\"QTime\":" + (System.currentTimeMillis() - start) + "}}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, response.length);
        exchange.getResponseBody().write(response);
        exchange.close();
    }

    private static Map<String, String> queryParams(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String param : rawQuery.split("&")) {
                String[] keyValue = param.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }
}
