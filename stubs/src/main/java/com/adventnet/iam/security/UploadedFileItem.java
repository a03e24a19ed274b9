// Stand-in for the host: one file part of a multipart request, written from the module's calls.
package com.adventnet.iam.security;

public class UploadedFileItem {
    private final String fileName;

    public UploadedFileItem(String fileName) {
        this.fileName = fileName;
    }

    /** The file name the client sent with the part. */
    public String getFileName() {
        return fileName;
    }
}
