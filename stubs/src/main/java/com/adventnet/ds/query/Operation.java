// Stand-in for the host: the arithmetic of Column.createOperation, written from the module's calls.
package com.adventnet.ds.query;

public class Operation {

    public enum operationType { SUBTRACT, DIVIDE }
}
