/*
 * Wraps a list of ComputerNameBean under the computers property; the list stays null until set.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import java.util.List;

public class ComputerNameListBean {
    private List<ComputerNameBean> computers;

    public List<ComputerNameBean> getComputers() {
        return computers;
    }

    public void setComputers(List<ComputerNameBean> computers) {
        this.computers = computers;
    }
}
