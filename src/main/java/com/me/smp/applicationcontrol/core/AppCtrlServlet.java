/*
 * Accepts application-control agent posts, checks the request, and forwards the body to a
 * processing queue. doPost rejects the request with 403 when the add-on checks fail, when a name
 * or id parameter is flagged as unsafe, or when a customer or resource cannot be established. It
 * works out the resource id from computer, domain and unique value when none is sent. It then
 * drains the body through readRequestData and tags a DCQueueData with a numeric type and queue
 * name chosen from actionToCall. It hands that DCQueueData to DCQueueHandler, except for
 * temporary-access posts, which are answered in the response at once. Posts whose status is
 * "failed" are only logged.
 */
package com.me.smp.applicationcontrol.core;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AppCtrlServlet extends HttpServlet
{
	/**
	 * This logger name is also the one AppCtrlStatusDataProcessor uses, so both classes write to
	 * the same log.
	 */
	private static Logger appCtrlLogger = Logger.getLogger("AppCtrlQueueLogger");
    /**
     * Used as a prefix in the warning messages so that rejected requests can be traced to this
     * servlet.
     */
    private static String sourceClass = "AppCtrlServlet";
    
    /**
     * Reads the whole body in 500-char chunks until end of stream. Any read error is logged and
     * rethrown, so a partly read body is never used by the caller. The reader is
     * always closed here, so doPost's later close acts on an already closed reader.
     */
    private void readRequestData(final Reader requestDataReader, final StringBuilder strBuilder) throws ServletException, IOException {
        // read returns -1 at end of stream, so the loop stops there. Only iReadlen chars are
        // appended, so stale chars at the end of chBuf are never copied. A 1200-char body is read
        // as 500, 500 and 200 chars, then -1.
        int iReadlen = 0;
        try {
            if (requestDataReader != null) {
                final char[] chBuf = new char[500];
                while ((iReadlen = requestDataReader.read(chBuf)) > -1) {
                    strBuilder.append(chBuf, 0, iReadlen);
                }
            }
        }
        catch (final Exception ex) {
            AppCtrlServlet.appCtrlLogger.log(Level.SEVERE, "[readRequestData] : Exception occured while converting InputSource to DataObject. ", ex);
            // The rethrown exception reaches doPost's catch, which logs it and sends a 500 if the
            // response is not yet committed.
            throw ex;
        }
        finally {
            if (requestDataReader != null) {
                try {
                    requestDataReader.close();
                }
                catch (final Exception ex) {
                    AppCtrlServlet.appCtrlLogger.log(Level.SEVERE, "[readRequestData] : finally Exception occured while converting InputSource to DataObject. ", ex);
                }
            }
        }
    }
    
    @Override
    public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        String actionToCall = null;
        String computer = null;
        String domain = null;
        String customerIdStr = null;
        StringBuilder strBuffer = null;
        String resourceIdStr = null;
        String queueName = null;
        Long customerId = null;
        String osPlatFormStr = null;
        String uniqueValue = null;
        Long postTime = null;
        // This stays true for every action except temporary access, whose reply is written
        // straight into the response instead of being queued.
        boolean isDataNeedsToBeQueued = true;
        
        AppCtrlServlet.appCtrlLogger.log(Level.INFO, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~`");
        AppCtrlServlet.appCtrlLogger.log(Level.INFO, "Application Control Servlet data post`");
        AppCtrlServlet.appCtrlLogger.log(Level.INFO, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~`");
        Reader reader = null;
        try {
        	
        	// The reader is obtained before any check, but the body is only drained later, once
        	// the action is known and accepted.
        	reader = SYMClientUtil.getInstance().getProperEncodedReader(request, reader);
            final String status = request.getParameter("status");
            boolean isAppCtrlAddonEnabled = CustomerInfoUtil.isACPAddonEnabled();
            // First gate: the request is refused only when the add-on is not enabled and the
            // add-on agent is also disabled. In any other combination it goes on, including
            // failed-status posts.
            if(!isAppCtrlAddonEnabled && new SecurityAddonHandlerUtil().isAddonAgentDisabled("ApplicationControl")){
            	AppCtrlServlet.appCtrlLogger.log(Level.WARNING, "AppCtrlServlet : Going to reject the request: AppCtrlModule is Not Enabled");
                response.sendError(403, "Request Refused");
                return;
            }
            // The status is trimmed and compared case-insensitively. A "failed" post is only
            // logged: its body is never read or queued, and the response keeps its default status.
            if (status != null && status.trim().equalsIgnoreCase("failed")) {
                AppCtrlServlet.appCtrlLogger.log(Level.INFO, "Failure data Received");
            }
            else {
                AppCtrlServlet.appCtrlLogger.log(Level.INFO, "Success data received.");
                actionToCall = request.getParameter("actionToCall");
                computer = request.getParameter("computer");
                domain = request.getParameter("domain");
                customerIdStr = request.getParameter("customerId");
                // The lower-case "resourceid" parameter wins when both spellings are sent.
                resourceIdStr = ((request.getParameter("resourceid") != null) ? request.getParameter("resourceid") : request.getParameter("ResourceID"));
                uniqueValue = request.getParameter("uniqueValue");
                osPlatFormStr = request.getParameter("osPlatform");
                
                // These three values are captured here but only copied into the queue item when it
                // is actually queued.
                final String servletContext = request.getServletContext().getRealPath("");
                String requestURI = SecurityUtil.getNormalizedRequestURI(request);
                final String contentType = request.getContentType(); 
                // Actions still accepted when the add-on is only in monitor mode
                List<String> monitorModeActionCalls = new ArrayList<String>();
                monitorModeActionCalls.add("appctrl-scan-data");
				monitorModeActionCalls.add("appctrl-storeapp-scan-data");
				monitorModeActionCalls.add("appctrl-installedapps-data");
				isAppCtrlAddonEnabled = CustomerInfoUtil.isACPAddonEnabled();
                // Second gate: while the add-on is not enabled, only the three listed actions get
                // through. contains is case-sensitive, so "APPCTRL-SCAN-DATA" is refused here even
                // though the dispatch below would match it case-insensitively. Likewise
                // "appctrl-event-data" is refused with 403 while the add-on is off.
                if(!isAppCtrlAddonEnabled && !monitorModeActionCalls.contains(actionToCall)){
                	AppCtrlServlet.appCtrlLogger.log(Level.WARNING, "AppCtrlServlet : Going to reject the request: AppCtrlModule is Not Enabled");
                    response.sendError(403, "Request Refused");
                    return;
                }
                // computer, domain and, further down, customerId are joined into qData.fileName.
                // Any value FileUploadUtil flags as unsafe for a file name ends the request with
                // 403 before that happens.
                if ((computer != null && FileUploadUtil.hasVulnerabilityInFileName(computer)) || (domain != null && FileUploadUtil.hasVulnerabilityInFileName(domain)) || (uniqueValue != null && FileUploadUtil.hasVulnerabilityInFileName(uniqueValue))) {
                    AppCtrlServlet.appCtrlLogger.log(Level.WARNING, "{0} : Going to reject the request: computer: {1} domain: {2} uniqueValue: {3}", new Object[] { AppCtrlServlet.sourceClass, computer, domain, uniqueValue });
                    response.sendError(403, "Request Refused");
                    return;
                }
                if ((customerIdStr != null && FileUploadUtil.hasVulnerabilityInFileName(customerIdStr)) || (resourceIdStr != null && FileUploadUtil.hasVulnerabilityInFileName(resourceIdStr))) {
                    AppCtrlServlet.appCtrlLogger.log(Level.WARNING, "{2} : Going to reject the request: customerIdStr: {0} & resourceIdStr : {1} ", new Object[] { customerIdStr, resourceIdStr, AppCtrlServlet.sourceClass });
                    response.sendError(403, "Request Refused");
                    return;
                }
                // Without a customerId, an MSP installation refuses the request, since it cannot
                // pick a customer. Any other installation falls back to the default customer.
                if (customerIdStr == null) {
                    AppCtrlServlet.appCtrlLogger.log(Level.INFO, "CustomerId received is NULL !! Hence appending default customerId. ");
                    final CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
                    if (customerInfoUtil.isMSP()) {
                        AppCtrlServlet.appCtrlLogger.log(Level.WARNING, "AppCtrlServlet : This is DC MSP installation : Going to reject the request: CustomerId received is NULL");
                        response.sendError(403, "Request Refused");
                        return;
                    }
                    customerId = customerInfoUtil.getDefaultCustomer();
                    AppCtrlServlet.appCtrlLogger.log(Level.INFO, "Default customer Id is : " + customerId);
                }
                else {
                    // A non-numeric customerId throws here. The outer catch logs it and sends an
                    // error status.
                    customerId = Long.parseLong(customerIdStr);
                }
                // postTime is the value the queued item finally carries. qData.postTime is set
                // again on the next line, but it is overwritten with postTime before queuing.
                postTime = System.currentTimeMillis();
                final DCQueueData qData = new DCQueueData();
                qData.postTime = System.currentTimeMillis();
                qData.customerID = customerId;
                if (actionToCall != null) {
                    Long resourceId = 0L;
                    // A resource id is only looked up when none was sent. The lookup requires
                    // non-blank computer and domain, and also a non-blank uniqueValue when
                    // getUniqueIDStatus is true for this customer. Otherwise the request gets a
                    // 403.
                    if (resourceIdStr == null || resourceIdStr.trim().equalsIgnoreCase("")) {
                        if (computer == null || computer.trim().equalsIgnoreCase("") || domain == null || domain.trim().equalsIgnoreCase("") || (SoMADUtil.getInstance().getUniqueIDStatus(customerId) && (uniqueValue == null || uniqueValue.trim().equalsIgnoreCase("")))) {
                            AppCtrlServlet.appCtrlLogger.log(Level.SEVERE, "{0} Computer name or domain name or unqiue value is empty", AppCtrlServlet.sourceClass);
                            response.sendError(403, "Request Refused");
                            return;
                        }
                        final Computer computerObj = new Computer(computer, domain, customerId, uniqueValue);
                        // A non-numeric osPlatform makes Integer.parseInt throw, which ends in the
                        // outer catch and a 500 response.
                        if (osPlatFormStr != null && !osPlatFormStr.isEmpty()) {
                        	computerObj.setOsPlatForm(Integer.parseInt(osPlatFormStr));
                        }
                        resourceId = SoMCoreUtil.getInstance().getManagedCompResourceId(computerObj);
                        // The looked-up id is stored back as text so that the single
                        // Long.parseLong further down serves both the sent and the looked-up case.
                        resourceIdStr = resourceId + "";
                    }
                    AppCtrlServlet.appCtrlLogger.log(Level.INFO, "actionToCall={0}", actionToCall);
                    strBuffer = new StringBuilder();
                    // The body is drained only here, after the customer and resource are settled.
                    // An unknown action is refused below only after its body has been read.
                    this.readRequestData(reader, strBuffer);
                    qData.queueData = strBuffer.toString();
                    // Timestamp and ".txt" are appended just before queuing. Customer 1, computer
                    // PC1, domain WG and postTime 123 give "1-PC1-WG-123.txt". When resourceid was
                    // sent without computer or domain, string concatenation puts "null" in their
                    // places.
                    qData.fileName = customerId + "-" + computer + "-" + domain + "-";
                    qData.operationValue = actionToCall;
                    // Each action maps to a numeric queueDataType and one of three queues:
                    // appctrl-scan-data, appctrl-policy-status or appctrl-request-access. Most
                    // branches match case-insensitively. The temporary-access and both storeapp
                    // branches use equals and so are case-sensitive.
                    if ("appctrl-scan-data".equalsIgnoreCase(actionToCall)) {
                        AppCtrlServlet.appCtrlLogger.log(Level.INFO, "Going to process App Ctrl Running Process Data");
                        qData.queueDataType = 550;
                        queueName = "appctrl-scan-data";
                    }
                    else if ("appctrl-installedapps-data".equalsIgnoreCase(actionToCall)) {
                        AppCtrlServlet.appCtrlLogger.log(Level.INFO, "Going to process App Ctrl Installed Application Data");
                        qData.queueDataType = 559;
                        queueName = "appctrl-scan-data";
                    }
                    else if ("appctrl-event-data".equalsIgnoreCase(actionToCall)) {
                        AppCtrlServlet.appCtrlLogger.log(Level.INFO, "Going to process App Ctrl Event Report Data");
                        qData.queueDataType = 560;
                        queueName = "appctrl-scan-data";
                    }
                    else if ("appctrl-new-scan-data".equalsIgnoreCase(actionToCall)) {
                        AppCtrlServlet.appCtrlLogger.log(Level.INFO, "Going to process App Ctrl Running Process Data");
                        qData.queueDataType = 570;
                        queueName = "appctrl-scan-data";
                    }
                    else if ("appctrl-new-installedapps-data".equalsIgnoreCase(actionToCall)) {
                        AppCtrlServlet.appCtrlLogger.log(Level.INFO, "Going to process App Ctrl Installed Application Data");
                        qData.queueDataType = 572;
                        queueName = "appctrl-scan-data";
                    }
                    else if ("appctrl-new-event-data".equalsIgnoreCase(actionToCall)) {
                        AppCtrlServlet.appCtrlLogger.log(Level.INFO, "Going to process App Ctrl Event Report Data");
                        qData.queueDataType = 574;
                        queueName = "appctrl-scan-data";
                    }
                    else if ("appctrl-mac-scan-data".equalsIgnoreCase(actionToCall)) {
                        AppCtrlServlet.appCtrlLogger.log(Level.INFO, "Going to process App Ctrl Mac Running Process Data");
                        qData.queueDataType = 571;
                        queueName = "appctrl-scan-data";
                    }
                    else if ("appctrl-mac-installedapps-data".equalsIgnoreCase(actionToCall)) {
                        AppCtrlServlet.appCtrlLogger.log(Level.INFO, "Going to process App Ctrl Mac Installed Application Data");
                        qData.queueDataType = 573;
                        queueName = "appctrl-scan-data";
                    }
                    else if ("appctrl-mac-event-data".equalsIgnoreCase(actionToCall)) {
                        AppCtrlServlet.appCtrlLogger.log(Level.INFO, "Going to process App Ctrl Mac Event Report Data");
                        qData.queueDataType = 575;
                        queueName = "appctrl-scan-data";
                    }
                    else if ("appctrl-driver-status".equalsIgnoreCase(actionToCall)) {
                        AppCtrlServlet.appCtrlLogger.log(Level.INFO, "Going to process App Ctrl Mac Event Report Data");
                        qData.queueDataType = 576;
                        queueName = "appctrl-scan-data";
                    }
                    else if ("appctrl-deployment-data".equalsIgnoreCase(actionToCall)) {
                        AppCtrlServlet.appCtrlLogger.log(Level.INFO, "Going to process App Ctrl Policy Status Data");
                        qData.queueDataType = 553;
                        // Types 553, 557, 578 and 558 are the ones sent to appctrl-policy-status,
                        // and they are exactly the types AppCtrlStatusDataProcessor switches on.
                        queueName = "appctrl-policy-status";
                    }
                    else if ("appctrl-temporary-access".equals(actionToCall)) {
                        AppCtrlServlet.appCtrlLogger.log(Level.INFO, "Going to process App Ctrl Temporary Access Data");
                        qData.queueDataType = 554;
                        isDataNeedsToBeQueued = false;
                        // Temporary access data is answered directly instead of being queued
                        PrintWriter printWriter = response.getWriter();
                        printWriter.write(TemporaryAccessDataProcessor.getInstance().processTemporaryAccessData(qData));
                        printWriter.close();
                    }
                	else if ("appctrl-storeapp-scan-data".equals(actionToCall)) {
                        AppCtrlServlet.appCtrlLogger.log(Level.INFO, "Going to process App Ctrl StoreApp Scan Data");
                        qData.queueDataType = 556;
                        queueName = "appctrl-scan-data";
                	}
                	else if ("appctrl-new-storeapp-scan-data".equals(actionToCall)) {
                        AppCtrlServlet.appCtrlLogger.log(Level.INFO, "Going to process App Ctrl StoreApp Scan Data");
                        qData.queueDataType = 577;
                        queueName = "appctrl-scan-data";
                	}
                    else if ("discovery-and-remediation".equalsIgnoreCase(actionToCall)) {
                        AppCtrlServlet.appCtrlLogger.log(Level.INFO, "Going to process App Ctrl Discovery and Remediation Data");
                        qData.queueDataType = 557;
                        queueName = "appctrl-policy-status";
                    }
                    else if ("discovery-and-remediation-data".equalsIgnoreCase(actionToCall)) {
                        AppCtrlServlet.appCtrlLogger.log(Level.INFO, "Going to process App Ctrl Discovery and Remediation Data");
                        qData.queueDataType = 578;
                        queueName = "appctrl-policy-status";
                    }
                    else if ("discovery-and-remediation-status".equalsIgnoreCase(actionToCall)) {
                        AppCtrlServlet.appCtrlLogger.log(Level.INFO, "Going to process App Ctrl Discovery and Remediation Status Data");
                        qData.queueDataType = 558;
                        queueName = "appctrl-policy-status";
                    }
                    else if ("appctrl-request-access".equalsIgnoreCase(actionToCall)) {
                        AppCtrlServlet.appCtrlLogger.log(Level.INFO, "Going to process App Ctrl Request Data");
                        qData.queueDataType = 561;
                        queueName = "appctrl-request-access";
                    }
                    else if ("appctrl-new-request-access".equalsIgnoreCase(actionToCall)) {
                        AppCtrlServlet.appCtrlLogger.log(Level.INFO, "Going to process App Ctrl Request Data");
                        qData.queueDataType = 579;
                        queueName = "appctrl-request-access";
                    }
                    else if ("appctrl-elevated-apps".equalsIgnoreCase(actionToCall)) {
                        AppCtrlServlet.appCtrlLogger.log(Level.INFO, "Going to process App Ctrl Elevated app Data");
                        qData.queueDataType = 565;
                        queueName = "appctrl-request-access";
                    }
                    else {
                        AppCtrlServlet.appCtrlLogger.log(Level.WARNING, "{0} : Going to reject the request: unknown actionToCall {1}", new Object[] { AppCtrlServlet.sourceClass, actionToCall });
                        response.sendError(403, "Request Refused");
                        return;
                    }
                }
                if (isDataNeedsToBeQueued) {
                    // resourceIdStr holds either the sent id or the looked-up one. A non-numeric
                    // sent id throws here, which leads to a 500 response.
                    qData.resourceId = Long.parseLong(resourceIdStr);
                    qData.isAgentQueue = true;
                    qData.postTime = postTime;
                    qData.servletContextPath = servletContext;
                    qData.requestURI = requestURI;
                    // A missing or empty content type is recorded as "application/json".
                    qData.contentType = (contentType != null && !contentType.isEmpty()) ? contentType : "application/json";
                    AppCtrlServlet.appCtrlLogger.log(Level.INFO, "Queue name for received data : {0}", new Object[] { queueName });
                    qData.fileName = qData.fileName + postTime + ".txt";
                    // The body is passed both inside qData.queueData and as a separate string
                    // argument.
                    DCQueueHandler.addToQueue(queueName, qData, strBuffer.toString());
                }
            }
            AppCtrlServlet.appCtrlLogger.log(Level.INFO, "[doPost] : END ");
        }
        catch (final Exception ex) {
            AppCtrlServlet.appCtrlLogger.log(Level.SEVERE, "[doPost] : Exception occurred while updating ", ex);
            // After a sendError or a closed writer the response is committed, so a second error
            // status is not attempted.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
        finally {
            try {
                // On paths that drained the body, readRequestData has already closed this reader,
                // so this is a second close.
                reader.close();
            }
            catch (final Exception ex2) {
                AppCtrlServlet.appCtrlLogger.log(Level.SEVERE, "[doPost] : Exception occurred while closing reader ", ex2);
            }
        }
    }
}
