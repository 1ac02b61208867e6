package callbacks;

/**
 * Receives the model that a request answered with, or the reason it failed.
 */
public interface ModelCallback<T> {

    void onSuccess(T model);

    /**
     * Called instead of onSuccess when the request fails.
     */
    void onError(Throwable t);
}
