/*
 * Parses XSPF text into a namespace-aware DOM and returns the first location child of a track, in
 * document order, that forms a valid URL. It returns null if the XML does not parse or if no
 * location qualifies.
 */
package com.brideria.radiostreams.core.parsers;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XSPF playlist: the stream URLs are the location elements of its tracks.
 */
public class XSPFParser implements IParser {

    @Override
    public URL parseStreamUrl(String data) {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(data)));
        } catch (Exception e) {
            return null;
        }

        // The "*" matches track elements in any namespace, so playlists with or without a
        // namespace are both read.
        NodeList tracks = document.getElementsByTagNameNS("*", "track");
        for (int i = 0; i < tracks.getLength(); i++) {
            for (Node child = tracks.item(i).getFirstChild(); child != null; child = child.getNextSibling()) {
                // Only direct element children named location count; text and comment nodes are
                // skipped.
                if (child.getNodeType() != Node.ELEMENT_NODE || !"location".equals(child.getLocalName())) {
                    continue;
                }
                try {
                    // A malformed location is skipped, and the search goes on to the next one.
                    return new URL(child.getTextContent().trim());
                } catch (MalformedURLException e) {
                }
            }
        }
        return null;
    }

}
