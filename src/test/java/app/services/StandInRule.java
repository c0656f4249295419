package app.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import d.wls.IWakeLockService;
import d.wls.WakeLockService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import radiowebservice.StandIn;

/**
 * Runs the radio web service stand-in on free local ports, with the settings that point the app's clients at it,
 * and plays the host's part for the services that the app starts: each command runs in its service to its end.
 */
public final class StandInRule extends ExternalResource {
    /**
     * A path relative to the working directory: the tests must run from the project root.
     */
    public final StandIn standIn = new StandIn(new File("stubs/radio-web-service"));
    /**
     * One instance per service class, reused for every later command, as a host keeps a started
     * service alive.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();

    @Override
    protected void before() throws Throwable {
        // Port 0 lets the system pick free ports; the properties below name the ports actually
        // taken.
        standIn.start(0, 0);
        System.setProperty(RadioWebService.PROPERTY_LOCAL_HTTP_ADDRESS, "127.0.0.1:" + standIn.httpPort());
        System.setProperty(RadioWebService.PROPERTY_LOCAL_API3_ADDRESS, "127.0.0.1:" + standIn.api3Port());
    }

    @Override
    protected void after() {
        try {
            standIn.stop();
        } catch (Exception ignored) {
            // stopped by the test
        }
        // Cleared so no later test points its clients at ports that are closed.
        System.clearProperty(RadioWebService.PROPERTY_LOCAL_HTTP_ADDRESS);
        System.clearProperty(RadioWebService.PROPERTY_LOCAL_API3_ADDRESS);
    }

    /** Runs the services that the app started, and those that they start in turn, each command to its end. */
    public void runStartedServices() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The started-service queue is read again on every turn, so services started by the ones
        // run here also run.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            final Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = services.get(serviceClass);
            if (service == null) services.put(serviceClass, service = Robolectric.buildService(serviceClass).create().get());
            // Every command gets flags 0 and start id 1.
            service.onStartCommand(intent, 0, 1);
            // Only a WakeLockService is waited on; any other service's command counts as done when
            // onStartCommand returns.
            if (!(service instanceof WakeLockService)) continue;
            final IWakeLockService binder = IWakeLockService.Stub.asInterface(service.onBind(intent));
            // Polls for up to 20 s until the binder reports state -1, which is taken as no command
            // running.
            final long end = System.currentTimeMillis() + 20000;
            while (binder.getServiceState() != -1 && System.currentTimeMillis() < end) Thread.sleep(10);
            assertTrue("command still running: " + intent, binder.getServiceState() == -1);
        }
    }

    /** Waits for the stand-in to record that many reports (API-3 reports are sent without waiting for a reply). */
    public List<String> awaitReports(final int count) throws InterruptedException {
        // After 5 s it returns whatever has arrived, so a shortfall shows in the caller's
        // assertEquals.
        final long end = System.currentTimeMillis() + 5000;
        while (standIn.reports().size() < count && System.currentTimeMillis() < end) Thread.sleep(10);
        return standIn.reports();
    }
}
