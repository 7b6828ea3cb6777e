package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's web server (NetUtils.NetConfig.URL), which can't be had. It listens on
 * 127.0.0.1 and answers the paths the app calls, computing each answer from the request and from
 * the options it was started with:
 * <ul>
 * <li>GET api/app/version/inner_pelvic_floor_ble: {"code":200,"data":{"versionNumber","version",
 * "downloadUrl"}} with the version it was started with; downloadUrl points back at this server.</li>
 * <li>GET download/&lt;apk file name&gt;: the bytes of the --apk file.</li>
 * <li>POST api/sms/code {mobile}: issues a random 6-digit code for that mobile (printed, and read by
 * {@link #smsCode}); POST api/user/checkCode {code, mobile}: only the issued code passes, once, and
 * gives {"data":{"key"}}; POST api/user/resetPass {key, password}: only an issued key, once;
 * POST api/user/register {mobile, password, ...}: a mobile registers once. Failures answer code 400.</li>
 * </ul>
 * Start (JDK only, no build needed): {@code stubs/standin/server.sh --version-number=2
 * --version=1.1.0 --apk=/path/to/app.apk [--port=18080]}. Tests start it in-process with
 * {@link #start(Map)} (port 0 picks a free port). A new path is one more {@link #route} call.
 */
public class StandInServer {
    public static final int DEFAULT_PORT = 18080;

    interface Route {
        void handle(HttpExchange exchange) throws IOException;
    }

    private final Map<String, String> options;
    private final Map<String, Route> routes = new HashMap<>();
    private final HttpServer server;
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>(); // mobile -> issued code
    private final Map<String, String> resetKeys = new ConcurrentHashMap<>(); // key -> mobile
    private final Map<String, String> accounts = new ConcurrentHashMap<>(); // mobile -> password

    private StandInServer(Map<String, String> options) throws IOException {
        this.options = options;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(options.getOrDefault("port", String.valueOf(DEFAULT_PORT)))), 0);
        server.createContext("/", this::dispatch);

        File apk = new File(option("apk"));
        String versionNumber = option("version-number");
        String version = option("version");
        route("GET", "/api/app/version/inner_pelvic_floor_ble", exchange -> {
            String downloadUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/download/" + apk.getName();
            reply(exchange, 200, "{\"code\":200,\"data\":{\"versionNumber\":" + quote(versionNumber)
                    + ",\"version\":" + quote(version) + ",\"downloadUrl\":" + quote(downloadUrl) + "}}",
                    "application/json; charset=utf-8");
        });
        route("GET", "/download/" + apk.getName(), exchange -> {
            byte[] bytes = Files.readAllBytes(apk.toPath());
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        route("POST", "/api/sms/code", exchange -> {
            String mobile = fields(exchange).get("mobile");
            if (mobile == null) {
                replyCode(exchange, 400, "");
                return;
            }
            String code = String.format("%06d", new Random().nextInt(1000000));
            smsCodes.put(mobile, code);
            System.out.println("sms code for " + mobile + ": " + code);
            replyCode(exchange, 200, "");
        });
        route("POST", "/api/user/checkCode", exchange -> {
            Map<String, String> body = fields(exchange);
            String mobile = String.valueOf(body.get("mobile"));
            if (!smsCodes.remove(mobile, String.valueOf(body.get("code")))) {
                replyCode(exchange, 400, "");
                return;
            }
            String key = UUID.randomUUID().toString();
            resetKeys.put(key, mobile);
            replyCode(exchange, 200, ",\"data\":{\"key\":" + quote(key) + "}");
        });
        route("POST", "/api/user/resetPass", exchange -> {
            Map<String, String> body = fields(exchange);
            String mobile = body.get("key") == null ? null : resetKeys.remove(body.get("key"));
            if (mobile == null || body.get("password") == null) {
                replyCode(exchange, 400, "");
                return;
            }
            accounts.put(mobile, body.get("password"));
            replyCode(exchange, 200, "");
        });
        route("POST", "/api/user/register", exchange -> {
            Map<String, String> body = fields(exchange);
            boolean ok = body.get("mobile") != null && body.get("password") != null
                    && accounts.putIfAbsent(body.get("mobile"), body.get("password")) == null;
            replyCode(exchange, ok ? 200 : 400, "");
        });
    }

    /** The last code issued to this mobile and not yet used (the SMS the user would receive), or null. */
    public String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** The string fields of a flat JSON request body, as fastjson writes them. */
    private static Map<String, String> fields(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new HashMap<>();
        Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        while (m.find()) {
            fields.put(m.group(1), m.group(2).replace("\\\"", "\"").replace("\\\\", "\\"));
        }
        return fields;
    }

    private static void replyCode(HttpExchange exchange, int code, String more) throws IOException {
        reply(exchange, 200, "{\"code\":" + code + more + "}", "application/json; charset=utf-8");
    }

    /** Starts the server with options such as "version-number", "version", "apk" and "port". */
    public static StandInServer start(Map<String, String> options) throws IOException {
        StandInServer standInServer = new StandInServer(options);
        standInServer.server.start();
        return standInServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String option(String name) {
        String value = options.get(name);
        if (value == null) {
            throw new IllegalArgumentException("missing --" + name + "=...");
        }
        return value;
    }

    private void route(String method, String path, Route route) {
        routes.put(method + " " + path, route);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        System.out.println(key);
        Route route = routes.get(key);
        try {
            if (route == null) {
                reply(exchange, 404, "{\"code\":404}", "application/json; charset=utf-8");
            } else {
                route.handle(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    static void reply(HttpExchange exchange, int status, String body, String contentType) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (!arg.startsWith("--") || eq < 0) {
                throw new IllegalArgumentException("options look like --name=value: " + arg);
            }
            options.put(arg.substring(2, eq), arg.substring(eq + 1));
        }
        StandInServer standInServer = start(options);
        System.out.println("stand-in server on http://127.0.0.1:" + standInServer.getPort() + "/");
    }
}
