/*
 * Holds a vendor's three ID lists (products, executables and store apps) on top of AppVendorBean.
 * The two-argument constructor routes one given list into the slot chosen by policy type, and
 * keySet is a working set of Long keys kept out of JSON.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class VendorMapBean extends AppVendorBean {
    private List<Long> productList;
    private List<Long> executableList;
    private List<Long> storeAppList;

    /**
     * Jackson leaves this set out of JSON.
     */
    @JsonIgnore
    private HashSet<Long> keySet;

    /**
     * Starts every list and the key set empty, so none of the getters returns null.
     */
    public VendorMapBean() {
        this.productList = new ArrayList<Long>();
        this.executableList = new ArrayList<Long>();
        this.storeAppList = new ArrayList<Long>();
        this.keySet = new HashSet<Long>();
    }

    // policy type 2 fills the product list, 9 the store app list, anything else the executable list
    public VendorMapBean(List<Long> productOrExecList, Integer policyType) {
        // The given list is stored by reference, not copied, and keySet stays null unless
        // setKeySet is called; a null policyType throws NullPointerException. For example,
        // policyType 9 with the list [10, 11] makes that list the storeAppList and gives two new
        // empty lists for the others.
        if (policyType.equals(2)) {
            this.productList = productOrExecList;
            this.executableList = new ArrayList<Long>();
            this.storeAppList = new ArrayList<Long>();
        } else if (policyType.equals(9)) {
            this.productList = new ArrayList<Long>();
            this.executableList = new ArrayList<Long>();
            this.storeAppList = productOrExecList;
        } else {
            this.productList = new ArrayList<Long>();
            this.executableList = productOrExecList;
            this.storeAppList = new ArrayList<Long>();
        }
    }

    public List<Long> getProductList() {
        return this.productList;
    }

    public void setProductList(List<Long> productList) {
        this.productList = productList;
    }

    public List<Long> getExecutableList() {
        return this.executableList;
    }

    public void setExecutableList(List<Long> executableList) {
        this.executableList = executableList;
    }

    public List<Long> getStoreAppList() {
        return this.storeAppList;
    }

    public void setStoreAppList(List<Long> storeAppList) {
        this.storeAppList = storeAppList;
    }

    public HashSet<Long> getKeySet() {
        return this.keySet;
    }

    public void setKeySet(HashSet<Long> keySet) {
        this.keySet = keySet;
    }
}
