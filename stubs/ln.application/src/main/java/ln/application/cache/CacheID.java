// Stand-in: identifies a cache content by the class that owns it.
package ln.application.cache;

public record CacheID(Class<?> ownerClass) {
}
