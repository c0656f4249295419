/*
 * Runs the app's services inside a Robolectric test by replacing the context's service calls. Each
 * override resolves the intent straight away to a component of the app's own package and updates
 * the static maps it needs. It then posts the remaining work to the main looper, so services are
 * created, commanded, bound and destroyed only when that looper runs its queue. running holds one
 * Running per live component, and connections maps each bound ServiceConnection to its component;
 * both are static, so every context shares them. destroyIfDone is the only path that removes a
 * service, and collectStoppedServices must be called for a stopSelf to take effect.
 */
package app.start;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the app's services, in place of Robolectric's recording of their starts and binds: a started
 * or bound service of the app is created, gets its start commands, hands bound clients the binder of its onBind, and
 * is destroyed once it is stopped and unbound, each step on the main thread as the system does it.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ServiceHost extends ShadowContextImpl {

    static final String TAG = "Host";

    /**
     * Live services by component, in creation order; an entry is put before the service's onCreate
     * and removed just before its onDestroy.
     */
    private static final Map<ComponentName, Running> running = new LinkedHashMap<>();
    /**
     * Latest component each connection was bound to; an entry stays after a bind that found
     * nothing to connect, so unbindService still accepts that connection.
     */
    private static final Map<ServiceConnection, ComponentName> connections = new HashMap<>();

    /**
     * A service that runs: its controller, whether it was started and how often, the binders it gave and its clients
     */
    private static final class Running {
        final ServiceController<? extends Service> controller;
        /**
         * One binder per distinct bind intent, compared with filterEquals, so a bind whose intent
         * differs only in extras reuses the entry; cleared when the last client leaves.
         */
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
        final Set<ServiceConnection> clients = new HashSet<>();
        /**
         * Set by a start command and cleared by stopService or by a stopSelf seen in
         * collectStoppedServices; while it is set, the service is not destroyed.
         */
        boolean started;
        /**
         * Start ids handed out so far, so commands get 1, 2, 3 and so on; a service created again
         * starts over at 1 because it gets a new Running.
         */
        int lastStartId;

        Running(final ServiceController<? extends Service> controller) {
            this.controller = controller;
        }
    }

    @Implementation
    @Override
    protected ComponentName startService(final Intent intent) {
        final ComponentName component = resolve(intent);
        if (component == null) return null;
        // A copy, so changes the caller makes to its intent after this call do not reach the
        // command that runs later.
        final Intent command = new Intent(intent);
        post(() -> {
            final Running service = create(component);
            service.started = true;
            Log.i(TAG, "service command: " + command);
            // Creates the service first if it is not running, then delivers the command with flags
            // 0 and the next start id.
            service.controller.withIntent(command).startCommand(0, ++service.lastStartId);
        });
        return component;
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(final Intent intent) {
        // Handled as a plain start; nothing here waits for or checks a startForeground call.
        return startService(intent);
    }

    @Implementation
    @Override
    protected boolean stopService(final Intent intent) {
        final ComponentName component = resolve(intent);
        // Only a service already in running counts: a start still queued on the main looper has no
        // entry yet, so a stop issued before the looper runs returns false and leaves that service
        // alone.
        if (component == null || !running.containsKey(component)) return false;
        post(() -> {
            final Running service = running.get(component);
            // The service may have been destroyed between the post and this step.
            if (service == null) return;
            service.started = false;
            destroyIfDone(component, service);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean bindService(final Intent intent, final ServiceConnection connection, final int flags) {
        final ComponentName component = resolve(intent);
        if (component == null) return false;
        final Intent binding = new Intent(intent);
        // Recorded at once so unbindService works even before the posted step runs; a later bind
        // of the same connection replaces the component.
        connections.put(connection, component);
        post(() -> {
            // Does nothing if the connection was unbound, or bound again with another
            // ComponentName object, before this step ran.
            if (connections.get(connection) != component) return;
            Running service = running.get(component);
            if (service == null) {
                // Without BIND_AUTO_CREATE, a bind to a service that is not running connects
                // nothing and never calls the connection back.
                if ((flags & Context.BIND_AUTO_CREATE) == 0) return;
                service = create(component);
            }
            final Running bound = service;
            bound.clients.add(connection);
            // onBind runs once per distinct intent; computeIfAbsent stores no null result, so
            // another bind with an intent whose onBind gave null calls onBind again.
            final IBinder binder = bound.binders.computeIfAbsent(new Intent.FilterComparison(binding),
                    key -> bound.controller.get().onBind(binding));
            Log.i(TAG, "service bound: " + component.getShortClassName() + " -> " + binder);
            if (binder != null) connection.onServiceConnected(component, binder);
            else connection.onNullBinding(component);
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(final ServiceConnection connection) {
        final ComponentName component = connections.remove(connection);
        // Thrown at once for a connection that was never bound or is already unbound.
        if (component == null) throw new IllegalArgumentException("Service not registered: " + connection);
        post(() -> {
            final Running service = running.get(component);
            // remove gives false when this connection never reached the service, for example after
            // a bind without BIND_AUTO_CREATE to a service that was not running.
            if (service == null || !service.clients.remove(connection)) return;
            // Only when the last client leaves does each distinct bind intent get onUnbind;
            // clearing the binders makes the next bind call onBind again.
            if (service.clients.isEmpty()) {
                for (final Intent.FilterComparison binding : service.binders.keySet()) {
                    service.controller.get().onUnbind(binding.getIntent());
                }
                service.binders.clear();
            }
            // Example: a started service with one client stays after stopService and is destroyed
            // here once that client unbinds.
            destroyIfDone(component, service);
        });
    }

    /**
     * Ends the services that stopped themselves and that no client holds
     */
    static void collectStoppedServices() {
        // Iterates a copy because destroyIfDone removes entries from running; this runs at once,
        // not through the main looper.
        for (final Map.Entry<ComponentName, Running> entry : new ArrayList<>(running.entrySet())) {
            final Running service = entry.getValue();
            final ShadowService shadow = shadowOf(service.controller.get());
            // Only a started service is affected; a service that is only bound stays while it has
            // clients.
            if (service.started && shadow.isStoppedBySelf()) {
                service.started = false;
                destroyIfDone(entry.getKey(), service);
            }
        }
    }

    private static Running create(final ComponentName component) {
        Running service = running.get(component);
        if (service == null) {
            final Class<? extends Service> serviceClass;
            try {
                // asSubclass throws ClassCastException if the named class is not a Service; a
                // class that cannot be found becomes an IllegalStateException.
                serviceClass = Class.forName(component.getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            Log.i(TAG, "service created: " + component.getShortClassName());
            // Known before its onCreate runs, which may run what is queued on the main thread.
            service = new Running(Robolectric.buildService(serviceClass));
            running.put(component, service);
            service.controller.create();
        }
        return service;
    }

    private static void destroyIfDone(final ComponentName component, final Running service) {
        // A start and any single client each keep the service alive.
        if (service.started || !service.clients.isEmpty()) return;
        running.remove(component);
        Log.i(TAG, "service destroyed: " + component.getShortClassName());
        service.controller.destroy();
    }

    /**
     * @return the app's service that the intent names, or {@code null} for another app's
     */
    private static ComponentName resolve(final Intent intent) {
        // An explicit component is used as is; otherwise the package manager resolves the intent,
        // and an intent it cannot resolve or that names another package gives null.
        ComponentName component = intent.getComponent();
        if (component == null) {
            final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
            if (info != null) component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            Log.w(TAG, "no service of the app: " + intent);
            return null;
        }
        return component;
    }

    private static void post(final Runnable step) {
        // Steps reach the main looper in call order and run when it processes its queue, even when
        // the caller is already on the main thread.
        new Handler(Looper.getMainLooper()).post(step);
    }
}
