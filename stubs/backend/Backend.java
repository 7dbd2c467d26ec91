/*
 * Stand-in for the app's backend server, which can't be had here. Start it from the project folder:
 *   java stubs/backend/Backend.java 8080
 * It takes the app's form-encoded POSTs at /api/v1/NAME and answers JSON, {"result":"success", ...}
 * or {"result":"error","error":"MESSAGE"}, keeping each device in memory by its device id; by GET it
 * serves the files beside it under /files/ (background image, web page, placeholder .apk files).
 * The PIN that a real server would email is printed here. No payment is taken: a device gets access
 * when the app reports its payment as made, as the app's payment screens do.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class Backend {

    private static final Path FILES = Paths.get("stubs", "backend");

    /** Each device by its device id: "email", "pin", "state" (its access_state) and "subid". */
    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();

    private final Random random = new Random();
    private final HttpServer server;

    public Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/", this::api);
        server.createContext("/files/", this::file);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new Backend(Integer.parseInt(args[0]));
        System.out.println("Backend stand-in on http://127.0.0.1:" + args[0] + "/");
    }

    private void api(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                params.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
            }
        }
        String name = exchange.getRequestURI().getPath().substring("/api/v1/".length());
        String answer = answer(name, params, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/");
        send(exchange, answer == null ? 404 : 200, "application/json",
                (answer == null ? error("No such call: " + name) : answer).getBytes(StandardCharsets.UTF_8));
    }

    private synchronized String answer(String name, Map<String, String> params, String base) throws IOException {
        String id = params.getOrDefault("deviceid", "");
        if (id.isEmpty()) {
            return error("The device id is missing.");
        }
        Map<String, String> device = devices.get(id);
        if (name.equals("deviceid")) {
            return success("access_state", device == null ? "not_registered" : device.get("state"),
                    "background_image", base + "files/background.png", "web_link", base + "files/web.html",
                    "stripe_publish_key", "pk_test_standin");
        } else if (name.equals("deviceEmail")) {
            String email = params.getOrDefault("email", "");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return error("The email address is not valid.");
            }
            device = new HashMap<>();
            device.put("email", email);
            device.put("state", "not_verified");
            device.put("pin", String.format("%04d", random.nextInt(10000)));
            devices.put(id, device);
            System.out.println("PIN for " + email + " (device " + id + "): " + device.get("pin"));
            return success();
        } else if (device == null) {
            return error("This device is not registered.");
        }
        String paymentSuccess = params.getOrDefault("payment_success", "");
        switch (name) {
            case "verifyPin":
                if (!device.get("pin").equals(params.get("pin"))) {
                    return error("The code is not correct. Please check your email.");
                }
                if (device.get("state").equals("not_verified")) {
                    device.put("state", "no_access");
                }
                return success();
            case "removeDevice":
                devices.remove(id);
                return success();
            case "getapps":
                if (!device.get("state").startsWith("access")) {
                    return error("This device has no access.");
                }
                String data = new String(Files.readAllBytes(FILES.resolve("apps.json")), StandardCharsets.UTF_8);
                return "{\"result\":\"success\",\"data\":" + data.replace("HOST/", base) + "}";
            case "payment":
                if (paymentSuccess.equals("false") && !params.getOrDefault("stripeToken", "").isEmpty()) {
                    device.put("subid", "sub_" + Long.toHexString(random.nextLong()));
                    return success("status", "incomplete", "subid", device.get("subid"),
                            "client_secret", "seti_" + Long.toHexString(random.nextLong()) + "_secret");
                } else if (paymentSuccess.equals("true") && params.getOrDefault("subid", "").equals(device.get("subid"))) {
                    device.put("state", "access_subscription");
                    return success("status", "active");
                }
                return error("The subscription could not be made.");
            case "onetimepayment":
                if (paymentSuccess.equals("false")) {
                    return success("payment_intent_client_secret", "pi_" + Long.toHexString(random.nextLong()) + "_secret");
                } else if (paymentSuccess.equals("true")) {
                    device.put("state", "access");
                    return success();
                }
                return error("The payment could not be made.");
            default:
                return null;
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        Path path = FILES.resolve(name);
        if (name.contains("/") || name.endsWith(".java") || !Files.isRegularFile(path)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            String type = name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html"
                    : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
            send(exchange, 200, type, Files.readAllBytes(path));
        }
    }

    private static String success(String... keysAndValues) {
        StringBuilder json = new StringBuilder("{\"result\":\"success\"");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.append(",\"").append(keysAndValues[i]).append("\":\"").append(keysAndValues[i + 1]).append('"');
        }
        return json.append('}').toString();
    }

    private static String error(String message) {
        return "{\"result\":\"error\",\"error\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
