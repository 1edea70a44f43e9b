// Stand-in for the object-storage service, for the tests and the example: one in-process HTTP server
// on 127.0.0.1 (port 0) that keeps objects in memory. GET /sts issues fresh temporary credentials;
// every other request must carry a valid signature and token. The bucket comes from the Host header.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tencent.qcloud.core.auth.COSXmlSignSourceProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ObjectStorageServer {
    private static final String[] KEPT_HEADERS = {"cache-control", "content-disposition", "content-encoding",
            "content-language", "expires", "content-type"};
    private static final Pattern COMPLETED_PART = Pattern.compile("<PartNumber>(\\d+)</PartNumber>\\s*<ETag>([^<]*)</ETag>");

    private final HttpServer server;
    /** secretId to {secretKey, sessionToken, expiredTime}. */
    private final Map<String, String[]> credentials = new ConcurrentHashMap<>();
    /** "bucket/path" to object. */
    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();
    /** Upload id to the object it will become, and its parts so far. */
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    /** An object's bytes and the headers kept with it, names in lower case. */
    public static final class StoredObject {
        public final String key;
        public final byte[] body;
        public final Map<String, List<String>> headers;

        StoredObject(String key, byte[] body, Map<String, List<String>> headers) {
            this.key = key;
            this.body = body;
            this.headers = headers;
        }
    }

    private static final class Upload {
        final StoredObject target;
        final Map<Integer, byte[]> parts = new ConcurrentHashMap<>();

        Upload(StoredObject target) {
            this.target = target;
        }
    }

    private ObjectStorageServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "object-storage");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
    }

    public static ObjectStorageServer start() throws IOException {
        ObjectStorageServer storage = new ObjectStorageServer();
        storage.server.start();
        return storage;
    }

    public void stop() {
        server.stop(0);
    }

    /** "127.0.0.1:PORT". */
    public String host() {
        return server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** The object at path in bucket ("name-appid"), or null. */
    public StoredObject object(String bucket, String path) {
        return objects.get(bucket + path);
    }

    public int openUploads() {
        return uploads.size();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        Headers headers = exchange.getRequestHeaders();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (method.equals("GET") && exchange.getRequestURI().getPath().equals("/sts")) {
            issueCredentials(exchange);
            return;
        }
        if (!isAuthorized(headers, method, exchange.getRequestURI().getRawPath())) {
            error(exchange, 403, "AccessDenied", "Access Denied.");
            return;
        }
        String key = headers.getFirst("Host").split("\\.")[0] + exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String uploadId = query.get("uploadId");
        if (method.equals("POST") && query.containsKey("uploads")) {
            uploadId = UUID.randomUUID().toString();
            uploads.put(uploadId, new Upload(new StoredObject(key, null, keptHeaders(headers))));
            respond(exchange, 200, new HashMap<>(), "<InitiateMultipartUploadResult><UploadId>" + uploadId
                    + "</UploadId></InitiateMultipartUploadResult>");
        } else if (uploadId != null) {
            Upload upload = uploads.get(uploadId);
            if (upload == null || !upload.target.key.equals(key)) {
                error(exchange, 404, "NoSuchUpload", "The specified upload does not exist.");
            } else if (method.equals("PUT")) {
                upload.parts.put(Integer.parseInt(query.get("partNumber")), body);
                respond(exchange, 200, Map.of("ETag", List.of(eTag(body))), "");
            } else if (method.equals("POST")) {
                completeUpload(exchange, uploadId, upload, new String(body, StandardCharsets.UTF_8));
            } else if (method.equals("DELETE")) {
                uploads.remove(uploadId);
                respond(exchange, 204, new HashMap<>(), "");
            }
        } else if (method.equals("PUT")) {
            String contentMd5 = headers.getFirst("Content-MD5");
            if (contentMd5 != null && !contentMd5.equals(Base64.getEncoder().encodeToString(md5(body)))) {
                error(exchange, 400, "BadDigest", "The Content-MD5 you specified did not match what was received.");
                return;
            }
            objects.put(key, new StoredObject(key, body, keptHeaders(headers)));
            respond(exchange, 200, Map.of("ETag", List.of(eTag(body))), "");
        } else if (method.equals("GET")) {
            StoredObject object = objects.get(key);
            if (object == null) {
                error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
                return;
            }
            Map<String, List<String>> responseHeaders = new HashMap<>(object.headers);
            responseHeaders.put("ETag", List.of(eTag(object.body)));
            respond(exchange, 200, responseHeaders, object.body);
        } else if (method.equals("DELETE")) {
            objects.remove(key);
            respond(exchange, 204, new HashMap<>(), "");
        } else {
            // Any other method answers 405 here, HEAD among them. The real service answers HEAD on
            // an object with the object's headers and no body.
            error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed.");
        }
    }

    private void issueCredentials(HttpExchange exchange) throws IOException {
        String secretId = UUID.randomUUID().toString();
        String secretKey = UUID.randomUUID().toString();
        String sessionToken = UUID.randomUUID().toString();
        long expiredTime = System.currentTimeMillis() / 1000 + 1800;
        credentials.put(secretId, new String[] {secretKey, sessionToken, String.valueOf(expiredTime)});
        respond(exchange, 200, Map.of("Content-Type", List.of("application/json")),
                "{\"credentials\":{\"tmpSecretId\":\"" + secretId + "\",\"tmpSecretKey\":\"" + secretKey
                        + "\",\"sessionToken\":\"" + sessionToken + "\"},\"expiredTime\":" + expiredTime + "}");
    }

    private boolean isAuthorized(Headers headers, String method, String rawPath) {
        Map<String, String> authorization = new HashMap<>();
        for (String field : String.valueOf(headers.getFirst("Authorization")).split("&")) {
            String[] pair = field.split("=", 2);
            authorization.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        String[] secret = credentials.get(String.valueOf(authorization.get("q-ak")));
        String keyTime = authorization.get("q-key-time");
        long now = System.currentTimeMillis() / 1000;
        // Only the method, the raw path and the key time go into the signature checked here, so
        // the headers and query parameters a client lists in q-header-list and q-url-param-list
        // are not checked, unlike the real service, which signs those as well.
        return secret != null && keyTime != null && keyTime.matches("\\d+;\\d+")
                && secret[1].equals(headers.getFirst("x-cos-security-token"))
                && now <= Long.parseLong(secret[2]) && now <= Long.parseLong(keyTime.split(";")[1])
                && COSXmlSignSourceProvider.signature(secret[0], keyTime, method, rawPath)
                        .equals(authorization.get("q-signature"));
    }

    private void completeUpload(HttpExchange exchange, String uploadId, Upload upload, String xml) throws IOException {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        Matcher part = COMPLETED_PART.matcher(xml);
        while (part.find()) {
            byte[] bytes = upload.parts.get(Integer.parseInt(part.group(1)));
            if (bytes == null || !eTag(bytes).equals("\"" + part.group(2).replace("&quot;", "").replace("\"", "") + "\"")) {
                error(exchange, 400, "InvalidPart", "One or more of the specified parts could not be found.");
                return;
            }
            joined.write(bytes);
        }
        byte[] body = joined.toByteArray();
        objects.put(upload.target.key, new StoredObject(upload.target.key, body, upload.target.headers));
        uploads.remove(uploadId);
        respond(exchange, 200, new HashMap<>(), "<CompleteMultipartUploadResult><ETag>" + eTag(body)
                + "</ETag></CompleteMultipartUploadResult>");
    }

    private static Map<String, List<String>> keptHeaders(Headers headers) {
        Map<String, List<String>> kept = new TreeMap<>();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            String name = header.getKey().toLowerCase();
            if (name.startsWith("x-cos-meta-") || List.of(KEPT_HEADERS).contains(name)) {
                kept.put(name, List.copyOf(header.getValue()));
            }
        }
        return kept;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        respond(exchange, status, Map.of("Content-Type", List.of("application/xml")),
                "<Error><Code>" + code + "</Code><Message>" + message + "</Message></Error>");
    }

    private static void respond(HttpExchange exchange, int status, Map<String, List<String>> headers, String body) throws IOException {
        respond(exchange, status, headers, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, Map<String, List<String>> headers, byte[] body) throws IOException {
        exchange.getResponseHeaders().putAll(headers);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    private static String eTag(byte[] body) {
        return "\"" + String.format("%032x", new BigInteger(1, md5(body))) + "\"";
    }

    private static byte[] md5(byte[] body) {
        try {
            return MessageDigest.getInstance("MD5").digest(body);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
