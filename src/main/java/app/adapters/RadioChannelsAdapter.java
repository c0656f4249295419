/*
 * Feeds a RecyclerView with radio channel rows read from a database cursor. In a single column it
 * puts a separator between rows, and when ads are on it puts an ad slot before each group of
 * channels. Adapter positions are mapped to cursor rows by arithmetic in isPositionForAdView and
 * getCursorPosition, and getItemId moves the shared cursor, which channel binding then reads. Ad
 * views are made per slot and kept in an LRU cache keyed by the slot's item id; on a load failure
 * the ad is swapped for another provider's, and it is destroyed on recycle. changeCursor,
 * setAdsVisible and setPlayingChannelId each force a full refresh, because the item count and
 * positions depend on their state.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.ads.AdMob;
import app.ads.AdProvider;
import app.ads.Ads;
import app.providers.RadioChannelsProvider;
import app.utils.AppSettings;
import app.utils.Assets;

import com.facebook.drawee.view.SimpleDraweeView;

import d.fad7.utils.Views;
import app.ju.RoCycleIter;
import d.res.Ru;
import d.sp.SimpleContract;
import d.sp.services.CPOExecutor;
import d.sp.utils.CPOBuilder;
import d.sp.utils.Strings;

import dla.admob.NativeAdView;
import dla.ads.AdView;
import dla.ads.AdViewEventListener;

import java.io.Closeable;
import java.io.IOException;

public final class RadioChannelsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Closeable {

  /**
   * Prefix for the region column name, which keeps it apart from the plain column names looked up
   * in changeCursor.
   */
  private static final String UUID = "d21a5a88_bf51_4200_b91e_cf52d1b4a4e1";
  private static final String CLASSNAME = RadioChannelsAdapter.class.getName();

  /**
   * Optional cursor column for the subtitle; when a cursor lacks it, the subtitle is set to null.
   */
  public static final String COLUMN_REGION_DISPLAY_NAME = UUID + "_region_display_name";


  //@formatter:off
  public interface EventListener {
    /**
     * Receives the clicked row's channel_id, which getItemId returns, not its _id.
     */
    void onItemClick(long channelId);
  }
  //@formatter:on

  //@formatter:off
  public interface ItemLongClickMenuHandler {
    /**
     * @return Menu resource
     */
    int getMenuRes();
    
    /**
     * Handles a click on an item of the long-click menu.
     * 
     * @param item Clicked menu item
     * @param channelRowId _id value of clicked item from DB radio_channels table
     * @return Returns whether event is handled by the callback.
     */
    boolean onMenuItemClick(@NonNull MenuItem item, final long channelRowId);
  }
  //@formatter:on

  public static final class RecentPlaylistItemLongClickMenuHandler implements ItemLongClickMenuHandler {

    private final Context context;

    public RecentPlaylistItemLongClickMenuHandler(@NonNull final Context context) {
      super();
      this.context = context;
    }

    @Override
    public boolean onMenuItemClick(@NonNull final MenuItem item, final long channelRowId) {
      // Zero is both the value written to last_played and the bound in the clear-list selection.
      final Long lastPlayed = 0L;
      switch (item.getItemId()) {
        // Resets last_played to zero for the one row with this _id, as a single batched update.
        case R.id.fragment__recent_played_channels__list_item__radio_channel__action__delete: {
          final Uri contentItemUri = SimpleContract.getContentItemUri(context, RadioChannelsProvider.class,
              RadioChannelsProvider.RadioChannels.class, channelRowId);
          CPOExecutor.IntentBuilder.newBatchOperations(context, null, contentItemUri.getAuthority())
              .addOperations(CPOBuilder.newUpdate(contentItemUri)
                 .withValue("last_played", lastPlayed).build())
              .start();
          return true;
        }

        // Resets every row whose last_played is above zero; the selection is built from the column
        // name, '>' and 0, so rows already at zero are not touched.
        case R.id.fragment__recent_played_channels__list_item__radio_channel__action__clear_list: {
          final Uri contentUri = SimpleContract.getContentUri(context, RadioChannelsProvider.class,
              RadioChannelsProvider.RadioChannels.class);
          CPOExecutor.IntentBuilder.newBatchOperations(context, null, contentUri.getAuthority())
              .addOperations(CPOBuilder.newUpdate(contentUri,
                  Strings.join("last_played", '>', lastPlayed))
              .withValue("last_played", lastPlayed).build())
              .start();
          return true;
        }

        // Returning false reports the item as unhandled.
        default: return false;
      }
    }

    @Override
    public int getMenuRes() {
      return R.menu.fragment__recent_played_channels__list_item__radio_channel;
    }

  }


  /**
   * Title color from resources; it is applied only when not fully transparent, so a transparent
   * value keeps the layout's own color.
   */
  private final int textTitleColor;

  /**
   * Tint for the favorite badge, used under the same rule: a fully transparent value leaves the
   * icon untinted.
   */
  private final int favoriteIconFilterColor;

  /**
   * More than one column means a grid with no separators, where ad slots fall every
   * listItemsPerBannerAd + 1 positions.
   */
  private final int columnCount;

  private final Context context;

  private final boolean showFavoriteBadge;

  private final int colorAccent;

  private EventListener eventListener;

  /**
   * Shared by counting, id lookup and binding; getItemId moves it, and channel binding reads the
   * row it is left on.
   */
  private Cursor cursor;

  /**
   * Channel shown with the playing animation; it starts at -1, so no row is marked unless one has
   * channel_id -1.
   */
  private long playingChannelId = -1;

  private final Typeface typefaceForTextViews;

  /**
   * Column indexes looked up by name in changeCursor. getColumnIndex gives -1 for a missing
   * column, and only the region column is checked for that.
   */
  private int colRowId;
  private int colChannelId;
  private int colDisplayName;
  private int colFavorite;
  private int colLogoUri;
  private int colListenedTimes;
  private int colRegionDisplayName;

  private ItemLongClickMenuHandler itemLongClickMenuHandler;

  /**
   * Fixed at construction; ads appear only while both this and bannerAdsVisible are true.
   */
  private final boolean showBannerAdsInLists;
  /**
   * Created together with the cache only when showBannerAdsInLists is true, and null otherwise. Ad
   * holders come only from ad positions, which require that flag, so ad binding and recycling
   * never reach the nulls.
   */
  private final RoCycleIter<AdProvider> allAdProviders;
  private final AdViewCache adViewCache;
  /**
   * Channels per ad slot, taken from resources; the position arithmetic divides by it and assumes
   * it is at least 1.
   */
  private final int listItemsPerBannerAd;
  /**
   * Runtime switch changed by setAdsVisible; it starts equal to showBannerAdsInLists.
   */
  private boolean bannerAdsVisible;

  //######################################################################################################


  public RadioChannelsAdapter(@NonNull final Context context, final boolean showFavoriteBadge, final int columnCount) {
    super();

    this.context = context;
    this.showFavoriteBadge = showFavoriteBadge;
    this.columnCount = columnCount;

    // White is passed as the fallback for the theme's colorAccent, which tints the playing
    // animation.
    colorAccent = Ru.getAttrColor(context, R.attr.colorAccent, Color.WHITE);

    textTitleColor = Ru.getColor(context, R.color.adapter__radio_channels__text_title__color);

    // Stable ids let RecyclerView match holders across full refreshes: channel rows use
    // channel_id, and ad slots use -2 × position.
    setHasStableIds(true);

    final String typefaceForEffectAsset = context.getResources().getString(R.string.adapter__radio_channels__text_views__asset_font);
    // An empty font-asset string means no custom typeface, so text views keep their own.
    typefaceForTextViews = TextUtils.isEmpty(typefaceForEffectAsset)? null : Assets.getTypeface(context, typefaceForEffectAsset);

    favoriteIconFilterColor = Ru.getColor(context, R.color.adapter__radio_channels__favorite_icon__filter);

    // Banners in lists need the app's ads setting, AdMob support and the resource flag all to be
    // true.
    showBannerAdsInLists = AppSettings.Ads.isEnabled(context) && AdMob.isSupported(context) && context.getResources().getBoolean(R.bool.ads__show_banners_in_lists);

    bannerAdsVisible = showBannerAdsInLists;

    listItemsPerBannerAd = context.getResources().getInteger(R.integer.ads__lists__items_per_banner);

    if (showBannerAdsInLists) {
      allAdProviders = AdProvider.loadAll(context);
      adViewCache = new AdViewCache();
    } else {
      allAdProviders = null;
      adViewCache = null;
    }
  }

  //######################################################################################################



  @Override
  public int getItemCount() {
    // Counts ads and, in a single column, separators. With 5 rows, 2 items per banner and ads on:
    // adCount = ceil(5/2) = 3, and 5 + 3 + 7 separators = 15 positions. An empty cursor gives 0 with no
    // separators.
    final int channelCount = cursor == null? 0 : cursor.getCount();
    final int adCount = bannerAdsVisible && showBannerAdsInLists ? (int)Math.ceil(channelCount / (float)listItemsPerBannerAd) : 0;
    return channelCount + adCount + (channelCount == 0 || columnCount > 1 ? 0 : channelCount + adCount - 1);
  }


  /**
   * In a grid with 3 items per banner, ads sit at 0, 4 and 8, each one ahead of its group. In a
   * single column, odd positions are separators; with 2 per banner, ads sit at 0, 6 and 12, since
   * a group is ad, separator, then two channel-separator pairs.
   */
  private boolean isPositionForAdView(final int position) {
    if (columnCount > 1) {
      return bannerAdsVisible && showBannerAdsInLists && position % (listItemsPerBannerAd + 1) == 0;
    } else {
      return position % 2 == 1? false : bannerAdsVisible && showBannerAdsInLists && position % (listItemsPerBannerAd * 2 + 2) == 0;
    }
  }


  /** Returns -1 for ad view positions. */
  private int getCursorPosition(final int position) {
    if (isPositionForAdView(position)) return -1;

    if (columnCount > 1) {
      // Subtracts the ads at or before this position. With 3 per banner, position 6 has ceil(6/4)
      // = 2 ads up to it, which gives cursor row 4.
      return bannerAdsVisible && showBannerAdsInLists ? (int)(position - Math.ceil(position / (float)(listItemsPerBannerAd + 1))) : position;
    } else {
      // Halves the position to drop separators, then subtracts the ads. With 2 per banner,
      // position 8 gives 8/2 - ceil(8/6) = 4 - 2, which is row 2.
      return bannerAdsVisible && showBannerAdsInLists ?
          (int)((position / 2) - Math.ceil(position / (float)(listItemsPerBannerAd * 2 + 2))) : position / 2;
    }
  }


  @Override
  public int getItemViewType(final int position) {
    // View types are layout ids, so onCreateViewHolder can inflate the type directly; in a single
    // column, even non-ad positions are channels and odd ones are separators.
    if (isPositionForAdView(position)) return AdViewHolder.VIEW_TYPE_AND_LAYOUT_ID;
    return columnCount > 1 || position % 2 == 0 ? RadioChannelViewHolder.VIEW_TYPE_AND_LAYOUT_ID : SeparatorViewHolder.VIEW_TYPE_AND_LAYOUT_ID;
  }


  @Override
  public long getItemId(final int position) {
    // Ad slot ids depend only on position, as -2 × position (position 6 gives -12), and they key
    // the ad view cache.
    if (isPositionForAdView(position)) return -position * 2;

    final int cpos = getCursorPosition(position);
    // A negative cursor row also gets the position-based id instead of a cursor read.
    if (cpos < 0) return -position * 2;
    // Moves the shared cursor; onBindRadioChannelViewHolder calls this first and then reads its
    // other columns from the same row.
    cursor.moveToPosition(cpos);
    return cursor.getLong(colChannelId);
  }


  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    // Inflated without attaching, so that RecyclerView adds the view itself.
    final View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

    switch (viewType) {
      case AdViewHolder.VIEW_TYPE_AND_LAYOUT_ID: return new AdViewHolder(v);
      case RadioChannelViewHolder.VIEW_TYPE_AND_LAYOUT_ID: return new RadioChannelViewHolder(v);
      case SeparatorViewHolder.VIEW_TYPE_AND_LAYOUT_ID: return new SeparatorViewHolder(v);
    }

    // Reached only for a type not listed above; getItemViewType returns only these three ids.
    return null;
  }


  @SuppressWarnings("deprecation")
  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holderWrapper, final int position) {
    // Separator holders match neither branch, since their layout needs no data.
    if (holderWrapper instanceof AdViewHolder) { final AdViewHolder holder =  (AdViewHolder)holderWrapper;
      onBindAdViewHolder(holder, position);
    } else if (holderWrapper instanceof RadioChannelViewHolder) { final RadioChannelViewHolder holder = (RadioChannelViewHolder)holderWrapper;
      onBindRadioChannelViewHolder(holder, position);
    }
  }

  @SuppressWarnings("deprecation")
  private void onBindAdViewHolder(@NonNull final AdViewHolder holder, final int position) {
    // The slot's item id, -2 × position, is the cache key, so a slot bound again at the same
    // position gets the same ad back.
    final long adViewId = getItemId(position);
    final boolean isUsingNormalBannerInLists = Ads.isUsingNormalBannerInLists(context);

    // A cached ad is resumed and reattached. A loaded ad refills its content, while an unloaded
    // native ad shows placeholders.
    final AdView cachedAdView = adViewCache.get(adViewId);
    if (cachedAdView != null) {
      Log.d("RUY::ui8#46-4.5.3", "Getting AdView #" + adViewId + " from cache");
      cachedAdView.resume();
      holder.showBannerAd(cachedAdView);
      if (cachedAdView.isLoaded()) cachedAdView.fillAdContent();
      else if (cachedAdView instanceof NativeAdView) ((NativeAdView)cachedAdView).showPlaceholders();
      return;
    }

    Log.d("RUY::ui8#46-4.5.3", "Creating AdView #" + adViewId);

    // Clears any view left from a previous slot before the new ad is made.
    holder.removeAllViews();

    // With false the current provider is kept, while onFailedToLoad passes true to move on to the
    // next one.
    final AdProvider provider = AdProvider.currentOrNext(allAdProviders, false);

    AppSettings.Ads.getAdMobConsentStatus(context);

    // Native ads are shown right away, normal banners only once they are in place
    final AdView adView =  isUsingNormalBannerInLists? provider.newBannerAd(context, null) : provider.newNativeAdForLists(context);
    // Normal banners are not attached here; onFailedToLoad attaches its replacement's view.
    if (!isUsingNormalBannerInLists) holder.showBannerAd(adView);
    // Cached before loading, so that onFailedToLoad can replace it under the same key and
    // recycling can destroy it.
    adViewCache.put(adViewId, adView); // Put new one

    adView.setEventListener(new AdViewEventListener() {

      @Override
      public void onLoaded() {
        Log.d("RUY::ui8#46-4.5.3", RadioChannelsAdapter.this.getClass() + "::AdViewEventListener::onLoaded()");
      }

      @Override
      public void onFailedToLoad(final int errorCode) {
        // The replacement is shown in place of the failed view and cached under the same key, so a
        // later rebind shows it too.
        Log.d("RUY::ui8#46-4.5.3", RadioChannelsAdapter.this.getClass() + "::AdViewEventListener::onFailedToLoad() -> " + errorCode);

        // Advance to the next provider
        final AdProvider fallbackProvider = AdProvider.currentOrNext(allAdProviders, true);

        final AdView adView = isUsingNormalBannerInLists ?
            fallbackProvider.newBannerAd(context, null) : fallbackProvider.newNativeAdForLists(context);
        holder.showBannerAd(adView);

        adView.setEventListener(new AdViewEventListener() {
          // The fallback ignores every event, so a second failure leaves it in place without
          // another provider change.
          @Override public void onLoaded() { /* Silence */ }
          @Override public void onFailedToLoad(final int errorCode) { /* Silence */ }
          @Override public void onVideoEnded() { /* Silence */ }
        });

        // Replace current one with next one and destroy old one
        final AdView prevAdView = adViewCache.put(adViewId, adView);
        if (prevAdView != null) prevAdView.destroy();
        adView.loadAd();
      }

      @Override
      public void onVideoEnded() {}

    });

    // Loading starts only once the listener is set, so a failure reported while loading reaches
    // it.
    adView.loadAd();
  }


  private void onBindRadioChannelViewHolder(@NonNull final RadioChannelViewHolder holder, final int position) {
    final long channelId = getItemId(position);

    // These reads depend on getItemId above having moved the cursor to this channel's row.
    final long rowId = cursor.getLong(colRowId);
    final String displayName = cursor.getString(colDisplayName);
    final int favorite = cursor.getInt(colFavorite);
    final String logoUri = cursor.getString(colLogoUri);
    final String regionDisplayName = colRegionDisplayName < 0? null : cursor.getString(colRegionDisplayName);
    final int listenedTimes = cursor.getInt(colListenedTimes);

    holder.textTitle.setText(displayName);
    if (Color.alpha(textTitleColor) > 0) holder.textTitle.setTextColor(textTitleColor);
    holder.textSubTitle.setText(regionDisplayName);

    // Swaps in the asset typeface but keeps each view's current style, such as bold or italic; a
    // view with no typeface gets NORMAL.
    if (typefaceForTextViews != null) {
      for (final TextView tv : new TextView[] {holder.textTitle, holder.textSubTitle}) {
        final Typeface tf = tv.getTypeface();
        tv.setTypeface(Typeface.create(typefaceForTextViews, tf != null ? tf.getStyle() : Typeface.NORMAL));
      }
    }

    // The badge view may be absent from the layout; the badge shows only when the flag is on and
    // favorite equals 1.
    if (holder.imageFavorite != null) {
      if (showFavoriteBadge && favorite == 1) {
        holder.imageFavorite.setVisibility(View.VISIBLE);
        if (Color.alpha(favoriteIconFilterColor) > 0) holder.imageFavorite.setColorFilter(favoriteIconFilterColor);
        holder.imageFavorite.setImageResource(R.drawable.adapter__radio_channels__favorite_icon);
      } else {
        holder.imageFavorite.setVisibility(View.GONE);
        // Cleared because holders are reused for other rows.
        holder.imageFavorite.setImageBitmap(null);
      }
    }

    // Rows without a logo URI show the built-in radio drawable.
    if (TextUtils.isEmpty(logoUri)) holder.imageThumbnail.setImageResource(R.drawable.ic_tabletop_radio);
    else holder.imageThumbnail.setImageURI(Uri.parse(logoUri));

    // Compares channel_id, the value getItemId returned, with the playing id.
    if (channelId == playingChannelId) {
      holder.imagePlayingEffect.setColorFilter(colorAccent);
      // The drawable set here is then cast to AnimationDrawable and started, so this resource must
      // be an animation list.
      holder.imagePlayingEffect.setImageResource(R.drawable.ic__anim__music_playing__24dp);
      ((AnimationDrawable)holder.imagePlayingEffect.getDrawable()).start();
      holder.imagePlayingEffect.setVisibility(View.VISIBLE);
    } else {
      holder.imagePlayingEffect.setImageBitmap(null);
      holder.imagePlayingEffect.setVisibility(View.GONE);
    }

    // The play count view may be absent. A count of zero or less hides it; otherwise a count of 3,
    // for example, picks the plural text for 3 plays.
    if (holder.textPlayCount != null) { if (listenedTimes > 0) {
      holder.textPlayCount.setVisibility(View.VISIBLE);
      holder.textPlayCount.setText(context.getResources().getQuantityString(R.plurals.ptext__x_plays, listenedTimes, listenedTimes));
    } else {
      holder.textPlayCount.setVisibility(View.GONE);
    }}

    // The listener is looked up at click time, so setEventListener also applies to rows that are
    // already bound.
    holder.itemView.setOnClickListener(new View.OnClickListener() { @Override public void onClick(final View view) {
      final EventListener eventListener = getEventListener();
      if (eventListener != null) eventListener.onItemClick(channelId);
    }});

    // With no handler the long click is reported unhandled. Otherwise a popup of the handler's
    // menu passes the row's _id, not its channel_id, to the handler.
    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() { @Override public boolean onLongClick(final View v) {
      if (itemLongClickMenuHandler == null) return false;

      final PopupMenu menu = new PopupMenu(context, v);
      menu.inflate(itemLongClickMenuHandler.getMenuRes());

      menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() { @Override public boolean onMenuItemClick(final MenuItem item) {
        return itemLongClickMenuHandler.onMenuItemClick(item, rowId);
      }});

      menu.show();

      return true;
    }});
  }


  @Override
  public void onViewRecycled(final RecyclerView.ViewHolder holderWrapper) {
    // Only ad holders hold views and ads that need releasing.
    if (holderWrapper instanceof AdViewHolder) onAdViewHolderRecycled((AdViewHolder)holderWrapper);
  }

  /**
   * Detaches the view from the holder and destroys the ad cached under the holder's item id, which
   * is dropped from the cache so the next bind makes a new one.
   */
  private void onAdViewHolderRecycled(@NonNull final AdViewHolder holder) {
    holder.removeAllViews();

    // With stable ids, getItemId here is the id from binding (-2 × position), the same key the ad
    // was cached under.
    final AdView adView = adViewCache.remove(holder.getItemId());
    if (adView == null) return;

    // The listener is dropped first, so a late failure callback no longer swaps a fallback into
    // this recycled slot.
    adView.setEventListener(null);
    adView.destroy();
  }


  public void setAdsVisible(final boolean bannerAdsVisible) {
    // An unchanged value needs no refresh.
    if (this.bannerAdsVisible == bannerAdsVisible) return;

    // Toggling adds or removes every ad slot and shifts every position, hence a full refresh
    // rather than item notifications.
    this.bannerAdsVisible = bannerAdsVisible;

    /*
     * WARNING getItemCount() relies on a call to this.notifyXXX() !
     */
    notifyDataSetChanged();
  }


  @Override
  public synchronized void close() throws IOException {
    if (cursor != null) {
      cursor.close();
      cursor = null;
    }
  }

  public synchronized void changeCursor(final Cursor cursor) {
    final Cursor oldCursor = this.cursor;
    this.cursor = cursor;

    // A null cursor leaves the old column indexes as they were; they go unread because the count
    // drops to zero.
    if (cursor != null) {
      colRowId = cursor.getColumnIndex("_id");
      colChannelId = cursor.getColumnIndex("channel_id");
      colDisplayName = cursor.getColumnIndex("display_name");
      colFavorite = cursor.getColumnIndex("favorite");
      colLogoUri = cursor.getColumnIndex("logo_uri");
      colListenedTimes = cursor.getColumnIndex("listened_times");
      colRegionDisplayName = cursor.getColumnIndex(COLUMN_REGION_DISPLAY_NAME);
    }

    notifyDataSetChanged();

    /*
     * WARNING getItemCount() relies on a call to this.notifyXXX() *before* this!
     */
    if (oldCursor != null) oldCursor.close();
  }

  public Cursor getCursor() {
    return cursor;
  }

  public void setEventListener(final EventListener eventListener) {
    this.eventListener = eventListener;
  }

  public EventListener getEventListener() {
    return eventListener;
  }

  public void setPlayingChannelId(final long channelId) {
    // Only a real change refreshes, and the refresh is full because the old and new playing rows
    // are not tracked by position.
    if (playingChannelId == channelId) return;

    playingChannelId = channelId;

    /*
     * WARNING getItemCount() relies on a call to this.notifyXXX() !
     */
    notifyDataSetChanged();
  }

  /**
   * Read at each long click, so a change applies to rows already bound.
   */
  public void setItemLongClickMenuHandler(final ItemLongClickMenuHandler itemLongClickMenuHandler) {
    this.itemLongClickMenuHandler = itemLongClickMenuHandler;
  }


  // VIEW HOLDERS ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

  protected static final class SeparatorViewHolder extends RecyclerView.ViewHolder {

    /**
     * A separator holds no bound data; it fills the odd positions of a single-column list.
     */
    public static final int VIEW_TYPE_AND_LAYOUT_ID = R.layout.adapter__radio_channels__list_item__separator;

    public SeparatorViewHolder(final View itemView) {
      super(itemView);
    }

  }

  protected static final class RadioChannelViewHolder extends RecyclerView.ViewHolder {

    public static final int VIEW_TYPE_AND_LAYOUT_ID = R.layout.adapter__radio_channels__list_item__radio_channel;

    /**
     * A Fresco drawee, so setImageURI loads the logo URI through Fresco.
     */
    private final SimpleDraweeView imageThumbnail;
    private final TextView textTitle;
    private final TextView textSubTitle;
    /**
     * textPlayCount and imageFavorite may be null in layouts without them, and binding checks
     * both.
     */
    private final TextView textPlayCount;
    private final ImageView imageFavorite;
    private final ImageView imagePlayingEffect;

    public RadioChannelViewHolder(final View itemView) {
      super(itemView);

      textTitle = Views.findById(itemView, R.id.adapter__radio_channels__list_item__radio_channel__text__title);
      textSubTitle = Views.findById(itemView, R.id.adapter__radio_channels__list_item__radio_channel__text__sub_title);
      textPlayCount = Views.findById(itemView, R.id.adapter__radio_channels__list_item__radio_channel__text__play_count);
      imageFavorite = Views.findById(itemView, R.id.adapter__radio_channels__list_item__radio_channel__image__favorite);
      imagePlayingEffect = Views.findById(itemView, R.id.adapter__radio_channels__list_item__radio_channel__image__playing_effect);
      imageThumbnail = Views.findById(itemView, R.id.adapter__radio_channels__list_item__radio_channel__image__thumbnail);
    }

  }

}

/* EOF */
