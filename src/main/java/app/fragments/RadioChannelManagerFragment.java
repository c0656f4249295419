/*
 * Hosts a child container that shows either a list of radio regions or the channels of one region,
 * and relays clicks from those children to listeners the caller stored as Message templates in
 * this fragment's arguments. Children are built with a task id and this fragment as their handler,
 * so the events they send come back through handleFad7Msg, where the task id picks the child and
 * msg.what picks the event. Choosing a region swaps in the channels list on the child back stack
 * and records the region id in AppSettings and in this fragment's settings. A fresh creation
 * reopens that region, and a back press on the first tab clears it and pops back to the regions
 * list.
 */
package app.fragments;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.R;
import app.utils.AppSettings;

import d.ads.admob.DSize;
import d.fad7.Fad7;
import d.fad7.Fad7Handler;

public final class RadioChannelManagerFragment extends AdsFragment implements Fad7Handler {
	private static final String CLASSNAME = RadioChannelManagerFragment.class.getName();
	/**
	 * Serves as the handler id and as the prefix of both task ids; the task id is what tells the
	 * two children apart, since their message codes overlap.
	 */
	private static final String ID = "d5df1606-1600-4b8c-9a32-46607cd63e77.RadioChannelManagerFragment";
	private static final String TASK_ID_RADIO_REGIONS = ID + ".RADIO_REGIONS";
	private static final String TASK_ID_RADIO_CHANNELS = ID + ".RADIO_CHANNELS";
	/**
	 * Both soft-input codes are 1 and both click codes are 0, so handleFad7Msg switches on the
	 * task id first and reads msg.what only inside that branch.
	 */
	private static final int MSG_RADIO_REGIONS_FRAGMENT_SOFT_INPUT_VISIBILITY_CHANGED = 1;
	private static final int MSG_RADIO_CHANNELS_FRAGMENT_SOFT_INPUT_VISIBILITY_CHANGED = 1;
	/**
	 * Settings key for the region whose channels were last shown; -1 means none.
	 */
	private static final String KEY_LAST_SELECTED_RADIO_REGION_ID = CLASSNAME
			+ ".LAST_SELECTED_RADIO_REGION_ID";

	// arguments
	// 1. on radio-channel-click-listener
	private static final int MSG_RADIO_CHANNEL_CLICKED = 0;
	/**
	 * Key under which the clicked channel id is put in the data of the message sent to the channel
	 * listener.
	 */
	public static final String EXTRA_RADIO_CHANNEL_ID = CLASSNAME + ".RADIO_CHANNEL_ID";
	/**
	 * Argument key for the channel listener template; a copy of it, with fresh data, is sent for
	 * each channel click.
	 */
	private static final String EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER = CLASSNAME
			+ ".ON_RADIO_CHANNEL_CLICKED_LISTENER";
	// 2. on radio-region-click-listener
	private static final int MSG_RADIO_REGION_CLICKED = 0;
	/**
	 * Keys for the region id and name in the data of the message sent to the region listener.
	 */
	public static final String EXTRA_RADIO_REGION_ID = CLASSNAME + ".RADIO_REGION_ID";
	public static final String EXTRA_RADIO_REGION_NAME = CLASSNAME + ".RADIO_REGION_NAME";
	private static final String EXTRA_ON_RADIO_REGION_CLICK_LISTENER = CLASSNAME
			+ ".ON_RADIO_REGION_CLICK_LISTENER";



	/**
	 * @param <T>
	 * @param onRadioChannelClickListener optional
	 */
	public <T extends RadioChannelManagerFragment> T setOnRadioChannelClickedListener(
			Message onRadioChannelClickListener) {
		// A non-null template is stored in the arguments and a null one removes the entry, so no
		// channel message is sent; getArguments() must already be non-null when this is called.
		if (onRadioChannelClickListener != null) {
			getArguments().putParcelable(EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER,
					onRadioChannelClickListener);
		} else {
			getArguments().remove(EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER);
		}

		// Unchecked cast for call chaining; as the class is final, T can only usefully be
		// RadioChannelManagerFragment itself.
		return (T) this;
	}

	/**
	 * @param <T>
	 * @param onRadioRegionClickListener optional
	 */
	public <T extends RadioChannelManagerFragment> T setOnRadioRegionClickedListener(
			Message onRadioRegionClickListener) {
		// Same storage rule as the channel listener: null clears the entry, so region clicks still
		// switch to the channels list but notify no one.
		if (onRadioRegionClickListener != null) {
			getArguments().putParcelable(EXTRA_ON_RADIO_REGION_CLICK_LISTENER,
					onRadioRegionClickListener);
		} else {
			getArguments().remove(EXTRA_ON_RADIO_REGION_CLICK_LISTENER);
		}

		return (T) this;
	}



