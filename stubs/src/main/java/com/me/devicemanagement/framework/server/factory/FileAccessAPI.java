// Stand-in for the host: file access; hands on to the host's ApiFactory.FileAccessAPI (a relative path is taken under server.home), written from the module's calls.
package com.me.devicemanagement.framework.server.factory;

import com.adventnet.sym.server.fileaccess.ApiFactory;

import java.io.IOException;

public class FileAccessAPI {
    private static final FileAccessAPI INSTANCE = new FileAccessAPI();

    public static FileAccessAPI getInstance() {
        return INSTANCE;
    }

    public boolean isFileExists(String fileName) {
        return ApiFactory.getFileAccessAPI().isFileExists(fileName);
    }

    /** Writes the bytes in place of any earlier content, making missing folders first. */
    public void writeFile(String fileName, byte[] data) throws IOException {
        ApiFactory.getFileAccessAPI().writeFile(fileName, data);
    }
}
