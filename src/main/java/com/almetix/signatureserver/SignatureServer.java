/*
 * Sends bytes to a remote signing service and returns the signature together with the signer
 * certificate. sign builds the JSON request with the data in Base64, passes it to post, and checks
 * the answer's code field. post does the HTTP exchange against the base URL plus a path and parses
 * the body as JSON. Every failure, including a malformed answer, reaches the caller as an
 * IOException.
 */
package com.almetix.signatureserver;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Client of the signing server. The key stays on the server: the client sends the data to be
 * signed with the key's serial number, and gets back the signature and the signer certificate.
 * Request: POST {url}/sign, JSON {"keySN","signSN","data"(Base64)}; answer JSON
 * {"code":0,"signResult","certContext"} or {"code":n,"message"}.
 */
public class SignatureServer {

    /**
     * Applied separately to connecting and to reading, so a stalled server fails the call at
     * either stage instead of leaving it waiting.
     */
    private static final int TIMEOUT_MS = 15000;

    public static CertificateInfo sign(String keySN, String serverUrl, String signSN, byte[] data)
            throws IOException {
        try {
            JSONObject request = new JSONObject();
            request.put("keySN", keySN);
            request.put("signSN", signSN);
            request.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
            JSONObject answer = post(serverUrl, "sign", request);
            // A missing code is read as -1, so an answer without one counts as a failure, not a
            // success.
            if (answer.optInt("code", -1) != 0) {
                throw new IOException("签章服务器签名失败：" + answer.optString("message"));
            }
            // getString throws JSONException when either field is missing; the catch below turns
            // that into an IOException.
            return new CertificateInfo(answer.getString("signResult"), answer.getString("certContext"));
        } catch (JSONException e) {
            // Covers building the request as well as reading the answer's fields.
            throw new IOException("签章服务器应答有误", e);
        }
    }

    static JSONObject post(String serverUrl, String path, JSONObject request) throws IOException, JSONException {
        if (serverUrl == null || serverUrl.length() == 0) {
            throw new IOException("签章服务器地址为空！");
        }
        // Adds the slash only when it is missing, so a base of x/api or of x/api/ both lead to
        // x/api/sign.
        String base = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The body has to be written and the stream closed before getResponseCode, which is
            // the call that sends the request and waits for the status.
            OutputStream out = conn.getOutputStream();
            out.write(request.toString().getBytes("UTF-8"));
            out.close();
            int status = conn.getResponseCode();
            // For status 400 and above getInputStream throws, so the error stream is read instead;
            // its body is still parsed, which lets sign report the server's code and message.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            // getErrorStream gives null when the server sent no body, so only the status can be
            // reported.
            if (in == null) {
                throw new IOException("HTTP " + status);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                body.write(buf, 0, n);
            }
            in.close();
            // A body that is not JSON throws JSONException here, and sign reports it as a bad
            // answer.
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            // Runs on every path, including thrown errors, so the connection is never left open.
            conn.disconnect();
        }
    }
}
