package fileutil;

import java.io.File;

/**
 * Files in one folder, which is made when missing.
 */
public class FileHelper {
    private final File directory;

    public FileHelper(String directory) {
        this.directory = new File(directory);
        this.directory.mkdirs();
    }

    public File getFile(String name) {
        return new File(directory, name);
    }
}
