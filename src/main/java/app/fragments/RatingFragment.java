/*
 * Asks the user to rate the app in one of two layouts: yes, no and later buttons, or a rating bar
 * with ok and cancel. The layout comes from the arguments, else from a layout reference resource,
 * else YES_NO_LATER. Yes, or ok with at least 3.5 stars, opens the app's store page through
 * PlayStore, and every handled button then dismisses.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import app.R;
import app.utils.PlayStore;

import d.fad7.Fad7;
import d.fad7.Fad7Handler;
import d.fad7.utils.Views;
import d.res.Ru;

public final class RatingFragment extends BaseFragment implements Fad7Handler {
	private static final String ID = "46fbb47e-bd8f304f-eec9689a-871d3156.RatingFragment";
	/**
	 * Argument key for a Layout value; when absent, the layout is looked up from resources each
	 * time it is needed.
	 */
	public static final String EXTRA_LAYOUT = RatingFragment.ID + ".layout";



	public static enum Layout {
		YES_NO_LATER(R.layout.fragment__rating__yes_no_later),
		RATING_BAR(R.layout.fragment__rating__rating_bar),
		;

		/**
		 * Finds the layout that the resource reference points to, or {@link #YES_NO_LATER}.
		 */
		private static Layout loadFromResOrDefault(Context context) {
			try {
				for (Layout layout: Layout.values()) {
					// Constants are tried in declaration order, and the first whose layout
					// Ru.sameRes matches with the reference resource wins.
					if (Ru.sameRes(context, R.layout.ref__fragment__rating, layout.layoutId)) {
						return layout;
					}
				}
			} catch (Throwable t) {
				Log.e("RUY::ui8#46-4.5.3", t.getMessage(), t);
			}

			return Layout.YES_NO_LATER;
		}

		private final int layoutId;

		private Layout(int layoutId) {
			this.layoutId = layoutId;
		}
	}

	/**
	 * Set once in onCreate and used to inflate and wire the view.
	 */
	private Layout layout;
	/**
	 * Set only for RATING_BAR; stays null for YES_NO_LATER.
	 */
	private RatingBar ratingBar;
	/**
	 * Each button acts only when the layout reloaded through loadLayout matches it, so a button of
	 * the other layout does nothing.
	 */
	private final View.OnClickListener onClickListenerOfAllCmdViews = view -> {
				switch (view.getId()) {
					case R.id.cmd__yes:
						switch (loadLayout()) {
							case YES_NO_LATER:
								PlayStore.openAppPage(getContext());
								dismiss();
						}
						break;
					case R.id.cmd__no:
						switch (loadLayout()) {
							case YES_NO_LATER:
								dismiss();
						}
						break;
					case R.id.cmd__later:
						switch (loadLayout()) {
							case YES_NO_LATER:
								dismiss();
						}
						break;
					case R.id.cmd__ok:
						switch (loadLayout()) {
							case RATING_BAR:
								// E.g. 4 stars opens the store page and 3 does not; both dismiss,
								// as does a missing rating bar.
								if ((ratingBar != null) && (ratingBar.getRating() >= 3.5F)) {
									PlayStore.openAppPage(getContext());
								}
								dismiss();
						}
						break;
					case R.id.cmd__cancel:
						switch (loadLayout()) {
							case RATING_BAR:
								dismiss();
						}
						break;
				}
	};



	private Layout loadLayout() {
		// Read from the arguments on every call rather than cached, since the click listener calls
		// it too.
		Layout layout = (Layout) getArguments().getSerializable(RatingFragment.EXTRA_LAYOUT);

		return (layout == null) ? Layout.loadFromResOrDefault(getContext()) : layout;
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Dialog mode is set before super.onCreate runs.
		setShowsDialog(true);

		layout = loadLayout();
		switch (layout) {
			case RATING_BAR:
				// This fragment adds itself as a Fad7 handler only for the rating-bar layout.
				addFad7Handlers(this);
				break;
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getShowsDialog() && !Fad7.isUsedForAlertDialog(inflater)) {
			return null;
		}

		return inflater.inflate(layout.layoutId, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		switch (layout) {
			case YES_NO_LATER:
				// All three buttons must exist in the yes, no and later layout; a missing one
				// throws NullPointerException here.
				for (int cmdViewId: new int[] {R.id.cmd__yes, R.id.cmd__no, R.id.cmd__later}) {
					view.findViewById(cmdViewId).setOnClickListener(onClickListenerOfAllCmdViews);
				}
				break;
			case RATING_BAR:
				ratingBar = Views.findById(view, R.id.rating_bar);

				for (int cmdViewId: new int[] {R.id.cmd__ok, R.id.cmd__cancel}) {
					View cmdView = view.findViewById(cmdViewId);

					// Missing ok or cancel buttons are skipped.
					if (cmdView != null) {
						cmdView.setOnClickListener(onClickListenerOfAllCmdViews);
					}
				}
				break;
		}
	}

	@Override
	public void handleFad7Msg(Fad7 fad7, String fad7HandlerId, Message msg) {
		// Every message ends in dismiss; only the positive button with at least 3.5 stars first
		// opens the store page.
		switch (msg.what) {
			case MSG_POSITIVE_BUTTON_CLICKED:
				if ((ratingBar != null) && (ratingBar.getRating() >= 3.5F)) {
					PlayStore.openAppPage(getContext());
				}
				break;
		}

		dismiss();
	}

	@Override
	public String fad7HandlerId() {
		return RatingFragment.ID;
	}
}
