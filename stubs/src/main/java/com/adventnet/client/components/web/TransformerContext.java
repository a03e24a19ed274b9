// Stand-in for the host: one cell of a report view being rendered, with the values of its row by column alias, written from the module's calls.
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class TransformerContext {
    private final ViewContext viewContext;
    private final String propertyName;
    private final String displayName;
    private final Map<String, Object> rowValues;
    private final HashMap<String, Object> renderedAttributes = new HashMap<>();

    /**
     * The host makes one per cell: the column's alias and heading, and the row's values by column
     * alias. The cell renders from the attributes the transformer leaves (VALUE, PAYLOAD, ...).
     */
    public TransformerContext(ViewContext viewContext, String propertyName, String displayName, Map<String, Object> rowValues) {
        this.viewContext = viewContext;
        this.propertyName = propertyName;
        this.displayName = displayName;
        this.rowValues = rowValues;
    }

    public ViewContext getViewContext() {
        return viewContext;
    }

    public HttpServletRequest getRequest() {
        return viewContext.getRequest();
    }

    /** The column's alias. */
    public String getPropertyName() {
        return propertyName;
    }

    /** The column's heading. */
    public String getDisplayName() {
        return displayName;
    }

    /** This cell's value. */
    public Object getPropertyValue() {
        return rowValues.get(propertyName);
    }

    /** The value of another column of the same row. */
    public Object getAssociatedPropertyValue(String columnAlias) {
        return rowValues.get(columnAlias);
    }

    public HashMap<String, Object> getRenderedAttributes() {
        return renderedAttributes;
    }
}
