// Stand-in for the host: the report views a scheduled report can hold, by report category (table ReportViewCategory), written from the module's calls.
package com.me.devicemanagement.framework.webclient.schedulereport;

import host.HostDB;

import java.util.LinkedHashSet;
import java.util.Set;

public class ScheduleReportUtil {
    public static Set<Long> getViewIdsUnderCategory(int categoryId) {
        Set<Long> viewIds = new LinkedHashSet<>(HostDB.ids("SELECT VIEW_ID FROM ReportViewCategory WHERE CATEGORY_ID = ? ORDER BY VIEW_ID", categoryId));
        return viewIds;
    }
}
