// Stand-in for the provider's web provisioning server (the sign-in page behind url_login), which
// can't be had: a small HTTP server on loopback. It serves a sign-in form; valid credentials are
// answered with a redirect to url_redirect_scheme://<payload>, the payload being
// "username=..&password=..&server=..&fsurl=..&country=.." encrypted with AES/CBC/PKCS5Padding
// under the app's activation key and IV, Base64- and URL-encoded, as
// DefaultProvisioningWebController decrypts it. Bad credentials get 401 and the form again.
package provisioning;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A caller builds the server, registers accounts with addAccount, then calls start, which binds
 * loopback and routes /login to handleLogin; getLoginUrl only works between start and stop. On
 * POST, handleLogin reads the body with readAll, splits it with parseForm, looks the username up
 * in the accounts map and, on a match, redirects to a Location built by activationPayload. The
 * accounts map is shared between the caller's thread and the HTTP server's dispatch thread. The
 * server field is set only by the synchronized start and stop.
 */
public final class ProvisioningServer {

    /** One account the server can hand out. */
    public static final class Account {
        final String password;
        final String server;
        final String fileSharingUrl;
        final String country;

        Account(String password, String server, String fileSharingUrl, String country) {
            this.password = password;
            this.server = server;
            this.fileSharingUrl = fileSharingUrl;
            this.country = country;
        }
    }

    private final int port;
    private final String key;
    private final String iv;
    private final String redirectScheme;
    /**
     * Keyed by the exact username; handleLogin trims the submitted name before lookup, so a key
     * with surrounding spaces can never match.
     */
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /**
     * Null until start and again after stop.
     */
    private HttpServer server;

    /**
     * @param port           port on 127.0.0.1 (0 picks a free one)
     * @param key            the app's activation_decryption_key (16 bytes)
     * @param iv             the app's activation_decryption_iv (16 bytes)
     * @param redirectScheme the app's url_redirect_scheme
     */
    public ProvisioningServer(int port, String key, String iv, String redirectScheme) {
        // Lengths are counted in UTF-8 bytes, not chars, so a 16-character key containing a
        // non-ASCII character is rejected; 16 bytes gives AES-128 in activationPayload.
        if (key.getBytes(StandardCharsets.UTF_8).length != 16 || iv.getBytes(StandardCharsets.UTF_8).length != 16) {
            throw new IllegalArgumentException("key and iv must be 16 bytes");
        }
        this.port = port;
        this.key = key;
        this.iv = iv;
        this.redirectScheme = redirectScheme;
    }

    public ProvisioningServer addAccount(String username, String password, String server, String fileSharingUrl, String country) {
        // A second call with the same username replaces the earlier account; returning this lets
        // calls be chained.
        accounts.put(username, new Account(password, server, fileSharingUrl, country));
        return this;
    }

