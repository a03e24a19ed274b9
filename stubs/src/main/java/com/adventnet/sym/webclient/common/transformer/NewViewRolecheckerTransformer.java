// Stand-in for the host: the base of a report column's cell transformer, written from the module's calls.
package com.adventnet.sym.webclient.common.transformer;

import com.adventnet.client.components.web.TransformerContext;

public class NewViewRolecheckerTransformer {
    /** The alias of the column last rendered. */
    protected String columnAlias;

    /** Asked by the host once per column and request: whether the column is shown. */
    public boolean canRenderColumn(TransformerContext tableContext) throws Exception {
        return checkIfColumnRendererable(tableContext);
    }

    /**
     * The base check: a column is shown unless a subclass hides it. The module's view columns
     * name no role of their own, so there is nothing further to check here.
     */
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        return true;
    }

    /** The default rendering: the cell shows its value as it is. */
    public void renderCell(TransformerContext tableContext) {
        columnAlias = tableContext.getPropertyName();
        tableContext.getRenderedAttributes().put("VALUE", tableContext.getPropertyValue());
    }
}
