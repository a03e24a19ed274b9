/*
 * Extends AppFileHashBean with a resourceCount that starts at 0 rather than null.
 */
package com.me.smp.applicationcontrol.api.v1.model;

public class GrayFileHashBean extends AppFileHashBean {
	
	private Integer resourceCount =0;


	public Integer getResourceCount() {
		return resourceCount;
	}


	public void setResourceCount(Integer resourceCount) {
		this.resourceCount = resourceCount;
	}
}
