// Stand-in for the host: marks an API method whose custom group must lie within the caller's scope, written from the module's calls.
package com.me.smp.common.restapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface ValidScopeCGUser {

    /** The group must belong to the request's customer. */
    boolean checkCustomerRel();

    /** The name of the parameter holding the group ID. */
    String paramKey();

    /** The module the access is checked for. */
    String moduleName();
}
