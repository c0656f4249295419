/*
 * Stand-in for javaxt.rss.Parser of javaxt-core (served by no registry): reads the feeds of an RSS 2.0, RSS 1.0 (RDF)
 * or Atom document from its W3C DOM. Written from the callers in app.news only.
 */
package javaxt.rss;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>The feeds of one document: a feed per {@code <channel>} of an {@code <rss>} root, or one feed holding the
 * {@code <item>}s of an {@code <rdf:RDF>} root or the {@code <entry>}s of an Atom {@code <feed>} root.</p>
 */
public class Parser {

    private final Feed[] feeds;

    /**
     * @throws IllegalArgumentException if the document is none of RSS 2.0, RSS 1.0 or Atom.
     */
    public Parser(final Document document) {
        final Element root = document.getDocumentElement();
        final String type = (root == null) ? null : name(root);
        final List<Feed> feeds = new ArrayList<>();
        if ("rss".equals(type)) {
            for (final Element channel : children(root, "channel")) {
                feeds.add(new Feed(channel, "item"));
            }
        } else if ("RDF".equals(type)) {
            feeds.add(new Feed(root, "item"));
        } else if ("feed".equals(type)) {
            feeds.add(new Feed(root, "entry"));
        } else {
            throw new IllegalArgumentException("Not an RSS or Atom document: " + type);
        }
        this.feeds = feeds.toArray(new Feed[0]);
    }

    public Feed[] getFeeds() {
        return feeds;
    }

    /**
     * @return the local name of an element, without its prefix whether or not the DOM knows its namespace.
     */
    static String name(final Node node) {
        final String name = (node.getLocalName() != null) ? node.getLocalName() : node.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    /**
     * @return the child elements of {@code parent} with the local name {@code name}, in document order.
     */
    static List<Element> children(final Node parent, final String name) {
        final List<Element> children = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(name(child))) {
                children.add((Element) child);
            }
        }
        return children;
    }
}
