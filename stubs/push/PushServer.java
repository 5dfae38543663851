// Stand-in for the provider's push-registration server (https://<domain>:45060/android/register and
// .../unregister), which can't be had, and for its in-app billing receipt validation
// (url_in_app_billing): a small HTTP server on loopback. Registration forms (regId, username,
// domain, password) are recorded per push token; an unregister form removes its token. Receipt
// validation always refuses, as no purchase can be paid on this host.
package push;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PushServer {

    /** One device registration as the server received it. */
    public static final class Registration {
        public final String token;
        public final String username;
        public final String domain;
        public final String password;

        Registration(String token, String username, String domain, String password) {
            this.token = token;
            this.username = username;
            this.domain = domain;
            this.password = password;
        }
    }

    private final int port;
    private final Map<String, Registration> registrations = new LinkedHashMap<>();
    private final List<String> receipts = new ArrayList<>();
    private HttpServer server;

    /** @param port port on 127.0.0.1 (0 picks a free one) */
    public PushServer(int port) {
        this.port = port;
    }

    /** Starts serving; returns the port it listens on. */
    public synchronized int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/android/register", this::handleRegister);
        server.createContext("/android/unregister", this::handleUnregister);
        server.createContext("/android/billing", this::handleReceipt);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The register address as the app's gcm_registration_server setting takes it. */
    public String registrationUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/android/register";
    }

    /** The receipt-validation address as the app's url_in_app_billing setting takes it. */
    public String billingUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/android/billing";
    }

    public synchronized Registration getRegistration(String token) {
        return registrations.get(token);
    }

    public synchronized List<Registration> getRegistrations() {
        return Collections.unmodifiableList(new ArrayList<>(registrations.values()));
    }

    /** Receipts (the posted "data" values) the server was asked to validate. */
    public synchronized List<String> getReceipts() {
        return Collections.unmodifiableList(new ArrayList<>(receipts));
    }

    private void handleRegister(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        if (form == null) {
            return;
        }
        String token = form.get("regId");
        String username = form.get("username");
        if (isBlank(token) || isBlank(username)) {
            answer(exchange, 400, "missing regId or username");
            return;
        }
        synchronized (this) {
            registrations.put(token, new Registration(token, username, form.get("domain"), form.get("password")));
        }
        answer(exchange, 200, "registered");
    }

    private void handleUnregister(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        if (form == null) {
            return;
        }
        Registration removed;
        synchronized (this) {
            removed = isBlank(form.get("regId")) ? null : registrations.remove(form.get("regId"));
        }
        if (removed == null) {
            answer(exchange, 404, "unknown regId");
        } else {
            answer(exchange, 200, "unregistered");
        }
    }

    private void handleReceipt(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        if (form == null) {
            return;
        }
        synchronized (this) {
            receipts.add(form.get("data"));
        }
        answer(exchange, 200, "{\"success\": false, \"error\": \"Receipt refused\"}");
    }

    /** The url-encoded form of a POST, or null (after answering 405) for other methods. */
    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "POST only");
            return null;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
        }
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.toString(StandardCharsets.UTF_8.name()).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            form.put(name, value);
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Runs the server on its own: java push.PushServer [port], default 45060. */
    public static void main(String[] args) throws IOException {
        PushServer pushServer = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 45060);
        System.out.println("Push server on 127.0.0.1:" + pushServer.start());
    }
}
