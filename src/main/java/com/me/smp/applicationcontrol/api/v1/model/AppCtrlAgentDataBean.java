/*
 * Holds lookup tables that turn application-control entities into numeric IDs, mostly keyed by
 * pairs such as a name plus a team ID, or a product name plus a bundle ID. The lookups chain:
 * vendor and product IDs give a product-vendor ID. That ID with an executable ID gives an
 * executable-product-vendor ID, and that with a file hash ID gives a hash relation ID. A hash
 * relation ID with a resource ID gives a resource relation ID. A lookup on a populated map returns
 * null when its key has no entry.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import java.util.HashMap;

import org.apache.commons.collections.map.MultiKeyMap;

public class AppCtrlAgentDataBean {
    private MultiKeyMap vendorMap = new MultiKeyMap();
    private MultiKeyMap productMap= new MultiKeyMap();
    private MultiKeyMap exeMap=new MultiKeyMap();
    private MultiKeyMap prodVendorMap;
    private MultiKeyMap exeProdVendorMap;
    /**
     * Unlike the maps above, this one and resExeRelMap start null. setHashExeRelMap and
     * setResExeRelMap must be called before getHashExeRelId or getResExeMapId, or those calls
     * throw NullPointerException.
     */
    private MultiKeyMap hashExeRelMap;
    private MultiKeyMap resExeRelMap;
    private HashMap fileHashMap=new HashMap();
    public long resourceID;
    public AppCtrlAgentDataBean(){
        this.prodVendorMap = new MultiKeyMap();
        this.exeProdVendorMap = new MultiKeyMap();
    }

    public HashMap getFileHashMap() {
        return fileHashMap;
    }

    public void setVendorMap(MultiKeyMap vendorMap) {
        this.vendorMap = vendorMap;
    }

    public void setProductMap(MultiKeyMap productMap) {
        this.productMap = productMap;
    }

    public void setProdVendorMap(MultiKeyMap prodVendorMap) {
        this.prodVendorMap = prodVendorMap;
    }

    public void setExeProdVendorMap(MultiKeyMap exeProdVendorMap) {
        this.exeProdVendorMap = exeProdVendorMap;
    }

    public void setHashExeRelMap(MultiKeyMap hashExeRelMap){this.hashExeRelMap=hashExeRelMap;}

    public void setResExeRelMap(MultiKeyMap resExeRelMap){this.resExeRelMap=resExeRelMap;}

    /**
     * Key order matters: the map is queried as (vendorId, productId). Stored values must be Long
     * or the cast throws ClassCastException.
     */
    public Long getProdVendorMapId(Long vendorId, Long productId){
        return (Long) prodVendorMap.get(vendorId,productId);

    }
    public Long getExeProdVendorMapId(Long prodVendorId,Long exeId){
        return (Long) exeProdVendorMap.get(prodVendorId,exeId);
    }

    public void setExeMap(MultiKeyMap exeMap) {
        this.exeMap = exeMap;
    }

    public void setFileHashMap(HashMap fileHashMap){this.fileHashMap=fileHashMap;}

    public Long fetchVendorID(String vendorName,String teamId) {
        return (Long) this.vendorMap.get(vendorName,teamId);
    }
    public Long fetchProductID(String productName,String bundleId) {
        return (Long) this.productMap.get(productName,bundleId);
    }
    public Long fetchExeID(String exeName,String companyName){
        return (Long) this.exeMap.get(exeName,companyName);
    }
    public Long fetchFileHashID(String fileHash){
        return (Long) this.fileHashMap.get(fileHash);
    }
    public Long getHashExeRelId(Long exeProdVendorId,Long fileHashID){
        return (Long) this.hashExeRelMap.get(exeProdVendorId,fileHashID);
    }
    public Long getResExeMapId(Long hashExeProdVendorId,Long resourceId){
        return (Long) this.resExeRelMap.get(hashExeProdVendorId,resourceId);
    }
    public MultiKeyMap getHashExeRelMap(){
        return this.hashExeRelMap;
    }
}
