// Stand-in for the host: file access over java.io; a relative path is taken under server.home, written from the module's calls.
package com.me.devicemanagement.framework.server.factory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileAccessAPI {
    private static final FileAccessAPI INSTANCE = new FileAccessAPI();

    public static FileAccessAPI getInstance() {
        return INSTANCE;
    }

    public boolean isFileExists(String fileName) {
        return resolve(fileName).exists();
    }

    /** Writes the bytes in place of any earlier content, making missing folders first. */
    public void writeFile(String fileName, byte[] data) throws IOException {
        File file = resolve(fileName);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create folder " + parent);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    private File resolve(String fileName) {
        File file = new File(fileName);
        return file.isAbsolute() ? file : new File(System.getProperty("server.home", "."), fileName);
    }
}
