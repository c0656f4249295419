/*
 * A RecyclerView adapter over a fixed array of RSS items; each row shows an HTML-rendered title
 * and description, a formatted date and the first media thumbnail. Clicking a row first notifies
 * the optional EventListener. It then opens the item's link in a WebViewFragmentEx hosted by
 * DialogWhenLargeActivity. When the activity is a BaseAdsActivity with a news interstitial loaded,
 * that opening is handed to the ad first. All URLs pass through RadioWebService.toLocalUrl before
 * use.
 */
package app.news;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.activities.BaseAdsActivity;
import app.activities.DialogWhenLargeActivity;
import app.services.RadioWebService;
import app.utils.DateTime;

import com.facebook.drawee.view.SimpleDraweeView;

import d.fad7.ActivityWithFragments;
import d.fad7.utils.Views;
import d.res.Ru;
import d.wls.ToastsService;

import javaxt.rss.Item;
import javaxt.rss.Media;

public final class AdapterOfFeedItems extends RecyclerView.Adapter<AdapterOfFeedItems.ViewHolderOfFeedItem> {
  private static final String ID = AdapterOfFeedItems.class.getSimpleName();
  private final Context context;
  private final Activity activity;
  private final Item[] items;
  private EventListener eventListener;
  public AdapterOfFeedItems(@NonNull final Context context, @NonNull final Activity activity, @NonNull final Item[] items) {
    this.context = context;
    this.activity = activity;
    this.items = items;
  }
  @Override
  public int getItemCount() {
    // A null array is treated as an empty list.
    return (items != null) ? items.length : 0;
  }
  @NonNull
  @Override
  public ViewHolderOfFeedItem onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
    final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter__of_feed_items__list_item__feed_item, parent, false);
    return new ViewHolderOfFeedItem(view);
  }
  @Override
  public void onBindViewHolder(@NonNull final ViewHolderOfFeedItem holder, final int position) {
    // The item is captured for the click listener, which is replaced on every bind, so a recycled
    // row opens the item it currently shows.
    final Item feedItem = items[position];
    holder.itemView.setOnClickListener((View view) -> {
      if (eventListener != null) {
        // The listener is only informed; it cannot cancel the navigation that follows.
        eventListener.itemClicked(feedItem);
      }
      // Wrapping the navigation in a Runnable lets it be handed to the interstitial ad or run
      // directly.
      final Runnable action = new Runnable() {
        @Override
        public void run() {
          // Any failure here, including a null link, is logged and shown as a short toast rather
          // than thrown out of the click.
          try {
            final Bundle argsBundle = new Bundle();
            // The page address goes into the bundle as a Uri under "WebViewFragment.TARGET", after
            // conversion by toLocalUrl.
            argsBundle.putParcelable("WebViewFragment.TARGET", android.net.Uri.parse(RadioWebService.toLocalUrl(feedItem.getLink().toString())));
            new ActivityWithFragments.IntentBuilder(context, DialogWhenLargeActivity.class).setHomeAsUp().setFragment(WebViewFragmentEx.class, argsBundle).setTitle(R.string.news).start();
          } catch (Throwable ex) {
            Log.e("RUY::ui8#46-4.5.3", ex.getMessage(), ex);
            ToastsService.toastShort(context, R.string.msg__unknown_error_try_again);
          }
        }// run
      };
      // Both checks are needed: an activity of another type, or one with no loaded ad, opens the
      // page at once.
      if ((activity instanceof BaseAdsActivity) && ((BaseAdsActivity) activity).isInterstitialAdOfNewsLoaded()) {
        Log.d("RUY::ui8#46-4.5.3", AdapterOfFeedItems.class.getSimpleName() + " -> asking " + activity.getClass().getName() + " to show interstitial ad");
        // A false result from showInterstitialAdOfNews means the ad path did not take the action,
        // so it runs here.
        if (!((BaseAdsActivity) activity).showInterstitialAdOfNews(action)) {
          action.run();
        }
      } else {
        Log.d("RUY::ui8#46-4.5.3", AdapterOfFeedItems.class.getSimpleName() + " -> activity has no interstitial ads available");
        action.run();
      }
    });
    String title = feedItem.getTitle();
    // A null title or description clears the text, because the holder may be reused from
    // another item.
    if (title != null) {
      holder.textTitle.setText(Ru.fromHtml(title));
    } else {
      holder.textTitle.setText(null);
    }
    String subtitle = feedItem.getDescription();
    if (subtitle != null) {
      holder.textSubtitle.setText(Ru.fromHtml(subtitle));
    } else {
      holder.textSubtitle.setText(null);
    }
    java.util.Date time = feedItem.getDate();
    // Without a date the time view is removed with GONE; with one, it is formatted against the
    // current time.
    if (time != null) {
      holder.textTime.setVisibility(View.VISIBLE);
      holder.textTime.setText(DateTime.formatSameDayTime(time.getTime(), System.currentTimeMillis()));
    } else {
      holder.textTime.setVisibility(View.GONE);
    }
    final Media[] media = feedItem.getMedia();
    // Only the first media entry is used; each null check comes before the access that would fail
    // on it.
    if ((media != null) && (media.length > 0) && (media[0] != null) && (media[0].getLink() != null)) {
      holder.imageThumbnail.setVisibility(View.VISIBLE);
      holder.imageThumbnail.setImageURI(android.net.Uri.parse(RadioWebService.toLocalUrl(media[0].getLink().toString())));
    } else
      holder.imageThumbnail.setVisibility(View.GONE);
  }
  /**
   * Returns this for chaining; passing null removes the listener.
   */
  public AdapterOfFeedItems setEventListener( final @Nullable EventListener eventListener) {
    this.eventListener = eventListener;
    return this;
  }
  public interface EventListener {
    void itemClicked(@NonNull final Item feedItem);
  }
  /**
   * Finds the four row views once per inflated row, so binding does no lookups.
   */
  protected final static class ViewHolderOfFeedItem extends RecyclerView.ViewHolder {
    private final TextView textTitle;
    private final TextView textSubtitle;
    private final TextView textTime;
    private final SimpleDraweeView imageThumbnail;
    public ViewHolderOfFeedItem(@NonNull final View view) {
      super(view);
      this.textTitle = Views.findById(view, R.id.text__title);
      this.textSubtitle = Views.findById(view, R.id.text__subtitle);
      this.textTime = Views.findById(view, R.id.text__time);
      this.imageThumbnail = Views.findById(view, R.id.image__thumbnail);
    }
  }
}
