// Stand-in for the host: marks an API method whose resource IDs must be checked before it runs, written from the module's calls.
package com.me.dc.common.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface ValidResource {

    /** The resources must belong to the request's customer. */
    boolean checkCustomerRel();

    /** The resources must be of the type the method works on. */
    boolean validateType();
}
