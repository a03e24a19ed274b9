// Stand-in for the host: one file part of a multipart request, written from the module's calls.
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem {
    private final String fileName;
    private final File uploadedFile;

    public UploadedFileItem(String fileName, File uploadedFile) {
        this.fileName = fileName;
        this.uploadedFile = uploadedFile;
    }

    /** The file name the client sent with the part. */
    public String getFileName() {
        return fileName;
    }

    /** The part's bytes, kept in a temporary file. */
    public File getUploadedFile() {
        return uploadedFile;
    }
}
