/*
 * Performs the app's GET and form POST requests and returns each reply body decoded as UTF-8. Both
 * paths open a connection from the URL and hand it to readBytes, which reads the whole body and
 * then disconnects.
 */
package com.renbevia.mobile;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

// Talks to the portal over HttpURLConnection, so that the JVM's proxy settings apply
public class CustomHttpClient {

    public static String executeHttpGet(String url) throws Exception {
        // The cast holds only for http and https URLs; any other scheme fails here with a
        // ClassCastException.
        return new String(readBytes((HttpURLConnection) new URL(url).openConnection()), "UTF-8");
    }

    // Sends the pairs as an application/x-www-form-urlencoded UTF-8 form
    public static String executeHttpPost(String url, ArrayList<NameValuePair> postParameters) throws Exception {
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : postParameters) {
            // The separator goes before every pair but the first, so two pairs give a=1&b=2 and an
            // empty list sends an empty body.
            if (form.length() > 0) {
                form.append('&');
            }
            // URLEncoder turns a space into +, so an item name of Data 1GB goes out as Data+1GB; a
            // null name or value throws.
            form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // With output enabled, HttpURLConnection sends the request as a POST once the body stream
        // is opened.
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = con.getOutputStream();
        out.write(form.toString().getBytes("UTF-8"));
        // The body must be written and closed before the reply is read below.
        out.close();
        return new String(readBytes(con), "UTF-8");
    }

    // The reply's body; throws when the request fails or the portal answers with an error status
    static byte[] readBytes(HttpURLConnection con) throws IOException {
        try {
            // For a status of 400 or more, getInputStream throws, so no error body is ever
            // returned; disconnect in finally runs either way, so each connection serves one
            // request.
            InputStream in = con.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies until read returns -1; the buffer size only sets the chunk size, not a limit
            // on the body.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toByteArray();
        } finally {
            con.disconnect();
        }
    }
}
