// Stand-in for the host: reads the API version from a request's media types, written from the module's calls.
package com.me.dc.configuration.api.v1.util;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.server.ExtendedUriInfo;
import org.glassfish.jersey.server.model.ResourceMethod;

/**
 * The version is the ".vN" of a media type such as application/deployAppCtrlConfig.v1+json,
 * answered as "v1". When the request's own header names none (e.g. an Accept of any type), the type
 * the matched API method consumes or produces decides.
 */
public class ConfigCollectionUtil {

    private static final ConfigCollectionUtil INSTANCE = new ConfigCollectionUtil();
    private static final Pattern VERSION = Pattern.compile("\\.(v\\d+)(\\+|$)", Pattern.CASE_INSENSITIVE);

    public static ConfigCollectionUtil getInstance() {
        return INSTANCE;
    }

    /** Null when neither the Content-Type nor the method's consumed types carry a version. */
    public String getMimeVersionFromContentType(ContainerRequestContext request) {
        String version = versionOf(request.getMediaType());
        if (version == null) {
            ResourceMethod method = matchedMethod(request);
            version = method == null ? null : firstVersion(method.getConsumedTypes());
        }
        return version;
    }

    /** Null when neither the Accept header nor the method's produced types carry a version. */
    public String getMimeVersionFromAccept(ContainerRequestContext request) {
        String version = firstVersion(request.getAcceptableMediaTypes());
        if (version == null) {
            ResourceMethod method = matchedMethod(request);
            version = method == null ? null : firstVersion(method.getProducedTypes());
        }
        return version;
    }

    private static ResourceMethod matchedMethod(ContainerRequestContext request) {
        return request.getUriInfo() instanceof ExtendedUriInfo
                ? ((ExtendedUriInfo) request.getUriInfo()).getMatchedResourceMethod() : null;
    }

    private static String firstVersion(List<MediaType> types) {
        if (types != null) {
            for (MediaType type : types) {
                String version = versionOf(type);
                if (version != null) {
                    return version;
                }
            }
        }
        return null;
    }

    private static String versionOf(MediaType type) {
        if (type == null) {
            return null;
        }
        Matcher matcher = VERSION.matcher(type.getSubtype());
        return matcher.find() ? matcher.group(1).toLowerCase() : null;
    }
}
