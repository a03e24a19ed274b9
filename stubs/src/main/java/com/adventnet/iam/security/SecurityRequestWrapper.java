// Stand-in for the host: a request whose multipart parts can be read by field name, written from the module's calls.
package com.adventnet.iam.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

    public SecurityRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    /** The file sent in the named form field, or null when the request has no such file part. */
    public UploadedFileItem getMultipartParameter(String fieldName) {
        try {
            Part part = getPart(fieldName);
            if (part == null || part.getSubmittedFileName() == null) {
                return null;
            }
            return new UploadedFileItem(part.getSubmittedFileName());
        } catch (IOException | ServletException ex) {
            throw new IllegalStateException("Cannot read multipart field " + fieldName, ex);
        }
    }
}
