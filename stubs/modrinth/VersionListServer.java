// Stand-in for the Modrinth version-list service, which no machine here can reach: answers
// GET /v2/project/<slug>/version over HTTPS on 127.0.0.1 with the versions that versions.txt lists.
// Run: java VersionListServer.java <keystore.p12> <password> <versions.txt> [port, default 443]

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VersionListServer {
    private static final Pattern PATH = Pattern.compile("/v2/project/([^/]+)/version");

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);

        Path data = Path.of(args[2]);
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String body = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), data);
            byte[] bytes = (body != null ? body : "{\"error\":\"not_found\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Version list stand-in listening on https://127.0.0.1:" + port);
    }

    /** The JSON array of the slug's versions, newest first, or null for a slug the file does not hold. */
    private static String answer(String method, String path, Path data) throws java.io.IOException {
        Matcher m = PATH.matcher(path);
        if (!method.equals("GET") || !m.matches()) return null;
        // The file is read on every request, so an edit shows without a restart.
        for (String line : Files.readAllLines(data)) {
            int colon = line.indexOf(':');
            if (line.startsWith("#") || colon < 0 || !line.substring(0, colon).trim().equals(m.group(1))) continue;
            StringBuilder json = new StringBuilder("[");
            for (String version : line.substring(colon + 1).split(",")) {
                if (version.isBlank()) continue;
                if (json.length() > 1) json.append(',');
                json.append("{\"version_number\":\"").append(version.trim()).append("\"}");
            }
            return json.append(']').toString();
        }
        return null;
    }
}
