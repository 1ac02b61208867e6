package remote;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import callbacks.ModelCallback;
import transport.Transport;
import util.JsonUtil;

/**
 * The server's collection of one kind of model, at {base}{name}s.
 */
public class RemoteRepository<T extends RemoteModel> {

    private final RestClient client;
    private final String name;

    RemoteRepository(RestClient client, String name) {
        this.client = client;
        this.name = name;
    }

    /**
     * This is the path relative to the base URL, so name "user" gives "users". Transport prefixes
     * the base URL.
     */
    String getPath() {
        return name + "s";
    }

    Transport getTransport() {
        return client.getTransport();
    }

    @SuppressWarnings("unchecked")
    public T createModel(Map<String, ?> properties) {
        // This always builds a plain RemoteModel. The cast is unchecked, so it holds only while T
        // is RemoteModel, as createRepository gives.
        T model = (T) new RemoteModel(this);
        model.putAll(properties);
        return model;
    }

    /**
     * Calls a method of the collection: POST {base}{name}s/{method} with the params as JSON body, in the
     * background. The callback gets the response body.
     */
    public void invokeStaticMethod(String method, Map<String, ?> params, Transport.ResponseCallback callback) {
        getTransport().requestInBackground("POST", getPath() + "/" + method, params, callback);
    }

    /**
     * Asks for a verification code for the user; the callback gets the model the server answers with.
     */
    public void requestCode(String userId, final ModelCallback<T> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        // The callback runs on the transport's background thread. A response that is not a JSON
        // object reaches onError.
        invokeStaticMethod("requestCode", params, new Transport.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                T model;
                try {
                    model = createModel(JsonUtil.toMap(new JSONObject(response)));
                } catch (Exception e) {
                    callback.onError(e);
                    return;
                }
                // This is outside the try, so an exception thrown by onSuccess is not turned into
                // onError.
                callback.onSuccess(model);
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }
}
