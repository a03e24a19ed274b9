// Stand-in for the host: a page of a select, written from the module's calls.
package com.adventnet.ds.query;

public class Range {

    final int start;      // the first row, counted from 1 (0 is the first row too)
    final int numOfRows;

    public Range(int start, int numOfRows) {
        this.start = start;
        this.numOfRows = numOfRows;
    }
}
