/*
 * Exercises CustomerProgramFileManagerBase through an inner subclass that records restart requests
 * instead of acting on them, and through a helper that zips name/content pairs into the temp
 * folder and unpacks them into a target folder. The tests pin down the expected behaviour: which
 * archive entries end up as top-level files, how libraries become resolvable through
 * customer-program class loaders, when a changed or repeated library asks for a restart, how
 * failures and dependency checks are reported, and how container content, class loading, file
 * checks and deletion behave. Loaders and Application registrations are created by the tests
 * themselves, and the driver.container system property is set and cleared within one test.
 */
package com.calnolio.sarah.base.customerprogram;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.filehandling.FileChecksumManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ln.application.Application;
import ln.application.cache.MapBasedCacheContent;
import ln.base_util.classloader.CustomerProgramFileClassLoader;
import ln.imdb.string.ModelKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

import static com.calnolio.base.misc.OperatingSystem.*;
import static com.calnolio.sarah.base.customerprogram.CustomerProgramFileManagerBase.*;
import static org.junit.jupiter.api.Assertions.*;

class CustomerProgramFileManagerBaseTest {

    /**
     * JUnit injects a fresh temporary directory and deletes it afterwards, so archives and library
     * folders never outlive a test.
     */
    @TempDir
    Path tempDir;

    /**
     * JUnit creates a new test instance per method by default, so this list starts empty in every
     * test; TestFileManager appends to it.
     */
    private final List<String> restartsRequired = new ArrayList<>();
    private final TestFileManager fileManager = new TestFileManager();

    /**
     * A non-static inner class so that its restart hook can write into the enclosing test's
     * restartsRequired list.
     */
    private class TestFileManager extends CustomerProgramFileManagerBase {

        @Override
        protected void requireAProcessRestartDueToSharedLibraryChange(final String sharedLibraryToBeUpdated) {
            restartsRequired.add(sharedLibraryToBeUpdated);
        }

        @Override
        public List<File> getCustomerProgramFilesForCompilation() {
            // No test compiles anything, so the list of files for compilation is empty.
            return List.of();
        }
    }

