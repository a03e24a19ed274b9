// Stand-in for the host: an API failure carrying the HTTP status and error code the host answers with, written from the module's calls.
package com.me.dc.common.api.utils;

import com.me.dc.common.api.response.DCAPIErrorCodes;

import javax.ws.rs.core.Response;

public class DCAPIException extends Exception {

    private final Response.Status status;
    private final String errorCode;

    /** The code's own status. */
    public DCAPIException(DCAPIErrorCodes code, String message, String... messageArgs) {
        this(code.getStatus(), code.getErrorCode(), message, messageArgs);
    }

    public DCAPIException(Response.Status status, DCAPIErrorCodes code, String message, String... messageArgs) {
        this(status, code.getErrorCode(), message, messageArgs);
    }

    /** A numeric code, e.g. 403 or a module code such as 409, is answered as its decimal text. */
    public DCAPIException(Response.Status status, Long code, String message, String... messageArgs) {
        this(status, String.valueOf(code), message, messageArgs);
    }

    /** The host answers with the status, the code and the message; the message arguments are not used. */
    private DCAPIException(Response.Status status, String errorCode, String message, String[] messageArgs) {
        super(message);
        this.status = status;
        this.errorCode = errorCode;
    }

    public Response.Status getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
