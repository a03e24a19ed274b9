// Stand-in for the host: one column of a table as the database describes it, written from the module's calls.
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {

    private final int maxLength;
    private final Object defaultValue;

    public ColumnDefinition(int maxLength, Object defaultValue) {
        this.maxLength = maxLength;
        this.defaultValue = defaultValue;
    }

    public int getMaxLength() {
        return maxLength;
    }

    // Used by the persistence stand-in itself: the declared default a new row starts with, or null.
    public Object getDefaultValue() {
        return defaultValue;
    }
}
