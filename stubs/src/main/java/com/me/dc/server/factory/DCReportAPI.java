// Stand-in for the host: facts about the report database, written from the module's calls.
package com.me.dc.server.factory;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.DatabaseMetaData;

public class DCReportAPI {

    /** True for Microsoft SQL Server before 2012 (major version 11), read from the database in use. */
    public Boolean isOldMSSQL() {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            String product = metaData.getDatabaseProductName();
            return product != null && product.toLowerCase().contains("microsoft sql server")
                    && metaData.getDatabaseMajorVersion() < 11;
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot read the database product", ex);
        }
    }
}
