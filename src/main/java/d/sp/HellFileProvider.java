package d.sp;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * This Content Provider can be used to share {@link File}s saved in storage with other
 * apps.
 * <p>
 * The provider <b>MUST</b> be declared in the manifest with {@code exported=false} and
 *      {@code grantUriPermissions=true}, otherwise all its methods return {@code null}:
 * <p>
 * <code>
 *     {@code <provider>} <br>
 *     <span style="margin-left: 2em;">&nbsp;</span>{@code android:name="your package.YourProvider"}  <br>
 *     <span style="margin-left: 2em;">&nbsp;</span>{@code android:authorities="@authorities/YOUR_PROVIDER_AUTHORITIES"} <br>
 *     <span style="margin-left: 2em;">&nbsp;</span>{@code android:exported="false"} <br>
 *     <span style="margin-left: 2em;">&nbsp;</span>{@code android:grantUriPermissions="true" />} <br>
 * </code>
 * </p>
 * Where {@code YourProvider} is this class or a class extending it. Use {@link UriBuilder}
 *      to create the {@link Uri}s linking to the files to be shared.
 * </p>
 */
public
class HellFileProvider extends ReadOnlyProvider {
    /** The query parameter to set MIME type when creating the {@link Uri} linking to the
     * {@link File} object to be shared
     */
    public static final String PARAM_MIME_TYPE = "4210a3a5-141f0147-11609534-6f7cc523.MIME_TYPE";

    /**
     * Only display name and size are offered, the columns an OpenableColumns client expects.
     */
    private static final String[] DEFAULT_OPENABLE_COLUMNS = {
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE,
    };

    private static final int URI_FILE = 0;


    protected static
    UriMatcher buildUriMatcher(final Context context, final Class<? extends HellFileProvider> clazz) {
        final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        final String authorities = getAuthorities(
                                           context,
                                           clazz
                                   );
        // "*" matches exactly one path segment, so a URI whose path has several segments does not
        // match and is rejected.
        uriMatcher.addURI(authorities, "*", URI_FILE);

        return uriMatcher;
    }

    protected static
    File getFile(final UriMatcher uriMatcher, final Uri uri) {
        if (uriMatcher.match(uri) != URI_FILE) {
            return null;
        }

        // The File is built from the URI path alone; its existence is not checked here.
        return new File(uri.getPath());
    }

    /**
     * This method does <b>NOT</b> check if the {@link File} has already been properly created,
     *      so please make sure that the {@link File} will be finally existing when the
     *      actual mapping {@link Uri} is opened
     *
     * @param context   The {@link Context} to be used
     * @param clazz     The provider class whose authorities the {@link Uri} must match
     * @param uri       The {@link Uri} to get the {@link File} from
     *
     * @return A {@link File} object uniquely linked to the given {@link Uri},
     *      or {@code null} if unmatched
     */
    public static
    File getFile(final Context context, final Class<? extends HellFileProvider> clazz, final Uri uri) {
        // A fresh UriMatcher is built on every call, so callers outside a provider instance pay
        // that cost each time.
        return getFile(buildUriMatcher(context, clazz), uri);
    }

    /**
     * Same as {@link #getFile(Context, Class, Uri)} with {@link HellFileProvider} as the class
     */
    public static
    File getFile(final Context context, final Uri uri) {
        return getFile(
                context,
                HellFileProvider.class,
                uri
        );
    }


    @SuppressWarnings(
            {
                    "SimplifiableIfStatement",
                    "BooleanMethodIsAlwaysInverted"
            }
    )
    private final
    boolean verifySettings() {
        // Refuses to serve anything while the provider is exported, so other apps can reach files
        // only through granted URI permissions.
        if (isExported) {
            Log.e("D::SP::0.1.2", getClass().getName() + " should NOT be exported");

            return false;
        }

        if (!canGrantUriPermissions) {
            Log.e("D::SP::0.1.2", getClass().getName() + " should be allowed to grant its URIs permissions");

            return false;
        }

        return true;
    }

    /**
     * Defaults fail verification until attachInfo copies the real manifest values, so an instance
     * never attached serves nothing.
     */
    private boolean isExported = true,
                    canGrantUriPermissions = false;

    /**
     * {@link UriMatcher} to be used to match input {@link Uri}s, initialized in
     * {@link #onCreate()}
     */
    private UriMatcher uriMatcher;

    /**
     * A convenient overloading of {@link #getFile(UriMatcher, Uri)}
     *
     * @param uri {@link Uri} to be used to get the {@link File}
     *
     * @return See {@link #getFile(Context, Class, Uri)}
     */
    protected
    File getFile(final Uri uri) {
        return getFile(uriMatcher, uri);
    }

    @Override // ReadOnlyProvider
    public
    boolean onCreate() {
        // Matcher uses the runtime class's authorities, so a subclass declared under its own
        // authorities matches its own URIs.
        uriMatcher = buildUriMatcher(getContext(), getClass());

        return true;
    }

    @Override // ReadOnlyProvider
    public
    void attachInfo(final Context context, final ProviderInfo providerInfo) {
        // Settings are read after the superclass attaches, keeping its own setup from the
        // ProviderInfo intact.
        super.attachInfo(context, providerInfo);

        isExported = providerInfo.exported;

        canGrantUriPermissions = providerInfo.grantUriPermissions;
    }

    @Override // ReadOnlyProvider
    public
    String getType(final Uri uri) {
        // Manifest settings are checked on every call, so a misdeclared provider returns null
        // rather than a type.
        if (!verifySettings()) {
            return null;
        }

        // Ensure that passed in URI is from our provider
        if (uriMatcher.match(uri) != URI_FILE) {
            return null;
        }

        // Check if MIME type has already been contained in the URI as a query parameter
        String type = uri.getQueryParameter(
                PARAM_MIME_TYPE
        );

        // An explicit MIME type in the query parameter wins over the extension lookup; an empty
        // value counts as absent.
        if (TextUtils.isEmpty(type)) {
            // Calculate MIME type from the file extension if it's not included
            type = MimeTypeMap.getSingleton()
                           .getMimeTypeFromExtension(
                                   MimeTypeMap.getFileExtensionFromUrl(uri.toString())
                           );
        }

        // When neither the parameter nor the extension gives a type, a generic item type built
        // from the authorities is returned, so the result is non-null once settings and URI match.
        if (TextUtils.isEmpty(type)) {
            // Fallback to framework's fallback MIME type when file extension name is not available
            type = SimpleContract.getContentItemType(getAuthorities(getContext(), getClass()));
        }

        return type;
    }

    @Override // ReadOnlyProvider
    public
    Cursor query(
            String[] projection,
            final String   selection,
            final String[] selectionArgs,
            final String   sortOrder
    ) {
        // Returns null for every query; the OpenableColumns projection is never used here.
        return null;
    }
}
