/*
 * Robolectric calls every ShadowProvider named in META-INF/services after each test: this one ends the
 * app's process of the test that ran (ServiceHost.reset). It provides no shadows itself.
 */
package host;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class HostReset implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        ServiceHost.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
