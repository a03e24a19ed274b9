// Stand-in for the host: helpers over rows read through the persistence layer, written from the module's calls.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DBUtil {
    /** One column's value from each row, in row order. */
    public static List getColumnValuesAsList(Iterator rows, String columnName) {
        List values = new ArrayList();
        while (rows.hasNext()) {
            values.add(((Row) rows.next()).get(columnName));
        }
        return values;
    }
}
