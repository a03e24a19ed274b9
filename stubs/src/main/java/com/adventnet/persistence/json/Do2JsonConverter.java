// Stand-in for the host: a DataObject as JSON text, {"Table": [{"COLUMN": value, ...}, ...]}, written from the module's calls.
package com.adventnet.persistence.json;

import com.adventnet.persistence.DataObject;

public class Do2JsonConverter {

    public static String getJsonString(DataObject dataObject) {
        return dataObject.toString();   // WritableDataObject prints itself in that form
    }
}