    // unpacks an archive of these entry names and contents, in turn, one byte per char
    private void unpack(final Path folder, final String... namesAndContents) throws IOException {
        // The archive lives inside tempDir and is removed along with it.
        final Path archive = Files.createTempFile(tempDir, "archive", ".zip");
        try (final ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
            // Arguments are read in pairs; an odd count throws ArrayIndexOutOfBoundsException once
            // the last name's entry has been started.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                // ISO_8859_1 writes each char from 0 to 255 as exactly one byte, so binary content
                // read with the same charset (as libjava.so is below) is written back unchanged.
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        // Unpacking runs only after the try block has closed the zip stream, which is what writes
        // the archive's central directory.
        fileManager.unpackOneNativeLibraryArchive(archive.toString(), folder);
    }

    @Test
    void registeredComponentHasItsCache() {
        // After registration, getInstance must return this manager, and its cache content is
        // expected under its own cache id.
        Application.registerApplicationComponent(APPLICATION_COMPONENT_ID, fileManager);
        assertSame(fileManager, getInstance());
        assertInstanceOf(MapBasedCacheContent.class, Application.getApplicationCache().get(fileManager.getCacheID()));
    }

    @Test
    void unpacksAndRegistersTopLevelLibraries() throws IOException {
        final Path folder = Files.createDirectory(tempDir.resolve("libs"));
        // Both files exist before unpacking; afterwards README.txt is expected to stay and old.cfg
        // to be gone, even though the archive holds both names.
        Files.writeString(folder.resolve("old.cfg"), "stale");
        Files.writeString(folder.resolve("README.txt"), "kept");
        // The loader exists before unpacking, with no URLs and no parent, so it can only resolve
        // libraries through the paths registered during unpacking.
        final CustomerProgramFileClassLoader loader = new CustomerProgramFileClassLoader("unpack", new URL[0], null);

        // Expected result: only libfoo.so, bar.so and README.txt remain in the folder, and
        // sub/libbaz.so is not unpacked at all because it sits in a sub-folder.
        unpack(folder, "libfoo.so", "", "bar.so", "", "README.txt", "", "old.cfg", "", "sub/libbaz.so", "");
        assertEquals(Set.of("README.txt", "bar.so", "libfoo.so"), Set.of(folder.toFile().list()));
        assertEquals(folder.resolve("libfoo.so").toString(), loader.findLibrary("libfoo"));
        // "foo" also resolves to libfoo.so, and "libbar" resolves to bar.so, so each library is
        // expected under its base name both with and without the "lib" prefix.
        assertEquals(folder.resolve("libfoo.so").toString(), loader.findLibrary("foo"));
        assertEquals(folder.resolve("bar.so").toString(), loader.findLibrary("libbar"));
    }

    @Test
    @EnabledOnOs(OS.LINUX)
    void logsTheDependencyCheck() throws IOException {
        // The folder is not created here; unpacking has to create it.
        final Path folder = tempDir.resolve("libs");
        // a copy of the JDK's libjava.so doesn't find libjvm.so
        final String libjava = Files.readString(Path.of(System.getProperty("java.home"), "lib", "libjava.so"), StandardCharsets.ISO_8859_1);
        final PrintStream stderr = System.err;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The log output goes to stderr, so stderr is captured; finally restores it even when
        // unpacking throws, so later tests keep their console output.
        System.setErr(new PrintStream(log, true));
        try {
            unpack(folder, "libfoo.so", "foo", "libjni.so", libjava);
        } finally {
            System.setErr(stderr);
        }
        // Expected: a debug line for the library without problems, and a fatal line naming
        // libjvm.so as the missing dependency of libjni.so.
        assertTrue(log.toString().contains("DEBUG [Check] No problem found for " + folder.resolve("libfoo.so")));
        assertTrue(log.toString().contains("FATAL [] The library: 'libjni.so' has the following problems: [libjvm.so => not found]"));
    }

    @Test
    void keepsAnIdenticalLibraryAndReplacesAChangedOne() throws IOException {
        // The libs folder does not exist yet; the first unpack creates it.
        final Path library = tempDir.resolve("libs/libfoo.so");
        unpack(library.getParent(), "libfoo.so", "v1");
        final CustomerProgramFileClassLoader loader = new CustomerProgramFileClassLoader("update", new URL[0], null);
        // Emptied so that the checks below see only requests from the later unpacks.
        restartsRequired.clear();
        Files.setLastModifiedTime(library, FileTime.fromMillis(0));

        unpack(library.getParent(), "libfoo.so", "v1");
        // Resolving "foo" here also marks the file name libfoo.so as having been resolved in this
        // process.
        assertEquals(library.toString(), loader.findLibrary("foo"));
        assertEquals(FileTime.fromMillis(0), Files.getLastModifiedTime(library));
        assertEquals(List.of(), restartsRequired);

        // Changed contents replace the file in place and ask for a restart for libfoo.so; the next
        // check expects no extra or temporary file left behind.
        unpack(library.getParent(), "libfoo.so", "v2");
        assertEquals(List.of("libfoo.so"), restartsRequired);
        assertEquals("v2", Files.readString(library));
        assertArrayEquals(new String[] {"libfoo.so"}, library.getParent().toFile().list());

        // Even in a new folder with no earlier copy, unpacking libfoo.so again is expected to ask
        // for a restart, after that file name was resolved above.
        unpack(tempDir.resolve("other"), "libfoo.so", "v2");
        assertEquals(List.of("libfoo.so", "libfoo.so"), restartsRequired);
    }

    @Test
    void fileIsAsExpectedOnlyForAnExistingNonEmptyFileWithThatChecksum() throws IOException {
        // Expected: true only for a matching checksum on an existing non-empty file; a wrong
        // checksum such as "0" gives false, and an empty file gives false even with its own
        // correct checksum.
        final File file = Files.writeString(tempDir.resolve("file"), "content").toFile();
        final String checksum = FileChecksumManager.getInstance().calculateChecksum(file);
        assertTrue(fileIsAsExpected(file, checksum));
        assertFalse(fileIsAsExpected(file, "0"));
        final File empty = Files.createFile(tempDir.resolve("empty")).toFile();
        assertFalse(fileIsAsExpected(empty, FileChecksumManager.getInstance().calculateChecksum(empty)));
    }

    @Test
    void addsTheContainerContentOnce() throws IOException {
        // Only "content" exists below the container folder when the content is first added.
        final Path content = Files.createDirectories(tempDir.resolve("container/content"));
        final CustomerProgramFileClassLoader loader = new CustomerProgramFileClassLoader("content", new URL[0], null);
        // The folder named by driver.container is the parent, and its sub-folders are the content;
        // the property is process-wide and is cleared again below.
        System.setProperty("driver.container", content.getParent().toString());
        fileManager.addContainerContentToClassLoaderIfNecessary();
        // A folder that appears after the first call is expected not to be added by the second
        // call, so the container content is added only once.
        Files.createDirectory(tempDir.resolve("container/later"));
        fileManager.addContainerContentToClassLoaderIfNecessary();
        System.clearProperty("driver.container");
        // The loader started with no URLs, so exactly the one content URL must have been added.
        assertArrayEquals(new URL[] {content.toUri().toURL()}, loader.getURLs());
    }

    @Test
    void ensureClassFilesLoadedWaitsForTheLoaders() throws IOException {
        // a class file that the loaders' slow parent hands out
        Files.createFile(Files.createDirectories(tempDir.resolve("java/lang")).resolve("String.class"));
        final Set<String> loaded = ConcurrentHashMap.newKeySet();
        final ClassLoader slowParent = new ClassLoader() {
            @Override
            protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
                LockSupport.parkNanos(100_000_000);
                loaded.add(name);
                // ClassLoader's no-argument constructor uses the system class loader as parent, so
                // java.lang.String is resolved to the JDK's own class.
                return super.loadClass(name, resolve);
            }
        };

        // Runs once without and once with a UI context; the model keys differ ("waitnull" and
        // "wait" plus the context's Object toString), so each pass waits only for its own new
        // loader.
        for (final UIContext uiCtx : new UIContext[] {null, new UIContext()}) {
            loaded.clear();
            new CustomerProgramFileClassLoader("wait" + uiCtx, new URL[] {tempDir.toUri().toURL()}, slowParent);
            ensureClassFilesLoaded(uiCtx, new ModelKey("wait" + uiCtx));
            assertEquals(Set.of("java.lang.String"), loaded);
        }
    }

