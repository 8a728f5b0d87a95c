// Stand-in for the app's API server (a sign-in service that can't be had): a small HTTP server
// on this machine answering the calls of com.zx.datafingerprint.ApiService from a users file.
package com.zx.datafingerprint.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class ApiStubServer {
    private final Properties users = new Properties();
    private final HttpServer server;

    public ApiStubServer(String usersFile, int port) throws IOException {
        try (InputStream in = new FileInputStream(usersFile)) {
            users.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/login", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                login(exchange);
            }
        });
        server.start();
    }

    /** The base URL the app's "baseUrl" setting takes. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"code\":405,\"message\":\"method not allowed\",\"success\":false}");
            return;
        }
        Map<String, String> form = parseForm(readBody(exchange.getRequestBody()));
        String userName = form.get("userName");
        String password = form.get("password");
        String expected = userName == null ? null : users.getProperty(userName);
        if (expected == null || !expected.equals(password)) {
            send(exchange, 200, "{\"code\":401,\"message\":\"用户名或密码错误\",\"success\":false}");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        send(exchange, 200, "{\"code\":200,\"message\":\"登录成功\",\"success\":true,\"data\":\"" + token + "\"}");
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Runs the server on its own: ApiStubServer [usersFile] [port]. */
    public static void main(String[] args) throws IOException {
        ApiStubServer server = new ApiStubServer(args.length > 0 ? args[0] : "stubs/api-users.properties",
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("API stand-in at " + server.getBaseUrl());
    }
}
