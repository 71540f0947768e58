package com.zenbevex.family;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the part of Android's system for the app under Robolectric, which records the services an
 * app starts and binds but runs none: it creates each service once, hands the bound ones' binders
 * to their clients, and runs every intent the app starts a service with, waiting for the
 * IntentServices' workers and for background tasks to finish. A service that stops itself is
 * destroyed, and the next intent for it creates it anew.
 */
public final class AndroidHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** Robolectric lists a bind among the started services; these binds start nothing */
    private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
    /**
     * Each run intent gets the next id. The ids are counted across all services, not per service.
     */
    private int startId;

    public AndroidHost() {
        // background tasks run as they are started, and post their results to the main thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Binders are registered before any activity is built, so a bind from an activity's setup
        // gets the live binder. This creates both services at once.
        bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        bindable(AudioService.class, new Intent(AudioService.ACTION_START, null, app, AudioService.class),
                new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class));
        // Matching is by FilterComparison, which ignores extras, so any started intent equal to
        // one of these in action and component is skipped, not only the bind.
        bindOnly.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
        bindOnly.add(new Intent.FilterComparison(new Intent(AudioService.ACTION_START, null, app, AudioService.class)));
    }

    private void bindable(Class<? extends Service> serviceClass, Intent... bindIntents) {
        Service service = service(serviceClass);
        for (Intent intent : bindIntents) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, serviceClass), service.onBind(intent));
        }
    }

    /** The app's one instance of a service, created at its first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // create() runs onCreate. The instance is kept so that binders and later starts reach
            // the same object.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /** Runs what the app has started until nothing more is started and the main thread is idle. */
    public void run() {
        // Idling first queues what the app posted before this call, such as a start made in an
        // activity's onCreate.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric records this bind as a start; it must not reach onStartCommand.
            if (bindOnly.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            try {
                // The intent must name its component; for an implicit intent getComponent() is
                // null and this throws.
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService) {
                    // IntentService hands the intent to a worker looper kept in the private field
                    // mServiceLooper. Idling that looper runs onHandleIntent now, before the stop
                    // check below.
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    ((ShadowPausedLooper) shadowOf((Looper) looper.get(service))).idle();
                }
                // Dropping a self-stopped service from the map makes the next intent for it create
                // a fresh instance.
                if (shadowOf(service).isStoppedBySelf()) {
                    service.onDestroy();
                    services.remove(service.getClass());
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // Idling again delivers results posted to the main thread, and these may start more
            // services that this loop then runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
