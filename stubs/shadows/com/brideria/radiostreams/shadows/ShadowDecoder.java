package com.brideria.radiostreams.shadows;

import com.brideria.radiostreams.core.radio.Decoder;
import com.brideria.radiostreams.core.radio.Radio;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * STAND-IN for the native decoder library "radiostreams" behind Decoder, which cannot be had here.
 *
 * A Robolectric shadow of Decoder (register it in robolectric.properties: shadows=...): it skips the
 * System.loadLibrary of Decoder's static initializer and implements Decoder's native methods in plain
 * Java. It decodes nothing but PCM WAV (16-bit, mono or stereo) served over plain HTTP (a GET in
 * HTTP/1.0, no redirects): an mms://, mmst:// or mmsh:// URL is fetched from
 * http://same-host[:port]/same-path, an http:// URL as it is. avConnectStream opens the
 * stream and reads the WAV header (0, or -1 when the stream cannot be opened or is no such WAV);
 * avStartDecoding feeds Decoder.handleAudioData with PCM packets, paced to real time after a lead of
 * LEAD_SECONDS, until avStopDecoding; at the end of the file it fetches it again, like a live stream,
 * and a stream that fails while decoding is reported through Decoder.handleDecodeError.
 */
@Implements(Decoder.class)
public class ShadowDecoder {

    private static final int FRAMES_PER_PACKET = 1024;
    private static final int LEAD_SECONDS = 10;
    private static final int TIMEOUT_MS = 10000;

    @RealObject
    private Decoder realDecoder;

    private volatile boolean stopped;
    private volatile Socket socket;
    private volatile InputStream stream;
    private URL streamUrl;

    private int sampleRate;
    private int channels;
    private int bitsPerSample;
    private int blockAlign;

    @Implementation
    protected static void __staticInitializer__() {
        // No native library to load.
    }

    @Implementation
    protected void avInitialize() {
    }

    @Implementation
    protected int avConnectStream(String url) {
        disconnect();
        stopped = false;
        try {
            int schemeEnd = url.indexOf("://");
            String scheme = url.substring(0, schemeEnd).toLowerCase();
            streamUrl = new URL(scheme.startsWith("mms") ? "http" + url.substring(schemeEnd) : url);
            return open() ? 0 : -1;
        } catch (Exception e) {
            disconnect();
            return -1;
        }
    }

    @Implementation
    protected void avGetStreamInfo(Radio.StreamInfo streamInfo) {
        setField(streamInfo, "sampleRate", sampleRate);
        setField(streamInfo, "bitsPerChannel", bitsPerSample);
        setField(streamInfo, "channelsPerFrame", channels);
        setField(streamInfo, "bytesPerFrame", blockAlign);
        setField(streamInfo, "framesPerPacket", FRAMES_PER_PACKET);
        setField(streamInfo, "bytesPerPacket", FRAMES_PER_PACKET * blockAlign);
    }

    @Implementation
    protected void avStartDecoding(int audioStreamID) {
        byte[] packet = new byte[FRAMES_PER_PACKET * blockAlign];
        long bytesPerSecond = (long) sampleRate * blockAlign;
        long start = System.currentTimeMillis();
        long fed = 0;
        try {
            while (!stopped) {
                long playedBytes = (System.currentTimeMillis() - start) * bytesPerSecond / 1000L;
                if (fed - playedBytes > LEAD_SECONDS * bytesPerSecond) {
                    Thread.sleep(20);
                    continue;
                }

                int length = 0;
                int read = 0;
                while (length < packet.length && (read = stream.read(packet, length, packet.length - length)) != -1) {
                    length += read;
                }
                length -= length % blockAlign;
                if (length > 0 && !stopped) {
                    realDecoder.handleAudioData(packet, length);
                    fed += length;
                }
                if (read == -1 && !stopped) {
                    // End of the file: serve it again as a live stream would go on.
                    if (!open()) {
                        throw new IOException("Cannot reopen " + streamUrl);
                    }
                }
            }
        } catch (IOException e) {
            if (!stopped) {
                realDecoder.handleDecodeError();
            }
        } catch (InterruptedException e) {
        } finally {
            disconnect();
        }
    }

    @Implementation
    protected void avStopDecoding() {
        stopped = true;
        disconnect();
    }

    /**
     * Opens streamUrl and reads the WAV header up to the start of the PCM data.
     */
    private boolean open() throws IOException {
        disconnect();
        Socket sock = new Socket();
        socket = sock;
        if (stopped) {
            throw new IOException("Stopped");
        }
        int port = streamUrl.getPort() != -1 ? streamUrl.getPort() : streamUrl.getDefaultPort();
        sock.connect(new InetSocketAddress(streamUrl.getHost(), port), TIMEOUT_MS);
        sock.setSoTimeout(TIMEOUT_MS);
        String path = streamUrl.getFile().length() > 0 ? streamUrl.getFile() : "/";
        String host = streamUrl.getHost() + (streamUrl.getPort() != -1 ? ":" + streamUrl.getPort() : "");
        OutputStream out = sock.getOutputStream();
        out.write(("GET " + path + " HTTP/1.0\r\nHost: " + host + "\r\n\r\n").getBytes("US-ASCII"));
        out.flush();
        stream = new BufferedInputStream(sock.getInputStream());

        if (!readLine().matches("HTTP/\\S+ 200( .*)?")) {
            return false;
        }
        while (readLine().length() > 0) {
            // Skips the response headers.
        }

        if (!"RIFF".equals(readTag())) {
            return false;
        }
        readInt(4);
        if (!"WAVE".equals(readTag())) {
            return false;
        }
        boolean formatRead = false;
        while (true) {
            String tag = readTag();
            long size = readInt(4) & 0xffffffffL;
            if (tag.equals("data")) {
                break;
            }
            long skip = size + (size & 1);
            if (tag.equals("fmt ")) {
                int format = readInt(2);
                channels = readInt(2);
                sampleRate = readInt(4);
                readInt(4);
                blockAlign = readInt(2);
                bitsPerSample = readInt(2);
                if (format != 1 || bitsPerSample != 16 || channels < 1 || channels > 2) {
                    return false;
                }
                formatRead = true;
                skip -= 16;
            }
            skipFully(skip);
        }
        return formatRead;
    }

    private void disconnect() {
        Socket sock = socket;
        if (sock != null) {
            try {
                sock.close();
            } catch (IOException e) {
            }
        }
    }

    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = readByte()) != '\n') {
            if (b != '\r') {
                line.append((char) b);
            }
        }
        return line.toString();
    }

    private String readTag() throws IOException {
        byte[] tag = new byte[4];
        for (int i = 0; i < tag.length; i++) {
            tag[i] = (byte) readByte();
        }
        return new String(tag, "US-ASCII");
    }

    /**
     * Reads a little-endian unsigned value of 2 or 4 bytes.
     */
    private int readInt(int bytes) throws IOException {
        int value = 0;
        for (int i = 0; i < bytes; i++) {
            value |= readByte() << (8 * i);
        }
        return value;
    }

    private int readByte() throws IOException {
        int b = stream.read();
        if (b == -1) {
            throw new IOException("Stream ended early");
        }
        return b;
    }

    private void skipFully(long count) throws IOException {
        for (long i = 0; i < count; i++) {
            readByte();
        }
    }

    private static void setField(Object target, String name, int value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.setInt(target, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

}
