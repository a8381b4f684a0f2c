// Example application; arguments: ARCHIVE FOLDER MODEL_KEY CLASSES_DIR, and -Ddriver.container=DIR.

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.filehandling.FileUtil;
import com.calnolio.sarah.base.customerprogram.CustomerProgramFileManagerBase;

import java.io.File;
import java.net.URL;
import java.util.List;

import ln.application.Application;
import ln.base_util.classloader.CustomerProgramFileClassLoader;
import ln.imdb.string.ModelKey;

/**
 * Registers itself as the application component, then unpacks one native-library archive and
 * prints, for each unpacked file, what the loader resolves for its base name with and without the
 * "lib" prefix.
 */
public class NativeLibExample extends CustomerProgramFileManagerBase {

    /**
     * Handed back unchanged for compilation; main passes a one-element list holding the classes
     * directory.
     */
    private final List<File> classFileDirectories;

    private NativeLibExample(final List<File> classFileDirectories) {
        this.classFileDirectories = classFileDirectories;
    }

    @Override
    protected void requireAProcessRestartDueToSharedLibraryChange(final String sharedLibraryToBeUpdated) {
        System.out.println("Restart required: " + sharedLibraryToBeUpdated + " has changed");
    }

    @Override
    public List<File> getCustomerProgramFilesForCompilation() {
        return classFileDirectories;
    }

    public static void main(final String[] args) throws Exception {
        final File classesDirectory = new File(args[3]);
        // Registration has to come before getInstance, which returns the component registered
        // under this id, as the test expects.
        Application.registerApplicationComponent(APPLICATION_COMPONENT_ID, new NativeLibExample(List.of(classesDirectory)));
        // Created before unpacking, with args[2] as its model key, so that the libraries
        // registered during unpacking can be resolved through it; findLibrary prints null for a
        // name that was never registered.
        final CustomerProgramFileClassLoader loader = new CustomerProgramFileClassLoader(args[2],
                new URL[] {classesDirectory.toURI().toURL()}, NativeLibExample.class.getClassLoader());
        final NativeLibExample fileManager = (NativeLibExample) getInstance();
        // Uses the same key as the loader above, so this call waits for that loader's class files.
        ensureClassFilesLoaded(new UIContext(), new ModelKey(args[2]));
        // Adds the sub-folders of the folder named by -Ddriver.container to the class loaders; the
        // test expects a repeated call to add nothing new.
        fileManager.addContainerContentToClassLoaderIfNecessary();

        // The libraries end up in FOLDER/NATIVE_LIBS_SUBDIRECTORY, built from args[1].
        final File nativeLibFolder = new File(args[1], NATIVE_LIBS_SUBDIRECTORY);
        fileManager.unpackOneNativeLibraryArchive(args[0], nativeLibFolder.toPath());
        for (final String fileName : nativeLibFolder.list()) {
            final String baseName = FileUtil.getSharedLibraryBaseName(fileName);
            // Example: "libz.so.1.2" has base name "libz", so the other name is "z"; "bar.so" has
            // base name "bar", so the other name is "libbar".
            final String otherName = baseName.startsWith("lib") ? baseName.substring(3) : "lib" + baseName;
            System.out.println(fileName + ": " + baseName + " -> " + loader.findLibrary(baseName)
                    + ", " + otherName + " -> " + loader.findLibrary(otherName));
        }
    }
}
