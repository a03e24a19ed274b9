/*
 * Groups grey-list products and executables in two lists. Both start empty, so the getters return
 * a list rather than null until a setter replaces one.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import java.util.ArrayList;
import java.util.List;

public class GrayListAppBean {

	private List<GrayProductBean> greyListProducts;
	private List<GrayFileHashBean> greyListEXEs = new ArrayList<GrayFileHashBean>();
	
	public GrayListAppBean()	{
		// This list is created in the constructor and the other in its field initializer; both run
		// on every construction.
		greyListProducts = new ArrayList<GrayProductBean>();
	}
	
	public List<GrayProductBean> getGreyListProducts() {
		return greyListProducts;
	}
	public void setGreyListProducts(List<GrayProductBean> greyListProducts) {
		this.greyListProducts = greyListProducts;
	}
	public List<GrayFileHashBean> getGreyListEXEs() {
		return greyListEXEs;
	}
	public void setGreyListEXEs(List<GrayFileHashBean> greyListEXEs) {
		this.greyListEXEs = greyListEXEs;
	}
}
