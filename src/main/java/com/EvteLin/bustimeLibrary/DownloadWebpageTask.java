package com.EvteLin.bustimeLibrary;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs urls[0] off the UI thread and posts the body text to the handler as a Message whose what is
 * the code given to the constructor. When the system property server.url is set, the request goes
 * to that base in place of the scheme and host that the URL names.
 */
public class DownloadWebpageTask extends AsyncTask<String, Void, String> {
    private final Handler handler;
    private final int code;

    public DownloadWebpageTask(Handler handler, int code) {
        this.handler = handler;
        this.code = code;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            return downloadUrl(urls[0]);
        } catch (IOException e) {
            return "Unable to retrieve web page. URL may be invalid.";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        handler.sendMessage(Message.obtain(handler, code, result));
    }

    private String downloadUrl(String url) throws IOException {
        String server = System.getProperty("server.url");
        if (server != null) {
            url = server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(10000);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
