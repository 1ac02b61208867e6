package model;

import callbacks.RequestInterceptor;

/**
 * A model that can be saved on the server.
 */
public abstract class Model {

    /**
     * Receives the outcome of a save. RemoteModel calls exactly one of the two methods each time.
     */
    public interface SaveCallback {

        void onSuccess();

        void onError(Throwable t);
    }

    /**
     * Saves this model on the server in the calling thread, then reports through the callback.
     */
    public abstract void save(SaveCallback callback, RequestInterceptor interceptor);
}
