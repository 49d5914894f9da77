package com.brideria.radiostreams.core.radio;

/**
 * Stream metadata reported by the decoder; radioTitle is the current title of the stream.
 */
public class IcyMetadata {

    /**
     * Null until set.
     */
    public String radioTitle;

}
