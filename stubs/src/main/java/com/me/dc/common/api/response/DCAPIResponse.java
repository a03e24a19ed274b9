// Stand-in for the host: builds the host's API error responses, written from the module's calls.
package com.me.dc.common.api.response;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class DCAPIResponse {

    /** A response with the given status and a JSON body {"error_code": ..., "error_description": ...}. */
    public static Response dcErrorResponse(Response.Status status, DCAPIErrorCodes code, String message) {
        JSONObject body = new JSONObject();
        body.put("error_code", code.getErrorCode());
        body.put("error_description", message);
        return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(body.toString()).build();
    }
}
