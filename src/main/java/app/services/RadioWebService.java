/*
 * Sends channel-down reports and play-count requests to one of several configured radio back ends
 * from an Android service, and also holds the back-end settings, a fixed country table and the
 * intent builders that start the service. Callers build intents with IntentBuilder. onStartCommand
 * matches the action and passes a RadioChannelDownReporter or StreamPlayIncrementer to
 * executeCommand. Each Runnable asks ServerFactory for the Server selected by the stored
 * web-service country code. ServerFactory picks a concrete server class from integer resources,
 * wraps it in LocalServer so system properties can redirect it, and caches one instance per
 * country code. When a Runnable finishes, the post-pending intents of its start intent are sent
 * unless its thread was interrupted.
 */
package app.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.R;
import app.providers.RadioChannelsProvider;
import app.utils.AppSettings;

import d.net.Networks;
import d.wls.WakeLockService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.regex.Pattern;

/**
 * Extends WakeLockService, whose executeCommand and sendPostPendingIntents the two Runnables rely
 * on; intents whose action is not one of the two below are handed back to the superclass
 * unchanged.
 */
@SuppressWarnings("Convert2Diamond")
public final class RadioWebService
        extends WakeLockService {
    // Private Constants
    private static final String ID = "dceacfc3-cef861f5-3e057678-ecd746a9.RadioWebService";
    // Constants
    public static final String ACTION_INCREMENT_STREAM_PLAY = ID + ".INCREMENT_STREAM_PLAY";
    /**
     * Both action strings are prefixed with ID, and onStartCommand compares the incoming action
     * with equals, so an intent is routed only when it carries exactly one of these strings.
     */
    public static final String ACTION_REPORT_RADIO_CHANNEL_DOWN = ID + ".REPORT_RADIO_CHANNEL_DOWN";
    /**
     * Both extras are read as longs with -1 as the value when absent; EXTRA_CHANNEL_ID serves both
     * actions, EXTRA_STREAM_ID only the channel-down report.
     */
    public static final String EXTRA_CHANNEL_ID = ID + ".CHANNEL_ID";
    public static final String EXTRA_STREAM_ID = ID + ".STREAM_ID";
    /**
     * Passed through toLocalUrl, this URL keeps its path and has its scheme and authority replaced
     * whenever PROPERTY_LOCAL_HTTP_ADDRESS is set.
     */
    public static final String URL_COUNTRY_CODE_PROVIDER = "https://country-code.example/apis/1/country-code";
    public static final int COUNTRY_CODE_PROVIDER_VERSION = 1;
    /**
     * System properties that point the clients at a local stand-in of this web service, as "host:port": the first
     * for the legacy HTTP API and the country-code lookup, the second for API-3. Unset, the servers' own addresses
     * are used.
     */
    public static final String PROPERTY_LOCAL_HTTP_ADDRESS = "radio_web_service.http";
    public static final String PROPERTY_LOCAL_API3_ADDRESS = "radio_web_service.api3";
    /**
     * Built once in the static block and wrapped unmodifiable, so add or remove calls on the list
     * throw UnsupportedOperationException, while each Country in it stays mutable through its name
     * field.
     */
    public static final List<Country> COUNTRIES;

    static {
        // Each entry pairs a string resource for the display name, an upper-case two-letter code
        // that findCountry matches ignoring case, and a flag drawable; the order of these calls is
        // the order callers see, as nothing re-sorts the list.
        final List<Country> countries = new ArrayList<Country>();
        countries.add(new Country(R.string.name__albania, "AL", R.drawable.adapter__countries__flag__albania));
        countries.add(new Country(R.string.name__algeria, "DZ", R.drawable.adapter__countries__flag__algeria));
        countries.add(new Country(R.string.name__andorra, "AD", R.drawable.adapter__countries__flag__andorra));
        countries.add(new Country(R.string.name__argentina, "AR", R.drawable.adapter__countries__flag__argentina));
        countries.add(new Country(R.string.name__armenia, "AM", R.drawable.adapter__countries__flag__armenia));
        countries.add(new Country(R.string.name__azerbaijan, "AZ", R.drawable.adapter__countries__flag__azerbaijan));
        countries.add(new Country(R.string.name__bangladesh, "BD", R.drawable.adapter__countries__flag__bangladesh));
        countries.add(new Country(R.string.name__bolivia, "BO", R.drawable.adapter__countries__flag__bolivia));
        countries.add(new Country(R.string.name__bosnia_and_herzegovina, "BA", R.drawable.adapter__countries__flag__bosnia_and_herzegovina));
        countries.add(new Country(R.string.name__brazil, "BR", R.drawable.adapter__countries__flag__brazil));
        countries.add(new Country(R.string.name__burkina_faso, "BF", R.drawable.adapter__countries__flag__burkina_faso));
        countries.add(new Country(R.string.name__cameroon, "CM", R.drawable.adapter__countries__flag__cameroon));
        countries.add(new Country(R.string.name__canada, "CA", R.drawable.adapter__countries__flag__canada));
        countries.add(new Country(R.string.name__chile, "CL", R.drawable.adapter__countries__flag__chile));
        countries.add(new Country(R.string.name__china, "CN", R.drawable.adapter__countries__flag__china));
        countries.add(new Country(R.string.name__colombia, "CO", R.drawable.adapter__countries__flag__colombia));
        countries.add(new Country(R.string.name__costa_rica, "CR", R.drawable.adapter__countries__flag__costa_rica));
        countries.add(new Country(R.string.name__cote_d_ivoire, "CI", R.drawable.adapter__countries__flag__cote_d_ivoire));
        countries.add(new Country(R.string.name__croatia, "HR", R.drawable.adapter__countries__flag__croatia));
        countries.add(new Country(R.string.name__denmark, "DK", R.drawable.adapter__countries__flag__denmark));
        countries.add(new Country(R.string.name__dominican_republic, "DO", R.drawable.adapter__countries__flag__dominican_republic));
        countries.add(new Country(R.string.name__ecuador, "EC", R.drawable.adapter__countries__flag__ecuador));
        countries.add(new Country(R.string.name__egypt, "EG", R.drawable.adapter__countries__flag__egypt));
        countries.add(new Country(R.string.name__el_salvador, "SV", R.drawable.adapter__countries__flag__el_salvador));
        countries.add(new Country(R.string.name__finland, "FI", R.drawable.adapter__countries__flag__finland));
        countries.add(new Country(R.string.name__gambia, "GM", R.drawable.adapter__countries__flag__gambia));
        countries.add(new Country(R.string.name__germany, "DE", R.drawable.adapter__countries__flag__germany));
        countries.add(new Country(R.string.name__ghana, "GH", R.drawable.adapter__countries__flag__ghana));
        countries.add(new Country(R.string.name__greece, "GR", R.drawable.adapter__countries__flag__greece));
        countries.add(new Country(R.string.name__guatemala, "GT", R.drawable.adapter__countries__flag__guatemala));
        countries.add(new Country(R.string.name__honduras, "HN", R.drawable.adapter__countries__flag__honduras));
        countries.add(new Country(R.string.name__hong_kong, "HK", R.drawable.adapter__countries__flag__hong_kong));
        countries.add(new Country(R.string.name__india, "IN", R.drawable.adapter__countries__flag__india));
        countries.add(new Country(R.string.name__indonesia, "ID", R.drawable.adapter__countries__flag__indonesia));
        countries.add(new Country(R.string.name__iran, "IR", R.drawable.adapter__countries__flag__iran));
        countries.add(new Country(R.string.name__iraq, "IQ", R.drawable.adapter__countries__flag__iraq));
        countries.add(new Country(R.string.name__ireland, "IE", R.drawable.adapter__countries__flag__ireland));
        countries.add(new Country(R.string.name__israel, "IL", R.drawable.adapter__countries__flag__israel));
        countries.add(new Country(R.string.name__italy, "IT", R.drawable.adapter__countries__flag__italy));
        countries.add(new Country(R.string.name__jamaica, "JM", R.drawable.adapter__countries__flag__jamaica));
        countries.add(new Country(R.string.name__japan, "JP", R.drawable.adapter__countries__flag__japan));
        countries.add(new Country(R.string.name__jordan, "JO", R.drawable.adapter__countries__flag__jordan));
        countries.add(new Country(R.string.name__kazakhstan, "KZ", R.drawable.adapter__countries__flag__kazakhstan));
        countries.add(new Country(R.string.name__kenya, "KE", R.drawable.adapter__countries__flag__kenya));
        countries.add(new Country(R.string.name__kuwait, "KW", R.drawable.adapter__countries__flag__kuwait));
        countries.add(new Country(R.string.name__lebanon, "LB", R.drawable.adapter__countries__flag__lebanon));
        countries.add(new Country(R.string.name__lithuania, "LT", R.drawable.adapter__countries__flag__lithuania));
        countries.add(new Country(R.string.name__macedonia, "MK", R.drawable.adapter__countries__flag__macedonia));
        countries.add(new Country(R.string.name__madagascar, "MG", R.drawable.adapter__countries__flag__madagascar));
        countries.add(new Country(R.string.name__malawi, "MW", R.drawable.adapter__countries__flag__malawi));
        countries.add(new Country(R.string.name__malaysia, "MY", R.drawable.adapter__countries__flag__malaysia));
        countries.add(new Country(R.string.name__mali, "ML", R.drawable.adapter__countries__flag__mali));
        countries.add(new Country(R.string.name__malta, "MT", R.drawable.adapter__countries__flag__malta));
        countries.add(new Country(R.string.name__mauritius, "MU", R.drawable.adapter__countries__flag__mauritius));
        countries.add(new Country(R.string.name__mexico, "MX", R.drawable.adapter__countries__flag__mexico));
        countries.add(new Country(R.string.name__moldova, "MD", R.drawable.adapter__countries__flag__moldova));
        countries.add(new Country(R.string.name__mozambique, "MZ", R.drawable.adapter__countries__flag__mozambique));
        countries.add(new Country(R.string.name__nepal, "NP", R.drawable.adapter__countries__flag__nepal));
        countries.add(new Country(R.string.name__netherlands, "NL", R.drawable.adapter__countries__flag__netherlands));
        countries.add(new Country(R.string.name__new_zealand, "NZ", R.drawable.adapter__countries__flag__new_zealand));
        countries.add(new Country(R.string.name__nicaragua, "NI", R.drawable.adapter__countries__flag__nicaragua));
        countries.add(new Country(R.string.name__nigeria, "NG", R.drawable.adapter__countries__flag__nigeria));
        countries.add(new Country(R.string.name__norway, "NO", R.drawable.adapter__countries__flag__norway));
        countries.add(new Country(R.string.name__pakistan, "PK", R.drawable.adapter__countries__flag__pakistan));
        countries.add(new Country(R.string.name__palestine, "PS", R.drawable.adapter__countries__flag__palestine));
        countries.add(new Country(R.string.name__panama, "PA", R.drawable.adapter__countries__flag__panama));
        countries.add(new Country(R.string.name__paraguay, "PY", R.drawable.adapter__countries__flag__paraguay));
        countries.add(new Country(R.string.name__peru, "PE", R.drawable.adapter__countries__flag__peru));
        countries.add(new Country(R.string.name__poland, "PL", R.drawable.adapter__countries__flag__poland));
        countries.add(new Country(R.string.name__portugal, "PT", R.drawable.adapter__countries__flag__portugal));
        countries.add(new Country(R.string.name__puerto_rico, "PR", R.drawable.adapter__countries__flag__puerto_rico));
        countries.add(new Country(R.string.name__qatar, "QA", R.drawable.adapter__countries__flag__qatar));
        countries.add(new Country(R.string.name__romania, "RO", R.drawable.adapter__countries__flag__romania));
        countries.add(new Country(R.string.name__russia, "RU", R.drawable.adapter__countries__flag__russia));
        countries.add(new Country(R.string.name__saudi_arabia, "SA", R.drawable.adapter__countries__flag__saudi_arabia));
        countries.add(new Country(R.string.name__slovakia, "SK", R.drawable.adapter__countries__flag__slovakia));
        countries.add(new Country(R.string.name__slovenia, "SI", R.drawable.adapter__countries__flag__slovenia));
        countries.add(new Country(R.string.name__south_africa, "ZA", R.drawable.adapter__countries__flag__south_africa));
        countries.add(new Country(R.string.name__south_korea, "KR", R.drawable.adapter__countries__flag__south_korea));
        countries.add(new Country(R.string.name__spain, "ES", R.drawable.adapter__countries__flag__spain));
        countries.add(new Country(R.string.name__sweden, "SE", R.drawable.adapter__countries__flag__sweden));
        countries.add(new Country(R.string.name__taiwan, "TW", R.drawable.adapter__countries__flag__taiwan));
        countries.add(new Country(R.string.name__tanzania, "TZ", R.drawable.adapter__countries__flag__tanzania));
        countries.add(new Country(R.string.name__thailand, "TH", R.drawable.adapter__countries__flag__thailand));
        countries.add(new Country(R.string.name__tunisia, "TN", R.drawable.adapter__countries__flag__tunisia));
        countries.add(new Country(R.string.name__turkey, "TR", R.drawable.adapter__countries__flag__turkey));
        countries.add(new Country(R.string.name__uganda, "UG", R.drawable.adapter__countries__flag__uganda));
        countries.add(new Country(R.string.name__ukraine, "UA", R.drawable.adapter__countries__flag__ukraine));
        countries.add(new Country(R.string.name__united_arab_emirates, "AE", R.drawable.adapter__countries__flag__united_arab_emirates));
        countries.add(new Country(R.string.name__united_kingdom, "GB", R.drawable.adapter__countries__flag__united_kingdom));
        countries.add(new Country(R.string.name__united_states, "US", R.drawable.adapter__countries__flag__united_states));
        countries.add(new Country(R.string.name__uruguay, "UY", R.drawable.adapter__countries__flag__uruguay));
        countries.add(new Country(R.string.name__venezuela, "VE", R.drawable.adapter__countries__flag__venezuela));
        countries.add(new Country(R.string.name__zambia, "ZM", R.drawable.adapter__countries__flag__zambia));
        COUNTRIES = Collections.unmodifiableList(countries); }

    // Methods
    public static <T extends URLConnection> T setupConnection(final Server server, final T connection) {
        // Copies each [name, value] pair of the server's headers onto the connection and returns
        // the same object so calls can be chained. A null array leaves the connection as it was.
        // It must run before the connection connects, because URLConnection refuses request
        // properties once connected.
        final String[][] headers = server.getHeaders();
        if (headers != null) {
            for (final String[] header : headers) {
                connection.setRequestProperty(header[0], header[1]); } }
        return connection; }

    /**
     * @return the URL at the local stand-in's HTTP address if {@link #PROPERTY_LOCAL_HTTP_ADDRESS} is set, the URL otherwise.
     */
    public static String toLocalUrl(final String url) {
        // The property is read on every call, so setting or clearing it takes effect at once. When
        // set, the path and query of url are kept, the scheme becomes http and the authority is
        // replaced as given: with the property h:8080 the authority becomes h:8080.
        final String address = System.getProperty(PROPERTY_LOCAL_HTTP_ADDRESS);
        return TextUtils.isEmpty(address) ? url : Uri.parse(url).buildUpon().scheme("http").encodedAuthority(address).build().toString(); }

    /**
     * Linear scan over COUNTRIES. A null, empty or unknown code yields null, so callers must
     * handle null. Example: "gb" finds the United Kingdom entry, because equalsIgnoreCase ignores
     * case.
     */
    public static Country findCountry(final String code) {
        if (TextUtils.isEmpty(code)) {
            return null; }
        for (final Country country : RadioWebService.COUNTRIES) {
            if (country.code.equalsIgnoreCase(code)) {
                return country; } }
        return null; }

    // Override Methods
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Android passes a null intent when it restarts a sticky service; that case, like any
        // unknown action, is left to the superclass.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        } else {
            final String action = intent.getAction();
            if (ACTION_REPORT_RADIO_CHANNEL_DOWN.equals(action)) {
                executeCommand(new RadioChannelDownReporter(intent));
                // START_NOT_STICKY: if the process is killed while the command runs, the system
                // does not recreate the service to redo it.
                return START_NOT_STICKY;
            } else if (ACTION_INCREMENT_STREAM_PLAY.equals(action)) {
                executeCommand(new StreamPlayIncrementer(intent));
                return START_NOT_STICKY;
            } else {
                return super.onStartCommand(intent, flags, startId); } } }

    // Classes
    public static final class Assets {
        // Constants
        public static final String FILE_NAME__DEFAULT_RADIO_DATABASE__REGIONS__JSON = "default_radio_database__regions__json";
        /**
         * A format pattern whose %s is filled with String.format; region 12 gives
         * default_radio_database__region_12__channels__json.
         */
        public static final String P_FILE_NAME__DEFAULT_RADIO_DATABASE__REGION_X__CHANNELS__JSON = "default_radio_database__region_%s__channels__json";
        /**
         * Only the regions file has a path constant here; it is resolved under the databases/
         * folder.
         */
        public static final String FILE_PATH__DEFAULT_RADIO_DATABASE__REGIONS__JSON = "databases/" + FILE_NAME__DEFAULT_RADIO_DATABASE__REGIONS__JSON;

        // Constructors
        private Assets() {}
    }

    /**
     * Inner, non-static Runnable, so it can reach the service's context and
     * sendPostPendingIntents. It captures both ids when it is built, so later changes to the
     * intent's extras do not change what is reported.
     */
    private final class RadioChannelDownReporter
            implements Runnable {
        // Private Constants
        private static final String ID = "693b0d36-69292574-25ca7e6d-187ccaf7.RadioChannelDownReporter";

        // Fields
        private final Intent intent;
        private final long channelId;
        private final long streamId;

            // Constructors
            public RadioChannelDownReporter(final Intent intent) {
                this.intent = intent;
                // -1 stands for a missing extra and is passed on to the request as it is.
                this.channelId = intent.getLongExtra(EXTRA_CHANNEL_ID, -1L);
                this.streamId = intent.getLongExtra(EXTRA_STREAM_ID, -1L); }

        // Override Methods
        @Override
        public void run() {
            try {
                // With no network nothing is sent and nothing is logged, yet the finally block
                // still sends the post-pending intents.
                if (Networks.isNetworkAvailable(RadioWebService.this.getContext())) {
                    final Server server = ServerFactory.getServer(RadioWebService.this.getContext());
                    // API-3 servers take the report through Api3.sendPdr; every other server gets
                    // the form POST built in the else branch.
                    if (server.useApi3()) {
                        Log.d("RUY::ui8#46-4.5.3", ID + " >> " + server.getHost() + ":" + server.getPort() + " -> channel=" + this.channelId + " stream=" + this.streamId);
                        Api3.sendPdr(RadioWebService.this.getContext(), server, this.channelId, this.streamId);
                    } else {
                        final String url = new Uri.Builder().scheme(server.getScheme()).encodedAuthority(String.format(Locale.US, "%s:%d", server.getHost(), server.getPort())).encodedPath(server.getUriPathForReports()).build().toString();
                        Log.d("RUY::ui8#46-4.5.3", ID + " >> " + url);
                        // Form body of two parameters, named by the server (by default radio_id
                        // and stream_id), carrying the ids captured in the constructor.
                        final byte[] body = Networks.buildHttpParams(new String[]{
                                server.getParamForRadioId(),
                                server.getParamForStreamId()
                        }, new Object[]{
                                this.channelId,
                                this.streamId
                        });
                        // Server headers go on first; the Authorization header, method and output
                        // flag follow, all before connect, which is the order URLConnection
                        // requires.
                        final HttpURLConnection connection = RadioWebService.setupConnection(server, Networks.openHttpConnection(url));
                        // Basic auth value: username:password encoded in Base64 with NO_WRAP,
                        // because a line break inside a header value would split the header.
                        // getBytes uses the platform default charset.
                        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(String.format("%s:%s", server.getUsername(), new String(server.getPassword())).getBytes(), Base64.NO_WRAP));
                        connection.setRequestMethod("POST");
                        // getOutputStream throws unless doOutput is true, so this flag is what
                        // lets the body be written as the POST entity.
                        connection.setDoOutput(true);
                        try {
                            connection.connect();
                            final OutputStream outputStream = connection.getOutputStream();
                            outputStream.write(body);
                            outputStream.close();
                            // Reading the response code waits for the server's reply; the code is
                            // only logged, so an error status raises nothing here.
                            final int code = connection.getResponseCode();
                            Log.d("RUY::ui8#46-4.5.3", ID + " -> responseCode=" + code);
                        } finally {
                            // disconnect runs in finally so the connection is released even when
                            // writing the body or reading the reply throws.
                            connection.disconnect(); } } } } catch (Throwable e) {
                // Catching Throwable keeps every failure, runtime errors included, inside this
                // Runnable; it is logged and the finally block still runs.
                Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
            } finally {
                // An interrupted thread skips the post-pending intents, so cancelling the command
                // also stops its follow-up work; otherwise they are sent after success, failure or
                // no network alike.
                if (!Thread.currentThread().isInterrupted()) {
                    RadioWebService.this.sendPostPendingIntents(this.intent); } } }
    }

    /**
     * Counts one play of a channel, in the local provider and on an API-3 server; with any other
     * server it only logs an error and changes nothing, locally or remotely.
     */
    private final class StreamPlayIncrementer
            implements Runnable {
        // Private Constants
        private static final String ID = "a83dfcd3-99f31af5-091c12f9-c6a9a1e9.StreamPlayIncrementer";

        // Fields
        private final Intent intent;
        /**
         * Filled from EXTRA_CHANNEL_ID; the stream extra is not read by this Runnable.
         */
        private final long radioId;

            // Constructors
            public StreamPlayIncrementer(final Intent intent) {
                this.intent = intent;
                // -1 when the channel extra is missing, passed on to the provider and the server
                // as it is.
                this.radioId = intent.getLongExtra(EXTRA_CHANNEL_ID, -1L); }

        // Override Methods
        @Override
        public void run() {
            try {
                if (Networks.isNetworkAvailable(RadioWebService.this.getContext())) {
                    final Server server = ServerFactory.getServer(RadioWebService.this.getContext());
                    // Only API-3 servers are handled; the else branch only logs the server's host
                    // and port.
                    if (server.useApi3()) {
                        Log.d("RUY::ui8#46-4.5.3", ID + " >> " + server.getHost() + ":" + server.getPort() + " -> channel=" + this.radioId);
                        // The local count is raised and the special regions' sub-channel counts
                        // are refreshed before the remote call, so if Api3.incrementStreamPlay
                        // throws, the local changes remain.
                        RadioChannelsProvider.incrementStreamPlay(RadioWebService.this.getContext(), this.radioId);
                        RadioChannelsProvider.updateSpecialRegionsSubChannelCount(RadioWebService.this.getContext());
                        Api3.incrementStreamPlay(RadioWebService.this.getContext(), server, this.radioId);
                    } else { Log.e("RUY::ui8#46-4.5.3", ID + " >> server not supported: " + server.getHost() + ":" + server.getPort()); } } } catch (Throwable e) {
                    Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
            } finally {
                // Same rule as in RadioChannelDownReporter: post-pending intents go out unless the
                // thread was interrupted.
                if (!Thread.currentThread().isInterrupted()) {
                    RadioWebService.this.sendPostPendingIntents(this.intent); } } }
    }

