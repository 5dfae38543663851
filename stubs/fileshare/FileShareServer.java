// Stand-in for the provider's file-sharing server (url_filesharing), which can't be had: a small
// HTTP server on loopback. A multipart/form-data POST with Basic auth and the file in the part
// named "file" (as FileUploadTask sends it) is stored under a new id and answered with
// {"path": "<base url>/<id>"}; a GET of that url with the same Basic auth serves the stored bytes
// with the part's content type. Wrong or missing credentials get 401.
package fileshare;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class FileShareServer {

    /** One stored upload. */
    public static final class StoredFile {
        public final String id;
        public final String fileName;
        public final String contentType;
        public final File file;

        StoredFile(String id, String fileName, String contentType, File file) {
            this.id = id;
            this.fileName = fileName;
            this.contentType = contentType;
            this.file = file;
        }
    }

    private final int port;
    private final File directory;
    private final String expectedAuth;
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private HttpServer server;
    private String baseUrl;

    /**
     * @param port      port on 127.0.0.1 (0 picks a free one)
     * @param directory where uploads are kept
     * @param user      Basic auth user the app sends (filesharing_auth_user)
     * @param password  Basic auth password the app sends (filesharing_auth_pass)
     */
    public FileShareServer(int port, File directory, String user, String password) {
        this.port = port;
        this.directory = directory;
        this.expectedAuth = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Starts serving; returns the upload url to put into url_filesharing. */
    public synchronized String start() throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/files", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/files";
        return baseUrl;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The uploads received so far, in order. */
    public synchronized Map<String, StoredFile> getFiles() {
        return new LinkedHashMap<>(files);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!expectedAuth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"fileshare\"");
                send(exchange, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
            } else if ("POST".equals(exchange.getRequestMethod())) {
                handleUpload(exchange);
            } else if ("GET".equals(exchange.getRequestMethod())) {
                handleDownload(exchange);
            } else {
                send(exchange, 405, "text/plain", new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    private void handleUpload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType != null ? parameter(contentType, "boundary") : null;
        if (boundary == null || !contentType.startsWith("multipart/form-data")) {
            send(exchange, 400, "text/plain", "multipart/form-data expected".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = readAll(exchange.getRequestBody());
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);

        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            String disposition = header(headers, "Content-Disposition");
            if (disposition != null && "file".equals(parameter(disposition, "name"))) {
                int dataStart = headersEnd + 4;
                int dataEnd = next - 2; // the CRLF before the delimiter belongs to the boundary
                String fileName = parameter(disposition, "filename");
                String partType = header(headers, "Content-Type");
                StoredFile stored = store(body, dataStart, Math.max(dataStart, dataEnd),
                        fileName, partType != null ? partType : "application/octet-stream");
                String json = "{\"path\": \"" + baseUrl + "/" + stored.id + "\"}";
                send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
                return;
            }
            start = next;
        }
        send(exchange, 400, "text/plain", "no file part".getBytes(StandardCharsets.UTF_8));
    }

    private synchronized StoredFile store(byte[] body, int from, int to, String fileName, String contentType) throws IOException {
        String id = UUID.randomUUID().toString();
        File file = new File(directory, id);
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            out.write(body, from, to - from);
        }
        StoredFile stored = new StoredFile(id, fileName, contentType, file);
        files.put(id, stored);
        return stored;
    }

    private void handleDownload(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String id = path.substring(path.lastIndexOf('/') + 1);
        StoredFile stored;
        synchronized (this) {
            stored = files.get(id);
        }
        if (stored == null || !stored.file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, stored.contentType, Files.readAllBytes(stored.file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String header(String headers, String name) {
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static String parameter(String headerValue, String name) {
        for (String part : headerValue.split(";")) {
            String p = part.trim();
            if (p.startsWith(name + "=")) {
                String value = p.substring(name.length() + 1);
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    /** Runs the server on its own: [port] [directory] [user] [password]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        File dir = new File(args.length > 1 ? args[1] : "target/fileshare");
        String user = args.length > 2 ? args[2] : "fileshare";
        String password = args.length > 3 ? args[3] : "filesharepass";
        System.out.println("File share server at " + new FileShareServer(port, dir, user, password).start());
    }
}
