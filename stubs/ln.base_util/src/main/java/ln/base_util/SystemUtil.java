// Stand-in: facts about the system this JVM runs on.
package ln.base_util;

import com.calnolio.base.misc.OperatingSystem;

public final class SystemUtil {

    public static boolean isLinux() {
        return OperatingSystem.get() == OperatingSystem.LINUX;
    }
}
