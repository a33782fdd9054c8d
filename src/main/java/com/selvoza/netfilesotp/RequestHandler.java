/*
 * Sends a form body on a background thread and returns the whole reply as UTF-8 text. The steps
 * run in a set order: configure the connection, write the body, then read the answer, because
 * HttpURLConnection sends the request when the input stream is first asked for.
 */
package com.selvoza.netfilesotp;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Run with {url, postData}: POSTs postData form-encoded to url and returns the response body. On
 * any failure it returns "", which the result handlers read as a connection error.
 */
public class RequestHandler extends AsyncTask<Object, Void, String> {
    
    @Override
    protected String doInBackground(Object... params) {
        String result = "";
        try {
            // params[0] only has to give the URL through toString, so a String or a URL both work.
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0].toString()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            
            OutputStream out = connection.getOutputStream();
            // The body is sent as given, so the caller must already have URL-encoded the names and
            // values.
            out.write(params[1].toString().getBytes("UTF-8"));
            out.close();
            
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads 1024-byte chunks until read gives -1, so a body of any length is kept whole.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            connection.disconnect();
            
            result = body.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
