package d.res.intents;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds an {@link Intent#ACTION_SENDTO} intent that opens an e-mail app
 */
public
class EmailBuilder extends ActivityBuilder {
    public EmailBuilder(final Context context) {
        // ACTION_SENDTO with a mailto uri only matches apps that handle mailto.
        super(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
    }

    /**
     * @param recipients what follows "mailto:": the addresses, and optionally "?subject=..." and the like
     */
    public <T extends EmailBuilder> T addRecipients(final String recipients) {
        // This replaces the data uri, so a second call overwrites the earlier recipients rather
        // than adding to them.
        getIntent().setData(Uri.parse("mailto:" + recipients));
        return (T) this;
    }
}
