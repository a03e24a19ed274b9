/*
 * Wraps a list of UserNameBean entries as the single users property.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import java.util.List;

public class UserNameListBean {
    private List<UserNameBean> users;

    public List<UserNameBean> getUsers() {
        return this.users;
    }

    public void setUsers(List<UserNameBean> users) {
        this.users = users;
    }

}
