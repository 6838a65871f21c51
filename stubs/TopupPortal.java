// Stand-in for the top-up portal that the app names, which can't be had here.
// An HTTP server on loopback that the app reaches through the JVM's proxy setting (-Dhttp.proxyHost/-Dhttp.proxyPort),
// so it receives absolute request URIs; the same over HTTPS behind a proxy's CONNECT tunnel (-Dhttps.proxyHost/-Dhttps.proxyPort),
// with the portal host's key that the build makes in target/portal.p12. It serves only what the app calls:
//   GET  /ReCharge/APIAndroid.aspx?Cmd=OFFERLIST  the offers of stubs/offers.txt as a JSON array
//   POST /ReCharge/APIAndroid.aspx, Cmd=OFFERBOOK  books an order, answers in plain text
//   GET  /Recharge/OfferImages/NAME               a file of stubs/OfferImages
// Run from the project's root, after mvn test-compile: java stubs/TopupPortal.java HTTP_PORT HTTPS_PROXY_PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TopupPortal {
    static final Path STUBS = Path.of("stubs");
    static final Map<String, String[]> offers = new LinkedHashMap<>();
    static final List<String> orders = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(STUBS.resolve("offers.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] offer = line.split("\\|");
                offers.put(offer[0], offer);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", TopupPortal::handle);
        server.start();
        HttpsServer secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
        secure.createContext("/", TopupPortal::handle);
        secure.start();
        ServerSocket tunnel = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getLoopbackAddress());
        new Thread(() -> carryTunnels(tunnel, secure.getAddress().getPort())).start();
        System.out.println("Stand-in portal on " + server.getAddress() + ", HTTPS through " + tunnel.getLocalSocketAddress()
                + ", with " + offers.size() + " offers");
    }

    static SSLContext tls() throws Exception {
        char[] password = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("target", "portal.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        return tls;
    }

    // The proxy's side of HTTPS: answers CONNECT, then carries the bytes both ways between the app and the TLS server
    static void carryTunnels(ServerSocket tunnel, int tlsPort) {
        while (true) {
            try {
                Socket app = tunnel.accept();
                InputStream in = app.getInputStream();
                for (int c, seen = 0; seen < 4 && (c = in.read()) >= 0; ) {
                    seen = c == "\r\n\r\n".charAt(seen) ? seen + 1 : (c == '\r' ? 1 : 0);
                }
                app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                Socket server = new Socket(InetAddress.getLoopbackAddress(), tlsPort);
                carry(app, server);
                carry(server, app);
            } catch (IOException e) {
                System.out.println("Tunnel: " + e);
            }
        }
    }

    static void carry(Socket from, Socket to) {
        new Thread(() -> {
            try (from; to) {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException closed) {
                // either side has gone
            }
        }).start();
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/ReCharge/APIAndroid.aspx")) {
                boolean post = ex.getRequestMethod().equals("POST");
                Map<String, String> form = parse(post ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                        : ex.getRequestURI().getRawQuery());
                String cmd = form.getOrDefault("Cmd", "");
                if (!post && cmd.equals("OFFERLIST")) {
                    reply(ex, 200, "application/json", offerList().getBytes(StandardCharsets.UTF_8));
                } else if (post && cmd.equals("OFFERBOOK")) {
                    reply(ex, 200, "text/plain", book(form).getBytes(StandardCharsets.UTF_8));
                } else {
                    reply(ex, 400, "text/plain", ("Unknown command " + cmd).getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/Recharge/OfferImages/")) {
                Path image = STUBS.resolve("OfferImages").resolve(Path.of(path).getFileName().toString());
                if (Files.isRegularFile(image)) {
                    reply(ex, 200, "image/png", Files.readAllBytes(image));
                } else {
                    reply(ex, 404, "text/plain", "No such image".getBytes(StandardCharsets.UTF_8));
                }
            } else {
                reply(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            reply(ex, 400, "text/plain", ("Bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    static String offerList() {
        StringBuilder json = new StringBuilder("[");
        for (String[] o : offers.values()) {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append("{\"Id\":").append(o[0])
                    .append(",\"ItemName\":").append(quote(o[1]))
                    .append(",\"ItemDescription\":").append(quote(o[2]))
                    .append(",\"ItemUrl\":").append(quote("~/Offers/" + o[0]))
                    .append(",\"ItemImage\":").append(quote("~/OfferImages/" + o[5]))
                    .append(",\"Price\":").append(quote(o[3]))
                    .append(",\"MinQty\":").append(quote(o[4]))
                    .append(",\"IsActive\":true}");
        }
        return json.append(']').toString();
    }

    static String book(Map<String, String> form) {
        String[] offer = offers.get(form.getOrDefault("ItemId", ""));
        if (offer == null) {
            return "Booking refused: unknown item " + form.get("ItemId") + ".";
        }
        int qty = Integer.parseInt(form.get("Qty"));
        if (qty < Integer.parseInt(offer[4])) {
            return "Booking refused: the minimum quantity of " + offer[1] + " is " + offer[4] + ".";
        }
        double amount = Math.round(qty * Double.parseDouble(offer[3]) * 100) / 100.0;
        if (Math.abs(Double.parseDouble(form.get("Amount")) - amount) > 0.005) {
            return "Booking refused: the amount for " + qty + " x " + offer[1] + " is " + amount + ".";
        }
        synchronized (orders) {
            orders.add(offer[0] + "|" + qty + "|" + amount);
            return "Order " + orders.size() + " booked: " + offer[1] + ", quantity " + qty + ", amount Rs. " + amount;
        }
    }

    static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : (encoded == null ? "" : encoded).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
