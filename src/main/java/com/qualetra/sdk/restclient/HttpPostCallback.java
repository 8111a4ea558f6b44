/*
 * Receives the outcome of one HTTP POST: a status with its typed result, or the thrown failure.
 */
package com.qualetra.sdk.restclient;

public interface HttpPostCallback<T> {
    /**
     * A status outside 200..299 comes with a null result.
     */
    void onResponse(int statusCode, T result);

    void onFailure(Throwable t);
}
