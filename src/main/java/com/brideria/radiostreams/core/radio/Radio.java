/*
 * Plays decoded 16-bit PCM: handleAudioData wraps each chunk in an AudioPacket on a blocking
 * queue, and a playback thread started by play takes packets and writes them to an AudioTrack.
 * bufferingNeeded weighs AudioPacket's running total against the bytes written, and the thread
 * sleeps until bufferInSeconds of audio are queued again. Subclasses connect the Decoder, set
 * playing and paused and then call play; pause stops the decoder, resets both byte counts, and
 * interrupts and joins the playback thread. setState notifies the listener and, on error, clears
 * the player flags so the playback loop ends.
 */
package com.brideria.radiostreams.core.radio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Radio implements Runnable {

    public boolean bufferingNeeded() {
        // Bytes queued but not yet written, divided by samples per second times channels times the
        // two bytes of a 16-bit PCM sample.
        float secondsBuffered = (float)(int)(AudioPacket.getTotalBytes() - playerState.totalBytes) / (float)
                (playerState.streamInfo.sampleRate * playerState.streamInfo.channelsPerFrame * 2);
        // At 44100 Hz stereo one second is 44100 × 2 × 2 = 176400 bytes; with the default 5
        // seconds, buffering ends once 882000 bytes are queued but unwritten, and starts again
        // when fewer than 4410 remain, which is 0.025 s.
        if (playerState.buffering) {
            // Float.compare returns -1 only when secondsBuffered is smaller, so buffering ends at
            // or above the target.
            if (Float.compare(secondsBuffered, (float) bufferInSeconds) != -1) {
                playerState.buffering = false;
            }
        } else if (secondsBuffered < 0.025f) {
            playerState.buffering = true;
        }
        return playerState.buffering;
    }

    public RadioError getRadioError() {
        return radioError;
    }

    public void handleAudioData(byte[] audioData, int length) {
        try {
            // The queue is unbounded, so put does not wait for space, and AudioPacket copies the
            // bytes so the caller may reuse its buffer.
            audioQueue.put(new AudioPacket(audioData, length));
        } catch (InterruptedException e) {
        	e.printStackTrace();
        }
    }

    public void handleDecodeError() {
        decodeError = true;
        radioError = RadioError.RADIO_ERROR_DECODING;
        setState(RadioState.RADIO_STATE_ERROR);
        pause();
    }
        
    public void handleMetadata(IcyMetadata metadata) {
    	icyMetadata = metadata;
    	
    	if (listener != null) {
    		listener.radioMetadataChanged(metadata);
    	}
    }
 
    /**
     * Resets the player to stopped and paused with gain 0.5 and a 5-second buffer target; subclass
     * constructors call it with their URI.
     */
    protected void initWithURI(URI inUri) {
        uri = inUri;
        playerState.started = false;
        playerState.playing = false;
        playerState.buffering = true;
        playerState.paused = true;
        playerState.gain = 0.5f;
        playerState.totalBytes = 0;
        setBufferInSeconds(5);
        radioState = RadioState.RADIO_STATE_STOPPED;
        radioError = RadioError.RADIO_ERROR_NONE;
    	shuttingDown = false;
    	waitingForReconnection = false;
    	connectionError = false;
    	bufferFailures = 0;
    	connectionType = RadioConnectionType.RADIO_CONNECTION_TYPE_NONE;
    }
    
    public boolean isBuffering() {
        return playerState.buffering;
    }

    public boolean isPaused() {
    	return playerState.paused;
    }

    public boolean isPlaying() {
        return playerState.playing;
    }

    public void pause() {
        // The decoder is stopped and its thread joined first, so no packet is counted after the
        // totals are reset.
        decoder.stopDecoding();
        playerState.paused = true;
        playerState.playing = false;
        playerState.buffering = true;
        playerState.totalBytes = 0;
        AudioPacket.resetTotalBytes();
        try {
			// The interrupt wakes a blocked take() or sleep; thread is null if play never started.
			if (thread != null) {
				thread.interrupt();
				thread.join();
			}
		} catch (InterruptedException e) {
		}

    }

    public void play() {
        if (!playerState.playing || playerState.paused) {
            return;
        }
        // Replaces any bufferSize set by the caller with AudioTrack's minimum for this sample rate
        // as stereo 16-bit PCM; run hands it to the AudioTrack constructor.
        playerState.bufferSize = AudioTrack.getMinBufferSize(playerState.streamInfo.sampleRate, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		AudioPacket.resetTotalBytes();
		playerState.totalBytes = 0;
		playerState.playing = true;
		thread = new Thread(this);
		thread.start();
    }

    public void run() {
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, playerState.streamInfo.sampleRate,
			    (playerState.streamInfo.channelsPerFrame == 2) ?
			    AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO,
			    AudioFormat.ENCODING_PCM_16BIT,
			    playerState.bufferSize, AudioTrack.MODE_STREAM);
		audioTrack.setStereoVolume(playerState.gain, playerState.gain);
		audioTrack.play();

		while (playerState.playing) {
			// Polls every 250 ms while too little audio is queued; pause's interrupt cuts the
			// sleep short and the loop re-checks playing.
			if (bufferingNeeded()) {
				setState(RadioState.RADIO_STATE_BUFFERING);
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				continue;
			}
			
			AudioPacket packet;
			
			try {
				// take blocks until a packet arrives; an interrupt skips to the next check of
				// playing.
				packet = audioQueue.take();
			} catch (InterruptedException e) {
				e.printStackTrace();
				continue;
			}
			
			if (packet == null) {
				continue;
			}

			setState(RadioState.RADIO_STATE_PLAYING);
			int bytesLeft = packet.getLength();
			byte[] samples = packet.getSamples();
			int totalBytesWritten = 0;

			// write may accept only part of the packet, so the loop resumes at the offset; a
			// negative error code drops the rest of the packet.
			do {
				int bytesWritten = audioTrack.write(samples, totalBytesWritten, bytesLeft);
				if (bytesWritten < 0) {
					break;
				}
				playerState.totalBytes += bytesWritten;
				totalBytesWritten += bytesWritten;
				bytesLeft -= bytesWritten;

			} while (bytesLeft > 0);
		}
		audioTrack.stop();
		audioTrack.flush();
		audioTrack.release();
		audioTrack = null;
		
		playerState.paused = true;
	}

    public void setBufferInSeconds(int seconds) {
        // Clamps to 3 through 30: 45 becomes 30 and 1 becomes 3.
        int clampedSeconds = seconds <=30 ? seconds : 30;
        bufferInSeconds = clampedSeconds >= 3 ? clampedSeconds : 3;
    }
    

    public void setRadioChangeListener(RadioChangeListener listener) {
    	this.listener = listener;
    }
    
    protected void setState(RadioState state) {
    	// The listener is told only of real changes, and before radioState is updated.
    	if (state != radioState) {
    		if (listener != null) {
    			listener.radioStateChanged(state);
    		}
    		
    		radioState = state;
    		if (radioState == RadioState.RADIO_STATE_ERROR) {
    			playerState.playing = false;
    			playerState.paused = true;
    			playerState.buffering = false;
    			playerState.started = false;
    			playerState.totalBytes = 0;
    		} 
    	}
    }
    
    public void setVolume(float gain) {
    	// Gain is clamped to 0..1 and stored, so an AudioTrack created later by run starts at this
    	// volume.
    	if (gain < 0) {
    		gain = 0;
        }
    	if (gain > 1.0) {
    		gain = 1.0f;
        }
    	playerState.gain = gain;
    	if (audioTrack != null ) {
    		audioTrack.setStereoVolume(gain, gain);
    	}
 }

    protected void setupQueue() {
		audioQueue = new LinkedBlockingQueue<AudioPacket>();
	}
    
    protected void startDecoding() {
        decoder.startDecoding(audioStreamID);
    }

    public interface RadioChangeListener {
    	void radioStateChanged(RadioState state);
    	void radioMetadataChanged(IcyMetadata metadata);
    }
    
    /**
     * Flags and counters read by both the control methods and the playback thread; totalBytes
     * counts bytes written to the AudioTrack since the last reset.
     */
    public class PlayerState {
        StreamInfo streamInfo = new StreamInfo();
        boolean started;
        boolean playing;
        boolean paused;
        boolean buffering;
        float gain;
    	long totalBytes;
    	int bufferSize;
    }
    
    /**
     * Format of the decoded stream, filled in by Decoder.avGetStreamInfo.
     */
    public class StreamInfo {
    	int sampleRate;
    	int bitsPerChannel;
    	int channelsPerFrame;
    	int bytesPerPacket;
    	int bytesPerFrame;
    	int framesPerPacket;
    }

	public enum RadioError {
		RADIO_ERROR_NONE,
		RADIO_ERROR_PLAYLIST_PARSING,
		RADIO_ERROR_FILE_STREAM_OPEN,
		RADIO_ERROR_DECODING,
		RADIO_ERROR_NETWORK_ERROR
	}

	public enum RadioState {
		RADIO_STATE_STOPPED,
		RADIO_STATE_CONNECTING,
		RADIO_STATE_BUFFERING,
		RADIO_STATE_PLAYING,
		RADIO_STATE_ERROR
	}

	public enum RadioConnectionType {
		RADIO_CONNECTION_TYPE_NONE,
		RADIO_CONNECTION_TYPE_WWAN,
		RADIO_CONNECTION_TYPE_WIFI
	}


    protected int audioStreamID;
    protected URI uri;
    protected boolean connected;
    protected boolean connectionError;
    protected boolean decodeError;
    protected IcyMetadata icyMetadata;
    protected PlayerState playerState;
    protected BlockingQueue<AudioPacket> audioQueue;
    protected RadioState radioState;
    protected RadioError radioError;
    protected boolean shuttingDown;
    protected boolean waitingForReconnection;

    /* Buffer bufferInSeconds seconds of song data if not set otherwise */
    protected int bufferInSeconds;
    protected int bufferFailures;
	protected RadioConnectionType connectionType;

    private RadioChangeListener listener;
    protected Decoder decoder;
    private AudioTrack audioTrack;
    private Thread thread;

    {
        audioQueue = new LinkedBlockingQueue<AudioPacket>();
        icyMetadata = new IcyMetadata();
        playerState = new PlayerState();
    	    decoder = new Decoder(this);
    	}

}
