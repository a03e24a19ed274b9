/*
 * Carries a policy ID together with an access code and a deployment type as plain values; every
 * field starts null and each setter stores its input unchanged.
 */
package com.me.smp.applicationcontrol.api.v1.model;

public class TACreatedBean {
    private Long policyID;
    private String accessCode;
    private String deploymentType;

    public Long getPolicyID() {
        return policyID;
    }

    public void setPolicyID(Long policyID) {
        this.policyID = policyID;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    public String getDeploymentType() {
        return deploymentType;
    }

    public void setDeploymentType(String deploymentType) {
        this.deploymentType = deploymentType;
    }
}
