/*
 * Plays an mms or mmsh URI through the native decoder, turning plain mms into mmst and falling
 * back to mmsh when that connect fails. play clears error flags and connects when not connected; a
 * successful connect calls play again, which sizes the buffer, starts the Radio playback thread
 * and starts decoding. pause ends playback, drops the connection and turns a pending decode or
 * connection error into the error state. After shutdown a later play reconnects but stops in the
 * shuttingDown branch instead of starting playback.
 */
package com.brideria.radiostreams.core.radio;

import android.util.Log;

import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;

public class MMSRadio extends Radio {

    public MMSRadio(URI url) throws ProtocolException {
        if (!url.getScheme().equalsIgnoreCase("mms") &&
                !url.getScheme().equalsIgnoreCase("mmsh"))
            throw new ProtocolException("Not a valid mms or mmsh URI");

        if (!url.getScheme().equalsIgnoreCase("mmsh")) {
            try {
                url = new URI(url.toString().replaceFirst("mms://", "mmst://"));
            } catch (URISyntaxException e) {
                e.printStackTrace();
                // On a syntax error initWithURI stores a null uri.
                url = null;
            }
        }
        this.initWithURI(url);
    }

    private void connect()
    {
        audioStreamID = decoder.connectStream(uri.toString());
        /* If the mmst connection fails, retry over mmsh. */
        if (audioStreamID < 0) {
            if (uri.getScheme().equalsIgnoreCase("mmst")) {
                // For MMS, try HTTP streaming just in case
                URI mmshUri = null;
                try {
                    // Only this connect attempt uses mmsh; uri keeps the mmst form, so each later
                    // connect tries mmst first again.
                    mmshUri = new URI(uri.toString().replaceFirst("mmst://", "mmsh://"));
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                // If the rewrite failed, mmshUri is null and this throws NullPointerException.
                audioStreamID = decoder.connectStream(mmshUri.toString());
                if (audioStreamID < 0) {
                    radioError = RadioError.RADIO_ERROR_FILE_STREAM_OPEN;
                    this.setState(RadioState.RADIO_STATE_ERROR);
                    return;
                }
            } else {
                    Log.i("RadioStreams","Failed to open stream");
                    radioError = RadioError.RADIO_ERROR_FILE_STREAM_OPEN;
                    this.setState(RadioState.RADIO_STATE_ERROR);
                    return;
            }
        }
        connected = true;
        // With connected now true, play takes the buffering branch and starts playback.
        this.play();
    }

    private void stopBufferTimer() {

    }

    private void stopReconnectTimer() {

    }

    @Override
    public void pause() {
        if (playerState.paused) {
            return;
        }
        super.pause();
        playerState.playing = false;
        connected = false;
        if (playerState.started) {
            playerState.started = false;
            playerState.totalBytes = 0;
        }
        this.stopBufferTimer();
        this.stopReconnectTimer();
        // A decode error reports decoding; a pause after a connection error is reported as a
        // network error.
        if (decodeError) {
            radioError = RadioError.RADIO_ERROR_DECODING;
            this.setState(RadioState.RADIO_STATE_ERROR);
        } else if (connectionError) {
            radioError = RadioError.RADIO_ERROR_NETWORK_ERROR;
            this.setState(RadioState.RADIO_STATE_ERROR);
        }
    }

    @Override
    public void play() {

        decodeError = false;
        connectionError = false;
        bufferFailures = 0;
        waitingForReconnection = false;
        if (!connected) {
            this.setState(RadioState.RADIO_STATE_CONNECTING);
            connect();
        } else if (shuttingDown) {
            Log.i("RadioStreams","Shutting down");
        } else if (connected) {
            this.setState(RadioState.RADIO_STATE_BUFFERING);
            /* Size the buffer for about half a second of packets of this stream. */
            playerState.paused = false;
            playerState.playing = true;
            decoder.avGetStreamInfo(playerState.streamInfo);
            // Integer division: 22050 Hz with 576 frames per packet gives 38, halved to 19
            // packets.
            int packetsPerHalfSecond = (playerState.streamInfo.sampleRate / playerState.streamInfo.framesPerPacket ) / 2;
            playerState.bufferSize = packetsPerHalfSecond * playerState.streamInfo.bytesPerPacket;
            setupQueue();
            // Radio.play proceeds only because playing and paused were just set this way.
            super.play();
            this.startDecoding();
        }
   }

    public void shutdown() {
        shuttingDown = true;
        if (!playerState.paused) {
            pause();
        }
    }

}
