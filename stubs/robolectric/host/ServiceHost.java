/*
 * Robolectric shadow of the host: plays Android's part for services. Robolectric by itself only records
 * the intents of startService/bindService; here a started or bound service is created once (onCreate), its
 * onStartCommand runs for each start and a binding gets the binder of its onBind, all on the main looper,
 * as Android would deliver them. Every process of the app shares this one JVM.
 */
package host;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceHost extends ShadowContextImpl {
    private static final Map<String, Service> SERVICES = new HashMap<>();
    private static int startId;

    /** The running instance of the service class, or null. */
    public static Service running(Class<? extends Service> cls) {
        return SERVICES.get(cls.getName());
    }

    private static Service service(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = SERVICES.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            SERVICES.put(name, service);
        }
        return service;
    }

    /**
     * After each test the app's process ends, as between two runs on a device: its screens and services
     * are taken down, so none of them is left listening to the next test's app (called by HostReset).
     */
    public static void reset() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        for (Stage stage : new Stage[] {Stage.RESUMED, Stage.PAUSED, Stage.STARTED, Stage.RESTARTED, Stage.STOPPED, Stage.CREATED}) {
            for (Activity activity : monitor.getActivitiesInStage(stage)) {
                try {
                    if (stage == Stage.RESUMED) {
                        instrumentation.callActivityOnPause(activity);
                    }
                    if (stage != Stage.STOPPED && stage != Stage.CREATED) {
                        instrumentation.callActivityOnStop(activity);
                    }
                    instrumentation.callActivityOnDestroy(activity);
                } catch (RuntimeException e) {
                    System.out.println("host: " + activity + " ended with " + e);
                }
            }
        }
        for (Service service : SERVICES.values()) {
            try {
                service.onDestroy();
            } catch (RuntimeException e) {
                System.out.println("host: " + service + " ended with " + e);
            }
        }
        SERVICES.clear();
        startId = 0;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Implementation
    protected ComponentName startService(final Intent intent) {
        final Service service = service(intent);
        final int id = ++startId;
        post(new Runnable() {
            @Override
            public void run() {
                service.onStartCommand(intent, 0, id);
            }
        });
        return intent.getComponent();
    }

    @Implementation
    protected ComponentName startForegroundService(Intent intent) {
        return startService(intent);
    }

    @Implementation
    protected boolean stopService(Intent intent) {
        Service service = SERVICES.remove(intent.getComponent().getClassName());
        if (service != null) {
            service.onDestroy();
        }
        return service != null;
    }

    @Implementation
    protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        final Service service = service(intent);
        post(new Runnable() {
            @Override
            public void run() {
                connection.onServiceConnected(intent.getComponent(), service.onBind(intent));
            }
        });
        return true;
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        // Android keeps a started service running after its clients unbind; nothing to do here.
    }
}
