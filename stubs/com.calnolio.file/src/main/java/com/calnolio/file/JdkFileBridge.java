// Stand-in: turns the files that other modules hand out into JDK paths.
package com.calnolio.file;

import java.io.File;
import java.nio.file.Path;

public final class JdkFileBridge {

    public static Path toJdkPath(final File file) {
        return file.toPath();
    }
}