    public synchronized int start() throws IOException {
        // Backlog 0 asks for the system default; binding the loopback address keeps the form
        // reachable only from this machine.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/login", this::handleLogin);
        server.start();
        // With port 0 this is the port the system picked, not the field's value.
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            // A delay of 0 stops at once without waiting for open exchanges; clearing the field
            // lets start be called again.
            server.stop(0);
            server = null;
        }
    }

    public String getLoginUrl() {
        // Needs a started server: before start or after stop the field is null and this throws
        // NullPointerException.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/login";
    }

    private void handleLogin(HttpExchange exchange) throws IOException {
        try {
            if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                // A missing field becomes empty; only the username is trimmed, so a password typed
                // with a trailing space fails.
                String username = form.getOrDefault("username", "").trim();
                String password = form.getOrDefault("password", "");
                Account account = accounts.get(username);
                // An unknown user and a wrong password get the same 401 page.
                if (account == null || !account.password.equals(password)) {
                    send(exchange, 401, page("Wrong username or password."));
                    return;
                }
                exchange.getResponseHeaders().set("Location", redirectScheme + "://" + activationPayload(username, account));
                // A length of -1 sends the 302 with no body.
                exchange.sendResponseHeaders(302, -1);
            } else if ("GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                send(exchange, 200, page(null));
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
        } finally {
            // Runs on every path, including when parsing or encryption throws, so the exchange is
            // always closed.
            exchange.close();
        }
    }

    /** The part after "scheme://" of the redirect for one account. */
    String activationPayload(String username, Account account) {
        // Each value is URL-encoded on its own so an '&' or '=' inside it can't split the pairs,
        // e.g. username "a b&c" becomes "username=a+b%26c"; a null fsurl or country is left out
        // entirely.
        StringBuilder data = new StringBuilder();
        data.append("username=").append(enc(username));
        data.append("&password=").append(enc(account.password));
        data.append("&server=").append(enc(account.server));
        if (account.fileSharingUrl != null) {
            data.append("&fsurl=").append(enc(account.fileSharingUrl));
        }
        if (account.country != null) {
            data.append("&country=").append(enc(account.country));
        }
        try {
            // A new Cipher per call keeps concurrent requests from sharing cipher state.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            // PKCS5 padding always adds 1 to 16 bytes up to a multiple of 16: a 45-byte query
            // string encrypts to 48 bytes, a 48-byte one to 64.
            byte[] encrypted = cipher.doFinal(data.toString().getBytes(StandardCharsets.UTF_8));
            // Standard Base64 may contain '+', '/' and '=', which enc turns into %2B, %2F and %3D,
            // so the receiver must URL-decode before Base64-decoding; 48 encrypted bytes give 64
            // Base64 characters.
            return enc(Base64.getEncoder().encodeToString(encrypted));
        } catch (Exception e) {
            throw new IllegalStateException("Can't encrypt the activation data", e);
        }
    }

    private static String page(String error) {
        // The error text is inserted as raw HTML; the only caller passes null or a fixed message.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body>"
                + "<h1>Sign in</h1>"
                + (error != null ? "<p id=\"error\">" + error + "</p>" : "")
                + "<form method=\"post\" action=\"/login\">"
                + "<input name=\"username\" placeholder=\"Username\">"
                + "<input name=\"password\" type=\"password\" placeholder=\"Password\">"
                + "<button type=\"submit\">Sign in</button>"
                + "</form></body></html>";
    }

    private static void send(HttpExchange exchange, int code, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        // The length is the UTF-8 byte count, not the string length, so multibyte characters are
        // counted correctly.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        // Empty pieces from "&&" are skipped, a pair with no '=' gets an empty value, only the
        // first '=' splits ("a=b=c" gives a → "b=c"), and a repeated name keeps its last value.
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int index = pair.indexOf('=');
            String name = index < 0 ? pair : pair.substring(0, index);
            String value = index < 0 ? "" : pair.substring(index + 1);
            // URLDecoder turns '+' into a space and throws IllegalArgumentException on a malformed
            // % escape, which leaves handleLogin after the exchange is closed.
            form.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static String enc(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the server until killed: args port key iv redirectScheme accountsFile, the file holding
     * one account a line as "username password server [fsurl [country]]" ("-" for none).
     */
    public static void main(String[] args) throws Exception {
        ProvisioningServer server = new ProvisioningServer(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        for (String line : Files.readAllLines(Paths.get(args[4]), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Fields are split on runs of whitespace, so no field can contain a space, and a line
            // with fewer than three fields throws ArrayIndexOutOfBoundsException; e.g. "u1 pw1
            // srv1 - XX" gives no fsurl and country XX.
            String[] parts = line.split("\\s+");
            server.addAccount(parts[0], parts[1], parts[2],
                    parts.length > 3 && !parts[3].equals("-") ? parts[3] : null,
                    parts.length > 4 && !parts[4].equals("-") ? parts[4] : null);
        }
        server.start();
        // Prints the URL with the port actually bound, even when 0 was passed.
        System.out.println("Provisioning server on " + server.getLoginUrl());
    }
}
