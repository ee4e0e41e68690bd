/*
 * Builds Ali's Dataplus request and sends it with MicrosoftRequest's post and read helpers, so
 * both services share the same timeouts and body reading. The date, the body's MD5 and the
 * signature are each computed once. The same strings go into both the signed text and the headers,
 * which lets the server recompute an equal signature from what it receives.
 */
package com.fenrorex.ocr.scene.http;

import android.util.Base64;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Posts a JSON body to Ali's image tag API, signed as Ali's Dataplus APIs require: an HMAC-SHA1,
 * keyed with the secret, over the method, Accept, the body's MD5, Content-Type, Date and the path.
 */
public class AliRequest {
    private static final String ACCEPT = "json";
    private static final String CONTENT_TYPE = "application/json";

    /**
     * Returns the reply body, the error body included when the service refuses the request.
     */
    public static String request(String api, String body, String akId, String akSecret) throws Exception {
        URL url = new URL(api);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The fixed US locale and GMT zone keep the weekday and month names and the hour
        // independent of the device's settings.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        String bodyMd5 = base64(MessageDigest.getInstance("MD5").digest(bytes));
        // The fields are joined with line breaks in exactly this order, and only the URL's path is
        // signed, without host or query.
        String stringToSign = "POST\n" + ACCEPT + "\n" + bodyMd5 + "\n" + CONTENT_TYPE + "\n" + date + "\n" + url.getPath();
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(akSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String signature = base64(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Accept", ACCEPT);
        connection.setRequestProperty("Content-Type", CONTENT_TYPE);
        connection.setRequestProperty("Content-MD5", bodyMd5);
        connection.setRequestProperty("Date", date);
        connection.setRequestProperty("Authorization", "Dataplus " + akId + ":" + signature);
        int code = MicrosoftRequest.post(connection, bytes);
        // A status of 400 or more reads the error stream, so a refused signature comes back as the
        // service's error body rather than as an exception.
        return MicrosoftRequest.read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
