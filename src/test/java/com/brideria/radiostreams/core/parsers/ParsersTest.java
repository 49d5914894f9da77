/*
 * Feeds each of the three playlist parsers a playlist with two entries and expects the first
 * entry's URL, then one with no entry and expects null.
 */
package com.brideria.radiostreams.core.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** HTTPRadio's playlist parsers: the first stream URL of a playlist, null when it has none. */
public class ParsersTest {

    /**
     * The expected first entry, compared with the toString of each parsed result.
     */
    private static final String FIRST = "http://api.example/streams/tone-440.wav";

    @Test
    public void firstStreamUrlOrNull() {
        IParser m3u = new M3UParser();
        // The blank line, the CRLF endings and the space before the URL expect the M3U parser to
        // skip empty lines and trim the entry.
        assertEquals(FIRST, m3u.parseStreamUrl("#EXTM3U\r\n\r\n#EXTINF:-1,Tone\r\n " + FIRST + "\r\nhttp://api.example/2.wav\r\n").toString());
        assertNull(m3u.parseStreamUrl("#EXTM3U\n#EXTINF:-1,Nothing\n\n"));

        IParser pls = new PLSParser();
        assertEquals(FIRST, pls.parseStreamUrl("[playlist]\nNumberOfEntries=2\nTitle1=Tone\nFile1=" + FIRST
                + "\nFile2=http://api.example/2.wav\nVersion=2\n").toString());
        // Title1 holds a URL but there is no File entry, so a title must not count as a stream.
        assertNull(pls.parseStreamUrl("[playlist]\nNumberOfEntries=0\nTitle1=http://api.example/title\nVersion=2\n"));

        IParser xspf = new XSPFParser();
        assertEquals(FIRST, xspf.parseStreamUrl("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\"><title>T</title><trackList>"
                + "<track><title>Tone</title><location> " + FIRST + " </location></track>"
                + "<track><location>http://api.example/2.wav</location></track></trackList></playlist>").toString());
        assertNull(xspf.parseStreamUrl("<playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\"><trackList/></playlist>"));
        // Input that is not XML is expected to give null rather than throw.
        assertNull(xspf.parseStreamUrl("not xml"));
    }
}
