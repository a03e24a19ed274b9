// Stand-in for the host: the report views a scheduled report can hold, by report category (table ReportViewCategory), written from the module's calls.
package com.me.devicemanagement.framework.webclient.schedulereport;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class ScheduleReportUtil {
    public static Set<Long> getViewIdsUnderCategory(int categoryId) {
        Set<Long> viewIds = new LinkedHashSet<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT VIEW_ID FROM ReportViewCategory WHERE CATEGORY_ID = ? ORDER BY VIEW_ID")) {
            ps.setInt(1, categoryId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    viewIds.add(rs.getLong(1));
                }
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Reading the views of category " + categoryId + " failed", ex);
        }
        return viewIds;
    }
}
