// Stands in for the app's server: a small HTTP server on BaseUrl's port that answers the app's
// .ashx calls and pages. The work itself is in Ledger; the data is in stubs/server-data.txt.
package com.welrilix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welrilix.utilites.CryptoProps;
import com.welrilix.utilites.CryptoUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class ServerStandIn {

    static final String STRINGS_XML = "src/main/res/values/strings.xml";
    static final String DATA_FILE = "stubs/server-data.txt";

    private static HttpServer server;
    private static Ledger ledger;
    private static boolean running = false;

    /** Starts the stand-in once per JVM; a port already bound by another process counts as running. */
    public static synchronized void start() {
        if (running) return;
        Map<String, String> strings = readStrings(STRINGS_XML);
        String baseUrl = strings.get("BaseUrl");
        ledger = new Ledger(new File(DATA_FILE), baseUrl, strings.get("Session_Code"), strings.get("Upgrade_Code"));
        int port = URI.create(baseUrl).getPort();
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException e) {
            System.out.println("[stand-in] port " + port + " is already in use: taken as the running stand-in");
            running = true;
            return;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", ServerStandIn::handle);
        server.start();
        running = true;
    }

    /** Tests only: the gateway has taken the payment for this order, so ReadPayment answers "1". */
    public static void markPaid(String orderNo) {
        start();
        ledger.markPaid(orderNo);
    }

    public static void main(String[] args) {
        start();
        System.out.println("Server stand-in listening at " + ledger.baseUrl);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        int code = 200;
        String type = "text/html; charset=utf-8";
        String body;
        try {
            if (name.endsWith(".htm")) {
                body = ledger.page(name, query.get("ono"));
            } else if (name.equals("GetPayment.ashx")) {
                body = ledger.getPayment(query.get("ono"));
            } else if (name.endsWith(".ashx")) {
                String plain = "";
                if (query.containsKey("q")) {
                    CryptoProps props = new CryptoProps();
                    props.RawDataEncrypted = query.get("q");
                    plain = CryptoUtil.DeMaskData(props);
                }
                String[] f = plain.split("~", -1);
                if (name.equals("PostPayment.ashx")) {
                    body = ledger.postPayment(f);
                } else {
                    String answer = ledger.answer(name.substring(0, name.length() - 5), f);
                    if (answer == null) {
                        body = null;
                    } else {
                        System.out.println("[stand-in] " + name + " -> " + answer);
                        CryptoProps props = new CryptoProps();
                        props.setRawData(answer);
                        body = CryptoUtil.MaskData(props) + CryptoUtil.SEPARATOR + props.Key;
                        type = "text/plain; charset=utf-8";
                    }
                }
            } else {
                body = null;
            }
            if (body == null) {
                code = 404;
                body = "<html><body>Not found: " + Ledger.html(path) + "</body></html>";
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            body = "<html><body>Server error</body></html>";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int at = pair.indexOf('=');
            if (at < 0) continue;
            try {
                query.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return query;
    }

    private static Map<String, String> readStrings(String file) {
        Map<String, String> strings = new HashMap<>();
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(file)).getElementsByTagName("string");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                strings.put(e.getAttribute("name"), e.getTextContent().trim());
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + file + " (run from the project root)", e);
        }
        return strings;
    }
}
