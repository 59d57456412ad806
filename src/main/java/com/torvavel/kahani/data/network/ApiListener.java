/*
 * Receives the outcome of an ApiClient request: either the body or an error code and message.
 */
package com.torvavel.kahani.data.network;

public interface ApiListener {
    public void onSuccess(String result, String request);

    public void onError(int status, String errorMessage);
}
