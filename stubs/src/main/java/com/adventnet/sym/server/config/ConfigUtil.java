// Stand-in for the host: collection rows as agents read them, written from the module's calls.
package com.adventnet.sym.server.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

public class ConfigUtil {

    /** Gives each Collection row's MODIFIED_TIME in seconds instead of milliseconds (in the object only). */
    public static DataObject updateCollectionModifiedTimeToSeconds(DataObject dataObject) throws DataAccessException {
        Iterator<Row> rows = dataObject.getRows("Collection");
        while (rows.hasNext()) {
            Row row = rows.next();
            Object modifiedTime = row.get("MODIFIED_TIME");
            if (modifiedTime instanceof Number) {
                row.set("MODIFIED_TIME", ((Number) modifiedTime).longValue() / 1000);
            }
        }
        return dataObject;
    }
}
