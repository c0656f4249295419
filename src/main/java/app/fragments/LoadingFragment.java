/*
 * Shows a non-cancellable loading dialog with a message and can tie its lifetime to a wake lock
 * service. showAsDialog packs the message and the optional service class into arguments and shows
 * the fragment. onCreate binds to that class, onServiceConnected registers an event listener, and
 * a state of -1 reported to that listener dismisses the dialog. onDestroy unregisters the listener
 * and unbinds in that order. Listener callbacks may arrive off the main thread, so dismissal is
 * posted to uiHandler, which uses the looper of the thread that constructs the fragment.
 */
package app.fragments;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.R;

import d.fad7.utils.Views;
import d.wls.IWakeLockService;
import d.wls.IWakeLockServiceEventListener;
import d.wls.WakeLockService;

public final class LoadingFragment extends BaseFragment implements ServiceConnection {
    public static final String DIALOG_TAG = "1fdfbaad-266e-4216-811d-b6963fb4c919";
    private static final String CLASSNAME = LoadingFragment.class.getName();
    public static final String EXTRA_MESSAGE = CLASSNAME + ".MESSAGE";
    public static final String EXTRA_WAKE_LOCK_SERVICE_CLASS = CLASSNAME + ".WAKE_LOCK_SERVICE_CLASS";

    private final Handler uiHandler = new Handler();
    private IWakeLockService wakeLockService;
    private TextView textMsg;
    private final IWakeLockServiceEventListener wakeLockServiceEventListener = new IWakeLockServiceEventListener.Stub() {
        @Override
        public void onStateChanged(int state) {
            // Only state -1 ends the dialog; every other state is ignored.
            if (state == -1) {
                uiHandler.post(() -> {
                    // The posted task may run after the fragment has been removed or detached, so
                    // dismissal is skipped then.
                    if (isAdded() || isResumed()) {
                        if (!isRemoving() && !isDetached()) {
                            try {
                                // The state-loss variant still dismisses after the host has saved
                                // its state, where a plain dismiss would throw.
                                dismissAllowingStateLoss();
                            } catch (Throwable e) {
                                Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onMessage(final Message message) {
            // not implemented
        }
    };

    /**
     * The cast to T is unchecked. Null is returned when show throws, so callers must check the
     * result.
     */
    public static <T extends LoadingFragment> T showAsDialog(FragmentManager fragmentManager, final CharSequence text, Class<? extends WakeLockService> wakeLockServiceClass) {
        LoadingFragment fragment = new LoadingFragment().setCancellable(false);
        Bundle args = new Bundle();
        args.putCharSequence(EXTRA_MESSAGE, text);
        args.putSerializable(EXTRA_WAKE_LOCK_SERVICE_CLASS, wakeLockServiceClass);
        fragment.setArguments(args);

        fragment.setMessage(null);
        fragment.setShowsDialog(true);
        try {
            fragment.show(fragmentManager, DIALOG_TAG);
            return (T) fragment;
        } catch (Throwable e) {
            Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when no service class was passed, in which case nothing is bound and onDestroy
        // skips unbinding.
        Class<? extends WakeLockService> serviceClass = (Class) getArguments().getSerializable(EXTRA_WAKE_LOCK_SERVICE_CLASS);
        if (serviceClass != null) {
            // BIND_AUTO_CREATE starts the service if needed; registration waits until
            // onServiceConnected.
            getContext().bindService(new Intent(getContext(), serviceClass), this, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When shown as a plain dialog, no content view is inflated and textMsg stays null.
        if (getShowsDialog() && !isUsedForAlertDialog(inflater)) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment__loading, container, false);
        textMsg = Views.findById(view, R.id.text__message);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Object msg = getArguments().get(EXTRA_MESSAGE);
        if (msg != null) {
            // An Integer stored under the message key is treated as a string resource id and
            // resolved here.
            if (msg instanceof Integer) {
                msg = getString((Integer) msg);
            }
            textMsg.setText((CharSequence) msg);
        }
    }

    @Override
    public void onDestroy() {
        // The listener is removed as on a disconnect, so the service no longer calls into this
        // fragment.
        onServiceDisconnected(null);
        try {
            // Unbinding uses the same condition as binding in onCreate, and any error from
            // unbindService is only logged.
            if (getArguments().getSerializable(EXTRA_WAKE_LOCK_SERVICE_CLASS) != null) {
                getContext().unbindService(this);
            }
        } catch (Throwable e) {
            Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
        }
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // asInterface wraps the binder, returning a local object in-process or a proxy across
        // processes.
        wakeLockService = IWakeLockService.Stub.asInterface(service);
        try {
            wakeLockService.registerEventListener(wakeLockServiceEventListener);
        } catch (Throwable e) {
            Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        try {
            if (wakeLockService != null) {
                wakeLockService.unregisterEventListener(wakeLockServiceEventListener);
            }
        } catch (Throwable e) {
            Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
        }
        // Clearing the reference makes a second call from onDestroy skip unregistering.
        wakeLockService = null;
    }
}
