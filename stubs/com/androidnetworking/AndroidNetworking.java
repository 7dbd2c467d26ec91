/*
 * Stand-in for the Fast Android Networking library (com.androidnetworking), which no registry here
 * serves: only what the app calls. post(url)...build().getAsJSONObject(listener) sends a real
 * form-encoded POST off the main thread and answers on the main thread: the parsed JSON object to
 * onResponse; a failed connection, a status other than 2xx or a body that isn't JSON to onError.
 */
package com.androidnetworking;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AndroidNetworking {

    private AndroidNetworking() {
    }

    public static Request post(String url) {
        return new Request(url);
    }

    public static final class Request {

        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private final StringBuilder body = new StringBuilder();

        private Request(String url) {
            this.url = url;
        }

        public Request addHeaders(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public Request addBodyParameter(String key, String value) {
            try {
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8"))
                        .append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        public Request setContentType(String contentType) {
            return addHeaders("Content-Type", contentType);
        }

        /** Requests go out as they come: the priority orders nothing here. */
        public Request setPriority(Priority priority) {
            return this;
        }

        public Request build() {
            return this;
        }

        public void getAsJSONObject(final JSONObjectRequestListener listener) {
            final Handler mainThread = new Handler(Looper.getMainLooper());
            // Each request starts a thread of its own, where the library runs its requests on its
            // own pooled executor.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final JSONObject response = new JSONObject(send());
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResponse(response);
                            }
                        });
                    } catch (final Exception e) {
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(new ANError(e));
                            }
                        });
                    }
                }
            }).start();
        }

        private String send() throws IOException {
            // No connect or read timeout is set, so a stalled server holds this thread without
            // limit, whereas the library's client has default timeouts.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
                int status = connection.getResponseCode();
                // A status other than 2xx reaches the listener as an ANError that wraps only this
                // message, whereas the library's ANError carries the status code and the response
                // body.
                if (status / 100 != 2) {
                    throw new IOException("HTTP " + status + " from " + url);
                }
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        text.write(buffer, 0, count);
                    }
                }
                return text.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        }
    }
}
