package com.me.smp.applicationcontrol.api.v1.model;

/**
 * Entry of UserNameListBean. The module reads and writes no field of it.
 */
public class UserNameBean {
}
