/*
 * Holds a list of grey-list rules and turns it into a JSONArray of each rule's fetchAsJSON output.
 * The array is built on the first call and returned unchanged afterwards.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import com.adventnet.sym.server.SyMLogger;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;

public class GrayRuleListBean {

	private List<GrayRuleBean> greyListRules = new ArrayList<>(); 

	@JsonIgnore private JSONArray jsonArray;

	public List<GrayRuleBean> getGreyListRules() {
		return greyListRules;
	}

	public void setGreyListRules(List<GrayRuleBean> greyListRules) {
		this.greyListRules = greyListRules;
	}

	public JSONArray fetchJSONArray() {
		try {
			if(jsonArray == null) {
				// The array is stored before the loop, so if the list is null or a rule fails, the
				// error is logged and the array built so far is kept and returned. For a null list
				// that array is empty.
				jsonArray = new JSONArray();
				for (GrayRuleBean appRule : greyListRules) {
					jsonArray.put(appRule.fetchAsJSON());
				}
			}
		} catch (Exception ex) {
			SyMLogger.error(Logger.getLogger("AppCtrlLogger"), GrayRuleListBean.class.getName(), "getJSONArray", "Exception while setting JSON Array from bean::GrayRuleListBean", ex);
		}
		return jsonArray;
	}
}
