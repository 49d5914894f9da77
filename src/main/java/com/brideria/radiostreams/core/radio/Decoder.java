/*
 * Java side of the native radiostreams library: connect, stream-info and decode requests go to
 * native methods, and handleAudioData, handleMetadata and handleDecodeError pass through to the
 * owning Radio. startDecoding runs avStartDecoding on a new thread, and stopDecoding asks the
 * native side to stop and then joins that thread. avInitialize runs only for the first Decoder
 * created, guarded by a static flag.
 */
package com.brideria.radiostreams.core.radio;

public class Decoder implements IDecoder, Runnable {

	public Decoder(Radio radio) {
		if (!libInitialized) {
			libInitialized = true;
			initialize();
		}
		this.radio = radio;
	}

	public int connectStream(String url) {
		return avConnectStream(url);
	}

	public void handleAudioData(byte[] audioData, int length) {
		radio.handleAudioData(audioData, length);
	}

	public void handleDecodeError() {
		radio.handleDecodeError();
	}
	
	public void handleMetadata(IcyMetadata metadata) {
		radio.handleMetadata(metadata);
	}
	
	public void initialize() {
		avInitialize();
	}

	public void run()
	{
		avStartDecoding(audioStreamID);
		// Cleared only once the native call returns, so until then startDecoding ignores further
		// starts.
		decoding = false;
	}
	
	public void startDecoding(int audioStreamID) {
		if (decoding) {
			return;
		}
		this.audioStreamID = audioStreamID;
		decoding = true;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Before startDecoding there is no thread to join.
	 */
	public void stopDecoding() {
		avStopDecoding();
		
		try {
			if (thread != null)
				thread.join();
		} catch (InterruptedException e) {
			
		}
	}

	public native int avConnectStream(String url);
	public native void avGetStreamInfo(Radio.StreamInfo streamInfo);
	public native void avInitialize();
	public native void avStartDecoding(int audioStreamID);
	public native void avStopDecoding();
	
	static {
		System.loadLibrary("radiostreams");
	}

	private static boolean libInitialized = false;
	private volatile boolean decoding = false;
	private Radio radio = null;
	private Thread thread = null;
	private int audioStreamID;
}
