/*
 * Builds the query behind a view of temporary-access entries, filtered by request parameters for
 * policy status and expiry state. Each active filter becomes a Criteria, and the two are ANDed
 * when both are present. The result is set on the query, which then goes through the security
 * managed-computer provider with the supported-platform constant before the framework receives it.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.applicationcontrol.core.constants.AppCtrlConstants;
import com.me.smp.common.dataprovider.SecurityComputerQueryProvider;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AppCtrlTemporaryAccessTRAction extends DCViewRetrieverAction {
    private static Logger logger = Logger.getLogger("AppCtrlLogger");

    /**
     * When neither filter applies, criteria stays null and null is set on the query, leaving only
     * what the provider adds. Exceptions are logged and swallowed, so super.setCriteria is
     * skipped.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        String viewName = viewCtx.getUniqueId();
        logger.log(Level.INFO, "Going to process " + AppCtrlTemporaryAccessTRAction.class.getSimpleName() + " for the viewName: " + viewName);
        try {
            HttpServletRequest request = viewCtx.getRequest();
            String flexibilityType = request.getParameter("tempAccessFilter");
            String expiryFilter = request.getParameter("tempAccessExpiryFilter");
            // The time is read once at request start; the expired and active filters both compare
            // EXPIRY_TIME against this instant, using different operators.
            Long currentTime = System.currentTimeMillis();
            ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            Criteria criteria = null;
            Criteria flexCriteria = null;
            Criteria expiryCriteria = null;

            if (flexibilityType != null && !flexibilityType.equalsIgnoreCase("all")) {
                flexCriteria = new Criteria(Column.getColumn("Policy", "STATUS"), flexibilityType, 0);
                criteria = criteria == null ? flexCriteria : criteria.and(flexCriteria);
            }
            if (expiryFilter != null && !expiryFilter.equalsIgnoreCase("all")) {
                // Filter values are matched against the string form of the constants. An
                // unrecognised value leaves expiryCriteria null and adds no filter.
                if (expiryFilter.equals(AppCtrlConstants.TA_EXPIRED.toString())) {
                    expiryCriteria = new Criteria(Column.getColumn("TemporaryAccess", "EXPIRY_TIME"), currentTime, 7);
                } else if (expiryFilter.equals(AppCtrlConstants.TA_EXPIRING_TODAY.toString())) {

                    // Today's window runs from 00:00 to LocalTime.MAX in the server's default
                    // zone. toEpochMilli drops the nanoseconds, so the end bound is 23:59:59.999
                    // local time, and the two bounds are combined with and().
                    LocalDate localDate = LocalDate.now();

                    LocalDateTime endTime = LocalTime.MAX.atDate(localDate);
                    ZonedDateTime zdt = endTime.atZone(ZoneId.systemDefault());
                    Long endOfDay = zdt.toInstant().toEpochMilli();

                    LocalDateTime startTime = LocalTime.MIN.atDate(localDate);
                    ZonedDateTime zdt1 = startTime.atZone(ZoneId.systemDefault());
                    Long startOfDay = zdt1.toInstant().toEpochMilli();

                    expiryCriteria = new Criteria(Column.getColumn("TemporaryAccess", "EXPIRY_TIME"), startOfDay, 5).and(new Criteria(Column.getColumn("TemporaryAccess", "EXPIRY_TIME"), endOfDay, 7));

                } else if (expiryFilter.equals(AppCtrlConstants.TA_ACTIVE.toString())) {
                    expiryCriteria = new Criteria(Column.getColumn("TemporaryAccess", "EXPIRY_TIME"), currentTime, 5);
                }

                if (expiryCriteria != null) {
                    criteria = criteria == null ? expiryCriteria : criteria.and(expiryCriteria);
                }
            }
            selectQuery.setCriteria(criteria);
            selectQuery.setDistinct(true);
            selectQuery = SecurityComputerQueryProvider.getInstance().getSecurityManagedComputerQuery(selectQuery, AppCtrlConstants.APPCTRL_SUPPORTED_PLATFORM);
            super.setCriteria(selectQuery, viewCtx);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while performing " + AppCtrlTemporaryAccessTRAction.class.getSimpleName() + ": ", ex);
        }
    }
}
