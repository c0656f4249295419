/*
 * Wraps a list row whose container shows one ad's view at a time, horizontally centered. Before
 * adding the view, it detaches that view from any earlier parent and clears the container, so one
 * ad view can move between holders.
 */
package app.adapters;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.R;

import d.fad7.utils.Views;

import dla.ads.AdView;

public final class AdViewHolder extends RecyclerView.ViewHolder {

  public static final int VIEW_TYPE_AND_LAYOUT_ID = R.layout.ad_view_container;

  private final ViewGroup adViewContainer;

  public AdViewHolder(@NonNull final View itemView) {
    super(itemView);
    adViewContainer = Views.findById(itemView, R.id.ad_view_container);
  }

  public void removeAllViews() {
    adViewContainer.removeAllViews();
  }

  public void showBannerAd(@NonNull final AdView adView) {
    final View v = adView.getView();
    if (v == null) return;

    synchronized (adViewContainer) {
      // Returns early when the container already holds exactly this view, so rebinding the same ad
      // does not detach and re-add it.
      if (adViewContainer.getChildCount() == 1 && adViewContainer.getChildAt(0) == v) return;

      // A View can have only one parent and addView fails on a view that still has one, so it is
      // first taken out of wherever it sits now.
      final ViewParent parent = v.getParent();
      if (parent instanceof ViewGroup) ((ViewGroup)parent).removeView(v);
      adViewContainer.removeAllViews();

      // Any width other than WRAP_CONTENT makes the ad fill the row, while WRAP_CONTENT keeps it
      // at its own size.
      final int width = adView.getWidth() != ViewGroup.LayoutParams.WRAP_CONTENT?
          LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT;
      final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
      lp.gravity = Gravity.CENTER_HORIZONTAL;

      adViewContainer.addView(v, lp);
    }
  }

}

/* EOF */
