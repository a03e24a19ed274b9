// Stand-in for the host: narrows a host query on resources to what an add-on manages, written from the module's calls.
package com.me.smp.common.util;

import com.adventnet.ds.query.SelectQuery;
import com.me.dc.common.api.utils.DCAPIException;

public interface AddonSpecificQueryProvider {

    /** The query narrowed to the add-on's computers of the platform. */
    SelectQuery getResourceQuery(SelectQuery selectQuery, Integer platformId) throws DCAPIException;
}
