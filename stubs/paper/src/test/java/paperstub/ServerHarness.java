package paperstub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;

/**
 * Shared by both plug-ins' tests: runs the stand-in server in the working directory (target/server)
 * with everything it prints captured, and answers https://api.modrinth.com from a local plain-HTTP
 * server, so no test reaches the internet.
 */
public final class ServerHarness {
    /** Project slug to the JSON that the version list answers; a slug not held gets 404. */
    public static final Map<String, String> VERSIONS = new ConcurrentHashMap<>();
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    static {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/v2/project/", exchange -> {
                String body = VERSIONS.get(exchange.getRequestURI().getPath().split("/")[3]);
                byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            http.start();
            int port = http.getAddress().getPort();
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setOut(new PrintStream(OUT, true, StandardCharsets.UTF_8));
    }

    private ServerHarness() {
    }

    /** Empties the server folder and the captured output. */
    public static void clean() throws IOException {
        Path folder = Path.of("").toAbsolutePath();
        if (!folder.endsWith(Path.of("target", "server"))) throw new IllegalStateException("not in target/server: " + folder);
        try (Stream<Path> paths = Files.walk(folder)) {
            paths.sorted(Comparator.reverseOrder()).filter(path -> !path.equals(folder)).map(Path::toFile).forEach(File::delete);
        }
        OUT.reset();
    }

    /** A server in the working directory with the plug-in of the test class path loaded and enabled. */
    public static StandInServer start() throws Exception {
        StandInServer server = new StandInServer();
        server.load(ServerHarness.class.getClassLoader());
        server.enable();
        return server;
    }

    public static String output() {
        return OUT.toString(StandardCharsets.UTF_8);
    }

    public static void write(String path, String text) throws IOException {
        Path file = Path.of(path);
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    public static String read(String path) throws IOException {
        return Files.readString(Path.of(path));
    }
}
