// Stand-in for the host: marks an API method that works within one customer, written from the module's calls.
package com.me.dc.common.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface CustomerSegmented {

    /** The request must name its customer. */
    boolean requireCustomerID();
}
