package com.me.smp.applicationcontrol.api.v1.model.countcard;

/**
 * Per-category counts, each starting at 0, with a total derived from them.
 */
public class ApplicationCountBean {
    /**
     * Has no default. Its value comes from getTotalCount.
     */
    private Integer totalCount;
    private Integer vendorCount = 0;
    private Integer productCount = 0;
    private Integer verifiedExeCount = 0;
    private Integer fileHashCount = 0;
    private Integer folderPathCount = 0;
    private Integer storeAppCount = 0;

    /**
     * @return the totalCount
     */
    public Integer getTotalCount() {
        // The total is recomputed on every call, so a value from setTotalCount is overwritten and
        // never returned. For example, vendor 2, product 3 and store app 1, with the rest 0, gives
        // 6. A count set to null throws NullPointerException on unboxing, and a very large sum
        // wraps past Integer.MAX_VALUE.
        this.totalCount = this.vendorCount + this.productCount + this.verifiedExeCount + this.fileHashCount
                + this.folderPathCount + this.storeAppCount;
        return totalCount;
    }

    /**
     * @param totalCount the totalCount to set
     */
    public void setTotalCount(Integer totalCount) {
        // The stored value lasts only until the next getTotalCount call replaces it.
        this.totalCount = totalCount;
    }

    /**
     * @return the vendorCount
     */
    public Integer getVendorCount() {
        return vendorCount;
    }

    /**
     * @param vendorCount the vendorCount to set
     */
    public void setVendorCount(Integer vendorCount) {
        this.vendorCount = vendorCount;
    }

    /**
     * @return the productCount
     */
    public Integer getProductCount() {
        return productCount;
    }

    /**
     * @param productCount the productCount to set
     */
    public void setProductCount(Integer productCount) {
        this.productCount = productCount;
    }

    /**
     * @return the verifiedExeCount
     */
    public Integer getVerifiedExeCount() {
        return verifiedExeCount;
    }

    /**
     * @param verifiedExeCount the verifiedExeCount to set
     */
    public void setVerifiedExeCount(Integer verifiedExeCount) {
        this.verifiedExeCount = verifiedExeCount;
    }

    /**
     * @return the fileHashCount
     */
    public Integer getFileHashCount() {
        return fileHashCount;
    }

    /**
     * @param fileHashCount the fileHashCount to set
     */
    public void setFileHashCount(Integer fileHashCount) {
        this.fileHashCount = fileHashCount;
    }

    /**
     * @return the folderPathCount
     */
    public Integer getFolderPathCount() {
        return folderPathCount;
    }

    /**
     * @param folderPathCount the folderPathCount to set
     */
    public void setFolderPathCount(Integer folderPathCount) {
        this.folderPathCount = folderPathCount;
    }

    /**
     * @return the storeAppCount
     */
    public Integer getStoreAppCount() {
        return storeAppCount;
    }

    /**
     * @param storeAppCount the storeAppCount to set
     */
    public void setStoreAppCount(Integer storeAppCount) {
        this.storeAppCount = storeAppCount;
    }

}
