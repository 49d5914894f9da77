/*
 * Returns the first valid URL among the values of lines whose key, trimmed and lowercased, is
 * "file" plus digits; otherwise null.
 */
package com.brideria.radiostreams.core.parsers;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * PLS playlist: the stream URLs are the values of its FileN= lines.
 */
public class PLSParser implements IParser {

    @Override
    public URL parseStreamUrl(String data) {
        for (String line : data.split("\\r?\\n|\\r")) {
            int equals = line.indexOf('=');
            if (equals < 0 || !line.substring(0, equals).trim().toLowerCase().matches("file\\d+")) {
                continue;
            }
            try {
                return new URL(line.substring(equals + 1).trim());
            } catch (MalformedURLException e) {
            }
        }
        return null;
    }

}
