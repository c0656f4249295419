/*
 * Callback that adjusts an HTTP connection before downloadAsBytes connects it.
 */
package d.net;

import java.net.HttpURLConnection;

public interface HttpUrlConnectionBuilder {
    void build(HttpURLConnection connection);
}
