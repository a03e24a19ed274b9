// Stand-in for the host: file access over java.io, a relative path taken under server.home, written from the module's calls.
package com.adventnet.sym.server.fileaccess;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class ApiFactory {
    private static final FileAccessAPI FILE_ACCESS_API = new FileAccessAPI();

    public static FileAccessAPI getFileAccessAPI() {
        return FILE_ACCESS_API;
    }

    public static class FileAccessAPI {

        public boolean isFileExists(String fileName) {
            return resolve(fileName).exists();
        }

        /** Writes the bytes in place of any earlier content, making missing folders first. */
        public void writeFile(String fileName, byte[] data) throws IOException {
            Path path = resolve(fileName).toPath();
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            Files.write(path, data);
        }

        /** True when the file was there and is gone. */
        public boolean deleteFile(String fileName) throws IOException {
            return Files.deleteIfExists(resolve(fileName).toPath());
        }

        /** Deletes the folder with everything in it; true when it was there. */
        public boolean deleteDirectory(String dirName) throws IOException {
            Path dir = resolve(dirName).toPath();
            if (!Files.exists(dir)) {
                return false;
            }
            try (Stream<Path> paths = Files.walk(dir)) {
                for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(path);
                }
            }
            return true;
        }

        private File resolve(String fileName) {
            File file = new File(fileName);
            return file.isAbsolute() ? file : new File(System.getProperty("server.home", "."), fileName);
        }
    }
}
