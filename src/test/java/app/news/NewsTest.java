/*
 * Robolectric tests of the news screens: the sources grid, a source's web page and its feed
 * reader. The screens talk to a local StandIn HTTP server that serves `stubs/radio-web-service`.
 * It is started once for the class, and the system property
 * `RadioWebService.PROPERTY_LOCAL_HTTP_ADDRESS` directs the app to it. Each screen opens as the
 * app opens it: an ActivityWithFragments intent is started and Robolectric records it; `shown`
 * then builds that activity and takes the fragment from its container. Lists are laid out at a
 * fixed size so their rows exist, and readers are polled until their loading text changes.
 */
package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import app.R;
import app.activities.DialogWhenLargeActivity;
import app.services.RadioWebService;
import app.utils.AppSettings;
import app.utils.DateTime;
import d.fad7.ActivityWithFragments;
import javaxt.rss.Item;
import javaxt.rss.Parser;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.robolectric.android.controller.ActivityController;
import radiowebservice.StandIn;

/**
 * The news sources grid, a source's page and its feed reader, with the sources' sites served by the web-service
 * stand-in (its news/ folder) and the setting pointing the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * Shared by every test in the class; started in `startStandIn` and stopped in `stopStandIn`.
     */
    private static StandIn standIn;

    /** The address of the stand-in, where the app asks for the sources' feeds, pages and pictures. */
    private static String local;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // The port is read back from `httpPort()` after `start` rather than fixed in the test.
        standIn = new StandIn(new File("stubs/radio-web-service"));
        standIn.start(0, 0);
        System.setProperty(RadioWebService.PROPERTY_LOCAL_HTTP_ADDRESS, "127.0.0.1:" + standIn.httpPort());
        local = "http://127.0.0.1:" + standIn.httpPort();
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        // Cleared before stopping so that later test classes do not reach a server that is gone.
        System.clearProperty(RadioWebService.PROPERTY_LOCAL_HTTP_ADDRESS);
        standIn.stop();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Shows a fragment in DialogWhenLargeActivity, as the app opens its screens. */
    private static <F extends Fragment> F show(final Class<F> clazz, final Bundle args) {
        // Under Robolectric, starting an activity only records the intent;
        // `getNextStartedActivity` takes that recorded intent so it can be built here.
        new ActivityWithFragments.IntentBuilder(app(), DialogWhenLargeActivity.class).setFragment(clazz, args).start();
        return shown(shadowOf(app()).getNextStartedActivity());
    }

    /** Starts the activity of an intent the app started, and the fragment it shows. */
    @SuppressWarnings("unchecked")
    private static <F extends Fragment> F shown(final Intent intent) {
        final DialogWhenLargeActivity activity = Robolectric.buildActivity(DialogWhenLargeActivity.class, intent).setup().get();
        // The fragment sits in the ActivityWithFragments container, so this returns null if the
        // intent named no fragment.
        return (F) activity.getSupportFragmentManager().findFragmentById(d.fad7.R.id.fad7_f5f48ccd__activity_with_fragments__container);
    }

    private static RecyclerView list(final Fragment fragment) {
        final RecyclerView list = fragment.getView().findViewById(R.id.fad7_f5f48ccd__fragment__recycler_view__recycler);
        // The 4000 px height is taller than the list in `Screens.row`, so every row of these short
        // lists is laid out and `getChildAt(i)` gives row i in order.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static String message(final Fragment fragment) {
        // The shared recycler-view layout shows its loading, empty or error text in this message
        // view.
        return ((TextView) fragment.getView().findViewById(R.id.fad7_f5f48ccd__fragment__recycler_view__text__message)).getText().toString();
    }

    private static String text(final View row, final int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Waits for the reader's feed to load (or fail), at most 10 s. */
    private static FragmentOfFeedItems loaded(final FragmentOfFeedItems reader) throws InterruptedException {
        // At most 200 rounds of 50 ms; the loop ends early once the message is no longer the
        // loading text. It does not assert; callers check what the message became.
        for (int i = 0; i < 200 && message(reader).equals(app().getString(R.string.text__loading)); i++) {
            Thread.sleep(50);
            // Idling after each sleep delivers the load's result, which is posted to the main
            // thread, so the message can change.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reader;
    }

    @Test
    public void gridListsTheSourcesOfTheCountryWhileLockedOnlyTheFirstThreeAndNoneElsewhere() {
        // The country code set here decides which sources the grid shows.
        AppSettings.setWebServiceCountryCode(app(), "MX");
        final RecyclerView grid = list(show(FragmentOfFeedProviders.class, null));
        // Exactly three rows are expected, named after the first three entries of
        // FeedProvider.MEXICO, in order.
        assertEquals(3, grid.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(FeedProvider.MEXICO[i].name, text(grid.getChildAt(i), R.id.text__name));
        }

        // For "GH" the test expects an empty adapter and a visible message with the no-news text.
        AppSettings.setWebServiceCountryCode(app(), "GH");
        final FragmentOfFeedProviders none = show(FragmentOfFeedProviders.class, null);
        assertEquals(0, list(none).getAdapter().getItemCount());
        assertEquals(app().getString(R.string.text__no_news), message(none));
        assertEquals(View.VISIBLE, none.getView().findViewById(R.id.fad7_f5f48ccd__fragment__recycler_view__text__message).getVisibility());
    }

    @Test
    public void tapOnASourceWithoutFeedOpensItsPageServedHere() {
        // With "GT", the first source in the grid is the one that opens a page.
        AppSettings.setWebServiceCountryCode(app(), "GT");
        list(show(FragmentOfFeedProviders.class, null)).getChildAt(0).performClick();
        final WebViewFragmentEx page = shown(shadowOf(app()).getNextStartedActivity());
        final WebView web = page.getView().findViewById(R.id.fad7_f5f48ccd__web);
        // The page is expected at the server's root, at the local address, so the test needs no
        // outside network.
        assertEquals(local + "/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void tapOnASourceWithFeedOpensTheReaderListingItsItems() throws Exception {
        AppSettings.setWebServiceCountryCode(app(), "MX");
        list(show(FragmentOfFeedProviders.class, null)).getChildAt(0).performClick();
        // The tap started another DialogWhenLargeActivity; its reader is built and then waited on
        // until the feed has loaded.
        final FragmentOfFeedItems reader = loaded(shown(shadowOf(app()).getNextStartedActivity()));
        assertEquals(FeedProvider.MEXICO[0].name, text(reader.getView(), R.id.text__name));
        final RecyclerView items = list(reader);
        // The StandIn's feed for this source holds two items, whose titles, description and dates
        // are checked below.
        assertEquals(2, items.getAdapter().getItemCount());
        final long now = System.currentTimeMillis();
        final View first = items.getChildAt(0), second = items.getChildAt(1);
        assertEquals("Rain expected in the capital", text(first, R.id.text__title));
        // The subtitle is trimmed before comparing, so whitespace around the feed's description
        // does not affect the result.
        assertEquals("Showers all week.", text(first, R.id.text__subtitle).trim());
        // The expected time is built with the same `formatSameDayTime` call from the item's date
        // in milliseconds, so the check holds whatever day and time zone the test runs in.
        assertEquals(DateTime.formatSameDayTime(1591005600000L, now).toString(), text(first, R.id.text__time));
        // The first media link, at the stand-in, is the picture that the item's view loads.
        assertTrue(((SimpleDraweeView) first.findViewById(R.id.image__thumbnail)).getController().toString().contains(local + "/logos/blue.png"));
        assertEquals("Markets open higher", text(second, R.id.text__title));
        assertEquals(DateTime.formatSameDayTime(1590967800000L, now).toString(), text(second, R.id.text__time));

        // Tapping an item opens its link in a WebViewFragmentEx through another started activity.
        first.performClick();
        final WebViewFragmentEx page = shown(shadowOf(app()).getNextStartedActivity());
        assertEquals(local + "/english/nota-1.html", shadowOf((WebView) page.getView().findViewById(R.id.fad7_f5f48ccd__web)).getLastLoadedUrl());
    }

    @Test
    public void readerShowsItsErrorForAPageThatIsNoFeedAndForAServerThatFails() throws Exception {
        // Reflection reaches FeedProvider's five-String constructor, which is not accessible
        // otherwise, to build a source that no country list contains.
        final Constructor<FeedProvider> source = FeedProvider.class.getDeclaredConstructor(String.class, String.class, String.class, String.class, String.class);
        source.setAccessible(true);
        final Bundle args = new Bundle();
        // A source whose feed address is a web page (text/html) ...
        args.putSerializable(FragmentOfFeedItems.EXTRA_FEED_PROVIDER, source.newInstance("id", "Page", "https://www.eluniversal.com.mx/english", "https://www.eluniversal.com.mx/logo.png", "https://www.eluniversal.com.mx/"));
        // Both failure cases are expected to end with this same message.
        final String error = app().getString(R.string.msg__unknown_error_try_again);
        assertEquals(error, message(loaded(show(FragmentOfFeedItems.class, args))));

        // ... and one whose feed the server refuses (the stand-in holds no such file).
        args.putSerializable(FragmentOfFeedItems.EXTRA_FEED_PROVIDER, FeedProvider.MEXICO[1]);
        assertEquals(error, message(loaded(show(FragmentOfFeedItems.class, args))));
    }

    @Test
    public void twoReadersLoadSideBySideAndClosingOneLeavesTheOthersLoadRunning() throws Exception {
        final Bundle args = new Bundle();
        args.putSerializable(FragmentOfFeedItems.EXTRA_FEED_PROVIDER, FeedProvider.MEXICO[0]);
        // Port 0 on the loopback address gives a free port with a backlog of 1. The socket accepts
        // the connection but never answers.
        try (ServerSocket slowSite = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The first reader's site takes its request and has yet to answer
            slowSite.setSoTimeout(10_000);
            // The property points at the slow socket only until the first reader's request
            // arrives; after `accept` it is switched back so the second reader reaches the
            // StandIn.
            System.setProperty(RadioWebService.PROPERTY_LOCAL_HTTP_ADDRESS, "127.0.0.1:" + slowSite.getLocalPort());
            final FragmentOfFeedItems waiting = show(FragmentOfFeedItems.class, args);
            // Blocks until the first reader connects, then keeps that connection open and
            // unanswered, so its load stays in progress.
            final Socket request = slowSite.accept();
            System.setProperty(RadioWebService.PROPERTY_LOCAL_HTTP_ADDRESS, "127.0.0.1:" + standIn.httpPort());

            new ActivityWithFragments.IntentBuilder(app(), DialogWhenLargeActivity.class).setFragment(FragmentOfFeedItems.class, args).start();
            // The controller is kept, rather than only the activity, so the test can take this
            // second activity through pause, stop and destroy.
            final ActivityController<DialogWhenLargeActivity> other = Robolectric.buildActivity(DialogWhenLargeActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
            final FragmentOfFeedItems second = (FragmentOfFeedItems) other.get().getSupportFragmentManager().findFragmentById(d.fad7.R.id.fad7_f5f48ccd__activity_with_fragments__container);
            // The second reader's load finishes with both items while the first is still waiting,
            // so the two loads do not block each other.
            assertEquals(app().getString(R.string.text__no_news), message(loaded(second)));
            assertEquals(2, list(second).getAdapter().getItemCount());
            // Closing the second screen must not cancel or hold up the first reader's pending
            // load.
            other.pause().stop().destroy();

            // The site fails the first reader's request at last
            request.close();
            slowSite.close();
            assertEquals(app().getString(R.string.msg__unknown_error_try_again), message(loaded(waiting)));
        }
    }

    @Test
    public void aRowReusedForAnItemWithoutTitleAndDescriptionShowsNoneOfTheEarlierItems() throws Exception {
        // Two items are parsed from an inline RSS string: jsoup in XML mode, converted to a W3C
        // DOM for the javaxt Parser. The first item has a title and a description; the second has
        // only a link.
        final Item[] items = new Parser(new W3CDom().fromJsoup(Jsoup.parse("<rss><channel><item><title>Rain</title><description>Showers</description></item>"
                + "<item><link>" + local + "/english/nota-1.html</link></item></channel></rss>", "", org.jsoup.parser.Parser.xmlParser()))).getFeeds()[0].getItems();
        final android.app.Activity activity = Robolectric.buildActivity(ActivityWithFragments.class).setup().get();
        final AdapterOfFeedItems adapter = new AdapterOfFeedItems(activity, activity, items);
        final RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(activity));
        // The holder is created and bound by hand, so the same row is bound to position 0 and then
        // to position 1, as RecyclerView does when it reuses a row.
        final AdapterOfFeedItems.ViewHolderOfFeedItem row = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(row, 0);
        assertEquals("Rain", text(row.itemView, R.id.text__title));

        adapter.bindViewHolder(row, 1);
        // Both texts are expected to be empty after rebinding, so values from the first item must
        // be cleared rather than left in place.
        assertEquals("", text(row.itemView, R.id.text__title));
        assertEquals("", text(row.itemView, R.id.text__subtitle));
    }
}
