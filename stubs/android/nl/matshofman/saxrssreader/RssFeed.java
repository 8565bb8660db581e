/*
 * Stand-in for the SAX RSS reader library, which no reachable registry serves:
 * the items of an RSS 2.0 channel, in feed order.
 */
package nl.matshofman.saxrssreader;

import java.util.ArrayList;

public class RssFeed {
    final ArrayList<RssItem> items = new ArrayList<RssItem>();

    public ArrayList<RssItem> getRssItems() {
        return items;
    }
}
