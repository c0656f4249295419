/*
 * Stand-in for javaxt.rss.Feed of javaxt-core (served by no registry): one channel of a feed and its items.
 * Written from the callers in app.news only.
 */
package javaxt.rss;

import org.w3c.dom.Element;

import java.util.List;

public class Feed {

    private final Item[] items;

    /**
     * @param element the element whose children named {@code itemName} are the items.
     */
    Feed(final Element element, final String itemName) {
        final List<Element> elements = Parser.children(element, itemName);
        items = new Item[elements.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = new Item(elements.get(i));
        }
    }

    public Item[] getItems() {
        return items;
    }
}
