/*
 * Stand-in for javaxt.rss.Item of javaxt-core (served by no registry): one item of an RSS feed or entry of an Atom
 * feed. Written from the callers in app.news only.
 */
package javaxt.rss;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * <p>What an item says of itself: title, description (RSS {@code description}, Atom {@code summary} or
 * {@code content}), link (the text of {@code link}, or the {@code href} of an Atom {@code link} to the item
 * itself), date (RSS {@code pubDate}, Dublin Core {@code date}, Atom {@code updated} or {@code published}) and
 * media (the {@code url} of each {@code media:content}, {@code media:thumbnail} and {@code enclosure}, in
 * document order). What the item lacks is {@code null}.</p>
 */
public class Item {

    /** RFC-822 dates as RSS 2.0 has them, then ISO-8601 ones (with their zone made RFC-822) as RSS 1.0 and Atom do. */
    private static final String[] DATE_FORMATS = {"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd"};

    private final String title;
    private final String description;
    private final URL link;
    private final Date date;
    private final Media[] media;

    Item(final Element element) {
        title = text(element, "title");
        description = first(text(element, "description"), text(element, "summary"), text(element, "content"));
        link = link(element);
        date = date(first(text(element, "pubDate"), text(element, "date"), text(element, "updated"), text(element, "published")));
        final List<Media> media = new ArrayList<>();
        final NodeList descendants = element.getElementsByTagName("*");
        for (int i = 0; i < descendants.getLength(); i++) {
            final Element descendant = (Element) descendants.item(i);
            final String name = Parser.name(descendant);
            if (name.equals("content") || name.equals("thumbnail") || name.equals("enclosure")) {
                final URL url = url(descendant.getAttribute("url"));
                if (url != null) {
                    media.add(new Media(url));
                }
            }
        }
        this.media = media.toArray(new Media[0]);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public URL getLink() {
        return link;
    }

    public Date getDate() {
        return date;
    }

    public Media[] getMedia() {
        return media;
    }

    /**
     * @return the trimmed text of the first child named {@code name}, {@code null} if there is none or it is blank.
     */
    private static String text(final Element element, final String name) {
        final List<Element> children = Parser.children(element, name);
        final String text = children.isEmpty() ? "" : children.get(0).getTextContent().trim();
        return text.isEmpty() ? null : text;
    }

    private static String first(final String... values) {
        for (final String value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static URL link(final Element element) {
        for (final Element link : Parser.children(element, "link")) {
            if (!link.hasAttribute("href")) {
                return url(link.getTextContent().trim());
            }
            final String rel = link.getAttribute("rel");
            if (rel.isEmpty() || rel.equals("alternate")) {
                return url(link.getAttribute("href"));
            }
        }
        return null;
    }

    private static URL url(final String text) {
        try {
            return text.isEmpty() ? null : new URL(text);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private static Date date(final String text) {
        if (text == null) {
            return null;
        }
        final String date = text.contains("T") ? text.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2") : text;
        for (final String format : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(date);
            } catch (ParseException e) {
                // tries the next format
            }
        }
        return null;
    }
}
