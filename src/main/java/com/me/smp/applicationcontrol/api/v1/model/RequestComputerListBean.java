/*
 * Wraps the list of requested computers. Because the accessors are named
 * getComputers/setComputers, bean-based binding sees the property as "computers", not
 * "requestedComputers".
 */
package com.me.smp.applicationcontrol.api.v1.model;

import java.util.List;

public class RequestComputerListBean {
    private List<RequestComputerBean> requestedComputers;

    public List<RequestComputerBean> getComputers() {
        return requestedComputers;
    }

    public void setComputers(List<RequestComputerBean> computers) {
        this.requestedComputers = computers;
    }

}
