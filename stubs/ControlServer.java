/*
 * STAND-IN for the SDK's control server (CocosHttpClient) and statistics server (AdsHttpClient),
 * which cannot be had here. One small HTTP server on loopback:
 *
 *   java stubs/ControlServer.java PORT DATAFILE
 *
 * It answers every path the SDK posts to under any root (the SDK's test_server), from DATAFILE
 * (Java properties, see stubs/control-data.properties), echoes the uid it is sent where the SDK
 * checks it, serves the theme file named there with its real MD5, and keeps what it receives:
 * each request is printed, and GET /received lists them all as JSON.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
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
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

public class ControlServer {
    private final Properties data = new Properties();
    private final Path dataDir;
    private final List<String> received = new ArrayList<>();

    ControlServer(Path dataFile) throws IOException {
        try (InputStream in = new FileInputStream(dataFile.toFile())) {
            data.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        dataDir = dataFile.toAbsolutePath().getParent();
    }

    public static void main(String[] args) throws Exception {
        ControlServer server = new ControlServer(Paths.get(args[1]));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(args[0])), 0);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("ControlServer listening on 127.0.0.1:" + http.getAddress().getPort());
    }

    private static String quote(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            form.put(key, value);
        }
        return form;
    }

    /** The value of a flat JSON string field, enough for the SDK's appinfo objects. */
    private static String field(String json, String name) {
        if (json == null) {
            return "";
        }
        int at = json.indexOf("\"" + name + "\"");
        if (at < 0) {
            return "";
        }
        int colon = json.indexOf(':', at);
        int start = json.indexOf('"', colon);
        int end = json.indexOf('"', start + 1);
        return start < 0 || end < 0 ? "" : json.substring(start + 1, end);
    }

    private String get(String key, String fallback) {
        return data.getProperty(key, fallback);
    }

    private String md5(Path file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** The SDK type for the SIM, and the app the request named (its appinfo), echoed. */
    private String sdkFields(String mccmnc, String appinfo) {
        return ",\"sdk\":" + quote(get("sdk." + mccmnc, get("sdk.default", "256")))
                + ",\"app_id\":" + quote(field(appinfo, "app_id"))
                + ",\"app_channel\":" + quote(field(appinfo, "app_channel"))
                + ",\"app_version\":" + quote(field(appinfo, "app_version"))
                + ",\"province\":" + quote(field(appinfo, "province"));
    }

    private String themeFields(HttpExchange ex) throws Exception {
        String theme = data.getProperty("theme.file");
        if (theme == null) {
            return "\"url\":\"\",\"md5\":\"\"";
        }
        Path file = dataDir.resolve(theme);
        String md5 = get("theme.md5", md5(file));
        String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/theme/customtheme.co";
        return "\"url\":" + quote(url) + ",\"md5\":" + quote(md5);
    }

    private synchronized void keep(String record) {
        received.add(record);
        System.out.println(record);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] raw = ex.getRequestBody().readAllBytes();
            if ("GET".equals(ex.getRequestMethod())) {
                if (path.endsWith("/received")) {
                    synchronized (this) {
                        reply(ex, 200, "[" + String.join(",", received) + "]", "application/json");
                    }
                } else if (path.endsWith("/theme/customtheme.co") && data.getProperty("theme.file") != null) {
                    byte[] file = Files.readAllBytes(dataDir.resolve(data.getProperty("theme.file")));
                    ex.sendResponseHeaders(200, file.length);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(file);
                    }
                } else {
                    reply(ex, 404, "", "text/plain");
                }
                return;
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.contains("/event/nature/")) {
                String json = new String(new GZIPInputStream(new java.io.ByteArrayInputStream(raw)).readAllBytes(),
                        StandardCharsets.UTF_8);
                keep("{\"path\":" + quote("/event/nature/" + name) + ",\"body\":" + json + "}");
                int status = Integer.parseInt(get("stats.status", "200"));
                reply(ex, status, "{\"status\":" + status + "}", "application/json");
                return;
            }
            Map<String, String> form = parseForm(new String(raw, StandardCharsets.UTF_8));
            StringBuilder fields = new StringBuilder();
            for (Map.Entry<String, String> e : form.entrySet()) {
                fields.append(fields.length() == 0 ? "" : ",").append(quote(e.getKey())).append(':').append(quote(e.getValue()));
            }
            keep("{\"path\":" + quote("/" + name) + ",\"params\":{" + fields + "}}");
            String appinfo = form.get("appinfo");
            String uid = form.getOrDefault("uid", "");
            String mccmnc = form.getOrDefault("mccmnc", "");
            String answer;
            switch (name) {
                case "syncSdkInfo":
                    answer = "{\"uid\":" + quote(get("sync.uid", uid))
                            + ",\"switchtime\":" + quote(get("switchtime", "7200")) + sdkFields(mccmnc, appinfo) + "}";
                    break;
                case "config":
                    answer = "{\"status\":\"0\"" + sdkFields(mccmnc, appinfo) + "}";
                    break;
                case "switchtime":
                    answer = "{\"switchtime\":" + quote(get("switchtime", "7200")) + "}";
                    break;
                case "customtheme":
                    answer = "{" + themeFields(ex) + ",\"status\":\"0\"}";
                    break;
                case "requestEvent":
                    StringBuilder events = new StringBuilder();
                    for (String eid : form.getOrDefault("eid", "").replaceAll("[\\[\\] ]", "").split(",")) {
                        String body = data.getProperty("event." + eid);
                        if (body == null) {
                            continue;
                        }
                        body = body.replace("${theme}", themeFields(ex));
                        events.append(events.length() == 0 ? "" : ",")
                                .append("{\"eid\":").append(quote(eid)).append(",\"body\":").append(quote(body)).append('}');
                    }
                    answer = "[" + events + "]";
                    break;
                default:
                    answer = "{\"status\":\"0\"}";
            }
            reply(ex, Integer.parseInt(get("status." + name, "200")), answer, "application/json");
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, String.valueOf(e), "text/plain");
        }
    }

    private static void reply(HttpExchange ex, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
