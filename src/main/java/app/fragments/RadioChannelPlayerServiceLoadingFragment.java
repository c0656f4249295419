/*
 * Shows a non-cancellable loading message while it binds to RadioChannelPlayerService, and
 * dismisses itself once the service reports a settled state or a time limit passes. onCreate binds
 * and starts polling the limit on uiHandler. onServiceConnected stores the proxy and the
 * connection time and registers the event listener, whose callbacks post state checks back to
 * uiHandler. onDestroy clears uiHandler, unregisters the listener and unbinds, in that order.
 */
package app.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import app.R;
import app.services.RadioChannelPlayerService;
import app.services.RadioState;

import d.wls.IWakeLockService;
import d.wls.IWakeLockServiceEventListener;

public final class RadioChannelPlayerServiceLoadingFragment extends BaseFragment implements ServiceConnection {
	private static final String CLASSNAME = RadioChannelPlayerServiceLoadingFragment.class.getName();
	private static final int INTERNAL_MSG__DISMISS = 0;
	private static final int INTERNAL_MSG__CHECK_TTL_TO_DISMISS = 1;
	private static final long UI_HANDLER_TTL_CHECK_PERIOD = 300;
	public static final String DIALOG_TAG = "3e9a32a4-c0e6-42e6-a561-3d366f335d29";



	/**
	 * Shown under DIALOG_TAG; if show throws, the error is logged and null is returned instead of
	 * the fragment.
	 */
	public static <T extends RadioChannelPlayerServiceLoadingFragment> T showAsDialog(FragmentManager fragmentManager) {
		RadioChannelPlayerServiceLoadingFragment radioChannelPlayerServiceLoadingFragment =
				RadioChannelPlayerServiceLoadingFragment.newInstance();
		radioChannelPlayerServiceLoadingFragment.setShowsDialog(true);

		try {
			radioChannelPlayerServiceLoadingFragment.show(fragmentManager, RadioChannelPlayerServiceLoadingFragment.DIALOG_TAG);
		} catch (Throwable t) {
			Log.e("RUY::ui8#46-4.5.3", t.getMessage(), t);

			return null;
		}

		return (T) radioChannelPlayerServiceLoadingFragment;
	}

	public static <T extends RadioChannelPlayerServiceLoadingFragment> T newInstance() {
		// Not cancellable, so the dialog closes only through this class's own dismiss calls.
		RadioChannelPlayerServiceLoadingFragment fragment =
				new RadioChannelPlayerServiceLoadingFragment()
						.setCancellable(false)
						.setMessage(R.string.text__loading_please_wait_a_moment)
						.setOnDismissListener(Message.obtain(null, MSG_ON_DISMISS));

		return (T) fragment;
	}



