/*
 * Shows a title, an image and a description on an optional background, all chosen through the
 * fragment's argument bundle under the EXTRA_ keys. onCreateView inflates the layout and keeps its
 * three views in fields, and onViewCreated then reads the arguments and fills those views. This
 * means onViewCreated relies on onCreateView having returned a view. The title and description
 * each accept either an Integer string resource id or a CharSequence.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.R;

import d.fad7.utils.Views;

public final class SimpleInfoFragment extends BaseFragment {
  private static final String CLASSNAME = SimpleInfoFragment.class.getName();

  /**
   * Prefixing each key with the full class name keeps these extras distinct from other keys in the
   * same bundle.
   */
  public static final String EXTRA_BACKGROUND_DRAWABLE_ID = CLASSNAME + ".BACKGROUND_DRAWABLE_ID";
  public static final String EXTRA_TITLE_TEXT = CLASSNAME + ".TITLE_TEXT";
  public static final String EXTRA_IMAGE_DRAWABLE_ID = CLASSNAME + ".IMAGE_DRAWABLE_ID";
  public static final String EXTRA_DESCRIPTION_TEXT = CLASSNAME + ".DESCRIPTION_TEXT";

  private TextView textTitle;
  private TextView textDescription;
  private ImageView image;

  @Override
  @Nullable
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // In dialog mode no view is made unless isUsedForAlertDialog accepts the inflater; with a null
    // view, onViewCreated is not called, so the fields stay unset.
    if (getShowsDialog() && !isUsedForAlertDialog(inflater))
      return null;

    final View view = inflater.inflate(R.layout.fragment__simple_info, container, false);

    textTitle = Views.findById(view, R.id.fragment__simple_info__text__title);
    textDescription = Views.findById(view, R.id.fragment__simple_info__text__description);
    image = Views.findById(view, R.id.fragment__simple_info__image);

    return view;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // getInt yields 0 for a missing key, so only a positive id changes the background.
    final int backgroundDrawableId = getArguments().getInt(EXTRA_BACKGROUND_DRAWABLE_ID);
    if (backgroundDrawableId > 0)
      view.setBackgroundResource(backgroundDrawableId);

    // An Integer value is treated as a string resource id and resolved with getString; any other
    // non-null value must be a CharSequence for the cast below.
    final Object titleAsIntegerResourceId = getArguments().get(EXTRA_TITLE_TEXT);
    if (titleAsIntegerResourceId == null)
      textTitle.setVisibility(View.GONE);
    else {
      final Object title = (titleAsIntegerResourceId instanceof Integer) ? getString((int) titleAsIntegerResourceId) : titleAsIntegerResourceId;
      textTitle.setText((CharSequence) title);
      textTitle.setVisibility(View.VISIBLE);
    }

    // As with the background, 0 from a missing key means no image.
    final int imageDrawableId = getArguments().getInt(EXTRA_IMAGE_DRAWABLE_ID);
    if (imageDrawableId > 0) {
      image.setImageResource(imageDrawableId);
      image.setVisibility(View.VISIBLE);
    } else
      image.setVisibility(View.INVISIBLE);

    // Follows the same rules as the title: null hides it, an Integer is a string resource, and
    // anything else is cast to CharSequence.
    final Object descriptionAsIntegerResourceId = getArguments().get(EXTRA_DESCRIPTION_TEXT);
    if (descriptionAsIntegerResourceId == null)
      textDescription.setVisibility(View.GONE);
    else {
      final Object description = (descriptionAsIntegerResourceId instanceof Integer) ? getString((int) descriptionAsIntegerResourceId) : descriptionAsIntegerResourceId;
      textDescription.setText((CharSequence) description);
      textDescription.setVisibility(View.VISIBLE);
    }
  }
}
