// Stand-in for the host: one entry of a named data queue, with the fields the module sets and reads.
package com.me.devicemanagement.framework.server.queue;

public class DCQueueData {
    public int queueDataType;
    public Object queueData;
    public Long customerID;
    public Long resourceId;
    public long postTime;
    public String fileName;
    public String operationValue;
    public boolean isAgentQueue;
    public String servletContextPath;
    public String requestURI;
    public String contentType;
}
