package transport;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import util.JsonUtil;

/**
 * Exchanges JSON with the REST API over HTTP. Every request carries the access token in the
 * X-Access-Token header.
 */
public class Transport {

    public interface ResponseCallback {

        void onSuccess(String response);

        void onError(Throwable t);
    }

    /**
     * One background thread, so that the requests started from the main thread leave in order.
     */
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "Transport");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final String baseUrl;
    /**
     * While null, requests go out without the X-Access-Token header.
     */
    private String accessToken;

    public Transport(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Sends the request in the calling thread and returns the response body.
     *
     * @param method The HTTP method
     * @param path   The path under the base URL
     * @param body   The body, turned into JSON by {@link JsonUtil#toJson(Object)}, or null for none
     * @return The response body
     * @throws IOException When the exchange fails or the server answers with a status other than 2xx
     */
    public String request(String method, String path, Object body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/json");
            if (accessToken != null) {
                connection.setRequestProperty("X-Access-Token", accessToken);
            }
            if (body != null) {
                // The length is counted after UTF-8 encoding, so it matches the fixed-length mode
                // below even for multi-byte characters ("é" is 2 bytes).
                byte[] bytes = String.valueOf(JsonUtil.toJson(body)).getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            int code = connection.getResponseCode();
            // For codes of 400 and above, getInputStream throws, so the body comes from the error
            // stream. That stream can be null, which is read as "".
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String response = in == null ? "" : read(in);
            // 1xx and 3xx answers are read like successes but still end in an IOException here.
            // Only 2xx returns.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + method + " " + path + ": " + response);
            }
            return response;
        } finally {
            // Runs on every path, including the exceptions above.
            connection.disconnect();
        }
    }

    /**
     * Sends the request on a background thread; the callback runs on that thread.
     */
    public void requestInBackground(final String method, final String path, final Object body,
                                    final ResponseCallback callback) {
        // Tasks run one at a time in submission order, so a slow request delays every later one.
        BACKGROUND.execute(new Runnable() {
            @Override
            public void run() {
                String response;
                try {
                    response = request(method, path, body);
                } catch (Exception e) {
                    callback.onError(e);
                    return;
                }
                // This is outside the try, so an exception thrown by onSuccess is not also
                // reported through onError.
                callback.onSuccess(response);
            }
        });
    }

    /**
     * Reads to the end and always closes the stream. The bytes are decoded as UTF-8 whatever
     * charset the server declares.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
