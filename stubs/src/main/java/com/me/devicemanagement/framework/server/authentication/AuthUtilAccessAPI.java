// Stand-in for the host: the customer and user of the current API call or thread (default customer 1, user admin), written from the module's calls.
package com.me.devicemanagement.framework.server.authentication;

public class AuthUtilAccessAPI {
    public static final Long DEFAULT_CUSTOMER_ID = 1L;
    public static final String DEFAULT_LOGIN_NAME = "admin";
    private static final String SYSTEM_USER_NAME = "DC-SYSTEM-USER";
    private static final AuthUtilAccessAPI INSTANCE = new AuthUtilAccessAPI();
    private static final ThreadLocal<Object[]> CONTEXT = new ThreadLocal<>();

    public static AuthUtilAccessAPI getInstance() {
        return INSTANCE;
    }

    /** The host sets the caller of a request before running it on this thread. */
    public static void setRequestContext(Long customerId, String loginName) {
        CONTEXT.set(new Object[]{customerId, loginName});
    }

    public static void clearRequestContext() {
        CONTEXT.remove();
    }

    public Long getCustomerID() {
        Object[] context = CONTEXT.get();
        return context == null || context[0] == null ? DEFAULT_CUSTOMER_ID : (Long) context[0];
    }

    public String getLoginName() {
        Object[] context = CONTEXT.get();
        return context == null || context[1] == null ? DEFAULT_LOGIN_NAME : (String) context[1];
    }

    public Long getLoginID() {
        return DMUserHandler.getLoginIdForLoginName(getLoginName());
    }

    public Long getUserID() {
        return DMUserHandler.getUserID(getLoginName());
    }

    public String getSystemUserName() {
        return SYSTEM_USER_NAME;
    }
}
