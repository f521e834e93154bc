// Stand-in for the app's API server, on loopback over a data folder: a signed movie request gets
// the record <id>.json with the submitted metadata <id>.meta.json; play reports go to reports.txt;
// other paths serve the folder's files (posters, the torrent cache's <info hash>.torrent).
package unnamed;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.j.android.ezt.services.entity.ApiResponse;
import com.j.android.ezt.services.entity.ResultCode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class ApiServer {

    private final HttpServer server;
    private final File dataDir;
    private final Gson gson = new Gson();

    /**
     * Serves dataDir on the host and port of apiUrl, the API under apiUrl's path.
     */
    public ApiServer(String apiUrl, File dataDir) throws IOException {
        URI uri = URI.create(apiUrl);
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath(), this::handle);
        server.createContext("/", this::serveFile);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", "UTF-8"));
        }
        String id = query.get("id");
        String signature = Hasher.hash(String.format("%s:%s:%s:%s", id, query.get("v"), ApiClient.API_KEY, query.get("pub")));
        String path = exchange.getRequestURI().getPath();
        ResultCode code = ResultCode.SUCCCESS;
        JsonObject record = null;
        File meta = new File(dataDir, id + ".meta.json");
        if (!signature.equals(query.get("sig")) || !id.matches("\\w+"))
            code = ResultCode.FAILURE;
        else if (path.endsWith("/torrent"))
            Files.copy(exchange.getRequestBody(), meta.toPath(), StandardCopyOption.REPLACE_EXISTING);
        else if (path.endsWith("/report"))
            Files.write(new File(dataDir, "reports.txt").toPath(), (id + " " + query.get("v") + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        else if (new File(dataDir, id + ".json").isFile()) {
            record = read(new File(dataDir, id + ".json"));
            if (meta.isFile())
                record.add("metaInfo", read(meta));
        } else
            code = ResultCode.FAILURE;
        send(exchange, 200, gson.toJson(new ApiResponse<>(code, record)).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject read(File file) throws IOException {
        return gson.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), JsonObject.class);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(dataDir, exchange.getRequestURI().getPath());
        boolean found = file.isFile() && !exchange.getRequestURI().getPath().contains("..");
        send(exchange, found ? 200 : 404, found ? Files.readAllBytes(file.toPath()) : new byte[0]);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
