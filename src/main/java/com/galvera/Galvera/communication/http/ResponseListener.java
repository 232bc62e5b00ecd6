package com.galvera.Galvera.communication.http;

/**
 * Callbacks of one HttpRequester request. They run on the request's background thread.
 */
public interface ResponseListener {
    /**
     * bytes: how many bytes of the response body have been received so far.
     */
    void onProgress(long bytes);

    /**
     * response: the body parsed as a JSONObject or JSONArray, or the body text when it is neither.
     */
    void onSuccess(Object response);

    /**
     * The request could not be made, or the server answered with an HTTP error status.
     */
    void onError(Exception exception);
}
