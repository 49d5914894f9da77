package com.brideria.radiostreams.core.radio;

/**
 * What a Radio asks of its decoder; the decoder reports back through the handle methods.
 */
public interface IDecoder {

    public int connectStream(String url);
    public void handleAudioData(byte[] audioData, int length);
    public void handleDecodeError();
    public void handleMetadata(IcyMetadata metadata);
    public void initialize();
    public void startDecoding(int audioStreamID);
    public void stopDecoding();

}
