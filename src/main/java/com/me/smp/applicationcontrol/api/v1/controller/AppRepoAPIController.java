/*
 * Takes a multipart upload of an executable at repodata/uploadExe and passes it to
 * AppRepoPopulationService, which adds it to the requesting customer's application repository and
 * returns a CustomRuleBean. The file comes from the "exeFile" part of the servlet request and the
 * customer ID from the JAX-RS request context, and the service is called only when both are
 * present.
 */
package com.me.smp.applicationcontrol.api.v1.controller;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.sym.server.SyMLogger;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.smp.applicationcontrol.api.v1.model.CustomRuleBean;
import com.me.smp.applicationcontrol.api.v1.service.AppRepoPopulationService;
import com.me.smp.common.util.SMPCtrlRequestUtil;

import java.io.File;
import java.util.logging.Logger;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("repodata")
public class AppRepoAPIController {

    private static String sourceClass = AppRepoAPIController.class.getName();
    private static Logger apiLogger = Logger.getLogger( "ApiLogger" );

    @POST
    @Path("/uploadExe")
    @RolesAllowed({"AppCtrl_Admin", "AppCtrl_Write"})
    @Consumes({"multipart/form-data"})
    @Produces({"application/addExecutableDataToRepo.v1+json"})
    public CustomRuleBean addExecutableDataToRepo(@Context HttpServletRequest request,
                                                    @Context ContainerRequestContext requestContext) throws DCAPIException {
        String sourceMethod = "addfileHashData";
        SecurityRequestWrapper requestWrapper;
        UploadedFileItem uploadedFileItem=null;
        // Only a SecurityRequestWrapper gives access to multipart parts here. Any other request
        // leaves uploadedFileItem null, which later produces the "No File" error.
        if (request != null && request instanceof SecurityRequestWrapper) {
            requestWrapper = (SecurityRequestWrapper)request;
            uploadedFileItem = requestWrapper.getMultipartParameter("exeFile");

        }
        // The file name and file are read only when the part exists, so a missing part leaves both
        // null instead of throwing.
        String fileName=uploadedFileItem != null ? uploadedFileItem.getFileName() : null;
        File uploadedexe=uploadedFileItem != null ? uploadedFileItem.getUploadedFile() : null;
        SyMLogger.info(apiLogger, sourceClass, sourceMethod, "Going to add fileMeta details");
        Long customerID = SMPCtrlRequestUtil.getInstance().getCustomerIdFromReq(requestContext);
        Long os_platform_id=-1L;
        CustomRuleBean customRuleBean=null;
        if (customerID != null && uploadedexe != null) {
            // The fixed -1 platform value is passed to the service as an int.
            customRuleBean = AppRepoPopulationService.getInstance().addExecutableToRepo(customerID, fileName, uploadedexe, os_platform_id.intValue());
            return customRuleBean;
        } else if (customerID == null) {
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
        } else {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "No File is Present in the Request", new String[0]);
        }


    }

}