	@Override
	protected Object getSettingsId() {
		return RadioChannelManagerFragment.CLASSNAME + "." + RadioChannelManagerFragment.ID;
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The adaptive banner size goes into the arguments before super.onCreate, so it is already
		// there when the superclass's onCreate runs.
		getArguments().putSerializable("bba001a9-1af41659-e869b2b1-df4ea86b.AdsFragment.d_size", DSize.ADAPTIVE);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment__radio_channel_manager, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Children are only added on a first creation; after a recreation the child fragment
		// manager restores the children it had.
		if (savedInstanceState == null) {
			// When this resource flag is set the regions list is skipped: channels are shown for
			// region id -1 and kept off the back stack, so onBackPressed finds nothing to pop and
			// defers to the superclass.
			if (getResources().getBoolean(R.bool.fragment__radio_channel_manager__show_channels_only)) {
				switchToRadioChannelsFragment(-1L, false);
			} else {
				// The regions list reports clicks with what 0 and soft-input changes with what 1,
				// tagged with TASK_ID_RADIO_REGIONS and delivered to this fragment as a registered
				// handler.
				RadioRegionsFragment radioRegionsFragment =
						new RadioRegionsFragment()
								.setOnRegionClickedListener(Message.obtain(null, MSG_RADIO_REGION_CLICKED))
								.setTaskId(RadioChannelManagerFragment.TASK_ID_RADIO_REGIONS)
								.addFad7Handlers(this);
				radioRegionsFragment.getArguments().putParcelable("29ba9f8b-ae64c625-bf499767-c8f54dfc.RadioRegionsFragment.ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER",
						Message.obtain(null, MSG_RADIO_REGIONS_FRAGMENT_SOFT_INPUT_VISIBILITY_CHANGED));
				// The inherited EXTRA_INDEX is passed down to the child, -1 when this fragment has
				// none.
				radioRegionsFragment.getArguments().putInt(EXTRA_INDEX, getArguments().getInt(EXTRA_INDEX, -1));

				// Replaced without a back stack entry, so the regions list is the bottom of the
				// child stack that back presses return to.
				getChildFragmentManager()
					.beginTransaction()
						.replace(R.id.fragment__radio_channel_manager__sub_fragment, radioRegionsFragment)
					.commit();

				// reopen the channels of the region that was selected last
				long radioRegionId = getSettings().getLong(RadioChannelManagerFragment.KEY_LAST_SELECTED_RADIO_REGION_ID, -1L);
				// A stored region reopens its channels on top of the regions list. The key is
				// removed first and switchToRadioChannelsFragment stores the id again only if its
				// transaction succeeds; e.g. a stored 42 leads to the channels of 42 on the back
				// stack and 42 stored again, while a failed transaction leaves nothing stored.
				if (radioRegionId != -1L) {
					getSettings().remove(RadioChannelManagerFragment.KEY_LAST_SELECTED_RADIO_REGION_ID);

					switchToRadioChannelsFragment(radioRegionId, true);
				}
			}
		}
	}

	@Override
	public void handleFad7Msg(Fad7 fad7, String taskId, Message msg) {
		// Messages without a task id cannot be matched to a child and are ignored.
		if (taskId == null) {
			return;
		}
		switch (taskId) {
			case RadioChannelManagerFragment.TASK_ID_RADIO_REGIONS:
				switch (msg.what) {
					case MSG_RADIO_REGIONS_FRAGMENT_SOFT_INPUT_VISIBILITY_CHANGED:
						// Banner ads are shown when arg1 is 0 and hidden for any other value.
						showBannerAdContainer(msg.arg1 == 0);
						break;
					case RadioChannelManagerFragment.MSG_RADIO_REGION_CLICKED:
						// BEGIN: handling regionId
						long radioRegionId = msg.getData().getLong("29ba9f8b-ae64c625-bf499767-c8f54dfc.RadioRegionsFragment.REGION_ID");
						CharSequence radioRegionName = msg.getData().getCharSequence("29ba9f8b-ae64c625-bf499767-c8f54dfc.RadioRegionsFragment.REGION_NAME");
						// BEGIN: switching to channels fragment
						switchToRadioChannelsFragment(radioRegionId, true);

						// The stored template is copied by cloneMessage; a null result skips the
						// callback, while the switch above has already happened.
						Message onRadioRegionClickListener = cloneMessage(EXTRA_ON_RADIO_REGION_CLICK_LISTENER);
						if (onRadioRegionClickListener != null) {
							Bundle onRadioRegionClickListenerArgs = new Bundle();
							onRadioRegionClickListenerArgs.putLong(EXTRA_RADIO_REGION_ID, radioRegionId);
							onRadioRegionClickListenerArgs.putCharSequence(EXTRA_RADIO_REGION_NAME, radioRegionName);
							// The copy's data is replaced with the region id and name under this
							// class's public keys, so the listener needs none of the child's keys.
							onRadioRegionClickListener.setData(onRadioRegionClickListenerArgs);
							sendMsg(onRadioRegionClickListener);
						}
						break;
				}
				break;
			case RadioChannelManagerFragment.TASK_ID_RADIO_CHANNELS:
				switch (msg.what) {
					case MSG_RADIO_CHANNELS_FRAGMENT_SOFT_INPUT_VISIBILITY_CHANGED:
						showBannerAdContainer(msg.arg1 == 0);
						break;
					case RadioChannelManagerFragment.MSG_RADIO_CHANNEL_CLICKED:
						// Only the channel id is forwarded, moved from the child's key to
						// EXTRA_RADIO_CHANNEL_ID; 0 if the child sent none.
						Message onRadioChannelClickedListener = cloneMessage(
								EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER);
						if (onRadioChannelClickedListener != null) {
							Bundle args = new Bundle();
							args.putLong(EXTRA_RADIO_CHANNEL_ID,
									msg.getData().getLong("aa256778-77c8c385-72dfe1ec-217c4293.CHANNEL_ID"));
							onRadioChannelClickedListener.setData(args);
							sendMsg(onRadioChannelClickedListener);
						}
						break;
				}
				break;
		}
	}

