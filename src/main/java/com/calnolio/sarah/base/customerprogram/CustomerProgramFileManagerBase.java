/*
 * Unpacks native library archives into a folder and manages the customer class loaders around
 * them. A shared library is copied only when its checksum differs from the existing file, and it
 * is then registered under several names with every class loader; on Linux each unpacked library
 * is then checked for unresolved dependencies. When a library that was already loaded is replaced
 * or first written, the abstract restart hook is called. Container content directories are added
 * to the class loaders once, under a lock. Callers can block until class loading for a model key
 * finishes. The constructor registers an empty map cache under the class-wide ID that getCacheID
 * returns.
 */
package com.calnolio.sarah.base.customerprogram;

import com.calnolio.base.misc.OperatingSystem;
import com.calnolio.driver.container.Content;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.ProcessExecutor;
import com.calnolio.lisa.util.filehandling.FileChecksumManager;
import com.calnolio.lisa.util.filehandling.FileUtil;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ln.application.AbstractApplicationComponent;
import ln.application.Application;
import ln.application.ApplicationComponentID;
import ln.application.cache.CacheID;
import ln.application.cache.CacheOwner;
import ln.application.cache.MapBasedCacheContent;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.base_util.SystemUtil;
import ln.base_util.classloader.CustomerProgramFileClassLoader;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("WeakerAccess")
public abstract class CustomerProgramFileManagerBase extends AbstractApplicationComponent
        implements CacheOwner<MapBasedCacheContent<ModelKey, Set<String>>> {

    public static final ApplicationComponentID APPLICATION_COMPONENT_ID = ApplicationComponentID.createWithApplicationComponentClass(CustomerProgramFileManagerBase.class);
    private static final CacheID cacheId = new CacheID(CustomerProgramFileManagerBase.class);
    protected final static String NATIVE_LIBS_SUBDIRECTORY = "NativeLibs";
    private static final String LIB_PREFIX = "lib";


    /**
     * Set once container content has been added, so later calls to
     * addContainerContentToClassLoaderIfNecessary do nothing; reads and writes happen inside that
     * synchronized method.
     */
    private boolean containerContentLoaded = false;


    protected CustomerProgramFileManagerBase() {
        // Every instance registers its cache content under the same static ID that getCacheID
        // returns.
        Application.getApplicationCache().addCacheContent(
                this.getCacheID(), new MapBasedCacheContent<>(MapBasedCacheContent.Type.DEFAULT));
    }

    public static CustomerProgramFileManagerBase getInstance() {
        return Application.getApplicationComponent(APPLICATION_COMPONENT_ID);
    }

    @Override
    public CacheID getCacheID() {
        return cacheId;
    }



    /**
     * True only when the file exists, is non-empty and its checksum equals the expected one; an
     * IOException while hashing counts as a mismatch instead of propagating.
     */
    protected static boolean fileIsAsExpected(final File fileToBe, final String expectedChecksum) {
        try {
            // The length check short-circuits, so an empty file is never hashed.
            if (fileToBe.exists() && (fileToBe.length() > 0) &&
                    (FileChecksumManager.getInstance().calculateChecksum(fileToBe).equals(expectedChecksum)))
                return true;
        } catch (IOException ignored) {}
        return false;
    }



    /**
     * Only files directly under each archive root are processed; deeper entries are ignored.
     * Shared libraries are updated into nativeLibFolder, and other non-documentation names delete
     * any same-named target. Dependency checks run after the whole walk, so every library of the
     * archive is already in place when each one is checked. Any IOException becomes an
     * IllegalStateException.
     */
    protected void unpackOneNativeLibraryArchive(@NotNull final String archivFilePathString, @NotNull final Path nativeLibFolder) {
        try {
            // The cast selects the overload taking a ClassLoader rather than a Map, and
            // try-with-resources closes the archive file system afterwards.
            try (final FileSystem zipFileSystem = FileSystems.newFileSystem(Paths.get(archivFilePathString), (ClassLoader) null)) {
                for (final Path rootPath : zipFileSystem.getRootDirectories()) {
                    if(Files.exists(rootPath)) {
                        final List<Path> unpackedLibraries = new ArrayList<>();

                        Files.walkFileTree(rootPath, new SimpleFileVisitor<>() {
                            @Override
                            public FileVisitResult visitFile(final Path sourceFilePath, final BasicFileAttributes attrs) throws IOException {

                                // only files directly below the archive root are considered
                                if(sourceFilePath.getParent().equals(rootPath)) {
                                    // Created only when a top-level file is found, so an archive
                                    // with no such files leaves no empty folder behind.
                                    ensureDirectoryExists(nativeLibFolder);

                                    final String fileName = sourceFilePath.getFileName().toString();
                                    if(FileUtil.isDocumentationFileName(fileName)) {
                                        // documentation files are skipped
                                    } else {
                                        final Path targetFilePath = nativeLibFolder.resolve(fileName);
                                        if(isSharedLibrary(fileName)) {
                                            updateSharedLibrary(fileName, sourceFilePath,  targetFilePath);
                                            unpackedLibraries.add(targetFilePath);
                                        } else {
                                            // A non-library file removes any same-named file from
                                            // the folder instead of being copied, and throws if
                                            // that file cannot be deleted.
                                            if(Files.exists(targetFilePath)) {
                                                deletePath(targetFilePath, true);
                                            }
                                        }
                                    }
                                }

                                return FileVisitResult.CONTINUE;
                            }
                        });
                        unpackedLibraries.forEach(libraryToBeChecked -> checkLibraryDependencies(libraryToBeChecked, nativeLibFolder)
                        );
                    }
                }

            }
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean isSharedLibrary(final String fileName) {
        return isSharedLibraryFor(OperatingSystem.get(), fileName);
    }

    /**
     * Classifies by lower-cased name: 'libfoo.so.1' counts on Linux through the '.so.' check, and
     * 'FOO.DLL' counts on Windows. For any other operating system every name counts as a library.
     * Taking the system as a parameter allows calls for a system other than the current one.
     */
    static boolean isSharedLibraryFor(final OperatingSystem operatingSystem, final String fileName) {
        final String lowerCaseFileName = fileName.toLowerCase();
        if(operatingSystem == OperatingSystem.WINDOWS) {
            return lowerCaseFileName.endsWith(".dll");
        } else if(operatingSystem == OperatingSystem.LINUX) {
            return lowerCaseFileName.endsWith(".so") || lowerCaseFileName.contains(".so.");
        } else if(operatingSystem == OperatingSystem.MAC_OS) {
            return lowerCaseFileName.endsWith(".dylib") || lowerCaseFileName.endsWith(".jnilib");
        }
        return true;
    }


    // On Linux, runs ldd on the library and logs unresolved dependencies
    private void checkLibraryDependencies(final Path libraryToBeChecked, @NotNull final Path libraryExtractPath) {
        if(SystemUtil.isLinux()) {
            ProcessBuilder processBuilder = new ProcessBuilder(List.of("ldd", libraryToBeChecked.toAbsolutePath().toString()));
            // The extract folder is put on the search path so that libraries unpacked together
            // resolve against each other.
            processBuilder.environment().put("LD_LIBRARY_PATH", libraryExtractPath.toString());
            try {
                try(final BufferedReader reader = new BufferedReader(new InputStreamReader(ProcessExecutor.execute(processBuilder).getInputStream()))) {
                    // Only lines ending in 'not found' are kept, with tabs stripped, and the set
                    // drops duplicates; for example a tab-indented 'libbar.so => not found' is
                    // kept as 'libbar.so => not found'.
                    final Set<String> unresolvedDependencies = reader.lines()
                            .filter(s -> s.endsWith("not found"))
                            .map(s -> s.replace("\t", ""))
                            .collect(Collectors.toSet());
                    if(unresolvedDependencies.size() > 0) {
                        Logger.fatal(Text.valueOf("The library: '" + libraryToBeChecked.getFileName().toString() + "' has the following problems: " + unresolvedDependencies));
                    } else {
                        Logger.debug("Check", Text.valueOf("No problem found for " + libraryToBeChecked.toAbsolutePath()));
                    }
                }
            } catch (IOException e) {
            }
        }
    }


    /**
     * If the target exists, the new library is first copied to a temp file beside it and the
     * checksums are compared; when they are equal, the existing file is only re-registered and
     * nothing is overwritten. Otherwise the restart hook runs first if the name was loaded before,
     * and then the old file is deleted. The temp file is removed in every case, without failing.
     * The final copy and registration happen only when the contents differ or no target existed.
     */
    protected void updateSharedLibrary(final String sharedLibraryToBeUpdated, final Path fromSharedLibrary, final Path toSharedLibrary) throws IOException {
        if(Files.exists(toSharedLibrary)) {

            // copy to a temporary file first to compare checksums with the existing library
            final Path temporarySharedLibrary = Files.createTempFile(toSharedLibrary.getParent(), "_TMP", ".tmp");
            try {
                Files.copy(fromSharedLibrary, temporarySharedLibrary, StandardCopyOption.REPLACE_EXISTING);
                if(FileUtil.calculateCheckSumAsBinaryFile(temporarySharedLibrary.toFile()).equals(FileUtil.calculateCheckSumAsBinaryFile(toSharedLibrary.toFile()))) {
                    registerLibrary(sharedLibraryToBeUpdated, toSharedLibrary);
                    return;
                }
                if(CustomerProgramFileClassLoader.libraryHasBeenLoadedAtLeastOnce(sharedLibraryToBeUpdated)){
                    requireAProcessRestartDueToSharedLibraryChange(sharedLibraryToBeUpdated);
                }
                // With failIfExists true this throws if the old library remains, and the finally
                // block still removes the temp file.
                deletePath(toSharedLibrary, true);
            } finally {
                deletePath(temporarySharedLibrary, false);
            }
        } else if(CustomerProgramFileClassLoader.libraryHasBeenLoadedAtLeastOnce(sharedLibraryToBeUpdated)){
            requireAProcessRestartDueToSharedLibraryChange(sharedLibraryToBeUpdated);
        }

        Files.copy(fromSharedLibrary, toSharedLibrary, StandardCopyOption.REPLACE_EXISTING);
        registerLibrary(sharedLibraryToBeUpdated, toSharedLibrary);
    }

    /**
     * Called before a library name that was already loaded gets a new file; subclasses decide how
     * the restart is requested.
     */
    protected abstract void requireAProcessRestartDueToSharedLibraryChange(String sharedLibraryToBeUpdated);


    /**
     * The delete is attempted with IO and security errors swallowed, and the outcome is then
     * judged by whether the path still exists. With failIfExists true a remaining path throws
     * IllegalStateException; a path that was already gone passes either way.
     */
    protected static void deletePath(@NotNull final Path pathToBeDeleted, final boolean failIfExists) {
        try {
            Files.delete(pathToBeDeleted);
        } catch (final IOException | SecurityException ignored) {
        }
        if(failIfExists && Files.exists(pathToBeDeleted)) {
            throw new IllegalStateException("Failed to delete " + pathToBeDeleted.toAbsolutePath());
        }
    }

    // registers the library under its base name and under the name with/without the "lib" prefix
    private static void registerLibrary(final String nameOrPath, final Path libraryPath) {
        final String plainLibName = FileUtil.getSharedLibraryBaseName(nameOrPath);
        final String absolutePath = libraryPath.toAbsolutePath().toString();
        CustomerProgramFileClassLoader.addLibraryToAllLoaders(plainLibName, absolutePath);

        // A base name of 'libfoo' is also registered as 'foo', and 'bar' is also registered as
        // 'libbar', so lookups with or without the prefix find the same absolute path.
        if(plainLibName.startsWith(LIB_PREFIX)) {
            CustomerProgramFileClassLoader.addLibraryToAllLoaders(plainLibName.substring(LIB_PREFIX.length()), absolutePath);
        } else {
            CustomerProgramFileClassLoader.addLibraryToAllLoaders(LIB_PREFIX + plainLibName, absolutePath);
        }
    }


    @SuppressWarnings("WeakerAccess")
    protected static void ensureDirectoryExists(@NotNull final Path directory) throws IOException {
        if(!Files.exists(directory)) {
            // createDirectories also creates any missing parent folders.
            Files.createDirectories(directory);
        }
    }


    /**
     * The method is synchronized and checks the flag, so concurrent callers add the directories
     * only once. If a URL conversion fails, the exception leaves the method before the flag is
     * set, so a later call starts again from the first directory.
     */
    protected synchronized void addContainerContentToClassLoaderIfNecessary() {
        if(!containerContentLoaded) {
            Content.getContent().forEach(directory -> {
                try {
                    CustomerProgramFileClassLoader.addURLToAllLoaders(JdkFileBridge.toJdkPath(directory).toUri().toURL());
                } catch (final IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            containerContentLoaded = true;
        }
    }


    public abstract List<File> getCustomerProgramFilesForCompilation();


    public static void ensureClassFilesLoaded(@Nullable final UIContext uiCtx, @NotNull final ModelKey modelKey) {

        final String modelKeyAsString = modelKey.toString();
        if(null == uiCtx) {
            // Without a UI context the caller thread blocks directly; with one, the same wait runs
            // under a please-wait dialog that is shown only when necessary.
            CustomerProgramFileClassLoader.blockUntilLoadingIsFinished(modelKeyAsString);
        } else {
            PleaseWaitFactory.showIfNecessary(uiCtx,
                    UIText.DE("Lade Programmbibliotheken..."),
                    () -> CustomerProgramFileClassLoader.blockUntilLoadingIsFinished(modelKeyAsString),
                    null);
        }
    }

}
