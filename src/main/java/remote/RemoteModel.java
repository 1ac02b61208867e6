package remote;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import callbacks.RequestInterceptor;
import model.Model;
import transport.Transport;
import util.JsonUtil;

/**
 * A model of a repository, held as a map of properties. Its "id" is the server's id.
 */
public class RemoteModel extends Model {

    public interface VoidCallback extends Model.SaveCallback {
    }

    private final RemoteRepository<?> repository;
    private final Map<String, Object> properties = new HashMap<>();

    RemoteModel(RemoteRepository<?> repository) {
        this.repository = repository;
    }

    public void put(String key, Object value) {
        properties.put(key, value);
    }

    public void putAll(Map<String, ?> values) {
        properties.putAll(values);
    }

    public Object get(String key) {
        return properties.get(key);
    }

    public Object getId() {
        return properties.get("id");
    }

    /**
     * Creates the model (POST {base}{name}s) or, when it has an id, updates it (PUT {base}{name}s/{id}), in the
     * calling thread. The properties the server answers with are taken over.
     */
    @Override
    public void save(SaveCallback callback, RequestInterceptor interceptor) {
        // The interceptor gets a copy, so its changes reach the request but never the model's own
        // properties. Without an interceptor, the live map itself is sent.
        Map<String, ?> body = interceptor == null ? properties
                : interceptor.beforeSendingRequest(new HashMap<String, Object>(properties));
        Object id = getId();
        try {
            // The id alone picks the verb. A model without "id" is created; with id 7 in
            // repository "user" it is PUT to "users/7".
            String response = id == null
                    ? repository.getTransport().request("POST", repository.getPath(), body)
                    : repository.getTransport().request("PUT", repository.getPath() + "/" + id, body);
            // The server's answer is merged over the properties, so keys it leaves out keep their
            // local values. An answer that is not a JSON object ends in onError.
            putAll(JsonUtil.toMap(new JSONObject(response)));
        } catch (Exception e) {
            callback.onError(e);
            return;
        }
        // This is outside the try, so an exception thrown by onSuccess is not reported through
        // onError.
        callback.onSuccess();
    }

    /**
     * Deletes the model on the server (DELETE {base}{name}s/{id}) in the background.
     */
    public void destroy(final VoidCallback callback) {
        // Both callbacks run on the transport's background thread, not the caller's. The response
        // body is dropped.
        repository.getTransport().requestInBackground("DELETE", repository.getPath() + "/" + getId(), null,
                new Transport.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        callback.onSuccess();
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                    }
                });
    }
}
