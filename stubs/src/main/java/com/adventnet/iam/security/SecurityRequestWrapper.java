// Stand-in for the host: a request whose multipart parts can be read by field name, written from the module's calls.
package com.adventnet.iam.security;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

    public SecurityRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    /** The file sent in the named form field, kept in a temporary file, or null when the request has no such file part. */
    public UploadedFileItem getMultipartParameter(String fieldName) {
        try {
            Part part = getPart(fieldName);
            if (part == null || part.getSubmittedFileName() == null) {
                return null;
            }
            Path uploadedFile = Files.createTempFile("upload", null);
            try (InputStream input = part.getInputStream()) {
                Files.copy(input, uploadedFile, StandardCopyOption.REPLACE_EXISTING);
            }
            return new UploadedFileItem(part.getSubmittedFileName(), uploadedFile.toFile());
        } catch (IOException | ServletException ex) {
            throw new IllegalStateException("Cannot read multipart field " + fieldName, ex);
        }
    }
}
