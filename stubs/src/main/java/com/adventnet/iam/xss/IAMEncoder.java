// Stand-in for the host: encoding of text placed into URLs, written from the module's calls.
package com.adventnet.iam.xss;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class IAMEncoder {

    /** The text as one URL component (UTF-8, space as %20). */
    public static String encodeURL(String text) {
        return text == null ? null : URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
