package remote;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import transport.Transport;

/**
 * Entry point to the REST API under a base URL.
 */
public class RestClient {

    private final Context context;
    private final Transport transport;

    /**
     * Paths are appended to the base URL by plain concatenation ("users", "users/7"), so the base
     * URL has to end with its separator.
     */
    public RestClient(Context context, String baseUrl) {
        this.context = context;
        this.transport = new Transport(baseUrl);
    }

    /**
     * All repositories of this client share one Transport, so the token applies to every later
     * request from any of them.
     */
    public void setAccessToken(String accessToken) {
        transport.setAccessToken(accessToken);
    }

    /**
     * @return Whether the device has a connected network.
     */
    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service is treated like a missing network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * @param name The model name; its collection is at {base}{name}s
     */
    public RemoteRepository<RemoteModel> createRepository(String name) {
        return new RemoteRepository<>(this, name);
    }

    public Transport getTransport() {
        return transport;
    }
}
