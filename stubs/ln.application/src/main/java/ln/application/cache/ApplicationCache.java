// Stand-in application cache: one content per cache id.
package ln.application.cache;

import java.util.concurrent.ConcurrentHashMap;

public final class ApplicationCache extends ConcurrentHashMap<CacheID, Object> {

    public void addCacheContent(final CacheID id, final Object content) {
        put(id, content);
    }
}
