// Stand-in: the content directories are the sub-folders of the folder named by -Ddriver.container.
package com.calnolio.driver.container;

import java.io.File;
import java.util.List;

public final class Content {

    public static List<File> getContent() {
        // no folder "" exists, so none when unset
        final File[] directories = new File(System.getProperty("driver.container", "")).listFiles(File::isDirectory);
        return (null == directories) ? List.of() : List.of(directories);
    }
}
