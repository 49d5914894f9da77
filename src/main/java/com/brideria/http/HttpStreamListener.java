/*
 * Callbacks through which a streamed HTTP download reports its response, each chunk of body bytes,
 * a failure and completion.
 */
package com.brideria.http;

import org.apache.http.HttpResponse;

public interface HttpStreamListener {

    public void onFailWithError(Throwable error);
    public void onFinishLoading();
    public void onReceiveData(byte[] data, int length);
    public void onReceiveResponse(HttpResponse response);

}
