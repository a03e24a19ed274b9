// Stand-in for the host: one rendering of a report view (its name, the request, its configuration and its query), written from the module's calls.
package com.adventnet.client.view.web;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;

import javax.servlet.http.HttpServletRequest;

public class ViewContext {
    private final String uniqueId;
    private final HttpServletRequest request;
    private final ViewModel model;
    private SelectQuery selectQuery;

    /**
     * The host makes one per rendering: the view's name, the request asking for it, the view's
     * configuration rows (ACTableViewConfig) and the query of its definition.
     */
    public ViewContext(String uniqueId, HttpServletRequest request, DataObject viewConfiguration, SelectQuery selectQuery) {
        this.uniqueId = uniqueId;
        this.request = request;
        this.model = new ViewModel(viewConfiguration);
        this.selectQuery = selectQuery;
    }

    /** The view's name. */
    public String getUniqueId() {
        return uniqueId;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public ViewModel getModel() {
        return model;
    }

    /** The query the view is read with: the definition's, then the one its retriever action last set criteria on. */
    public SelectQuery getSelectQuery() {
        return selectQuery;
    }

    public void setSelectQuery(SelectQuery selectQuery) {
        this.selectQuery = selectQuery;
    }

    public static class ViewModel {
        private final DataObject viewConfiguration;

        ViewModel(DataObject viewConfiguration) {
            this.viewConfiguration = viewConfiguration;
        }

        public DataObject getViewConfiguration() {
            return viewConfiguration;
        }
    }
}
