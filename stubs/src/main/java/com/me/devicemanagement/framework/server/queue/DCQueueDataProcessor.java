// Stand-in for the host: the base of a queue's processor, handed each entry of its queue in turn.
package com.me.devicemanagement.framework.server.queue;

import java.util.logging.Logger;

public abstract class DCQueueDataProcessor {
    protected Logger logger = Logger.getLogger(getClass().getName());

    public abstract void processData(DCQueueData qData);

    /** Told of an entry that failed the host's security validation; this stand-in validates nothing. */
    public void processSecurityValidationFailure(DCQueueData qData) {
    }
}
