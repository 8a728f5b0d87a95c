// Stand-in for the signing server (not served): a small HTTP server on this machine that signs with the keys of a PKCS#12 file it holds (SM2 or RSA, BouncyCastle).
package com.almetix.signatureserver.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Base64;

/**
 * POST /sign with JSON {"keySN","signSN","data"(Base64)}: signs data with the key whose alias is
 * keySN (SM2 keys with SM3 and the default user id, RSA keys with SHA-256) and answers
 * {"code":0,"signResult","certContext"}; an unknown key gives {"code":404,"message"}.
 */
public class SignatureStubServer {

    private final KeyStore keys;
    private final char[] password;
    private final HttpServer server;

    public SignatureStubServer(String p12Path, String p12Password, int port)
            throws IOException, GeneralSecurityException {
        keys = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
        password = p12Password.toCharArray();
        try (InputStream in = new FileInputStream(p12Path)) {
            keys.load(in, password);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sign", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                sign(exchange);
            }
        });
        server.start();
    }

    /** The URL the SDK's server-URL setting takes. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void sign(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                body.write(buf, 0, n);
            }
            JSONObject request = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            String keySN = request.optString("keySN");
            if (!keys.isKeyEntry(keySN)) {
                answer.put("code", 404).put("message", "no key " + keySN);
            } else {
                PrivateKey key = (PrivateKey) keys.getKey(keySN, password);
                Certificate cert = keys.getCertificate(keySN);
                String algorithm = "RSA".equals(key.getAlgorithm()) ? "SHA256withRSA" : "SM3withSM2";
                Signature signature = Signature.getInstance(algorithm, new BouncyCastleProvider());
                signature.initSign(key);
                signature.update(Base64.getDecoder().decode(request.getString("data")));
                answer.put("code", 0)
                        .put("signResult", Base64.getEncoder().encodeToString(signature.sign()))
                        .put("certContext", Base64.getEncoder().encodeToString(cert.getEncoded()));
            }
        } catch (JSONException | GeneralSecurityException | IllegalArgumentException e) {
            try {
                answer = new JSONObject().put("code", 400).put("message", e.toString());
            } catch (JSONException ignored) {
                // not reached: the keys are strings
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
