/*
 * Represents a store app, built either with placeholder values or from a persistence Row, and
 * offers a JSON view that is cached after the first build. The JSON keys differ from the field
 * names: each starts with "storeApp", and the ID is written as text.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.logging.Logger;

import org.json.JSONObject;

public class StoreAppBean {
    private Long storeAppID;
    private String storeAppName;
    private String publisher;
    private String packageFullName;
    private String packageFamilyName;
    @JsonIgnore
    private JSONObject jsonObject;

    /**
     * The placeholders (-1L and "") make fetchAsJSON emit all five keys.
     */
    public StoreAppBean(){
        this.storeAppID=-1L;
        this.storeAppName="";
        this.publisher="";
        this.packageFullName="";
        this.packageFamilyName="";
        this.jsonObject=null;
    }

    /**
     * Reads the columns by name and casts them directly, so a column of another type throws
     * ClassCastException. With a null row, every field stays null rather than taking the
     * placeholders. Null values are then dropped from the JSON.
     */
    public StoreAppBean(Row storeAppRow) {
        if (storeAppRow != null) {
            this.storeAppID = (Long) storeAppRow.get("STOREAPP_ID");
            this.storeAppName = (String) storeAppRow.get("DISPLAY_NAME");
            this.publisher = (String) storeAppRow.get("PUBLISHER_DISPLAY_NAME");
            this.packageFullName = (String) storeAppRow.get("PACKAGE_FULL_NAME");
            this.packageFamilyName = (String) storeAppRow.get("PACKAGE_FAMILY_NAME");
        }
    }

    /**
     * The ID is converted to a string, for example 42L becomes "42". The object is created before
     * the try block, so even after a failure a non-null, possibly partial, object is cached and
     * returned. Setters do not clear this cache.
     */
    public JSONObject fetchAsJSON() {
        if(jsonObject==null) {
            jsonObject = new JSONObject();
            try {
                jsonObject.put("storeAppID", storeAppID==null?null:storeAppID.toString());
                jsonObject.put("storeAppName", storeAppName);
                jsonObject.put("storeAppPublisher", publisher);
                jsonObject.put("storeAppPackageFullName", packageFullName);
                jsonObject.put("storeAppPackageFamilyName", packageFamilyName);
            } catch (Exception e) {
                SyMLogger.error(Logger.getLogger("AppCtrlLogger"), StoreAppBean.class.getName(), "fetchAsJSON", "Exception while setting JSON Object from bean::StoreAppBean", e);
            }
        }
        return jsonObject;
    }

    public Long getStoreAppID() {
        return storeAppID;
    }

    public void setStoreAppID(Long storeAppID) {
        this.storeAppID = storeAppID;
    }

    public String getStoreAppName() {
        return storeAppName;
    }

    public void setStoreAppName(String storeAppName) {
        this.storeAppName = storeAppName;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getPackageFullName() {
        return packageFullName;
    }

    public void setPackageFullName(String packageFullName) {
        this.packageFullName = packageFullName;
    }

    public String getPackageFamilyName() {
        return packageFamilyName;
    }

    public void setPackageFamilyName(String packageFamilyName) {
        this.packageFamilyName = packageFamilyName;
    }
}
