/*
 * Sends one JSON body by POST over HttpURLConnection and parses the whole reply as a JSONObject,
 * blocking the calling thread. The request is written in full and closed before the status is
 * read. A non-2xx status stops the call before the reply body is touched. After the connection is
 * opened, the outer finally always calls disconnect, whatever was thrown.
 */
package com.alnorel.wordfindlib;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts JSON and reads the JSON answer. Network errors are thrown as HttpURLConnection raises
 * them (ConnectException, SocketTimeoutException, other IOExceptions); an answer with an HTTP
 * error status is thrown as a ProtocolException.
 */
public class HttpHelper {

    /**
     * Milliseconds, as setConnectTimeout and setReadTimeout expect: 15 s to connect and 30 s of
     * silence on a read.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    public JSONObject postJson(Context context, String url, String body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            // Sends a Content-Length equal to the UTF-8 byte count and streams the body without
            // buffering it in memory; it has to be set before getOutputStream.
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            // Checked before getInputStream, which would itself throw on an error status; here the
            // caller gets the status and the URL instead.
            if (status < 200 || status >= 300) {
                throw new ProtocolException("HTTP " + status + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    answer.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return new JSONObject(new String(answer.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }
}
