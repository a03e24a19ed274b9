// Stand-in for the host: a page of a select, written from the module's calls.
package com.adventnet.ds.query;

public class Range {

    final int start;      // rows skipped, counted from 0
    final int numOfRows;

    public Range(int start, int numOfRows) {
        this.start = start;
        this.numOfRows = numOfRows;
    }
}
