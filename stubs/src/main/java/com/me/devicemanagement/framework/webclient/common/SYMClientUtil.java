// Stand-in for the host: reading what agents post, written from the module's calls.
package com.me.devicemanagement.framework.webclient.common;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

public class SYMClientUtil {
    private static final SYMClientUtil INSTANCE = new SYMClientUtil();

    public static SYMClientUtil getInstance() {
        return INSTANCE;
    }

    /** A reader of the request body in the request's character encoding (UTF-8 when it names none); an open reader given in is closed first. */
    public Reader getProperEncodedReader(HttpServletRequest request, Reader reader) throws IOException {
        if (reader != null) {
            reader.close();
        }
        String encoding = request.getCharacterEncoding();
        Charset charset = encoding != null ? Charset.forName(encoding) : StandardCharsets.UTF_8;
        return new InputStreamReader(request.getInputStream(), charset);
    }
}
