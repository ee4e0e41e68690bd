/*
 * Sends one POST to Microsoft's image analysis API and turns every I/O failure or non-2xx status
 * into OCRServiceException. Its post and read helpers are package-level and also carry
 * AliRequest's request, so the OCRConstant timeouts and UTF-8 body reading apply to both services.
 */
package com.fenrorex.ocr.scene.http;

import com.alibaba.fastjson.JSON;
import com.fenrorex.ocr.scene.config.OCRConstant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Posts a picture to the Microsoft image analysis endpoint and returns the reply body.
 */
public class MicrosoftRequest {

    /**
     * With params, the body is their JSON; otherwise it is the file's bytes. Any failure or a
     * non-2xx status throws.
     */
    public static String request(String api, Map<String, String> headers, Map<String, String> params, String filePath) throws OCRServiceException {
        try {
            byte[] body;
            String contentType;
            // A non-null params map wins, and filePath is then never read. With params null,
            // filePath must name a readable file, or the IOException becomes an
            // OCRServiceException.
            if (params != null) {
                body = JSON.toJSONString(params).getBytes(StandardCharsets.UTF_8);
                contentType = "application/json";
            } else {
                body = Files.readAllBytes(new File(filePath).toPath());
                contentType = "application/octet-stream";
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(api).openConnection();
            // Set before the caller's headers, so a Content-Type among them replaces this one.
            connection.setRequestProperty("Content-Type", contentType);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int code = post(connection, body);
            // The error body is never read; a refused key, for example, throws with the message
            // Microsoft request failed with HTTP 401.
            if (code < 200 || code >= 300) {
                throw new OCRServiceException("Microsoft request failed with HTTP " + code);
            }
            return read(connection.getInputStream());
        } catch (IOException e) {
            throw new OCRServiceException(e.toString());
        }
    }

    /**
     * Sends the body as a POST with the module's timeouts and returns the status code.
     */
    static int post(HttpURLConnection connection, byte[] body) throws IOException {
        connection.setConnectTimeout(OCRConstant.CONNECT_TIME_OUT);
        connection.setReadTimeout(OCRConstant.READ_TIME_OUT);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Closing the stream ends the body before getResponseCode sends the request and waits for
        // the status.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        return connection.getResponseCode();
    }

    static String read(InputStream input) throws IOException {
        try (InputStream in = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The reply is decoded only after the last chunk, so a multi-byte UTF-8 character
            // split across two reads stays intact.
            return out.toString("UTF-8");
        }
    }
}
