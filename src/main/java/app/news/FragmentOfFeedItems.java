/*
 * Shows one news source's logo and name and loads that source's feed into a list on a background
 * thread. The source arrives as a serialized FeedProvider in the fragment arguments; onViewCreated
 * renders the header and starts a FeedLoader, and the refresh menu item starts another. Each
 * FeedLoader claims the shared FEED_LOADER slot, fetches and parses the feed, and on the main
 * thread installs an AdapterOfFeedItems or an error message before freeing the slot; onDestroy
 * cancels a running loader.
 */
package app.news;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.R;
import app.fragments.AdsFragment;
import app.services.RadioWebService;

import com.facebook.drawee.view.SimpleDraweeView;

import d.fad7.fragments.RecyclerViewFragment;
import d.fad7.utils.Views;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javaxt.rss.Feed;
import javaxt.rss.Item;
import javaxt.rss.Parser;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;

public final class FragmentOfFeedItems extends RecyclerViewFragment {

    private static final String ID = "ecffbee5-1ee255d9-ca9186ac-fc4b4450.FragmentOfFeedItems";
    /**
     * Argument key, built as ID plus ".feed_provider"; callers must store a FeedProvider under
     * exactly this key, since onViewCreated and startNewFeedLoader cast whatever they read back.
     */
    public static final String EXTRA_FEED_PROVIDER = ID + ".feed_provider";
    /**
     * One slot per instance of this fragment. Only one feed load of this instance runs at a time,
     * and a load blocks a later one of the same instance until onPostExecute clears the slot;
     * other instances load on their own.
     */
    private final AtomicReference<FeedLoader> FEED_LOADER = new AtomicReference<>(null);

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment__of_feed_items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        // Without this flag onCreateOptionsMenu is not called and the refresh action does not
        // appear.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        {
            final SimpleDraweeView imageViewLogo = Views.findById(view, R.id.image__logo);
            final TextView textViewName = Views.findById(view, R.id.text__name);
            // The arguments must be present and hold a FeedProvider under EXTRA_FEED_PROVIDER; a
            // missing entry fails with NullPointerException on the next line, a value of another
            // type with ClassCastException here.
            final FeedProvider feedProvider = (FeedProvider)this.getArguments().getSerializable(EXTRA_FEED_PROVIDER);
            imageViewLogo.setImageURI(Uri.parse(RadioWebService.toLocalUrl(feedProvider.logoUrl)));
            textViewName.setText(feedProvider.name);
        }
        this.setEmptyText(R.string.text__loading);
        this.startNewFeedLoader();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater){
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.fragment__of_feed_items, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem){
        switch(menuItem.getItemId()){
            case R.id.action__refresh:
                // Pressing refresh during a load starts a task that loses the slot and cancels
                // itself, so the earlier load's result is what appears.
                this.startNewFeedLoader();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // On recreation the child fragment manager restores the AdsFragment it already holds, so
        // one is added only on first creation, and only when the layout in use has the ads
        // container.
        if(savedInstanceState == null && this.getView().findViewById(R.id.fragment__ads) != null){
            final AdsFragment adsFragment = new AdsFragment();
            this.getChildFragmentManager().beginTransaction().replace(R.id.fragment__ads, adsFragment).commit();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        this.stopFeedLoader();
        super.onDestroy();
    }

    private void startNewFeedLoader(){
        // The thread pool lets a repeat load run alongside a running one, which is what
        // FEED_LOADER guards against; the provider is re-read from the arguments on each start.
        new FeedLoader().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                (FeedProvider)this.getArguments().getSerializable(EXTRA_FEED_PROVIDER)
        );
    }
    /**
     * Clears the slot only when it still holds the task that was cancelled, so a newer
     * loader that claimed the slot in the meantime is not dropped.
     */
    private void stopFeedLoader(){
        {//stop loading-feed if any
            final FeedLoader feedLoader = FEED_LOADER.get();
            if(feedLoader != null){
                // cancel(true) interrupts the worker thread, and AsyncTask then calls onCancelled
                // instead of onPostExecute, so the list keeps what it last showed.
                feedLoader.cancel(true);
                FEED_LOADER.compareAndSet(feedLoader, null);
            }
        }
    }


    private final class FeedLoader extends AsyncTask<FeedProvider, Void, Item[]> {
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            FragmentOfFeedItems.this.setEmptyText(R.string.text__loading);
        }

        @Override
        protected Item[] doInBackground(final FeedProvider ... feedProviders){
            // Claims the slot atomically. A task that loses the race cancels itself, so its
            // onPostExecute never runs and it leaves the slot to the winner.
            if(FEED_LOADER.compareAndSet(null, this)){
                try{
                    final List<Item> items = new ArrayList<>();
                    // Fetches the page with Jsoup, converts it to a W3C DOM for javaxt's Parser,
                    // and appends every item of every feed in document order: feeds of 3 and 5
                    // items give an array of 8, the first feed's items first.
                    for(final Feed feed : new Parser(new W3CDom().fromJsoup(Jsoup.connect(RadioWebService.toLocalUrl(feedProviders[0].rssUrl)).get()))
                                                        .getFeeds()
                    ) Collections.addAll(items, feed.getItems());
                    // An empty list becomes a zero-length array, not null, so onPostExecute shows
                    // the no-news text rather than the error text.
                    return items.toArray(new Item[items.size()]);
                }catch(Throwable e){
                    // Any Throwable, from a bad address or network error to a parse error, is
                    // logged and turns into null, which onPostExecute shows as the try-again
                    // message.
                    Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
                }
                return null;
            }else{
                Log.d("RUY::ui8#46-4.5.3", ID + " -> another FeedLoader is running...");
                this.cancel(true);
                return null;
            }
        }

        @Override
        protected void onPostExecute(final Item[] items){
            try{
                super.onPostExecute(items);
                if(items != null){
                    FragmentOfFeedItems.this.setEmptyText(R.string.text__no_news);
                    FragmentOfFeedItems.this.setAdapter(
                                            new AdapterOfFeedItems(
                                                    FragmentOfFeedItems.this.getContext(),
                                                    FragmentOfFeedItems.this.getActivity(),
                                                    items
                                            )
                    );
                }else{
                    FragmentOfFeedItems.this.setEmptyText(R.string.msg__unknown_error_try_again);
                }
            }catch(Throwable e){
                Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
            }finally{
                // Freed in finally so an exception while installing the adapter cannot leave the
                // slot held; otherwise every later load of this fragment would find it taken and
                // cancel itself.
                FEED_LOADER.set(null);
            }
        }
    }
}
