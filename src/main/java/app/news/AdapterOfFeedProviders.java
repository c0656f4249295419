/*
 * A RecyclerView adapter listing the news sources for the web service country code in AppSettings.
 * MX and GT each have their own FeedProvider list, and any other code gives an empty list. Unless
 * all features are unlocked, only the first three sources are shown. A click notifies the optional
 * listener and then opens either the source's feed items or its web site in
 * DialogWhenLargeActivity. When a news interstitial is loaded, the opening goes through that ad
 * first.
 */
package app.news;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.activities.BaseAdsActivity;
import app.activities.DialogWhenLargeActivity;
import app.services.RadioWebService;
import app.utils.AppSettings;

import com.facebook.drawee.view.SimpleDraweeView;

import d.fad7.ActivityWithFragments;
import d.fad7.utils.Views;
import d.wls.ToastsService;

public final class AdapterOfFeedProviders extends RecyclerView.Adapter<AdapterOfFeedProviders.ViewHolderOfFeedProvider> {
  private static final String ID = AdapterOfFeedProviders.class.getSimpleName();

  private final Context context;
  private final BaseAdsActivity activity;
  private final FeedProvider[] providers;
  private EventListener eventListener;
  /**
   * Read once in the constructor, so a later unlock is seen only by a new adapter.
   */
  private final boolean allFeaturesUnlocked;

  public AdapterOfFeedProviders(@NonNull final Context context, @NonNull final Activity activity) {
    this.context = context;
    // Any activity that is not a BaseAdsActivity is stored as null, which disables the ad path.
    this.activity = (activity instanceof BaseAdsActivity) ? (BaseAdsActivity) activity : null;

    final String webServiceCountryCode = AppSettings.getWebServiceCountryCode(context);
    // Calling equalsIgnoreCase on the literal also copes with a null country code, which ends in
    // the empty list.
    if ("MX".equalsIgnoreCase(webServiceCountryCode)) {
      providers = FeedProvider.MEXICO;
    } else if ("GT".equalsIgnoreCase(webServiceCountryCode)) {
      providers = FeedProvider.GUATEMALA;
    } else {
      providers = new FeedProvider[0];
    }

    allFeaturesUnlocked = AppSettings.areAllFeaturesUnlocked(context);
    // Stable ids work here because the provider array never changes after construction, so a
    // position always means the same provider.
    setHasStableIds(true);
  }

  @Override
  public int getItemCount() {
    // For example, 5 providers while locked give 3 rows, 2 providers give 2, and 5 providers when
    // unlocked give 5.
    return allFeaturesUnlocked ? providers.length : Math.min(providers.length, 3);
  }

  @Override
  @NonNull
  public ViewHolderOfFeedProvider onCreateViewHolder(@NonNull final ViewGroup parent, final int index) {
    final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter__of_feed_providers__list_item__feed_provider, parent, false);
    return new ViewHolderOfFeedProvider(view);
  }

  @Override
  public void onBindViewHolder(@NonNull final ViewHolderOfFeedProvider holder, final int index) {
    // The index is below getItemCount, which never exceeds providers.length, so the lookup stays
    // in bounds.
    final FeedProvider data = providers[index];

    holder.itemView.setOnClickListener((View view) -> {
      if (eventListener != null) eventListener.itemClicked(data);
      // The outer catch covers building and dispatching the action; the inner one covers the
      // navigation itself, and both end in a log entry and a toast.
      try {
        final Runnable action = new Runnable() {
          @Override
          public void run() {
            try {
              final Bundle argsBundle = new Bundle();
              // Both the site address and the whole provider go into the bundle, so either target
              // fragment finds what it reads.
              argsBundle.putParcelable("WebViewFragment.TARGET", android.net.Uri.parse(RadioWebService.toLocalUrl(data.websiteUrl)));
              // A source with a feed opens its items; one without (its rssUrl is a placeholder) opens its web site.
              argsBundle.putSerializable(FragmentOfFeedItems.EXTRA_FEED_PROVIDER, data);
              new ActivityWithFragments.IntentBuilder(context, DialogWhenLargeActivity.class).setHomeAsUp().setFragment(URLUtil.isNetworkUrl(data.rssUrl) ? FragmentOfFeedItems.class : WebViewFragmentEx.class, argsBundle).setTitle(R.string.news).start();
            } catch (Throwable ex) {
              Log.e("RUY::ui8#46-4.5.3", ex.getMessage(), ex);
              ToastsService.toastShort(context, R.string.msg__unknown_error_try_again);
            }
          }// run
        };
        // Without a BaseAdsActivity or a loaded ad, navigation happens immediately.
        if (activity != null && activity.isInterstitialAdOfNewsLoaded()) {
          // A false result means the ad did not take the action, so it runs here.
          if (!activity.showInterstitialAdOfNews(action)) {
            action.run();
          }
        } else {
          action.run();
        }
      } catch (Throwable ex) {
        Log.e("RUY::ui8#46-4.5.3", ex.getMessage(), ex);
        ToastsService.toastShort(context, R.string.msg__unknown_error_try_again);
      }
    });
    holder.textName.setText(data.name);
    // The logo URL is converted with toLocalUrl, just like the page URLs.
    holder.imageLogo.setImageURI(android.net.Uri.parse(RadioWebService.toLocalUrl(data.logoUrl)));
  }

  public interface EventListener {
    void itemClicked( final @NonNull FeedProvider provider);
  }

  public AdapterOfFeedProviders setEventListener( final @Nullable EventListener eventListener) {
    this.eventListener = eventListener;
    return this;
  }

  @Override
  public long getItemId(int position) {
    // The position serves as the id, which matches the fixed provider order.
    return position;
  }

  /**
   * Looks up the name and logo views once per inflated row.
   */
  protected static final class ViewHolderOfFeedProvider extends RecyclerView.ViewHolder {
    private final TextView textName;
    private final SimpleDraweeView imageLogo;

    public ViewHolderOfFeedProvider(@NonNull final View view) {
      super(view);
      this.textName = Views.findById(view, R.id.text__name);
      this.imageLogo = Views.findById(view, R.id.image__logo);
    }
  }
}
