// Stand-in for the editions' news servers, which can't be had here. It listens on 127.0.0.1 and
// answers ?action=listxml&date=YYYY-MM-DD with the list held for that date (lists/DATE.xml, an
// empty list for a date it holds none of; 401 without the Basic credentials), and serves from its
// data folder the images (the gets, get300, get and view forms of /img/ addresses), the feeds and
// app.json that the lists name. In text files ${base} becomes its address and ${hoursAgo:N} the
// RFC 822 date N hours ago.
// Run: java stubs/server/newsserver/NewsServer.java PORT [DATA LISTS USER PASSWORD]
package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewsServer {
    private static final Pattern HOURS_AGO = Pattern.compile("\\$\\{hoursAgo:(-?\\d+)\\}");
    private static final Pattern IMAGE = Pattern.compile("/img/(gets|get300|get|view)/(.+)");
    private final HttpServer server;
    private final File data;
    private final File lists;
    private final String authorization;

    public NewsServer(File data, File lists, int port, String user, String password) throws IOException {
        this.data = data.getCanonicalFile();
        this.lists = lists;
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Writes the sample list (data/sample.xml) as the list of the date. */
    public void publish(String date) throws IOException {
        lists.mkdirs();
        Files.copy(new File(data, "sample.xml").toPath(), new File(lists, date + ".xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        if (path.startsWith("/api") && query != null && query.contains("action=listxml")) {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"lists\"");
                send(exchange, 401, "text/plain", new byte[0]);
                return;
            }
            Matcher date = Pattern.compile("date=([0-9-]+)").matcher(query);
            File list = new File(lists, (date.find() ? date.group(1) : "none") + ".xml");
            String body = list.isFile() ? new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8) : "<items/>";
            send(exchange, 200, "text/xml", fill(body).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Matcher image = IMAGE.matcher(path);
        File file = new File(data, image.matches() ? "img/" + image.group(2) : path).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(data.getPath())) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String name = file.getName();
        if (name.endsWith(".png"))
            send(exchange, 200, "image/png", bytes);
        else
            send(exchange, 200, name.endsWith(".json") ? "application/json" : "text/xml",
                    fill(new String(bytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
    }

    private String fill(String text) {
        Matcher matcher = HOURS_AGO.matcher(text.replace("${base}", base()));
        StringBuffer out = new StringBuffer();
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        while (matcher.find()) {
            long when = System.currentTimeMillis() - Long.parseLong(matcher.group(1)) * 3600000L;
            matcher.appendReplacement(out, rfc822.format(new Date(when)));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        File lists = new File(args.length > 2 ? args[2] : "target/lists");
        NewsServer server = new NewsServer(data, lists, Integer.parseInt(args[0]),
                args.length > 3 ? args[3] : "client_three", args.length > 4 ? args[4] : "YOUR_API_TOKEN_2");
        server.publish(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        System.out.println("News server at " + server.base());
    }
}
