/*
 * Adds the time a computer was requested and the reason for the request to the fields inherited
 * from ComputerNameBean; unknown JSON properties are skipped when binding.
 */
package com.me.smp.applicationcontrol.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestComputerBean extends ComputerNameBean {

    private Long requestedTime;
    private String requestReason;

    public Long getRequestedTime() {
        return requestedTime;
    }

    public void setRequestedTime(Long requestedTime) {
        this.requestedTime = requestedTime;
    }

    public String getRequestReason() {
        return requestReason;
    }

    public void setRequestReason(String requestReason) {
        this.requestReason = requestReason;
    }
}
