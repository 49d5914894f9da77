/*
 * Plays an http or https URI, first fetching a playlist when the path ends in .m3u, .pls or .xspf.
 * In that playlist state play starts an HttpStreamTask whose callbacks gather the body in
 * playListData; onFinishLoading parses the stream URL from it, switches httpState to streaming and
 * calls doPlay. doPlay connects through the native decoder when not connected, and connect then
 * calls doPlay again, which sizes the buffer, starts the Radio playback thread and starts
 * decoding. httpState decides how each listener callback is handled.
 */
package com.brideria.radiostreams.core.radio;

import android.util.Log;

import com.brideria.http.HttpStreamListener;
import com.brideria.http.HttpStreamTask;
import com.brideria.radiostreams.core.parsers.IParser;
import com.brideria.radiostreams.core.parsers.M3UParser;
import com.brideria.radiostreams.core.parsers.PLSParser;
import com.brideria.radiostreams.core.parsers.XSPFParser;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;

public class HTTPRadio extends Radio implements HttpStreamListener {


    public enum HTTPState {
        HTTP_PLAYLIST_PARSING_STATE,
        HTTP_AUDIO_STREAMING_STATE
    }

    public HTTPRadio(URI url) throws ProtocolException {
        if (!url.getScheme().equalsIgnoreCase("http") &&
                !url.getScheme().equalsIgnoreCase("https"))
            throw new ProtocolException("Not a valid http or https URI");

        httpState = HTTPState.HTTP_PLAYLIST_PARSING_STATE;

        this.initWithURI(url);

        // The parser is chosen by a case-sensitive path suffix, so a path ending in .M3U is
        // treated as a direct audio stream.
        if (url.getPath().endsWith(".m3u")) {
            playListParser = new M3UParser();
        } else if (url.getPath().endsWith(".pls")) {
            playListParser = new PLSParser();
        } else if (url.getPath().endsWith(".xspf")) {
            playListParser = new XSPFParser();
        } else {
            httpState = HTTPState.HTTP_AUDIO_STREAMING_STATE;
        }
    }

    private void connect()
    {
        audioStreamID = decoder.connectStream(uri.toString());

        // A negative stream ID from the native connect means the stream could not be opened.
        if (audioStreamID < 0) {
            radioError = RadioError.RADIO_ERROR_FILE_STREAM_OPEN;
            this.setState(RadioState.RADIO_STATE_ERROR);
        } else {
            connected = true;
            // With connected now true, doPlay takes the buffering branch, which starts playback
            // and decoding.
            doPlay();
        }
    }

    public void doPlay() {

        // Each attempt clears the error flags and counters left by an earlier failure.
        decodeError = false;
        connectionError = false;
        bufferFailures = 0;
        waitingForReconnection = false;

        if (!connected) {
            this.setState(RadioState.RADIO_STATE_CONNECTING);
            connect();
        } else if (shuttingDown) {
            Log.i("RadioStreams", "Shutting down");
        } else if (connected) {
            this.setState(RadioState.RADIO_STATE_BUFFERING);
            /* Size the buffer for about half a second of packets of this stream. */
            playerState.paused = false;
            playerState.playing = true;
            decoder.avGetStreamInfo(playerState.streamInfo);
            // Integer division: 44100 Hz with 1152 frames per packet gives 38 packets per second,
            // halved to 19, then multiplied by bytesPerPacket.
            int packetsPerHalfSecond = (playerState.streamInfo.sampleRate / playerState.streamInfo.framesPerPacket ) / 2;
            playerState.bufferSize = packetsPerHalfSecond * playerState.streamInfo.bytesPerPacket;
            // A fresh queue drops any packets left from an earlier session before the player
            // thread starts.
            setupQueue();
            // Radio.play returns at once unless playing is true and paused false, which is why
            // both are set above.
            super.play();
            this.startDecoding();
        }
    }

    public int getHttpTimeout() {
        return httpTimeout;
    }

    public void setHttpTimeout(int httpTimeout) {
        this.httpTimeout = httpTimeout;
    }

    public String getHttpUserAgent() {
        return httpUserAgent;
    }

    public void setHttpUserAgent(String httpUserAgent) {
        this.httpUserAgent = httpUserAgent;
    }

    @Override
    public void onFailWithError(Throwable error) {
        // While streaming, a failure only marks connectionError and pauses an active player.
        if (this.httpState == HTTPState.HTTP_AUDIO_STREAMING_STATE) {
            if (this.isPlaying()) {
                connectionError = true;
                pause();
            }
        } else {
            // The task still calls onFinishLoading afterwards, which then parses whatever playlist
            // bytes arrived.
            radioError = RadioError.RADIO_ERROR_NETWORK_ERROR;
            this.setState(RadioState.RADIO_STATE_ERROR);
        }
    }

    @Override
    public void onFinishLoading() {
        if (this.httpState == HTTPState.HTTP_AUDIO_STREAMING_STATE) {
            if (this.isPlaying()) {
                pause();
            }
        } else {
            URI streamUri = null;
            try {
                // The body is decoded with the platform default charset; a URI syntax error or a
                // NullPointerException, such as from a null parse result, leaves streamUri null.
                streamUri = playListParser.parseStreamUrl(playListData.toString()).toURI();
            } catch (URISyntaxException e) {
            } catch (NullPointerException e) {
            }

            if (streamUri != null) {
                uri = streamUri;
                // Switching state first makes the doPlay below and any later play take the
                // streaming path.
                httpState = HTTPState.HTTP_AUDIO_STREAMING_STATE;
                doPlay();
            } else {
                radioError = RadioError.RADIO_ERROR_PLAYLIST_PARSING;
                this.setState(RadioState.RADIO_STATE_ERROR);
            }

        }
    }

    @Override
    public void onReceiveData(byte[] data, int length) {
        if (this.httpState == HTTPState.HTTP_PLAYLIST_PARSING_STATE) {
            // Body bytes are kept only while fetching the playlist; write copies them out of the
            // task's reused buffer.
            playListData.write(data, 0 , length);
        }
    }

    @Override
    public void onReceiveResponse(HttpResponse response) {
        if (this.httpState == HTTPState.HTTP_AUDIO_STREAMING_STATE) {
            this.setState(RadioState.RADIO_STATE_BUFFERING);
        } else {
            this.setState(RadioState.RADIO_STATE_CONNECTING);
            // Reset drops bytes from an earlier request so only this response's body is parsed.
            playListData.reset();
        }
    }

    @Override
    public void pause() {
        if (playerState.paused) {
            return;
        }
        super.pause();
        playerState.playing = false;
        // Clearing connected makes the next doPlay reconnect through the native decoder.
        connected = false;
        if (playerState.started == true) {
            playerState.started = false;
            playerState.totalBytes = 0;
        }
    }

    @Override
    public void play() {
        if (httpState == HTTPState.HTTP_PLAYLIST_PARSING_STATE) {
            Log.i("RadioStreams","Parsing State: " + uri.getPath());
            requestPlayList();
        } else {
            doPlay();
        }
   }

    public void requestPlayList() {
        HttpStreamTask httpStreamTask = new HttpStreamTask(this);
        httpStreamTask.setTimeout(httpTimeout);
        httpStreamTask.setUserAgent(httpUserAgent);
        try {
            // A malformed URL is only printed; no state change or error is reported.
            httpStreamTask.execute(uri.toURL());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private ByteArrayOutputStream playListData = new ByteArrayOutputStream(4096);
    private int httpTimeout = 30000;
    private String httpUserAgent;
    private HTTPState httpState;
    private IParser playListParser;

}
