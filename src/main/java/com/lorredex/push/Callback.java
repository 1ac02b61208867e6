package com.lorredex.push;

/**
 * Result of an asynchronous operation: onSuccess with its value, or onFailure with the cause.
 */
public interface Callback<T> {

    void onSuccess(T value);

    /**
     * Called instead of onSuccess when the operation fails.
     */
    void onFailure(Throwable cause);
}
