// Stand-in for the host: a named queue. Each entry's data is kept in a file under
// server.home/dcqueue/<name> until the queue's single worker has handed it to the processor.
package com.me.devicemanagement.framework.server.queue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCQueue {
    private static final Logger LOGGER = Logger.getLogger("DCQueueLogger");
    private final String queueName;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private DCQueueDataProcessor processor;
    private final List<Runnable> waiting = new ArrayList<>();

    DCQueue(String queueName) {
        this.queueName = queueName;
    }

    /** Entries queued before the launcher set the processor are handed to it now, in order. */
    synchronized void setProcessor(DCQueueDataProcessor processor) {
        this.processor = processor;
        waiting.forEach(worker::submit);
        waiting.clear();
    }

    private synchronized void submit(Runnable entry) {
        if (processor == null) {
            waiting.add(entry);
        } else {
            worker.submit(entry);
        }
    }

    public void addToQueue(DCQueueData qData, String data) throws IOException {
        Path dir = Paths.get(System.getProperty("server.home", "."), "dcqueue", queueName);
        Files.createDirectories(dir);
        Path file = dir.resolve(qData.fileName != null ? qData.fileName : qData.postTime + ".txt");
        Files.write(file, data.getBytes(StandardCharsets.UTF_8));
        submit(() -> {
            try {
                qData.queueData = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                processor.processData(qData);
                Files.deleteIfExists(file);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Queue " + queueName + " failed on " + file, ex);
            }
        });
    }

    /** Waits until every entry queued so far has been processed. */
    public void awaitEmpty() throws InterruptedException {
        try {
            worker.submit(() -> { }).get(60, TimeUnit.SECONDS);
        } catch (Exception ex) {
            throw new InterruptedException(ex.toString());
        }
    }
}
