/*
 * Fetches one URL with a GET on an AsyncTask background thread and hands the response and its
 * body, chunk by chunk, to a listener. doInBackground delegates to download, which calls
 * onReceiveResponse, then onReceiveData for each read, and routes URI, protocol and I/O failures
 * to onFailWithError. onFinishLoading is called from onPostExecute on the UI thread, so it follows
 * a completed download and a reported failure alike. Timeout and user agent must be set before
 * execute, because download reads them when it builds the request.
 */
package com.brideria.http;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpStreamTask extends AsyncTask<URL,Integer,Void> {
    private HttpStreamListener listener = null;
    private String userAgent;
    /**
     * Connection timeout in milliseconds, passed to setConnectionTimeout, so it limits only
     * opening the connection, not reading the body.
     */
    private int timeout = 30000;

    public HttpStreamTask(HttpStreamListener listener) {
        this.listener = listener;
    }

    protected Void download(URL... urls) {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
        HttpClient client = new DefaultHttpClient(httpParams);

        try {
            // Only the first URL is fetched; any further URLs are ignored.
            HttpGet httpGet = new HttpGet(urls[0].toURI());
            httpGet.addHeader("Cache-Control", "no-cache");

            if (userAgent != null)
                httpGet.addHeader("User-Agent", userAgent);

            HttpResponse response = client.execute(httpGet);
            listener.onReceiveResponse(response);

            InputStream in = response.getEntity().getContent();

            // The same buffer is passed on every call and overwritten by the next read, so a
            // listener must use or copy the first length bytes before returning.
            byte[] buf = new byte[4096];
            while (true) {
                int bytesRead = in.read(buf);
                if (bytesRead == -1) {
                    break;
                } else {
                    listener.onReceiveData(buf, bytesRead);
                }
            }

        } catch (URISyntaxException error) {
            listener.onFailWithError(error);
        } catch (ClientProtocolException error) {
            listener.onFailWithError(error);
        } catch (IOException error) {
            listener.onFailWithError(error);
        } finally {
            // Closes the response stream's connection too.
            client.getConnectionManager().shutdown();
        }
        return null;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    protected void notifyFinished(Void result) {
        listener.onFinishLoading();
    }

    @Override
    protected Void doInBackground(URL... urls) {
        return download(urls);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        notifyFinished(aVoid);
    }
}
