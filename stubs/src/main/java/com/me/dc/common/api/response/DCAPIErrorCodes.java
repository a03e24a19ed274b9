// Stand-in for the host: the API error codes the module raises, each with its code string and HTTP status, written from the module's calls.
package com.me.dc.common.api.response;

import javax.ws.rs.core.Response;

public enum DCAPIErrorCodes {
    INTERNAL_ERROR("GENERIC0001", Response.Status.INTERNAL_SERVER_ERROR),
    // Raised without a status where the caller lacks the privilege for the action; callers
    // that mean "not signed in / no access at all" pass 401 themselves.
    UAC_UNAUTHORIZED("UAC0001", Response.Status.FORBIDDEN),
    CONFIG_INVALID_INPUT_DATA("CONFIG0001", Response.Status.BAD_REQUEST);

    private final String errorCode;
    private final Response.Status status;

    DCAPIErrorCodes(String errorCode, Response.Status status) {
        this.errorCode = errorCode;
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Response.Status getStatus() {
        return status;
    }
}
