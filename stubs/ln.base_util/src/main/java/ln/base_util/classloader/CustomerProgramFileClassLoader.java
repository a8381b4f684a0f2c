// Stand-in customer-program class loader: one per model key, created by the
// application; loads the class files below its directories in the background.
package ln.base_util.classloader;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

public class CustomerProgramFileClassLoader extends URLClassLoader {

    private static final List<CustomerProgramFileClassLoader> allLoaders = new CopyOnWriteArrayList<>();
    private static final Set<String> loadedLibraryFileNames = ConcurrentHashMap.newKeySet();

    private final String modelKey;
    private final Map<String, String> libraryPathsByName = new ConcurrentHashMap<>();
    private final CompletableFuture<Void> loading;

    public CustomerProgramFileClassLoader(final String modelKey, final URL[] classFileDirectories, final ClassLoader parent) {
        super(classFileDirectories, parent);
        this.modelKey = modelKey;
        allLoaders.add(this);
        loading = CompletableFuture.runAsync(() -> loadClassFiles(classFileDirectories));
    }

    private void loadClassFiles(final URL[] classFileDirectories) {
        try {
            for (final URL directory : classFileDirectories) {
                final Path root = Path.of(directory.toURI());
                try (final Stream<Path> files = Files.walk(root)) {
                    for (final String name : (Iterable<String>) files.map(file -> root.relativize(file).toString())::iterator) {
                        if(name.endsWith(".class")) {
                            loadClass(name.substring(0, name.length() - 6).replace(File.separatorChar, '.'));
                        }
                    }
                }
            }
        } catch (final IOException | URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String findLibrary(final String libraryName) {
        final String path = libraryPathsByName.get(libraryName);
        if(null != path) {
            loadedLibraryFileNames.add(Path.of(path).getFileName().toString());
        }
        return path;
    }

    public static void addLibraryToAllLoaders(final String libraryName, final String absolutePath) {
        allLoaders.forEach(loader -> loader.libraryPathsByName.put(libraryName, absolutePath));
    }

    public static boolean libraryHasBeenLoadedAtLeastOnce(final String libraryFileName) {
        return loadedLibraryFileNames.contains(libraryFileName);
    }

    public static void addURLToAllLoaders(final URL url) {
        allLoaders.forEach(loader -> loader.addURL(url));
    }

    public static void blockUntilLoadingIsFinished(final String modelKey) {
        allLoaders.stream().filter(loader -> loader.modelKey.equals(modelKey)).forEach(loader -> loader.loading.join());
    }
}
