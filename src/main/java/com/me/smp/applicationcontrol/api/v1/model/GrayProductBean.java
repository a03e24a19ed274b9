/*
 * Overrides the inherited resourceCount accessors to use its own field, which starts at 0.
 */
package com.me.smp.applicationcontrol.api.v1.model;

public class GrayProductBean extends AppProductBean {
	private Integer resourceCount = 0;

	@Override
	public Integer getResourceCount() {
		return resourceCount;
	}

	@Override
	public void setResourceCount(Integer resourceCount) {
		this.resourceCount = resourceCount;
	}

}
