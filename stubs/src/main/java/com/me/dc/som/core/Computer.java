// Stand-in for the host: an agent's computer as it names itself in a request, used to look up its managed resource, written from the module's calls.
package com.me.dc.som.core;

public class Computer {

    private final String computerName;
    private final String domainName;
    private final Long customerID;
    private final String uniqueValue;
    private Integer osPlatForm;

    public Computer(String computerName, String domainName, Long customerID, String uniqueValue) {
        this.computerName = computerName;
        this.domainName = domainName;
        this.customerID = customerID;
        this.uniqueValue = uniqueValue;
    }

    public void setOsPlatForm(int osPlatForm) {
        this.osPlatForm = osPlatForm;
    }

    // Read by the host's resource lookup (SoMCoreUtil.getManagedCompResourceId).
    public String getComputerName() {
        return computerName;
    }

    public String getDomainName() {
        return domainName;
    }

    public Long getCustomerID() {
        return customerID;
    }
}
