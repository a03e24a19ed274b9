package com.me.smp.applicationcontrol.api.v1.model;

/**
 * Parent of GrayFileHashBean. The module reads and writes no field of its own here.
 */
public class AppFileHashBean {
}
