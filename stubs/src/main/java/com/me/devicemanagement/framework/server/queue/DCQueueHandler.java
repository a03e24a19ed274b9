// Stand-in for the host: the named queues; the launcher sets each queue's processor.
package com.me.devicemanagement.framework.server.queue;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DCQueueHandler {
    private static final Map<String, DCQueue> QUEUES = new ConcurrentHashMap<>();

    public static DCQueue getQueue(String queueName) {
        return QUEUES.computeIfAbsent(queueName, DCQueue::new);
    }

    public static void addToQueue(String queueName, DCQueueData qData, String data) throws IOException {
        getQueue(queueName).addToQueue(qData, data);
    }

    public static void setProcessor(String queueName, DCQueueDataProcessor processor) {
        getQueue(queueName).setProcessor(processor);
    }
}
