// Stand-in logger: writes level, category and text as one line to stderr.
package ln.base_log;

import ln.base_data.text.Text;

public final class Logger {

    public static void fatal(final Text text) {
        System.err.println("FATAL [] " + text);
    }

    public static void debug(final String category, final Text text) {
        System.err.println("DEBUG [" + category + "] " + text);
    }
}
