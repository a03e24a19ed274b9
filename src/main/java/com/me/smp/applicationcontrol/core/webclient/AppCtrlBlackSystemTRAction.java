/*
 * Builds the blocked-systems views by joining ManagedComputer to a derived per-system block count
 * on RESOURCE_ID, selecting that count, and sorting by it with the highest first. Rows are
 * distinct, and only computers with managed status 61 are kept. The top view is capped at ten
 * rows.
 */
package com.me.smp.applicationcontrol.core.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.smp.applicationcontrol.core.util.AppCtrlEventReportUtil;

import java.util.logging.Logger;

public class AppCtrlBlackSystemTRAction extends DCViewRetrieverAction {

    private static String sourceClass = AppCtrlBlackSystemTRAction.class.getName();
    private static Logger logger = Logger.getLogger("WebClientLogger");

    @Override
    public void setCriteria(SelectQuery selectQuery,ViewContext viewCtx){
        String sourceMethod = "setCriteria";
        String viewName = viewCtx.getUniqueId();
        Criteria criteria = null;
        // The same column object is used for selection and for sorting, so both refer to the
        // derived table's COUNT under the alias COUNT.
        Column column = new Column("BlackListCountBySystem","COUNT","COUNT");
        try{     
            criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
            DerivedTable dTab = AppCtrlEventReportUtil.getInstance().getDerivedBlackListCountBySystems();

            selectQuery.addJoin(new Join(new Table("ManagedComputer"), dTab, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            selectQuery.addSelectColumn(column);
            selectQuery.setDistinct(true);
            selectQuery.setCriteria(criteria);
            // Unlike the other views, the top view gets Range(0, 10), which keeps only the ten
            // highest counts given the descending sort below.
            if(viewName.equalsIgnoreCase("TopBlackListSystems")){
                selectQuery.setRange(new Range(0,10));
            }
            selectQuery.addSortColumn(new SortColumn(column,false));
            // super.setCriteria is inside the try, so if any step above throws, the error is
            // logged and the superclass step is skipped.
            super.setCriteria(selectQuery,viewCtx);
        }
        catch(Exception ee){
            SyMLogger.error(logger,sourceClass,sourceMethod,"Exception while setting the criteria for the viewName: "+viewName,ee);
        }
    }  
}