    @Test
    void sharedLibraryRulePerOperatingSystem() {
        // Matching is expected to ignore case and to allow a version suffix on Linux:
        // "libz.so.1.2" and "LIBFOO.SO" both count.
        assertTrue(isSharedLibraryFor(LINUX, "libz.so.1.2") && isSharedLibraryFor(LINUX, "LIBFOO.SO"));
        assertTrue(isSharedLibraryFor(MAC_OS, "libfoo.dylib") && isSharedLibraryFor(MAC_OS, "libjni.jnilib"));
        // OTHER is expected to accept any file name, even "foo.cfg".
        assertTrue(isSharedLibraryFor(WINDOWS, "FOO.DLL") && isSharedLibraryFor(OTHER, "foo.cfg"));
        // A suffix belonging to another operating system never counts, for example ".so" on macOS
        // or Windows.
        assertFalse(isSharedLibraryFor(LINUX, "foo.dll") || isSharedLibraryFor(MAC_OS, "libfoo.so") || isSharedLibraryFor(WINDOWS, "foo.so"));
    }

    @Test
    void unpackingFailsOnAMissingOrBrokenArchiveAndMakesNoFolderForSubFolders() throws IOException {
        final Path folder = tempDir.resolve("libs");
        final String broken = Files.writeString(tempDir.resolve("broken.zip"), "no zip").toString();
        // Both a missing archive and a file that is not a zip must fail with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> fileManager.unpackOneNativeLibraryArchive(tempDir + "/missing.zip", folder));
        assertThrows(IllegalStateException.class, () -> fileManager.unpackOneNativeLibraryArchive(broken, folder));
        // An archive whose only entry is in a sub-folder unpacks nothing and must not even create
        // the target folder.
        unpack(folder, "sub/libbar.so", "");
        assertFalse(Files.exists(folder));
    }

    @Test
    void deletePathThrowsOnlyWithFailIfExists() throws IOException {
        // getParent returns "dir", which is non-empty because it contains "child".
        final Path notEmpty = Files.createDirectories(tempDir.resolve("dir/child")).getParent();
        // Expected: failIfExists true throws when an existing path cannot be deleted, false leaves
        // the directory in place without throwing, and a missing path does not throw even with
        // true.
        assertThrows(IllegalStateException.class, () -> deletePath(notEmpty, true));
        deletePath(notEmpty, false);
        deletePath(tempDir.resolve("missing"), true);
        assertTrue(Files.exists(notEmpty));
    }
}
