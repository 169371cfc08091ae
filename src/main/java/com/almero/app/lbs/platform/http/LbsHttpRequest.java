package com.almero.app.lbs.platform.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends one HTTP request and returns the response body.
 *
 * When the system property {@code lbs.server} is set (for example {@code http://127.0.0.1:8080}),
 * the request goes to that server instead of the URL's own host, with the same path and query.
 */
public class LbsHttpRequest
{
    public String request(URL url, String method, String body) throws IOException
    {
        String server = System.getProperty("lbs.server");
        if (server != null && server.length() > 0) {
            url = new URL(server + url.getFile());
        }

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (body != null) {
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes(StandardCharsets.UTF_8));
                os.close();
            }

            InputStream is = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = is.read(buffer); n != -1; n = is.read(buffer)) {
                out.write(buffer, 0, n);
            }
            is.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }
}
