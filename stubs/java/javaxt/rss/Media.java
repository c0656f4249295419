/*
 * Stand-in for javaxt.rss.Media of javaxt-core (served by no registry): a media file of a feed item.
 * Written from the callers in app.news only.
 */
package javaxt.rss;

import java.net.URL;

public class Media {

    private final URL link;

    Media(final URL link) {
        this.link = link;
    }

    public URL getLink() {
        return link;
    }
}
