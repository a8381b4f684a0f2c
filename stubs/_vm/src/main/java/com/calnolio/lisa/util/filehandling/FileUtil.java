// Stand-in: file names and checksums.
package com.calnolio.lisa.util.filehandling;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class FileUtil {

    // SHA-256 of the file's bytes
    public static String calculateCheckSumAsBinaryFile(final File file) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isDocumentationFileName(final String fileName) {
        return fileName.toLowerCase().matches("(readme|license|changelog)(\\..*)?|.*\\.(txt|md|html|pdf)");
    }

    // without folders, shared-library suffix and version: "libz.so.1.2" gives "libz"
    public static String getSharedLibraryBaseName(final String fileNameOrPath) {
        return new File(fileNameOrPath).getName().replaceFirst("(?i)\\.(so|dll|dylib|jnilib)(\\..*)?$", "");
    }
}
