/*
 * Builds the subscription screen by inflating its layout and applying asset fonts to the logo
 * title and the two icon titles. Each font applies only when its string resource names a font that
 * loads. Both the buy and return commands share one click listener that dispatches on the view id.
 * Return dismisses the fragment. Buy calls purchaseProVersion, and any Throwable from that call is
 * logged and reported with a short toast. onActivityResult maps the request code through
 * RequestCode.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.R;
import app.utils.Assets;

import d.fad7.utils.Views;
import d.wls.ToastsService;

public final class SubscriptionFragment extends BaseFragment {
  /**
   * A fixed prefix joined with the simple class name; here it only prefixes the log line in
   * onActivityResult.
   */
  private static final String ID = "6250e51b-c444b4cf-a04057f1-d32c9b4f" + "." + SubscriptionFragment.class.getSimpleName();

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  @Nullable
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment__subscription, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    final Context context = getContext();

    // An empty resource value, or a font that Assets cannot load (null), leaves the view's default
    // typeface in place.
    String assetFont = getString(R.string.fragment__subscription__logo__title__asset_font);
    if (!TextUtils.isEmpty(assetFont)) {
      final Typeface typeface = Assets.getTypeface(context, assetFont);
      if (typeface != null) {
        final TextView view__text__logo__title = Views.findById(view, R.id.text__logo__title);
        view__text__logo__title.setTypeface(typeface);
      }
    }

    // One font serves both the timer and no-ads icon titles.
    assetFont = getString(R.string.fragment__subscription__icon__title__asset_font);
    if (!TextUtils.isEmpty(assetFont)) {
      final Typeface typeface = Assets.getTypeface(context, assetFont);
      if (typeface != null) {
        final TextView[] views = {
            Views.findById(view, R.id.text__icon__timer__title),
            Views.findById(view, R.id.text__icon__no_ads__title)
        };
        for (int i = 0; i < views.length; i++) {
          final TextView textView = views[i];
          textView.setTypeface(typeface);
        }
      }
    }

    // Each command view is looked up in the inflated layout and given the same listener, so the
    // listener must tell them apart by id.
    for (int cmdId : new int[] {R.id.cmd__buy, R.id.cmd__return}) {
      final View cmd = view.findViewById(cmdId);
      cmd.setOnClickListener(onClickListenerOfCmdViews);
    }
  }

  private final View.OnClickListener onClickListenerOfCmdViews = (View view) -> {
    // Ids other than the two commands fall through the switch and do nothing.
    switch (view.getId()) {
      case R.id.cmd__return:
        dismiss();
        break;
      case R.id.cmd__buy:
        final Context context = getContext();
        // Catching Throwable turns any failure of the purchase call into a log entry and a toast,
        // instead of letting it escape the click handler.
        try {
          purchaseProVersion(context);
        } catch (Throwable ex) {
          Log.e("RUY::ui8#46-4.5.3", ex.getMessage(), ex);
          ToastsService.toastShort(context, R.string.msg__unknown_error_try_again);
        }
        break;
    }
  };

  private synchronized void purchaseProVersion(@NonNull Context context) {
    throw new RuntimeException("Not yet implemented");
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    Log.d("RUY::ui8#46-4.5.3", ID + "::onActivityResult() -> requestCode=" + requestCode + " resultCode=" + resultCode);

    final Context context = getContext();

    // tryFrom never returns null, because unknown codes become NONE, so the switch always gets a
    // constant.
    switch (RequestCode.tryFrom(requestCode)) {
      case PURCHASE_PRO_VERSION:
        break;
      case NONE:
      default:
        break;
    }
  }

  /** Used only by onActivityResult method. */
  enum RequestCode {
    PURCHASE_PRO_VERSION, NONE;

    /**
     * The code is the ordinal, so PURCHASE_PRO_VERSION is 0 and NONE is 1; reordering the
     * constants changes the codes.
     */
    private int code() {
      return ordinal();
    }

    /**
     * Scans all constants for a matching code: 0 gives PURCHASE_PRO_VERSION, 1 gives NONE, and an
     * unmatched value such as 7 also gives NONE.
     */
    private static RequestCode tryFrom(int requestCode) {
      for (RequestCode rc : RequestCode.values()) if (rc.code() == requestCode) return rc;
      return NONE;
    }
  }
}
