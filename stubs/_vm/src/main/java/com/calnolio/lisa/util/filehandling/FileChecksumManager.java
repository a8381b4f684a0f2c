// Stand-in: checksums of files.
package com.calnolio.lisa.util.filehandling;

import java.io.File;
import java.io.IOException;

public final class FileChecksumManager {

    private static final FileChecksumManager instance = new FileChecksumManager();

    public static FileChecksumManager getInstance() {
        return instance;
    }

    public String calculateChecksum(final File file) throws IOException {
        return FileUtil.calculateCheckSumAsBinaryFile(file);
    }
}
