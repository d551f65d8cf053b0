// Stands in for the maker's model server: the list of local recognition models and their archives
// (conf/model.conf for the stand-in org.kaldi engine), served on 127.0.0.1.
package app.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ModelServer {
    // By modeId: 0 English, 1 Chinese (RecognizerMode.getLanguage).
    public static final String[] TITLES = {"English", "中文"};
    public static final String[] SYLLABLES = {"ka lo mi ne ta ru so vi", "你 我 他 是 的 在 有 说"};

    public HttpServer server;

    // Returns the base address the app's model_server_url setting should hold.
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/models", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static byte[] archive(int modeId) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("conf/model.conf"));
            zip.write(("syllables=" + SYLLABLES[modeId] + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.equals("/models")) {
            JSONArray list = new JSONArray();
            try {
                for (int i = 0; i < TITLES.length; i++) {
                    list.put(new JSONObject().put("modeId", i).put("title", TITLES[i]).put("versionCode", 1)
                            .put("versionName", "1.0").put("size", archive(i).length));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            body = list.toString().getBytes(StandardCharsets.UTF_8);
        } else {
            body = archive(Integer.parseInt(path.substring("/models/".length())));
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