	@Override
	public String fad7HandlerId() {
		return RadioChannelManagerFragment.ID;
	}

	@Override
	public boolean onBackPressed() {
		FragmentActivity activity = getActivity();
		// The tab index comes from the hosting activity's intent; -1 when there is no activity or
		// no extra, which skips the handling below.
		int currentTabIndex = (activity == null) ? -1
				: activity.getIntent().getIntExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.PARENT_ACTIVITY.CURRENT_TAB_INDEX", -1);

		// Back is intercepted only on tab 0 while this fragment is added, attached, not being
		// removed and resumed.
		if ((currentTabIndex == 0)
				&& isAdded()
				&& !isDetached()
				&& !isRemoving()
				&& isResumed()) {
			// Clearing the stored region in both places means a later fresh creation starts on the
			// regions list, even when nothing is popped. E.g. after one region click the count is
			// 1, the pop returns to the regions list and true is returned; the next back finds 0
			// entries and falls through to the superclass.
			AppSettings.setUserLastWorkingRadioRegionId(getContext(), -1L);
			getSettings().putLong(RadioChannelManagerFragment.KEY_LAST_SELECTED_RADIO_REGION_ID, -1L);

			FragmentManager fragmentManager = getChildFragmentManager();
			if (fragmentManager != null) {
				if (fragmentManager.getBackStackEntryCount() > 0) {
					fragmentManager.popBackStack();

					return true;
				}
			}
		}

		return super.onBackPressed();
	}

	/**
	 * @param indicatingLastSelectedRadioRegion whether the transaction is added to the back stack
	 */
	private void switchToRadioChannelsFragment(long radioRegionId, boolean indicatingLastSelectedRadioRegion) {
		// Builds a channels list for the region that reports clicks with what 0 and soft-input
		// changes with what 1 under TASK_ID_RADIO_CHANNELS to this fragment.
		RadioChannelsFragment radioChannelsFragment =
				new RadioChannelsFragment()
						.setRegionId(radioRegionId)
						.setOnRadioChannelClickedListener(Message.obtain(null, MSG_RADIO_CHANNEL_CLICKED))
						.setTaskId(RadioChannelManagerFragment.TASK_ID_RADIO_CHANNELS)
						.addFad7Handlers(this);
		radioChannelsFragment.getArguments().putInt(EXTRA_INDEX, getArguments().getInt(EXTRA_INDEX, -1));
		radioChannelsFragment.getArguments().putParcelable("aa256778-77c8c385-72dfe1ec-217c4293.ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER",
				Message.obtain(null, MSG_RADIO_CHANNELS_FRAGMENT_SOFT_INPUT_VISIBILITY_CHANGED));

		// A failing transaction is logged and the method returns before saving, so the stored
		// region keeps its earlier value.
		try {
			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

			if (indicatingLastSelectedRadioRegion) {
				// A back stack entry is added only for region picks, so a back press pops to the
				// regions list; the channels-only start adds none.
				fragmentTransaction.addToBackStack(null);
			}

			fragmentTransaction.replace(R.id.fragment__radio_channel_manager__sub_fragment, radioChannelsFragment).commit();
		} catch (Throwable t) {
			Log.e("RUY::ui8#46-4.5.3", t.getMessage(), t);

			return;
		}

		// The region becomes the last working one only after the commit, in AppSettings and in
		// this fragment's settings, which onActivityCreated reads on the next fresh creation.
		AppSettings.setUserLastWorkingRadioRegionId(getContext(), radioRegionId);
		getSettings().putLong(RadioChannelManagerFragment.KEY_LAST_SELECTED_RADIO_REGION_ID, radioRegionId);
	}
}
