// Stand-in: the operating system this JVM runs on.
package com.calnolio.base.misc;

public enum OperatingSystem {
    WINDOWS, LINUX, MAC_OS, OTHER;

    public static OperatingSystem get() {
        final String osName = System.getProperty("os.name").toLowerCase();
        return osName.startsWith("windows") ? WINDOWS
                : osName.startsWith("linux") ? LINUX : osName.startsWith("mac") ? MAC_OS : OTHER;
    }
}
