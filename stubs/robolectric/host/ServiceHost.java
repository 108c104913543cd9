/*
 * Robolectric shadow of the host: plays Android's part for services. Robolectric by itself only records
 * the intents of startService/bindService; here a started or bound service is created once (onCreate), its
 * onStartCommand runs for each start and a binding gets the binder of its onBind, all on the main looper,
 * as Android would deliver them. Every process of the app shares this one JVM.
 */
package host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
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

    @Resetter
    public static void reset() {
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
