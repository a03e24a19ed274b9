// Stand-in for the host: the life cycle the host runs a module's service through, written from the module's calls.
package com.me.devicemanagement.framework.server.service;

import com.adventnet.persistence.DataObject;

public abstract class AbstractServiceImpl {
    public abstract void synchronousCreate(DataObject dataObject);

    public abstract void synchronousDestroy();

    public abstract void synchronousStart() throws Exception;

    public abstract void asynchronousStart() throws Exception;

    public abstract void synchronousStop() throws Exception;

    /** Starts the service: its synchronous start, then its asynchronous start. */
    public void start() throws Exception {
        synchronousStart();
        asynchronousStart();
    }
}
