/*
 * Stand-in for the SAX RSS reader library, which no reachable registry serves:
 * fetches an RSS 2.0 feed and parses its items' title, link, description and pubDate.
 */
package nl.matshofman.saxrssreader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

public class RssReader {

    public static RssFeed read(URL url) throws SAXException, IOException {
        final RssFeed feed = new RssFeed();
        DefaultHandler handler = new DefaultHandler() {
            private final StringBuilder text = new StringBuilder();
            private final SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
            private RssItem item;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                text.setLength(0);
                if ("item".equals(qName)) {
                    item = new RssItem();
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                text.append(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                // Text outside an item is dropped, whereas the real library also fills the
                // channel's title, link and description.
                if (item == null) {
                    return;
                }
                String value = text.toString().trim();
                if ("item".equals(qName)) {
                    feed.items.add(item);
                    item = null;
                } else if ("title".equals(qName)) {
                    item.title = value;
                } else if ("link".equals(qName)) {
                    item.link = value;
                } else if ("description".equals(qName)) {
                    item.description = value;
                } else if ("pubDate".equals(qName)) {
                    try {
                        item.pubDate = rfc822.parse(value);
                    } catch (ParseException e) {
                        throw new SAXException("bad pubDate: " + value, e);
                    }
                }
            }
        };
        InputStream in = url.openStream();
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        } finally {
            in.close();
        }
        return feed;
    }
}
