// Stand-in: starts external processes.
package com.calnolio.lisa.util;

import java.io.IOException;

public final class ProcessExecutor {

    public static Process execute(final ProcessBuilder processBuilder) throws IOException {
        return processBuilder.start();
    }
}
