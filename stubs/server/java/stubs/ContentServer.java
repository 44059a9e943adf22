package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's content server (AppState.baseUrl), which can't be had here. It listens on
 * 127.0.0.1 and serves:
 * - GET /Data/Data.db: the lesson database, built with SQLite from stubs/server/seed.sql;
 * - GET /Data/EnglishConversation/[Easy/]file: the placeholder audio files of audio/, 404 for others;
 * - /translate: no translation service can be had, so each line of the "text" parameter comes back
 *   marked with the "lang" parameter, e.g. "[vi] A: Hello"; 400 when either is missing.
 * The tests and the launcher call start(port); main starts it alone (the port as argument, a free
 * one by default). Paths are taken from the project's folder, where Maven runs.
 */
public class ContentServer implements AutoCloseable {
    private static final Path HOME = Paths.get("stubs", "server");
    private final HttpServer server;
    private final byte[] database;

    private ContentServer(int port) throws Exception {
        database = buildDatabase();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/Data/Data.db", exchange -> send(exchange, 200, database));
        server.createContext("/Data/EnglishConversation/", this::audio);
        server.createContext("/translate", this::translate);
        server.start();
    }

    /**
     * Starts the server on the given port, or on a free one for 0.
     */
    public static ContentServer start(int port) throws Exception {
        return new ContentServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static byte[] buildDatabase() throws Exception {
        Path file = Files.createTempFile("Data", ".db");
        try {
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file);
                 Statement statement = connection.createStatement()) {
                statement.executeUpdate(new String(Files.readAllBytes(HOME.resolve("seed.sql")), StandardCharsets.UTF_8));
            }
            return Files.readAllBytes(file);
        } finally {
            Files.delete(file);
        }
    }

    private void audio(HttpExchange exchange) throws IOException {
        Path root = HOME.resolve("audio").toAbsolutePath().normalize();
        String name = exchange.getRequestURI().getPath().substring("/Data/EnglishConversation/".length());
        Path file = root.resolve(name).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, Files.readAllBytes(file));
        }
    }

    private void translate(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        params.putAll(parse(body.toString(StandardCharsets.UTF_8)));
        String lang = params.get("lang");
        String text = params.get("text");
        if (lang == null || lang.isEmpty() || text == null) {
            send(exchange, 400, "lang and text are required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder answer = new StringBuilder();
        for (String line : text.split("\n", -1)) {
            answer.append(answer.length() > 0 ? "\n" : "").append("[").append(lang).append("] ").append(line);
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        ContentServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Content server at " + server.url());
    }
}
