/*
 * Checks that a playlist fetch by HttpStreamTask releases its socket: a one-connection loopback
 * server takes the request, answers with a fixed five-byte body, then expects the client to close.
 */
package com.brideria.http;

import static org.junit.Assert.assertEquals;

import org.apache.http.HttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The stream core's HTTP fetch of a playlist: it ends with its connection closed. */
@RunWith(RobolectricTestRunner.class)
public class HttpStreamTaskTest {

    @Test
    public void playlistFetchClosesItsConnection() throws Exception {
        // Port 0 picks any free port, and a backlog of 1 is enough for the single request; binding
        // to loopback keeps the test off the network.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Every listener callback is empty because only the socket state is asserted.
            new HttpStreamTask(new HttpStreamListener() {
                public void onFailWithError(Throwable error) {
                }

                public void onFinishLoading() {
                }

                public void onReceiveData(byte[] data, int length) {
                }

                public void onReceiveResponse(HttpResponse response) {
                }
            }).execute(new URL("http://127.0.0.1:" + server.getLocalPort() + "/list.m3u"));
            try (Socket socket = server.accept()) {
                // The ten-second timeout makes a read fail instead of hanging when the client
                // never sends or never closes.
                socket.setSoTimeout(10000);
                InputStream in = socket.getInputStream();
                // the request ends with an empty line
                for (int b, last = 0; (b = in.read()) != -1 && (last = last << 8 | b) != 0x0d0a0d0a; ) ;
                // Content-Length 5 covers exactly "#M3U\n", so the client can see that the body is
                // complete without the server closing first.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\n#M3U\n".getBytes(StandardCharsets.US_ASCII));
                // the client closes the connection once the body is read
                assertEquals(-1, in.read());
            }
        }
    }
}
