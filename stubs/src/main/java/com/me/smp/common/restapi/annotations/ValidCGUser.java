// Stand-in for the host: marks an API method whose custom group parameter the caller must be allowed to use, written from the module's calls.
package com.me.smp.common.restapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface ValidCGUser {

    /** The group must belong to the request's customer. */
    boolean checkCustomerRel();

    /** Where the group ID comes from: "path" or "query". */
    String paramType() default "path";

    /** The module the access is checked for. */
    String moduleName();
}
