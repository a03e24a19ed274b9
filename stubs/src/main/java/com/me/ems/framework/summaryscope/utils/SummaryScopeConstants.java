// Stand-in for the host: the kinds of scope a summary is narrowed to, written from the module's calls.
package com.me.ems.framework.summaryscope.utils;

public class SummaryScopeConstants {
    /** The summary covers one custom group. */
    public static final Integer CUSTOM_GROUP = 1;
    /** The summary covers what one technician may see. */
    public static final Integer TECHNICIAN = 2;
}
