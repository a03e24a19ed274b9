// Stand-in for the host: the base of a view's row-selection (checkbox) column, written from the module's calls.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;

public class CustomRowSelectionTransformer {

    /** Asked by the host once per column and request: a selection column is left out of exports. */
    public boolean canRenderColumn(TransformerContext tableContext) throws Exception {
        return !"true".equalsIgnoreCase(tableContext.getRequest().getParameter("isExport"));
    }

    /** The checkbox carries the value of its cell, the ID of the row it selects. */
    public void renderCell(TransformerContext tableContext) throws Exception {
        tableContext.getRenderedAttributes().put("VALUE", tableContext.getPropertyValue());
    }
}
