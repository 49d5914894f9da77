package com.brideria.radiostreams.core.parsers;

import java.net.URL;

/**
 * Reads a playlist's text and gives the URL of its first stream, or null when it has none.
 */
public interface IParser {

    /**
     * The M3U and PLS parsers throw NullPointerException on null data.
     */
    public URL parseStreamUrl(String data);

}
