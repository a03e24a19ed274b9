// Stand-in for the host: the criteria every report view's query gets, written from the module's calls.
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.admin.CustomerInfoUtil;

public class DMViewRetriver {

    /** A query over resources is kept to the resources of the current customer. */
    public static void criteria(SelectQuery query, ViewContext viewContext) {
        if (query.getTableList().contains(new Table("Resource"))) {
            Criteria customer = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"),
                    CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
            query.setCriteria(query.getCriteria() == null ? customer : query.getCriteria().and(customer));
        }
    }
}
