// Stand-in for the host: the base of a retriever action whose view reads an outer (meta) query over a derived base query, written from the module's calls.
package com.adventnet.sym.webclient.common.metaqueryfw;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;

public abstract class DCMetaQueryVRAction extends DCViewRetrieverAction {
    /** The alias the base query has as a table of the meta query. */
    private static final String BASE_QUERY_ALIAS = "baseQuery";

    protected abstract SelectQuery getBaseQuery(ViewContext vc);

    protected abstract SelectQuery getMetaQuery(DerivedTable baseQueryDtab);

    /** The view's query as if the derived table were a plain table; its columns name the meta query's. */
    protected abstract SelectQuery getReferenceQuery();

    /** The view's query is built rather than taken from its definition. */
    @Override
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) throws Exception {
        return getSelectQuery(viewContext.getModel().getViewConfiguration().getFirstValue("ACTableViewConfig", "CVNAME"), viewContext);
    }

    /** The meta query over the base query, its joins rearranged against the reference query where needed. */
    public SelectQuery getSelectQuery(Object cvId, ViewContext viewCtx) throws Exception {
        SelectQuery metaQuery = getMetaQuery(new DerivedTable(BASE_QUERY_ALIAS, getBaseQuery(viewCtx)));
        SelectQuery rearranged = rearrangeJoins(metaQuery, getReferenceQuery(), viewCtx);
        return rearranged != null ? rearranged : metaQuery;
    }

    /**
     * Null: the meta query is read as it is built. Its outer joins already read the derived table's
     * columns by name, so no join of the reference query has to move into it.
     */
    protected SelectQuery rearrangeJoins(SelectQuery metaQuery, SelectQuery referenceQuery, ViewContext viewCtx) {
        return null;
    }

    /** The base query the meta query reads as the derived table "baseQuery". */
    protected SelectQuery getBaseQueryFromMetaQuery(SelectQuery metaQuery) {
        for (Table table : metaQuery.getTableList()) {
            if (table instanceof DerivedTable && BASE_QUERY_ALIAS.equalsIgnoreCase(table.getTableAlias())) {
                return ((DerivedTable) table).getSubQuery();
            }
        }
        throw new IllegalArgumentException("The query reads no derived table " + BASE_QUERY_ALIAS);
    }
}
