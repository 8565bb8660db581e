/*
 * Stand-in for the SAX RSS reader library, which no reachable registry serves:
 * one item of an RSS 2.0 channel.
 */
package nl.matshofman.saxrssreader;

import java.util.Date;

public class RssItem {
    String title;
    String link;
    String description;
    Date pubDate;

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    public Date getPubDate() {
        return pubDate;
    }
}
