// Stand-in for the host: the base of a report view's retriever action: the view's query with the request's search and sort, written from the module's calls.
package com.adventnet.sym.webclient.common;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;

import javax.servlet.http.HttpServletRequest;

/**
 * Request parameters: SEARCH_COLUMN and SEARCH_VALUE, comma-separated lists paired by position
 * (columns named "Table.COLUMN"); _SB, the column to sort by ("Table.COLUMN"), and _SO, "A" for
 * ascending, anything else descending.
 */
public class DCViewRetrieverAction {

    /**
     * Run by the host for each rendering: the view's query, then setCriteria and setSortColumn on
     * it; the answer is the query to read the view's rows with.
     */
    public SelectQuery getViewQuery(ViewContext viewCtx) throws Exception {
        viewCtx.setSelectQuery(fetchAndCacheSelectQuery(viewCtx));
        setCriteria(viewCtx.getSelectQuery(), viewCtx);
        setSortColumn(viewCtx.getSelectQuery(), viewCtx);
        return viewCtx.getSelectQuery();
    }

    /** The view's query as its definition gives it. */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
        return viewContext.getSelectQuery();
    }

    /** Adds the request's search; the query given here is the one the view is read with. */
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        setSearchCriteria(selectQuery, viewCtx);
        viewCtx.setSelectQuery(selectQuery);
    }

    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
        setColumnSort(query, viewCtx);
    }

    /** Each searched "Table.COLUMN" must contain its value, case ignored. */
    protected void setSearchCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        String searchColumns = request.getParameter("SEARCH_COLUMN");
        String searchValues = request.getParameter("SEARCH_VALUE");
        if (searchColumns == null || searchValues == null) {
            return;
        }
        String[] columns = searchColumns.split(",");
        String[] values = searchValues.split(",");
        Criteria criteria = selectQuery.getCriteria();
        for (int i = 0; i < columns.length && i < values.length; i++) {
            Column column = qualifiedColumn(columns[i].trim());
            if (column != null) {
                Criteria search = new Criteria(column, values[i].trim(), QueryConstants.CONTAINS, true);
                criteria = criteria == null ? search : criteria.and(search);
            }
        }
        selectQuery.setCriteria(criteria);
    }

    /** Sorts by the requested "Table.COLUMN" while the query has no sort of its own. */
    protected void setColumnSort(SelectQuery query, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        Column sortColumn = qualifiedColumn(request.getParameter("_SB"));
        if (sortColumn != null && query.getSortColumns().isEmpty()) {
            query.addSortColumn(new SortColumn(sortColumn, "A".equals(request.getParameter("_SO"))));
        }
    }

    /** Keeps a query over resources to the computers the login may see, unless it sees all. */
    protected SelectQuery getRBCAQuery(SelectQuery query, ViewContext viewCtx) {
        Long loginId = AuthUtilAccessAPI.getInstance().getLoginID();
        if (query.getTableList().contains(new Table("Resource")) && !DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer")) {
            query.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria mapped = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            query.setCriteria(query.getCriteria() == null ? mapped : query.getCriteria().and(mapped));
        }
        return query;
    }

    private static Column qualifiedColumn(String name) {
        int dot = name == null ? -1 : name.indexOf('.');
        return dot > 0 && dot < name.length() - 1 ? Column.getColumn(name.substring(0, dot), name.substring(dot + 1)) : null;
    }
}
