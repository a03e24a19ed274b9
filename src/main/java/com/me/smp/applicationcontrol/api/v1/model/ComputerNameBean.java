/*
 * Carries one managed computer's identity between JSON and code through standard get/set pairs,
 * which Jackson uses to bind each field by property name. Every field is a wrapper type, so a
 * field absent from the JSON stays null.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A managed computer: resource id, name, friendly name and OS platform id. Unknown JSON fields
 * are ignored when reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComputerNameBean {

    private Long computerID;
    private String computerName;
    private String friendlyComputerName;
    /**
     * Null when no platform is given; by AppCtrlConstants, 1 is Windows and 2 is Mac.
     */
    private Integer platformID;

    public Long getComputerID() {
        return computerID;
    }

    public void setComputerID(Long computerID) {
        this.computerID = computerID;
    }

    public String getComputerName() {
        return computerName;
    }

    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }

    public String getFriendlyComputerName() {
        return friendlyComputerName;
    }

    public void setFriendlyComputerName(String friendlyComputerName) {
        this.friendlyComputerName = friendlyComputerName;
    }

    public Integer getPlatformID() {
        return platformID;
    }

    public void setPlatformID(Integer platformID) {
        this.platformID = platformID;
    }
}
