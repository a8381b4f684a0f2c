// Stand-in application: holds the application cache and the registered components.
package ln.application;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ln.application.cache.ApplicationCache;

public final class Application {

    private static final ApplicationCache applicationCache = new ApplicationCache();
    private static final Map<ApplicationComponentID, AbstractApplicationComponent> components = new ConcurrentHashMap<>();

    public static ApplicationCache getApplicationCache() {
        return applicationCache;
    }

    public static void registerApplicationComponent(final ApplicationComponentID id, final AbstractApplicationComponent component) {
        components.put(id, component);
    }

    @SuppressWarnings("unchecked")
    public static <T extends AbstractApplicationComponent> T getApplicationComponent(final ApplicationComponentID id) {
        return (T) components.get(id);
    }
}
