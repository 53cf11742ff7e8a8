/*
 * Performs one form-encoded POST per call and parses the form-encoded reply into a map. Every
 * failure, an IOException or any status other than 200, becomes a CoreException with SERVER_ERROR,
 * so Core handles a single error type from the network.
 */
package com.belrevan.coresdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends Core's requests: a form-encoded HTTP POST with a form-encoded reply.
 */
public class HttpConnectProxy {

    /** An unreachable server or a reply other than 200 is a SERVER_ERROR. */
    public Map<String, String> post(String url, Map<String, String> request) throws CoreException {
        try {
            // A malformed URL throws MalformedURLException, an IOException, so it too surfaces as
            // SERVER_ERROR.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Closing the stream finishes the body before getResponseCode waits for the reply.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(Utils.toForm(request).getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream in = status == HttpURLConnection.HTTP_OK
                    ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream can return null when the reply has no body, hence the empty text.
            String reply = in == null ? "" : read(in);
            connection.disconnect();
            // The status is checked after reading, so the server's error body goes into the
            // message.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new CoreException(CoreException.SERVER_ERROR, "server refused: " + status + " " + reply);
            }
            return Utils.fromForm(reply);
        } catch (IOException e) {
            throw new CoreException(CoreException.SERVER_ERROR, "server not reached: " + e);
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // All bytes are collected before decoding, so a UTF-8 character split across two reads
            // decodes intact.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
