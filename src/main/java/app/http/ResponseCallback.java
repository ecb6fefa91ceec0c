/*
 * Receives the raw OkHttp response, or null once every retry fails.
 */
package app.http;

import okhttp3.Response;

public interface ResponseCallback {
    void onResponse(Response response);
}
