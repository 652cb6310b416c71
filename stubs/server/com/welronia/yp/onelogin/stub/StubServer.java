/*
 * Stand-in, for tests and the example, for three servers that can't be had here:
 * - the login backend (onelogin.backend): api/oneget/start, api/oneget/submitToken,
 *   api/smsverify/start, api/smsverify/verify, as OneLoginHttpClient calls them;
 * - the API server (onelogin.apiServer): /pre_onelogin (PreLoginTask) and /clientreport_onelogin
 *   (ClientReporter);
 * - the Telecom carrier's gateway (ctauth.host): /preLogin, /gw and /gw/auth, as CtAuth calls them.
 * One HTTPS server on 127.0.0.1 (self-signed key made at run time with keytool), plus a plain HTTP
 * twin of the same handlers used only by the "loop" gateway fault.
 */
package com.welronia.yp.onelogin.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {

    /** The one registered captcha id. */
    public static final String CAPTCHA_ID = UUID.randomUUID().toString().replace("-", "");

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String packageName;
    private final String maskedNumber;
    private final String providerAppId = hex(16);
    private final Map<String, String[]> carriers = new HashMap<>(); // operator -> {app id, app key}
    private final Set<String> cids = new HashSet<>();
    private final Map<String, String> smsByCid = new HashMap<>();
    private final Map<String, String> smsByPhone = new HashMap<>();
    private final Set<String> accessCodes = new HashSet<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private final Map<String, Map<String, String>> headers = new HashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SSLContext sslContext = makeSslContext();
    private final HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    private final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    private String gatewayFault;

    private StubServer(String packageName, String subscriberNumber) throws Exception {
        this.packageName = packageName;
        this.maskedNumber = subscriberNumber.substring(0, 3) + "****" + subscriberNumber.substring(subscriberNumber.length() - 4);
        for (String operator : new String[]{"CM", "CU", "CT"}) {
            carriers.put(operator, new String[]{hex(8), hex(16)});
        }
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        for (HttpServer server : new HttpServer[]{https, http}) {
            addHandlers(server);
            server.setExecutor(executor);
            server.start();
        }
    }

    public static StubServer start(String packageName, String subscriberNumber) throws Exception {
        return new StubServer(packageName, subscriberNumber);
    }

    public void useSettings() {
        System.setProperty("onelogin.backend", base() + "/");
        System.setProperty("onelogin.apiServer", base() + "/onelogin");
        System.setProperty("ctauth.host", "localhost:" + https.getAddress().getPort());
    }

    private String base() {
        return "https://localhost:" + https.getAddress().getPort();
    }

    public SSLSocketFactory socketFactory() {
        return sslContext.getSocketFactory();
    }

    public synchronized String smsCode(String phone) {
        return smsByPhone.get(phone);
    }

    public synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    public synchronized Map<String, String> headers(String path) {
        Map<String, String> h = headers.get(path);
        return h == null ? new HashMap<String, String>() : new HashMap<>(h);
    }

    public synchronized void setGatewayFault(String fault) {
        gatewayFault = fault;
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
        executor.shutdownNow();
    }

    private static SSLContext makeSslContext() throws Exception {
        File dir = Files.createTempDirectory("stubkey").toFile();
        File file = new File(dir, "key.p12");
        char[] password = hex(16).toCharArray();
        try {
            Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-keyalg", "RSA", "-alias", "stub", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", new String(password),
                    "-keypass", new String(password)).redirectErrorStream(true).start();
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + out);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                keys.load(in, password);
            }
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("stub", keys.getCertificate("stub"));
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return context;
        } finally {
            file.delete();
            dir.delete();
        }
    }

    private void addHandlers(HttpServer server) {
        server.createContext("/api/oneget/start", new Handler() {
            @Override
            void answer(HttpExchange ex, JSONObject in) throws Exception {
                if (!CAPTCHA_ID.equals(in.optString("appId"))) {
                    reply(ex, 403, json("code", 40300, "msg", "unknown appId"));
                    return;
                }
                String cid = hex(16);
                cids.add(cid);
                JSONArray providers = new JSONArray().put(new JSONObject().put("name", "geetest").put("appId", providerAppId));
                reply(ex, 200, json("status", 200, "cid", cid, "providers", providers));
            }
        });
        server.createContext("/api/oneget/submitToken", new Handler() {
            @Override
            void answer(HttpExchange ex, JSONObject in) throws Exception {
                if (!cids.contains(in.optString("cid")) || in.optString("token").isEmpty()) {
                    reply(ex, 403, json("code", 40301, "msg", "unknown cid or empty token"));
                } else {
                    reply(ex, 200, json("status", 200, "msg", "token accepted"));
                }
            }
        });
        server.createContext("/api/smsverify/start", new Handler() {
            @Override
            void answer(HttpExchange ex, JSONObject in) throws Exception {
                String appId = in.optString("appId");
                String phone = in.optString("phone");
                long timestamp = in.optLong("timestamp");
                String sign;
                try {
                    sign = new String(Base64.getUrlDecoder().decode(in.optString("sign")), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    sign = "";
                }
                if (!CAPTCHA_ID.equals(appId) || !sign.matches("\\{[0-9a-f]{32}\\}[0-9a-f]{32}")
                        || !sign.substring(34).equals(md5Hex(appId + "|" + packageName + "|" + phone + "|" + timestamp + sign.substring(0, 34)))) {
                    reply(ex, 403, json("code", 40303, "msg", "unknown appId or bad sign"));
                    return;
                }
                if (Math.abs(timestamp - System.currentTimeMillis()) > 5 * 60 * 1000) {
                    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("GMT"));
                    ex.getResponseHeaders().set("Date", format.format(new Date()));
                    reply(ex, 400, json("code", 40020, "msg", "timestamp out of range"));
                    return;
                }
                String cid = hex(16);
                String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
                smsByCid.put(cid, code);
                smsByPhone.put(phone, code);
                reply(ex, 200, json("status", 200, "cid", cid));
            }
        });
        server.createContext("/api/smsverify/verify", new Handler() {
            @Override
            void answer(HttpExchange ex, JSONObject in) throws Exception {
                String cid = in.optString("cid");
                String code = smsByCid.get(cid);
                if (code == null || !code.equals(in.optString("verificationCode"))) {
                    reply(ex, 403, json("code", 40302, "msg", "wrong code"));
                    return;
                }
                smsByCid.remove(cid);
                reply(ex, 200, json("status", 200, "msg", "verified", "cid", cid));
            }
        });
        server.createContext("/onelogin/pre_onelogin", new Handler() {
            @Override
            void answer(HttpExchange ex, JSONObject in) throws Exception {
                String[] carrier = carriers.get(in.optString("operator"));
                if (!providerAppId.equals(in.optString("app_id")) || carrier == null) {
                    reply(ex, 403, json("status", 403, "msg", "unknown app_id or operator"));
                } else {
                    reply(ex, 200, json("status", 200, "process_id", hex(16), "app_id", carrier[0], "app_key", carrier[1]));
                }
            }
        });
        server.createContext("/onelogin/clientreport_onelogin", new Handler() {
            @Override
            void answer(HttpExchange ex, JSONObject in) throws Exception {
                reports.add(in);
                reply(ex, 200, json("status", 200));
            }
        });
        server.createContext("/preLogin", new Handler() {
            @Override
            void answer(HttpExchange ex, JSONObject in) throws Exception {
                if ("status".equals(gatewayFault)) {
                    reply(ex, 500, json("result", 500, "msg", "gateway fault"));
                    return;
                }
                if ("loop".equals(gatewayFault)) {
                    redirect(ex, (ex instanceof HttpsExchange ? "http://127.0.0.1:" + http.getAddress().getPort() : base()) + "/preLogin");
                    return;
                }
                String[] ct = carriers.get("CT");
                String appId = in.optString("appId");
                if (!ct[0].equals(appId) || !md5Hex(appId + ct[1] + in.optString("random")).equals(in.optString("sign"))) {
                    reply(ex, 403, json("result", 80103, "msg", "unknown appId or bad sign"));
                    return;
                }
                String accessCode = hex(16);
                accessCodes.add(accessCode);
                JSONObject data = new JSONObject().put("accessCode", accessCode).put("number", maskedNumber)
                        .put("gwUrl", base() + "/gw?accessCode=" + accessCode);
                reply(ex, 200, json("result", 0, "data", data));
            }
        });
        server.createContext("/gw", new Handler() {
            @Override
            void answer(HttpExchange ex, JSONObject in) throws Exception {
                redirect(ex, base() + "/gw/auth?accessCode=" + in.optString("accessCode"));
            }
        });
        server.createContext("/gw/auth", new Handler() {
            @Override
            void answer(HttpExchange ex, JSONObject in) throws Exception {
                if (!accessCodes.contains(in.optString("accessCode"))) {
                    reply(ex, 403, json("result", 80103, "msg", "unknown accessCode"));
                    return;
                }
                reply(ex, 200, json("gwAuth", hex(16)));
            }
        });
    }

    /** Reads the body (JSON, or form fields from the body or query), notes the headers, prints one line. */
    private abstract class Handler implements HttpHandler {

        abstract void answer(HttpExchange ex, JSONObject in) throws Exception;

        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                String path = ex.getRequestURI().getPath();
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                JSONObject in = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
                String form = body.isEmpty() ? ex.getRequestURI().getRawQuery() : body;
                if (!body.startsWith("{") && form != null) {
                    for (String pair : form.split("&")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0) {
                            in.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                        }
                    }
                }
                Map<String, String> seen = new LinkedHashMap<>();
                for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
                    String name = e.getKey().toLowerCase(Locale.ROOT);
                    if (name.startsWith("x-")) {
                        seen.put(name, e.getValue().get(0));
                    } else if (name.equals("user-agent")) {
                        seen.put("User-Agent", e.getValue().get(0));
                    }
                }
                Map<String, Object> fields = new LinkedHashMap<>();
                for (Iterator<String> keys = in.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!key.toLowerCase(Locale.ROOT).matches(".*(key|secret).*")) {
                        fields.put(key, in.get(key));
                    }
                }
                System.out.println("stub " + ex.getRequestMethod() + " " + path + " " + seen + " " + fields);
                synchronized (StubServer.this) {
                    headers.put(path, seen);
                    answer(ex, in);
                }
            } catch (Exception e) {
                reply(ex, 400, "{\"code\":40000,\"msg\":\"bad request\"}");
            }
        }
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private static String json(Object... pairs) throws Exception {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.put((String) pairs[i], pairs[i + 1]);
        }
        return object.toString();
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, b));
    }

    private static String md5Hex(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
