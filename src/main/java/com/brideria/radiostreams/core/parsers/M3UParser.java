package com.brideria.radiostreams.core.parsers;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * M3U playlist: one entry a line; blank lines and lines starting with '#' are skipped.
 */
public class M3UParser implements IParser {

    @Override
    public URL parseStreamUrl(String data) {
        // Splits on CRLF, LF or a lone CR.
        for (String line : data.split("\\r?\\n|\\r")) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            try {
                // The first line forming a valid URL wins. Malformed or relative lines are
                // skipped.
                return new URL(line);
            } catch (MalformedURLException e) {
            }
        }
        return null;
    }

}
