/*
 * When a user is deleted, ApplicationGroupDetails rows are moved from that user's ID to the
 * DC-SYSTEM-USER's ID with one update per user column. The add and modify callbacks do nothing.
 */
package com.me.smp.applicationcontrol.core.service.listenerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.authentication.UserEvent;
import com.me.devicemanagement.framework.server.authentication.UserListener;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.applicationcontrol.core.util.AppCtrlLogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Only a deleted user matters to the module: the app groups the user created or last modified are
 * handed to the DC-SYSTEM-USER, because the views join ApplicationGroupDetails to AaaUser on
 * CREATED_BY and LAST_MODIFIED_BY and would otherwise drop those groups. Failures are logged, not
 * thrown.
 */
public class AppCtrlUserListenerImpl implements UserListener {

    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");
    /**
     * The first argument of every log message from this class.
     */
    private static String sourceClass = AppCtrlUserListenerImpl.class.getName();

    @Override
    public void userAdded(UserEvent userEvent) {
    }

    @Override
    public void userModified(UserEvent userEvent) {
    }

    @Override
    public void userDeleted(UserEvent userEvent) {
        String sourceMethod = "userDeleted";
        Long userID = userEvent.userID;
        try {
            Long dcSysUserID = DMUserHandler.getUserID("DC-SYSTEM-USER");
            // Nothing is reassigned when either ID is unknown, or when the deleted user is the
            // system user itself.
            if (userID == null || dcSysUserID == null || userID.equals(dcSysUserID)) {
                return;
            }
            // Each column gets its own update, because a group may have been created by one user
            // and last modified by another. Combining both conditions in one query would miss
            // groups that match only one column.
            for (String userColumn : new String[]{"CREATED_BY", "LAST_MODIFIED_BY"}) {
                UpdateQuery updateQuery = new UpdateQueryImpl("ApplicationGroupDetails");
                updateQuery.setCriteria(new Criteria(Column.getColumn("ApplicationGroupDetails", userColumn), userID, 0));
                updateQuery.setUpdateColumn(userColumn, dcSysUserID);
                SyMUtil.getPersistence().update(updateQuery);
            }
            appCtrlLogger.log(Level.INFO, "{0}:{1}::App groups of deleted user {2} handed to DC-SYSTEM-USER", new Object[]{sourceClass, sourceMethod, userID});
        } catch (Exception ex) {
            // The exception goes through AppCtrlLogUtil so that the message arguments and the
            // stack trace land in one record.
            AppCtrlLogUtil.getInstance().addLog(appCtrlLogger, Level.SEVERE, "{0}:{1}::Exception while handling deleted user {2}", new Object[]{sourceClass, sourceMethod, userID}, ex);
        }
    }
}