	/**
	 * Null before connecting and again after onServiceDisconnected.
	 */
	private IWakeLockService radioChannelPlayerService;
	/**
	 * When the connection was made, so checkToDismiss can keep the dialog up for at least one
	 * second after it.
	 */
	private long serviceConnectionTime;
	/**
	 * Constructed with the fragment, so it uses the looper of the thread that creates the fragment
	 * and its startTime is the construction time, not the onCreate time.
	 */
	private final Handler uiHandler = new Handler() {
		private static final long MAX_TTL = 2000;
		private final long startTime = System.currentTimeMillis();

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case RadioChannelPlayerServiceLoadingFragment.INTERNAL_MSG__DISMISS:
					dismiss();
					break;
				case RadioChannelPlayerServiceLoadingFragment.INTERNAL_MSG__CHECK_TTL_TO_DISMISS:
					// The limit is checked every 300 ms from onCreate; e.g. with 50 ms between
					// construction and onCreate, checks fall at 350, 650 and so on, and the one at
					// 2150 ms is the first at or above 2000, so the dialog is dismissed then even
					// if the service never answered.
					if ((System.currentTimeMillis() - startTime) >= MAX_TTL) { // COMMENT: TTL hit
						dismiss();
					} else { // COMMENT: TTL not yet hit
						sendMessageDelayed(Message.obtain(this,
								RadioChannelPlayerServiceLoadingFragment.INTERNAL_MSG__CHECK_TTL_TO_DISMISS),
								RadioChannelPlayerServiceLoadingFragment.UI_HANDLER_TTL_CHECK_PERIOD);
					}
					break;
			}
		}
	};
	/**
	 * AIDL callbacks arrive on binder threads, so the checks are posted to uiHandler rather than
	 * run here.
	 */
	private final IWakeLockServiceEventListener radioChannelPlayerServiceEventListener = new IWakeLockServiceEventListener.Stub() {
		@Override
		public void onMessage(Message msg) throws RemoteException {
			switch (msg.what) {
				case RadioChannelPlayerService.MSG_PLAYER_STATE_CHANGE:
					checkPlayerStateToDismiss(msg.getData());
					break;
			}
		}

		@Override
		public void onStateChanged(int state) throws RemoteException {
			// A state change carries no bundle, so the current player state is fetched from the
			// service.
			checkPlayerStateToDismiss(
					radioChannelPlayerService.getBundleValue("PLAYER_STATE"));
		}

		private void checkPlayerStateToDismiss(Bundle playerState) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// Service state -2 defers to the radio state and -1 dismisses at once; any
						// other value leaves the dialog open.
						switch (radioChannelPlayerService.getServiceState()) {
							case -2:
								// A null bundle or a missing entry counts as unknown and
								// dismisses; connecting and buffering keep the dialog open.
								RadioState radioState = (RadioState) ((playerState != null) ?
										playerState.getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE) : null);
								if (radioState == null) { // COMMENT: unknown radio state
									checkToDismiss();
								} else {
									switch (radioState) {
										case RADIO_STATE_CONNECTING:
										case RADIO_STATE_BUFFERING:
											break;
										default: // COMMENT: radio state is known and not busy
											checkToDismiss();
									}
								}
								break;
							case -1:
								checkToDismiss();
								break;
						}
					} catch (Throwable t) {
						Log.e("RUY::ui8#46-4.5.3", t.getMessage(), t);
					}
				}

				private void checkToDismiss() {
					// E.g. an event 400 ms after connecting schedules a dismiss 600 ms later, and
					// events before it fires find it pending and add no second one; an event at
					// 1500 ms dismisses at once unless a dismiss is already pending.
					long timeElapsed = System.currentTimeMillis() - serviceConnectionTime;

					// keep the dialog shown for at least one second after connecting
					if (timeElapsed < 1000) {
						if (!uiHandler.hasMessages(RadioChannelPlayerServiceLoadingFragment.INTERNAL_MSG__DISMISS)) {
							uiHandler.sendMessageDelayed(Message.obtain(uiHandler,
									RadioChannelPlayerServiceLoadingFragment.INTERNAL_MSG__DISMISS), 1000 - timeElapsed);
						}
					} else {
						if (!uiHandler.hasMessages(RadioChannelPlayerServiceLoadingFragment.INTERNAL_MSG__DISMISS)) {
							dismiss();
						}
					}
				}
			});
		}
	};



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// BIND_AUTO_CREATE creates the service if needed; the binding is released in onDestroy.
		getContext().bindService(new Intent(getContext(), RadioChannelPlayerService.class),
				this, Context.BIND_AUTO_CREATE);

		// Starts the repeating time-limit check.
		uiHandler.sendMessageDelayed(Message.obtain(uiHandler, INTERNAL_MSG__CHECK_TTL_TO_DISMISS),
				RadioChannelPlayerServiceLoadingFragment.UI_HANDLER_TTL_CHECK_PERIOD);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated when the fragment is embedded or used for an alert dialog; a
		// plain dialog gets no content view.
		if (!(getShowsDialog() && !isUsedForAlertDialog(inflater))) {
			return inflater.inflate(R.layout.fragment__radio_channel_player_service_loading, container, false);
		}
		return null;
	}

	@Override
	public void onDestroy() {
		// Pending checks and dismisses of this instance end with it.
		uiHandler.removeCallbacksAndMessages(null);
		// The listener is removed as on a disconnect, so the service no longer calls into this
		// fragment.
		onServiceDisconnected(null);
		try {
			getContext().unbindService(this);
		} catch (Throwable t) {
			Log.e("RUY::ui8#46-4.5.3", t.getMessage(), t);
		}

		super.onDestroy();
	}



	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Recorded first so that checks triggered by the listener see this time.
		serviceConnectionTime = System.currentTimeMillis();

		radioChannelPlayerService = IWakeLockService.Stub.asInterface(service);
		try {
			// A failed registration is only logged; the time limit still dismisses the dialog.
			radioChannelPlayerService.registerEventListener(radioChannelPlayerServiceEventListener);
		} catch (Throwable t) {
			Log.e("RUY::ui8#46-4.5.3", t.getMessage(), t);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		try {
			// Also called from onDestroy with a null name; a failed unregister, including one on a
			// null proxy, is logged and the proxy is cleared anyway.
			radioChannelPlayerService.unregisterEventListener(radioChannelPlayerServiceEventListener);
		} catch (Throwable t) {
			Log.e("RUY::ui8#46-4.5.3", t.getMessage(), t);
		}

		radioChannelPlayerService = null;
	}
}
