// Stand-in for the host: the host's checked exception, written from the module's calls.
package com.me.devicemanagement.framework.server.exception;

public class SyMException extends Exception {
    public SyMException(String message) {
        super(message);
    }

    public SyMException(String message, Throwable cause) {
        super(message, cause);
    }
}
