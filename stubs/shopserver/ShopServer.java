/*
 * Stand-in for the shop's server, the place-search service and Qiniu's upload host, none of which
 * can be had here (JDK only). Coupons, categories, service-provider phones and places come from a
 * plain data file; coupon uses and registered shops are kept in memory, uploads in a folder.
 * Run: java -cp target/classes shopserver.ShopServer [port] [data file] [upload folder]
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ShopServer {
    /**
     * This one fixed key pair both signs and checks every token, whereas the real Qiniu host
     * checks a token against the secret key of whichever account its access key names.
     */
    private static final String ACCESS_KEY = "stand-in";
    private static final byte[] SECRET = "stand-in-secret".getBytes(UTF_8);

    private final Map<String, List<String[]>> data = new HashMap<>();
    private final Map<String, String[]> coupons = new HashMap<>();
    private final Map<String, Map<String, String>> shops = new HashMap<>();
    private final File uploadDir;

    private ShopServer(File dataFile, File uploadDir) throws IOException {
        this.uploadDir = uploadDir;
        for (String line : Files.readAllLines(dataFile.toPath(), UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                String[] fields = line.split("\\|", -1);
                data.computeIfAbsent(fields[0], k -> new ArrayList<>()).add(fields);
            }
        }
        for (String[] coupon : data.get("coupon")) {
            coupons.put(coupon[1], coupon);
        }
    }

    /** Listens on 127.0.0.1:port until stopped. */
    public static HttpServer start(int port, File dataFile, File uploadDir) throws IOException {
        ShopServer shopServer = new ShopServer(dataFile, uploadDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", shopServer::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        start(port, new File(args.length > 1 ? args[1] : "stubs/shopserver/shop-data.txt"),
                new File(args.length > 2 ? args[2] : "target/uploads"));
        System.out.println("shop server stand-in on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String json;
        int status = 200;
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/coupon/check":
                    json = check(form(new String(body, UTF_8)).get("code"));
                    break;
                case "/shop/kinds":
                    json = list(data.get("kind"), "{\"id\":%s,\"tagName\":\"%s\"}", 1, 2);
                    break;
                case "/qiniu/uptoken":
                    json = "{\"code\":\"100\",\"result\":" + quote(uptoken()) + "}";
                    break;
                case "/shop/register":
                    json = register(form(new String(body, UTF_8)));
                    break;
                case "/place/search":
                    String keyword = form(exchange.getRequestURI().getRawQuery()).getOrDefault("keyword", "");
                    List<String[]> places = new ArrayList<>();
                    for (String[] place : data.get("place")) {
                        if (place[2].contains(keyword) || place[8].contains(keyword)) {
                            places.add(place);
                        }
                    }
                    json = list(places, "{\"uid\":\"%s\",\"name\":\"%s\",\"lat\":%s,\"lng\":%s,\"province\":\"%s\","
                            + "\"city\":\"%s\",\"area\":\"%s\",\"address\":\"%s\"}", 1, 2, 3, 4, 5, 6, 7, 8);
                    break;
                case "/upload":
                    json = upload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                    break;
                default:
                    status = 404;
                    json = "{\"error\":\"no such path\"}";
            }
        } catch (SecurityException e) {
            status = 401;
            json = "{\"error\":" + quote(e.getMessage()) + "}";
        }
        byte[] out = json.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    /** Coupon fields: code, type, name, consume, amount, effectDate, expireDate, shopName, useDate. */
    private String check(String code) {
        String[] coupon = coupons.get(code);
        long now = System.currentTimeMillis() / 1000;
        if (coupon == null) {
            return "{\"code\":\"18004\"}";
        }
        if (now > Long.parseLong(coupon[7])) {
            return "{\"code\":\"18005\"}";
        }
        if (now < Long.parseLong(coupon[6])) {
            return "{\"code\":\"18009\"}";
        }
        String inner = "18006";
        if (coupon[9].equals("0")) {
            coupon[9] = String.valueOf(now);
            inner = "100";
        }
        return String.format("{\"code\":\"100\",\"result\":{\"code\":\"%s\",\"shopCoupon\":{\"type\":%s,\"name\":%s,"
                        + "\"consume\":%s,\"amount\":%s,\"effectDate\":%s,\"expireDate\":%s,\"shopName\":%s,\"useDate\":%s}}}",
                inner, coupon[2], quote(coupon[3]), quote(coupon[4]), quote(coupon[5]), coupon[6], coupon[7],
                quote(coupon[8]), coupon[9]);
    }

    private String register(Map<String, String> shop) {
        String serverPhone = shop.get("serverPhone");
        boolean known = false;
        for (String[] provider : data.get("provider")) {
            known |= provider[1].equals(serverPhone);
        }
        if (serverPhone != null && !serverPhone.isEmpty() && !known) {
            return "{\"code\":\"18007\"}";
        }
        if (shops.containsKey(shop.get("phone"))) {
            return "{\"code\":\"18008\"}";
        }
        shops.put(shop.get("phone"), shop);
        return "{\"code\":\"100\"}";
    }

    /** The records as a JSON list, each formatted with the given fields. */
    private static String list(List<String[]> records, String format, int... fields) {
        StringBuilder result = new StringBuilder();
        for (String[] record : records) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = escape(record[fields[i]]);
            }
            result.append(result.length() == 0 ? "" : ",").append(String.format(format, values));
        }
        return "{\"code\":\"100\",\"result\":[" + result + "]}";
    }

    /** A Qiniu upload token: accessKey:sign:policy, the policy signed with HMAC-SHA1. */
    private String uptoken() {
        String policy = "{\"scope\":\"shop\",\"deadline\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        String encoded = base64(policy.getBytes(UTF_8));
        return ACCESS_KEY + ":" + sign(encoded) + ":" + encoded;
    }

    /** Qiniu's form upload: checks the token, stores the file under its key. */
    private String upload(String contentType, byte[] body) throws IOException {
        Map<String, String> parts = new HashMap<>();
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (head > 0 && name.find()) {
                parts.put(name.group(1), part.substring(head + 4, part.length() - 2));
            }
        }
        String[] token = parts.getOrDefault("token", "").split(":");
        if (token.length != 3 || !token[0].equals(ACCESS_KEY) || !sign(token[2]).equals(token[1])) {
            throw new SecurityException("bad token");
        }
        Matcher deadline = Pattern.compile("\"deadline\":(\\d+)")
                .matcher(new String(Base64.getUrlDecoder().decode(token[2]), UTF_8));
        if (!deadline.find() || Long.parseLong(deadline.group(1)) < System.currentTimeMillis() / 1000) {
            throw new SecurityException("expired token");
        }
        String key = new String(parts.get("key").getBytes(ISO_8859_1), UTF_8);
        byte[] file = parts.get("file").getBytes(ISO_8859_1);
        // The policy's scope is never read and each file lands under the upload folder by key
        // alone, whereas Qiniu stores it in the bucket that the scope names.
        File target = new File(uploadDir, key);
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), file);
        try {
            // This hash is the URL-safe Base64 of the bare SHA-1, whereas Qiniu's returned hash
            // (its etag) puts a prefix byte before the SHA-1, so the two strings differ for the
            // same file.
            String hash = base64(MessageDigest.getInstance("SHA-1").digest(file));
            return "{\"key\":" + quote(key) + ",\"hash\":" + quote(hash) + "}";
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA1"));
            return base64(mac.doFinal(data.getBytes(UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().encodeToString(bytes);
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : (text == null ? "" : text).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String quote(String text) {
        return "\"" + escape(text) + "\"";
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
