// Stand-in: a cache content that is a map.
package ln.application.cache;

import java.util.concurrent.ConcurrentHashMap;

public class MapBasedCacheContent<K, V> extends ConcurrentHashMap<K, V> {

    // only the default type is known: a concurrent map
    public enum Type { DEFAULT }

    public MapBasedCacheContent(final Type type) {
    }
}
