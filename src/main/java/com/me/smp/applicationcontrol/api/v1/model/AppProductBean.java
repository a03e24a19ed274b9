package com.me.smp.applicationcontrol.api.v1.model;

import java.util.Objects;

/**
 * One product row of the product repository: product id and name, vendor name, verification flag
 * and the number of computers it was found on. Two beans are equal when product id, product name,
 * vendor name and verification flag match; the resource count takes no part.
 */
public class AppProductBean {
	private Long productDetailsID;
	private String productName;
	private String vendorName;
	private Integer isVerified;
	private Integer resourceCount;

	public void setProductDetailsID(Long productDetailsID) {
		this.productDetailsID = productDetailsID;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	public void setIsVerified(Integer isVerified) {
		this.isVerified = isVerified;
	}

	public Integer getResourceCount() {
		return resourceCount;
	}

	public void setResourceCount(Integer resourceCount) {
		this.resourceCount = resourceCount;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		AppProductBean other = (AppProductBean) obj;
		return Objects.equals(productDetailsID, other.productDetailsID) && Objects.equals(productName, other.productName)
				&& Objects.equals(vendorName, other.vendorName) && Objects.equals(isVerified, other.isVerified);
	}

	@Override
	public int hashCode() {
		return Objects.hash(productDetailsID, productName, vendorName, isVerified);
	}
}
