/*
 * Copies one chunk of samples into its own array and adds the chunk length to a static count of
 * all bytes packed since the last reset.
 */
package com.brideria.radiostreams.core.radio;

public class AudioPacket {

	public AudioPacket(byte[] samples, int length)	{
		totalBytes += length;
		data = new byte[length];
	    System.arraycopy(samples, 0, data, 0, length);
	}

	public static int getTotalBytes() {
		return totalBytes;
	}
	
	public static void resetTotalBytes() {
		totalBytes = 0;
	}
	
    public int getLength() {
		return data.length;
	}

	public byte[] getSamples() {
		return data;
	}
	
	private byte[] data; 
	
	static private int totalBytes = 0;
}
