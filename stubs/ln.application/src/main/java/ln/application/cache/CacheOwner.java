// Stand-in interface: owns the cache content of type T kept under its cache id.
package ln.application.cache;

public interface CacheOwner<T> {

    CacheID getCacheID();
}
