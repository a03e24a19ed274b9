/*
 * Adds a resourceCount, starting at 0, to the JSON that AppRuleBean.fetchAsJSON produces.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import com.adventnet.sym.server.SyMLogger;

import java.util.logging.Logger;

import org.json.JSONObject;

public class GrayRuleBean extends AppRuleBean {
	
	private Integer resourceCount = 0;
	
	@Override
	public JSONObject fetchAsJSON() 
	{
		// If the parent returns null, the put below throws; that exception is logged and null is
		// returned.
		JSONObject json = super.fetchAsJSON();
		try
		{
			json.put("resourceCount", resourceCount);
		}
		catch (Exception e) 
		{
			SyMLogger.error(Logger.getLogger("AppCtrlLogger"), GrayRuleBean.class.getName(), "fetchAsJSON", "Exception while fetching json", e);
		}
		return json;
		
	}

	public Integer getResourceCount() {
		return resourceCount;
	}

	public void setResourceCount(Integer resourceCount) {
		this.resourceCount = resourceCount;
	}

	
}