/**
 * Parcelable country entry. COUNTRIES entries come from the private three-argument constructor;
 * copies read from a Parcel also carry the name field.
 */
@SuppressWarnings({ "WeakerAccess", "StaticInitializerReferencesSubClass" })
public static final class Country
        implements Parcelable {
    // Fields
    public final int resName;
    public final String code;
    public final int resFlag;
    // The only mutable field. The three-argument constructor leaves it null, no method of Country
    // assigns it, and it is written to the Parcel so a name set elsewhere survives the round trip.
    public String name;

    private Country(final int resName, final String code, final int resFlag) {
        this.resName = resName;
        this.code = code;
        this.resFlag = resFlag; }

    // Override Methods
    @Override
    public boolean equals(final Object o) {
        // Equality needs exactly the same class and equal codes; resName, resFlag and name are
        // ignored, and the code comparison is case-sensitive, unlike findCountry.
        if ((o == null) || (o.getClass() != this.getClass())) {
            return false;
        } else {
            return this.code.equals(((Country)o).code); } }

    @Override
    public int describeContents() {
        // 0: the parcelled data holds no file descriptors.
        return 0; }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order resName, name, code, resFlag must match the reads in the Parcel
        // constructor; swapping any two would shift the values into the wrong fields on read.
        dest.writeInt(this.resName);
        dest.writeString(this.name);
        dest.writeString(this.code);
        dest.writeInt(this.resFlag); }

    // The Parcelable contract requires this public static field; Android looks it up by the name
    // CREATOR to rebuild instances.
    public static final Creator<Country> CREATOR = new Creator<Country>() {

        @Override
        public Country createFromParcel(final Parcel source) {
            return new Country(source); }

        @Override
        public Country[] newArray(final int size) {
            return new Country[size]; } };

    private Country(final Parcel source) {
        this.resName = source.readInt();
        this.name = source.readString();
        this.code = source.readString();
        this.resFlag = source.readInt(); } }

    /**
     * Factory methods give each intent its action, the id extras and a data URI made of DUMMY_URI
     * plus the action and ids, so the URI differs for every action and id combination. The
     * constructor is private, so these factory methods are the only way to create the base
     * builder.
     */
    public static class IntentBuilder
            extends WakeLockService.IntentBuilder {
        // Private Constants
        private static final Uri DUMMY_URI = new Uri.Builder()
                .authority("radio.Ghana.gratis")
                .appendPath(ID)
                .build();

        // Constructors
        private IntentBuilder(final Context context, final String action, final Uri uri) { super(context, RadioWebService.class, action, uri); }

        // Methods
        public static IntentBuilder newRadioChannelDownReporter(final Context context, final long channelId, final long streamId) {
            // Example: channel 5 and stream 9 append the action, then 5, then 9 to DUMMY_URI's
            // path; the ids are also stored as extras, which is where the Runnables read them.
            final Uri uri = RadioWebService.IntentBuilder.DUMMY_URI.buildUpon().appendPath(RadioWebService.ACTION_REPORT_RADIO_CHANNEL_DOWN).appendPath(Long.toString(channelId)).appendPath(Long.toString(streamId)).build();
            return new RadioWebService.IntentBuilder(context, RadioWebService.ACTION_REPORT_RADIO_CHANNEL_DOWN, uri).setChannelId(channelId).setStreamId(streamId); }

        public static IntentBuilder newStreamPlayIncrementer(final Context context, final long channelId) {
            // Same pattern with one id: the action and the channel id are appended, and no stream
            // id is involved.
            final Uri uri = RadioWebService.IntentBuilder.DUMMY_URI.buildUpon().appendPath(RadioWebService.ACTION_INCREMENT_STREAM_PLAY).appendPath(Long.toString(channelId)).build();
            return new RadioWebService.IntentBuilder(context, RadioWebService.ACTION_INCREMENT_STREAM_PLAY, uri).setChannelId(channelId); }

        /**
         * The unchecked cast lets a builder subclass chain calls and keep its own type; the caller
         * picks T, so a wrong T fails only where the result is assigned.
         */
        @SuppressWarnings("unchecked")
        public <T extends RadioWebService.IntentBuilder> T setChannelId(final long id) {
            this.getIntent().putExtra(RadioWebService.EXTRA_CHANNEL_ID, id);
            return (T)this; }

        @SuppressWarnings("unchecked")
        public <T extends RadioWebService.IntentBuilder> T setStreamId(final long id) {
            this.getIntent().putExtra(RadioWebService.EXTRA_STREAM_ID, id);
            return (T)this; }
    }

    /**
     * Resolves the Server for the current web-service country code, building and caching it on
     * first use; getServer is the only entry point.
     */
    public static final class ServerFactory {
        // Private Constants
        // Per-country-code server cache, accessed through the field updater API
        private static final AtomicReferenceFieldUpdater<String, Server> SERVERS  = new AtomicReferenceFieldUpdater<String, Server>() {
            // Country codes are used as map keys in place of the field holder the updater API
            // normally takes; compareAndSet succeeds only when the stored value is the expected
            // object by reference, and an absent key counts as null.
            private final Map<String, Server> map = new HashMap<>();

            @Override
            public void set(final String countryCode, final Server newValue) { map.put(countryCode, newValue); }

            @Override
            public void lazySet(final String countryCode, final Server newValue) { this.set(countryCode, newValue); }

            @Override
            public Server get(final String countryCode) { return map.get(countryCode); }

            @Override
            public boolean compareAndSet(final String countryCode, final Server expect, final Server update) {
                // != compares references, so an equal but different Server instance does not
                // satisfy expect.
                final Server previousValue = map.get(countryCode);
                if (previousValue != expect) {
                    return false; }
                map.put(countryCode, update);
                return true; }

            @Override
            public boolean weakCompareAndSet(final String countryCode, final Server expect, final Server update) { return this.compareAndSet(countryCode, expect, update); } };

        // Constructors
        private ServerFactory() {}

        // Methods
        public static Server getServer(final Context context)
                throws UnsupportedOperationException {
            // Everything below is keyed by this code; a different code yields, and caches, a
            // separate server instance.
            final String countryCode = AppSettings.getWebServiceCountryCode(context);
            // Get already created server if any
            Server server = ServerFactory.SERVERS.get(countryCode);
            // A cache hit skips the resource lookups, so the first server built for a code is kept
            // for the life of the process.
            if (server != null) {
                return server;
            } else {
                final int serverId;
                // A comma-separated list of codes that should use the special server instead of
                // the default one.
                final String specialCountryCodes = context.getString(R.string.radio_web_service__special_country_codes);
                // Quoting makes the code match literally inside the regular expression, whatever
                // characters it contains.
                final String quotedCountryCode = Pattern.quote(countryCode);
                // The special server is used when the country code is an item of the comma-separated special list
                if (TextUtils.isEmpty(specialCountryCodes) || !(specialCountryCodes.matches(String.format("(?i)^(%s)|(%s\\s*,.+)|(.+,\\s*%s\\s*,.+)|(.+,\\s*%s)$", quotedCountryCode, quotedCountryCode, quotedCountryCode, quotedCountryCode)))) {
                    // An empty special list, or a code not in it, selects the default server id.
                    serverId = context.getResources().getInteger(R.integer.radio_web_service__server_id);
                } else { serverId = context.getResources().getInteger(R.integer.radio_web_service__special_server_id); }
                // The case labels are the ID constants of the server classes, so a new server
                // needs both an ID and a case here to be selectable.
                switch (serverId) {
                    case RadioNinjaServer.ID:
                        server = new RadioNinjaServer();
                        break;
                    case IStreemServer.ID:
                        server = new IStreemServer();
                        break;
                    case RadioLongoServer.ID:
                        server = new RadioLongoServer();
                        break;
                    case NewRadioNinjaServer.ID:
                        server = new NewRadioNinjaServer();
                        break;
                    case Server2RadioLongo.ID:
                        server = new Server2RadioLongo();
                        break;
                    case RadioNinjaApi2Server.ID:
                        server = new RadioNinjaApi2Server();
                        break;
                    case RadioNinjaApi3Server.ID:
                        server = new RadioNinjaApi3Server();
                        break;
                    default:
                        // A resource value with no matching case fails loudly rather than falling
                        // back to a default server.
                        throw new UnsupportedOperationException("Invalid server ID from xml: " + serverId); }
                // Every server is wrapped, so the redirect properties apply to every server
                // returned, including cached ones, because LocalServer reads them on each call.
                server = new LocalServer(server);
                Log.i("RUY::ui8#46-4.5.3", " -> getServer() >> " + server + " | countryCode=" + countryCode);
                // With null as the expected value, the new server is stored only if none is cached
                // yet; if a server is already stored for this code, that stored one is returned
                // and the new one is dropped.
                return RadioWebService.ServerFactory.SERVERS.compareAndSet(countryCode, null, server) ? server : RadioWebService.ServerFactory.SERVERS.get(countryCode); } }
    }

    /**
     * Defaults shared by the concrete servers: HTTPS on port 443, the /api paths, parameter names,
     * a date pattern, no extra headers, no client key store and the legacy HTTP API.
     */
    private static abstract class BaseServer
            implements Server {
        // Override Methods
        // HTTPS, as the servers send their account in each request's Basic auth
        @Override
        public String getScheme() { return "https"; }

        @Override
        public int getPort() { return 443; }

        @Override
        public String getUriPathForRadios() { return "/api/radios"; }

        @Override
        public String getUriPathForRegions() { return "/api/regions"; }

        @Override
        public String getUriPathForAds() { return "/api/ads"; }

        @Override
        public String getUriPathForReports() { return "/api/pdr"; }

        @Override
        public String getParamForCountryCode() { return "cc"; }

        @Override
        public String getParamForRadioId() { return "radio_id"; }

        @Override
        public String getParamForRegionId() { return "region"; }

        @Override
        public String getParamForStreamId() { return "stream_id"; }

        @Override
        public String getDateFormat() { return "yyyy-MM-dd HH:mm:ss"; }

        @Override
        public KeyStore loadKeyStore(final Context context)
                throws IOException {
            // null means no client key store; among the servers shown, only RadioNinjaApi3Server
            // returns one.
            return null; }

        /**
         * null is accepted by setupConnection, which then adds no headers.
         */
        @Override
        public String[][] getHeaders() { return null; }

        /**
         * false sends both commands down the legacy HTTP path and makes LocalServer read
         * PROPERTY_LOCAL_HTTP_ADDRESS.
         */
        @Override
        public boolean useApi3() { return false; }

        @Override
        public Uri getUrlOfPrivacyPolicies(final Context context) { return Uri.parse(context.getString(R.string.about__privacy_policy_url)); }

        /**
         * host:port, as printed in getServer's log line.
         */
        @Override
        public String toString() { return this.getHost() + ":" + this.getPort(); }
    }

    /**
     * Each ID is a value the server id resources may hold; ServerFactory's switch uses these as
     * case labels, so two servers with the same ID would not compile.
     */
    public static final class RadioNinjaServer
            extends BaseServer {
        // Constants
        public static final int ID = 0;

        // Constructors
        private RadioNinjaServer() {}

        // Override Methods
        @Override
        public int getId() { return RadioNinjaServer.ID; }

        @Override
        public String getScheme() { return "https"; }

        @Override
        public int getPort() { return 443; }

        @Override
        public String getUsername() { return "apiuser@api-gamma.example"; }

        @Override
        public char[] getPassword() {
            // A new char array on each call, so a caller may clear it without affecting later
            // calls.
            return "API_PASSWORD_1".toCharArray(); }

        @Override
        public String getHost() { return "api-alpha.example"; }
    }

    /**
     * ID 3. It inherits scheme, port and paths from BaseServer and differs from the others only in
     * account and host.
     */
    public static final class NewRadioNinjaServer
            extends BaseServer {
        // Constants
        public static final int ID = 3;

        // Constructors
        private NewRadioNinjaServer() {}

        // Override Methods
        @Override
        public int getId() { return NewRadioNinjaServer.ID; }

        @Override
        public String getUsername() { return "apiuser@mail.example"; }

        @Override
        public char[] getPassword() {
            return "API_PASSWORD_2".toCharArray(); }

        @Override
        public String getHost() { return "api-beta.example"; }
    }

    /**
     * ID 1, and the only server here that adds a request header.
     */
    public static final class IStreemServer
            extends BaseServer {
        // Constants
        public static final int ID = 1;

        // Constructors
        private IStreemServer() {}

        // Override Methods
        @Override
        public int getId() { return IStreemServer.ID; }

        @Override
        public String getUsername() { return "apiuser@api-epsilon.example"; }

        @Override
        public char[] getPassword() {
            return "API_PASSWORD_3".toCharArray(); }

        /**
         * setupConnection sends this as an Accept header selecting the server's versioned media
         * type.
         */
        @Override
        public String[][] getHeaders() { return new String[][]{{"Accept", "application/x.radios.v2+json"}}; }

        @Override
        public String getHost() { return "api-epsilon.example"; }
    }

    /**
     * ID 4. Shares its account with RadioLongoServer through BaseRadioLongoServer; only the id and
     * host differ.
     */
    public static final class Server2RadioLongo
            extends BaseRadioLongoServer {
        // Constants
        public static final int ID = 4;

        // Constructors
        private Server2RadioLongo() {}

        // Override Methods
        @Override
        public int getId() { return Server2RadioLongo.ID; }

        @Override
        public String getHost() { return "api-delta.example"; }
    }

    /**
     * ID 2. It uses the same shared account as Server2RadioLongo but a different host.
     */
    public static final class RadioLongoServer
            extends BaseRadioLongoServer {
        // Constants
        public static final int ID = 2;

        // Constructors
        private RadioLongoServer() {}

        // Override Methods
        @Override
        public int getId() { return RadioLongoServer.ID; }

        @Override
        public String getHost() { return "api-gamma.example"; }
    }

    /**
     * The private constructor can still be called by nested subclasses, since they belong to the
     * same top-level class; no class outside RadioWebService can extend this one.
     */
    private static abstract class BaseRadioLongoServer
            extends BaseServer {
        // Constructors
        private BaseRadioLongoServer() {}

        // Override Methods
        @Override
        public String getScheme() { return "https"; }

        @Override
        public int getPort() { return 443; }

        /**
         * The same account RadioNinjaServer returns, so all three of these servers authenticate
         * identically.
         */
        @Override
        public String getUsername() { return "apiuser@api-gamma.example"; }

        @Override
        public char[] getPassword() {
            return "API_PASSWORD_1".toCharArray(); }
    }

    /**
     * ID 5. Port 9191 replaces the BaseServer default of 443, while useApi3 stays false, so
     * requests to it still take the legacy HTTP path.
     */
    public static final class RadioNinjaApi2Server
            extends BaseServer {
        // Constants
        public static final int ID = 5;

        // Constructors
        private RadioNinjaApi2Server() {}

        // Override Methods
        @Override
        public int getId() { return RadioNinjaApi2Server.ID; }

        @Override
        public String getScheme() { return "https"; }

        @Override
        public int getPort() { return 9191; }

        @Override
        public String getUsername() { return "api2"; }

        @Override
        public char[] getPassword() {
            return "API2_PASSWORD".toCharArray(); }

        @Override
        public String getHost() { return "api-alpha.example"; }
    }

    /**
     * ID 6. The only server whose useApi3 is true, which routes reports and play counts through
     * Api3, and the only one supplying a client key store.
     */
    public static final class RadioNinjaApi3Server
            extends BaseServer {
        // Constants
        public static final int ID = 6;

        // Constructors
        private RadioNinjaApi3Server() {}

        // Override Methods
        @Override
        public int getId() { return RadioNinjaApi3Server.ID; }

        @Override
        public String getScheme() { return "https"; }

        /**
         * Port 9192; with PROPERTY_LOCAL_API3_ADDRESS set, LocalServer reports that property's
         * port instead.
         */
        @Override
        public int getPort() { return 9192; }

        @Override
        public String getUsername() { return "api3"; }

        @Override
        public char[] getPassword() {
            return "API3_PASSWORD".toCharArray(); }

        @Override
        public KeyStore loadKeyStore(final Context context)
                throws IOException {
            // try-with-resources closes the raw resource stream on every path, including when
            // loading fails.
            try (final InputStream stream = new BufferedInputStream(context.getResources().openRawResource(R.raw.ks__api3))) {
                // PKCS12 key store loaded from the raw resource with a fixed password; a wrong
                // password or a damaged file fails in load.
                final KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(stream, "KEYSTORE_PASSWORD".toCharArray());
                // The three checked key-store exceptions become IOException, the one checked type
                // the Server interface declares for loadKeyStore.
                return ks; } catch (KeyStoreException e) {
                    throw new IOException(e); } catch (NoSuchAlgorithmException e) {
                        throw new IOException(e); } catch (CertificateException e) {
                            throw new IOException(e); } }

        @Override
        public String getHost() { return "api-alpha.example"; }

        /**
         * true also makes LocalServer use PROPERTY_LOCAL_API3_ADDRESS instead of the HTTP one.
         */
        @Override
        public boolean useApi3() { return true; }
    }

    /**
     * The server at the address that the system property of its kind names, while that is set; the server itself
     * otherwise.
     *
     * @see #PROPERTY_LOCAL_HTTP_ADDRESS
     * @see #PROPERTY_LOCAL_API3_ADDRESS
     */
    private static final class LocalServer
            implements Server {
        // Fields
        private final Server server;

        // Constructors
        private LocalServer(final Server server) { this.server = server; }

        // Methods
        private String[] address() {
            // Reads the property on every call, choosing the API-3 or the HTTP one by the wrapped
            // server. The value must hold host:port; h:9000 gives host h and port 9000.
            final String address = System.getProperty(this.server.useApi3() ? PROPERTY_LOCAL_API3_ADDRESS : PROPERTY_LOCAL_HTTP_ADDRESS);
            // Empty or unset returns null, which every getter below treats as "use the wrapped
            // server". When redirected, getScheme switches to http only for non-API-3 servers;
            // API-3 redirects keep the wrapped server's scheme.
            return TextUtils.isEmpty(address) ? null : address.split(":"); }

        // Override Methods
        @Override
        public String getScheme() { return (this.address() == null || this.server.useApi3()) ? this.server.getScheme() : "http"; }

        /**
         * Host and port re-read the property separately, so a property change between the two
         * calls can pair one value's host with another value's port.
         */
        @Override
        public String getHost() { return (this.address() == null) ? this.server.getHost() : this.address()[0]; }

        @Override
        public int getPort() { return (this.address() == null) ? this.server.getPort() : Integer.parseInt(this.address()[1]); }

        /**
         * Everything except scheme, host and port is passed to the wrapped server unchanged.
         */
        @Override
        public int getId() { return this.server.getId(); }

        @Override
        public String getUsername() { return this.server.getUsername(); }

        @Override
        public char[] getPassword() { return this.server.getPassword(); }

        @Override
        public String[][] getHeaders() { return this.server.getHeaders(); }

        @Override
        public String getUriPathForRadios() { return this.server.getUriPathForRadios(); }

        @Override
        public String getUriPathForRegions() { return this.server.getUriPathForRegions(); }

        @Override
        public String getUriPathForAds() { return this.server.getUriPathForAds(); }

        @Override
        public String getUriPathForReports() { return this.server.getUriPathForReports(); }

        @Override
        public String getParamForCountryCode() { return this.server.getParamForCountryCode(); }

        @Override
        public String getParamForRadioId() { return this.server.getParamForRadioId(); }

        @Override
        public String getParamForRegionId() { return this.server.getParamForRegionId(); }

        @Override
        public String getParamForStreamId() { return this.server.getParamForStreamId(); }

        @Override
        public String getDateFormat() { return this.server.getDateFormat(); }

        @Override
        public KeyStore loadKeyStore(final Context context)
                throws IOException {
            return this.server.loadKeyStore(context); }

        @Override
        public boolean useApi3() { return this.server.useApi3(); }

        @Override
        public Uri getUrlOfPrivacyPolicies(final Context context) { return this.server.getUrlOfPrivacyPolicies(context); }

        /**
         * Uses the redirected host and port, so log lines show where requests actually go.
         */
        @Override
        public String toString() { return this.getHost() + ":" + this.getPort(); }
    }

    /**
     * Contract every server meets; getHeaders and loadKeyStore may return null, and useApi3
     * decides which request path and which redirect property apply.
     */
    public interface Server {
        int getId();

        String getScheme();

        int getPort();

        String getUsername();

        /**
         * Returned as a char array; the concrete servers return a new array on each call.
         */
        char[] getPassword();

        /**
         * Each inner array is a [name, value] pair, applied in order by setupConnection.
         */
        String[][] getHeaders();

        String getHost();

        String getUriPathForRadios();

        String getUriPathForRegions();

        String getUriPathForAds();

        String getUriPathForReports();

        String getParamForCountryCode();

        String getParamForRadioId();

        String getParamForRegionId();

        String getParamForStreamId();

        String getDateFormat();

        /**
         * null means no client key store is used; failures while reading one are reported as
         * IOException.
         */
        KeyStore loadKeyStore(final Context context)
                throws IOException;

        boolean useApi3();

        Uri getUrlOfPrivacyPolicies(final Context context);
    }
}
