// Stand-in for the host: one column of a table as the database describes it, written from the module's calls.
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {

    private final int maxLength;

    public ColumnDefinition(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getMaxLength() {
        return maxLength;
    }
}
